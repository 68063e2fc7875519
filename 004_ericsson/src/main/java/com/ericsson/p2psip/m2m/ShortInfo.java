/*
 * Carries two counts, added and departed nodes, and serialises them as eight bytes: added first,
 * then departed, each written as one int. parse reads them back in that same order from the
 * sequence's current position.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;

public class ShortInfo implements Serializable{

	/**
	 * The shortinfo is the response that a given peer makes to the proxy
	 * after the update operation
	 */
	private static final long serialVersionUID = -2886024799194108071L;

	/**
	 * Two 4-byte ints.
	 */
	public static final int TOTALLENGTH_BYTES = 8;
	
	private int added_nodes;
	private int departed_nodes;
	
	public ShortInfo(){
		added_nodes = 0;
		departed_nodes = 0;
	}
	
	public ShortInfo(int a, int d){
		added_nodes = a;
		departed_nodes = d;
	}
	
	
	public static ShortInfo parse(EncodedSequence e){
		ShortInfo si = new ShortInfo();
		
		si.setAdded_nodes(e.parseInt());
		si.setDeparted_nodes(e.parseInt());
		
		return si;
	}
	public int getAdded_nodes() {
		return added_nodes;
	}

	public void setAdded_nodes(int added_nodes) {
		this.added_nodes = added_nodes;
	}

	public int getDeparted_nodes() {
		return departed_nodes;
	}

	public void setDeparted_nodes(int departed_nodes) {
		this.departed_nodes = departed_nodes;
	}

	@Override
	public String toString() {
		return "ShortInfo [added_nodes=" + added_nodes + ", departed_nodes="
				+ departed_nodes + "]";
	}

	/**
	 * Writes the same field order that parse reads, so the two must change together.
	 */
	public byte[] getBytes(){
		EncodedSequence e = new EncodedSequence(TOTALLENGTH_BYTES);
		e.addInt(added_nodes);
		e.addInt(departed_nodes);
		return e.getBytes();
	}
	
	public void print(){
		System.out.println("{" + added_nodes + " | " + departed_nodes + "}");
	}
}
