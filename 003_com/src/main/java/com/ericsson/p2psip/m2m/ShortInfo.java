/*
 * Holds two counts, one of added nodes and one of departed nodes, and turns them into and out of
 * an 8-byte form. getBytes writes the added count and then the departed count as two ints, and
 * parse reads them back in that same order.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;

/**
 * The ShortInfo represents a header holding the number of added
 * and departed nodes.
  Byte: 1 2 3 4
		int added_nodes
		int departed_nodes
 *
 */
public class ShortInfo  implements Serializable{
	
	private static final long serialVersionUID = -2886024799194108071L;
    /**
     * This matches the two 4-byte ints that getBytes writes, but getBytes passes its own literal
     * 8, so the two values must be changed together.
     */
    public static final int TOTALLENGTH_BYTES = 8; // (2*4=8)

	private int added_nodes;
	private int departed_nodes; 
	
	public ShortInfo(){
		this.added_nodes=0;
		this.departed_nodes=0;
	}
	
	public ShortInfo(int added_nodes, int departed_nodes){
		this.added_nodes=added_nodes;
		this.departed_nodes=departed_nodes;
	}
	
    /**
     * Reads the added count first and the departed count second, the order getBytes writes them
     * in.
     */
    public static ShortInfo parse(EncodedSequence encodedSequence) {
    	ShortInfo info =new ShortInfo();
    	info.setAdded_nodes(encodedSequence.parseInt());
    	info.setDeparted_nodes(encodedSequence.parseInt());
        return info;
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
	public String toString(){
		return "ShortInfo [added_nodes=" + added_nodes + ", departed_nodes="+ departed_nodes + "]";
	}
	public byte[] getBytes() {
		EncodedSequence encodedSequence = new EncodedSequence(8); // 4 bytes for
																	// each of the
																	// two counters
		encodedSequence.addInt(added_nodes);
		encodedSequence.addInt(departed_nodes);
		return encodedSequence.getBytes();
	}
	
	public void print() {
		 System.out.println("{"+added_nodes+" | "+departed_nodes+"}");
	}
	
}
