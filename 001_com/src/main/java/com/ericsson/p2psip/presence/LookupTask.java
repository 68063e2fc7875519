/*
 * Task carrying one Buddy, fixed at construction and read back through getBuddy.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.tasks.Task;

public class LookupTask extends Task{
	
	private Buddy buddy = null;

	public LookupTask(Buddy inBuddy) {
		super();
		buddy = inBuddy;
	}

	public Buddy getBuddy() {
		return buddy;
	}
	
}
