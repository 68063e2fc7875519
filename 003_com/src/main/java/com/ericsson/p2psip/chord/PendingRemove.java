package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.IRemoveResultReceiver;

/*
 * This class is used in order to record the data involved in a Remove call. These
 * data include the id and kind ID of the task and a reference to the object
 * that needs to be notified when the response is received.
 */
public class PendingRemove extends PendingTask {
	IRemoveResultReceiver irrr;

	/**
	 * The receiver is kept as given; null is not rejected, so the caller must check it before
	 * notifying.
	 */
	public PendingRemove(String id, int kindID, IRemoveResultReceiver irrr) {
		super(id, kindID);
		this.irrr = irrr;
	}

	public IRemoveResultReceiver getResultReceiver() {
		return (irrr);
	}
}
