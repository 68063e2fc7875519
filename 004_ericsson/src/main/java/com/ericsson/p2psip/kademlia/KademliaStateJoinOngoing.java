/*
 * Handles messages while a join is ongoing. Only LookupPeer responses with more than one PeerInfo
 * get through; the first of them creates a Shortlist around the local Peer-ID, which is stored in
 * the shared LookupConfig. Each response is passed to that Shortlist, and when it reports
 * completion (0) the state is set to 6.
 */
package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * The JoinOngoing Kademlia state passes received LookupPeer responses to the
 * Shortlist and switches state once the Shortlist reports that probing has
 * been completed.
 */
public class KademliaStateJoinOngoing extends KademliaState {
	
	@Override
	public void processMessage(P2ppMessage message, KademliaContext context) {
		// Type 6 is LookupPeer, the same code the state machine sends to receiveLookupPeer.
		if (message.commonHeader.requestType() != 6){
			Logger.getInstance().log("KademliaStateJoinOngoing.processMessage( ): " +
				"WARNING: The type of the response ("+P2ppUtils.getMessageName(
				message.commonHeader.requestType())+") is not LookupPeer, so it will " +
				"be ignored.", 2);
			return;
		}
		else if (message.isResponse() == false){
			Logger.getInstance().log("KademliaStateJoinOngoing.processMessage( ): " +
				"WARNING: A request was provided as input, although expecting a response.",
				2);
			return;			
		}
		else if (message.peerInfos.size( ) <= 1){
			Logger.getInstance().log("KademliaStateJoinOngoing.processMessage( ): " +
				"WARNING: the LookupPeer response does not contain enough PeerInfo " +
				"objects (it contains "+message.peerInfos.size()+" objects)", 2);
			return;			
		}
		// Created on the first valid response and kept in LookupConfig, so later responses update
		// the same Shortlist.
		if(context.getLookupConfig().getShortlist() == null){
			context.getLookupConfig().setShortlist(new Shortlist(context.getLookupConfig().
				getLocalPeer().getPeerID(), context.getLookupConfig()));
		}
		switch(context.getLookupConfig().getShortlist().receivedResponseFrom(message, context)){
			case 0:
				// Probing completed.
				Logger.getInstance().log("KademliaStateJoinOngoing.processMessage( ): " +
						"Probing was completed.", 5);
				context.getLookupConfig().setState(6);
				break;
			case 1:
				// Keep waiting to receive responses.
				Logger.getInstance().log("KademliaStateJoinOngoing.processMessage( ): " +
					"Probing will continue.", 5);
				break;
			case 2:
				// Error.
				Logger.getInstance().log("KademliaStateJoinOngoing.processMessage( ): " +
					"Shortlist.receivedResponseFrom returned an ERROR.", 2);
				break;
			// Any other return value throws, where error code 2 is only logged.
			default:
				throw new RuntimeException("KademliaStateJoinOngoing.processMessage( ): " +
					"unknown return value from method Shortlist.receivedResponseFrom!");
		}
	}
}
