package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.util.Peer;

/**
 * The context of a messaging event (received or sent message) for 
 * the Kademlia state machine contains the information about current
 * lookup as well as outgoing or incoming message information.
 */
public class KademliaContext {
	private LookupConfig lookupConfig;
	// The remote Peer of the message, if known.
	private Peer remotePeer;
	// The direction. Can be DIRECTION_SEND or DIRECTION_RECEIVE
	private int direction;
	// The key of the transaction. Provided in the case of a received request.
	private String key;
	
	public KademliaContext(LookupConfig config){
		this.lookupConfig = config;
		// remotePeer stays null and direction stays -1 unless a setter is called; -1 matches
		// neither direction constant.
		remotePeer = null;
		direction = -1;
		// The key defaults to empty; only received requests set it.
		key = "";
	}
	
	public LookupConfig getLookupConfig() {
		return lookupConfig;
	}
	public Peer getRemotePeer() {
		return remotePeer;
	}
	public void setRemotePeer(Peer remotePeer) {
		this.remotePeer = remotePeer;
	}
	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	public static final int DIRECTION_SEND = 0;
	public static final int DIRECTION_RECEIVE = 1;
}
