/*
 * Holds a slot index plus an optional Peer; the constructor leaves the peer null until setPeer
 * assigns one.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.util.Peer;

public class AttachSlot {
	
	/**
	 * Negative codes, so they cannot clash with indices from IndexTable.register, which count up
	 * from 0.
	 */
	public static final int NOT_FOUND = -1;
	public static final int INVALID = -2;
	public static final int CLOSED = -3;
	
	public int getIndex() {
		return index;
	}
	
	public AttachSlot(int index) {
		this.index = index;
		this.peer = null;
	}
	
	public Peer getPeer() {
		return peer;
	}
	
	public void setPeer(Peer p) {
		this.peer = p;
	}

	public int index;
	public Peer peer;
}
