package com.ericsson.p2psip.selftuning;

import com.ericsson.p2psip.util.PeerID;

/**
 * Holds the time of one failure, the failed peer (null for interval markers) and the network size
 * estimate at that time.
 */
public class FailureRecord {
	int networkSize;
	private long time;
	private PeerID peer;

	public FailureRecord(long time, PeerID peerID, int nsEst) {
		this.time = time;
		this.peer = peerID;
    networkSize = nsEst;
	}
	
	/**
	 * networkSize is copied. A null peer reaches the PeerID copy constructor.
	 */
	public FailureRecord(FailureRecord obj) {
		// copy the time 
		time = obj.time;
		networkSize = obj.networkSize;
		// create a new instance of the peerID and record it
		peer = new PeerID(obj.peer);
	}

	/**
	 * Method getTime ( ) gets the time of the failure record
	 * 
	 * @return time of the failure record
	 */
	public long getTime() {
		return time;
	}
	
	/**
	 * Method getPeer ( ) gets the peer of the failure record
	 * 
	 * @return peer ID of the failure record
	 */
	public PeerID getPeer() {
		return peer;
	}
	
	/**
	 * Method setTime ( ) sets the time of the failure record
	 * 
	 * @param newTime time to be set for the failure record
	 */
	public void setTime(long newTime) {
		time = newTime;		
	}
	
	public int getNetworkSize(){
		return this.networkSize;
	}
	
	public String toString() {
		String s = "";
		s += time;
		if (peer != null) s += " <" + peer.toShortHexString() + ">";
		else s += " <null>";
		return s;
	}
}
