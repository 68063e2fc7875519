package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.ui.Buddy;

import java.util.Date;

/**
 * This class is used for storing details of a call: the peer, the Call-ID
 * and the time the record was created.
 */
public class CallRecord {

	private Buddy peer;
	private String callId;
	private Date created;
	
	/**
	 * The creation time is the moment this record is constructed, not the start of the call.
	 */
	public CallRecord (Buddy peer, String callId) {
		created = new Date();
		this.callId = callId;
		this.peer = peer;
	}
	
	public Date getCreated () {
		return created;
	}
	
	public String getCallId () {
		return callId;
	}
	
	public Buddy getPeer () {
		return peer;
	}

}
