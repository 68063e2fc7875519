package com.ericsson.p2psip.chord;

/**
 * This corresponds to an entry of the Ping Mappings Table: it is a tuple consists
 * of the fingerID that a Ping request is sent (the index of the entry on the
 * finger table) and the transaction ID of the Ping request.
 */
public class PingRecord {
	private int fingerID;
	private long transID;

	/**
	 * fingerID is the index into the finger table that a response will be written back to, and
	 * transID is the key used to match the response.
	 */
	public PingRecord(int fingerID, long transID) {
		this.fingerID = fingerID;
		this.transID  = transID;
	}

	public int getFingerID() {
		return (fingerID);
	}

	public long getTransID() {
		return (transID);
	}
}
