package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.ui.Buddy;

import java.util.Vector;

/**
 * This class is used for collecting a set of <code>CallRecord</code>s.
 */

public class CallHistory extends Observable {

	private Buddy owner;
	private Vector records;

	public CallHistory (Buddy owner) {
		this.owner = owner;
		records = new Vector();
	}

	public void addRecord(CallRecord record) {
		records.addElement(record);
		// Observers are notified for each record. Whether they fire depends on Observable's
		// changed flag, which is not set here.
		notifyObservers((Object) record);
	}

	public Buddy getOwner() {
		return owner;
	}

}
