package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ITunnelResultReceiver;

/*
 * This class is used in order to record the data involved in a Tunnel method
 * call. These data include the id of the task and a reference to the object
 * that needs to be notified when the response is received.
 */
public class PendingTunnel extends PendingTask {
	ITunnelResultReceiver iprr;

	public PendingTunnel(String tid, ITunnelResultReceiver iprr) {
		// Tunnel tasks have no kind, so the kind ID is fixed at -1.
		super(tid, -1);
		this.iprr = iprr;
	}

	public ITunnelResultReceiver getResultReceiver() {
		return (iprr);
	}
}
