/*
 * Contract for starting the attach process for a session and for handling received attach
 * messages.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.Lock;

public interface AttachHandler {
	/**
	 * Starts the ICE process. (candidate gathering etc.)
	 */
	public void sendAttach(ChordStateContext session);
	
	/**
	 * Receives the message together with join, senderId and the local peer.
	 */
	public void handleAttach(P2ppMessage message, boolean join, String senderId, Peer localPeer);
	
	public Lock getTransport();
	
}
