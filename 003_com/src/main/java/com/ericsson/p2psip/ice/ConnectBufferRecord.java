/*
 * Pairs a target peer with a neighbour type; both are set once by the constructor, and no method
 * changes them.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.util.Peer;

public class ConnectBufferRecord {

	private Peer target = null;
	private int neighborType = -1;

	public ConnectBufferRecord(Peer arg_target, int arg_neighborType) {
		target = arg_target;
		neighborType = arg_neighborType;
	}

	public Peer getTarget() {
		return target;
	}
	
	public int getNeighborType() {
		return neighborType;
	}

}
