/*
 * Holds the outcome of one lookup: the endpoint found, a status code with its success flag, a
 * retry flag, the response code, ids, returned bytes and a kind id. Fields are filled through
 * plain setters after construction, and byte arrays are stored by reference, not copied.
 */
package com.ericsson.p2psip.util;

public class LookupResult {
	private IPEndpoint ipEndpoint;
	private int status;
	private boolean success;
	private String info;
	private boolean tryAgain;
	private int respCode;
	private String lookupID;
	private byte[] hit;
	private byte[] fetchedPeerID;
	private byte[] data;
	
	/*
	 * Kind id associated with this result.
	 */
	private int kindID;

	/**
	 * Starts as successful, with status, response code and kind id at -1; lookupID and data are
	 * not assigned here, so they stay null.
	 */
	public LookupResult() {
		this.ipEndpoint = null;
		this.status = -1;
		this.success = true;
		this.info = null;
		this.tryAgain = false;
		this.respCode = -1;
		this.hit = null;
		this.fetchedPeerID = null;
		this.kindID =-1;
	}

	public LookupResult(IPEndpoint ipe, int status, boolean success, byte[] pid, int kindID) {
		this.ipEndpoint = ipe;
		this.status = status;
		this.success = success;
		this.info = null;
		this.tryAgain = false;
		this.respCode = -1;
		this.hit = null;
		this.fetchedPeerID = pid;
		this.kindID = kindID;
	}

	public IPEndpoint getIpEndpoint() {
		return ipEndpoint;
	}

	public void setIpEndpoint(IPEndpoint ipEndpoint) {
		this.ipEndpoint = ipEndpoint;
	}

	public int getStatus() {
		return this.status;
	}

	public boolean isSuccessful() {
		return this.success;
	}

	/**
	 * This class has no separate setter for success, so it only changes together with status.
	 */
	public void setStatus(int status, boolean success) {
		this.status = status;
		this.success = success;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Setter overload of the retry flag; the no-argument form reads it.
	 */
	public void shouldLookupBeRetried(boolean tryAgain) {
		this.tryAgain = tryAgain;
	}

	public boolean shouldLookupBeRetried() {
		return this.tryAgain;
	}

	public void setResponseCode(int code) {
		this.respCode = code;
	}

	public int getResponseCode() {
		return this.respCode;
	}

	/**
	 * Renders the status through DHTEvent.eventToString, appending ": " and info only when info is
	 * non-null.
	 */
	public String toString() {
		String result = DHTEvent.eventToString(status);

		if (info != null) {
			result += ": " + info;
		}

		return result;
	}

	public void setLookupID(String id) {
		lookupID = id;
	}

	public String getLookupID() {
		return lookupID;
	}

	public byte[] getHit() {
		return hit;
	}

	public void setHit(byte[] hit) {
		this.hit = hit;
	}

	public byte[] getFetchedPeerID() {
		return this.fetchedPeerID;
	}

	public void setFetchedPeerID(byte[] pid) {
		this.fetchedPeerID = pid;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	public void setKindID(int value){
		this.kindID = value;
	}
	
	public int getKindID(){
		return this.kindID;
	}
}
