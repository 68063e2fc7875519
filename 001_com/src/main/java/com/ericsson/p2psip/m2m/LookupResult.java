/*
 * Immutable-id result of a lookup that the engine passes to notifyLookup: a status code, the
 * returned bytes, and the lookup id the application correlates with its request. Both status and
 * data can be replaced after construction, but the id cannot.
 */
package com.ericsson.p2psip.m2m;

import java.io.Serializable;

public class LookupResult implements Serializable {
	private static final long serialVersionUID = 8468345669873885936L;
	private byte[] data;
	private int status;
	private String lookupId;
	public final static int SUCCESS = 0;
	public final static int FAILURE = 1;
	
	public LookupResult (int status, byte[] data, String lookupId) {
		this.data = data;
		this.status = status;
		this.lookupId = lookupId;
	}
	
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getLookupId() {
		return lookupId;
	}
	
	/**
	 * Codes other than 0 and 1 map to "unknown" rather than throwing.
	 */
	public static String statusName (int statusId) {
		String status = "";
		
		switch (statusId) {
		case SUCCESS:
			status = "success";
			break;
		case FAILURE:
			status = "failure";
			break;
		default:
			status = "unknown";
		}
		
		return status;
	}

	@Override 
	public String toString () {
		String info = statusName(status);
		// Null data is allowed; the byte count is then left out of the text.
		if (data != null) {
			info += ", bytes: " + data.length;
		}
		
		info += ", lookup-ID: " + lookupId;
		
		return info;
	}
	
	
}
