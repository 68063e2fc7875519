package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ILookupResultReceiver;

/*
 * This class is used in order to record the data involved in a pending lookup,
 * including a reference to the object that needs to be notified when the
 * result is received.
 */
public class PendingLookup extends PendingTask {
	/**
	 * The receiver is null until it is set, and callers must handle a lookup that has no receiver.
	 */
	private ILookupResultReceiver ilrr = null;

	public PendingLookup(String id, int kindID) {
		super(id, kindID);
	}

	public void setLookupResultReceiver(ILookupResultReceiver irr) {
		ilrr = irr;
	}

	public ILookupResultReceiver getLookupResultReceiver() {
		return (ilrr);
	}
}
