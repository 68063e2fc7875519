/*
 * Maps string keys to PRCGroup objects with sequential IDs.
 */
package com.ericsson.p2psip.ice;

import java.util.Hashtable;

public class PRCGroupTable extends Hashtable {

	private int nextID = -1;

	public PRCGroupTable() {
		super();
	}

	public PRCGroup createGroup(String key) {
		
		// Because the counter starts at -1, the first group gets ID 0; a repeated key replaces its
		// group but still uses up an ID.
		nextID++;
		
		PRCGroup group = new PRCGroup(this.nextID);
		
		this.put(key, group);

		return group;

	}	//End: public PRCGroup createGroup(String key)



	public PRCGroup get(String key) {
		return (PRCGroup)super.get(key);
	}
	

}
