package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.IPublishResultReceiver;

/*
 * This class is used in order to record the data involved in a Publish call. These
 * data include the id and kind ID of the task and a reference to the object
 * that needs to be notified when the response is received.
 */
public class PendingPublish extends PendingTask {
	IPublishResultReceiver iprr;

	/**
	 * The receiver is kept as given; the class does not check it for null.
	 */
	public PendingPublish(String id, int kindID, IPublishResultReceiver iprr) {
		super(id, kindID);
		this.iprr = iprr;
	}

	public IPublishResultReceiver getResultReceiver() {
		return (iprr);
	}
}
