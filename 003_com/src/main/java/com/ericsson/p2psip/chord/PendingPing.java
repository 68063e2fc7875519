package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.IPingResultReceiver;

/*
 * This class is used in order to record the data involved in a Ping call. These
 * data include the id of the task and a reference to the object that needs to
 * be notified when the response is received.
 */
public class PendingPing extends PendingTask {
	IPingResultReceiver iprr;

	public PendingPing(String id, IPingResultReceiver iprr) {
		// Ping tasks have no kind, so the kind ID is fixed at -1.
		super(id, -1);
		this.iprr = iprr;
	}

	public IPingResultReceiver getResultReceiver() {
		return (iprr);
	}
}
