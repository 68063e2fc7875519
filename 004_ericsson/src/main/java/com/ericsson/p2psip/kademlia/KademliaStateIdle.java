package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * KademliaStateIdle class
 * <code>KademliaState</code>
 * Kademlia state 'IDLE'
 */
public class KademliaStateIdle extends KademliaState {
	
	/** 
	 * Process a Message, received in the "IDLE" state
	 * <p>
	 * @param m The message to be processed
	 * @param context the context where the state and the 
	 * overlay data are stored.
	 */
	@Override
	public void processMessage( P2ppMessage m , KademliaStateContext context ) {
	}
}
