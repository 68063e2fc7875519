/*
 * Handles responses while a lookup is in progress by passing each valid one to the shared
 * shortlist. Only LookupPeer responses that carry more than one PeerInfo are accepted; anything
 * else is logged and dropped. The shortlist is created on the first accepted response and is then
 * reused, so its probe bookkeeping builds up across responses. The shortlist's result decides the
 * next step: the node's state index moves to 6 once probing finishes, stays put while more
 * responses are awaited, or is left unchanged after an error is logged.
 */
package com.ericsson.p2psip.kademlia;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.util.P2ppUtils;

public class JoinOngoingState extends KademliaState{
	
	@Override
	public void processMessage(P2ppMessage message, KademliaStateContext context) {
		// 6: LookupPeer
		if (message.commonHeader.getRequestType()!=P2ppConstants.LOOKUP_PEER){
            P2pSipLogger.getInstance().logWithoutTimestamp(
              "KademliaStateJoinOngoing.processMessage( ): WARNING: The type of the response (" +
               P2ppUtils.getMessageName(message.commonHeader.getRequestType()) + ") is not LookupPeer, so it will be ignored.", 2);
			return;
			}
		if (!message.isResponse()){
            P2pSipLogger.getInstance().logWithoutTimestamp(
            "KademliaStateJoinOngoing.processMessage( ): WARNING: A request was provided as input, although expecting a response.",
             2);
			return;
			}
				
		// With zero or one entry there is at most the responder's own PeerInfo and no further
		// contacts, so the shortlist is left untouched.
		if (message.peerInfos.size()<=1){
			String warning = "KademliaStateJoinOngoing.processMessage( ): WARNING: the LookupPeer response does not contain " +
					"enough PeerInfo objects (it contains " + message.peerInfos.size() +" objects)";
            P2pSipLogger.getInstance().logWithoutTimestamp(warning, 2);
            return;	
		}
		int result;

		// The shortlist is keyed on the local peer ID, so contacts are ranked by XOR distance to
		// this node.
		if (context.getKademliaData().getShortlist()==null){
			context.getKademliaData().setShortlist(new Shortlist(context.getKademliaData().
					getLocalPeerData().getPeerID(), context.getKademliaData()));
		}
                
		result = context.getKademliaData().getShortlist().receivedResponseFrom(message,context);
		
		
		switch (result) {
		case Shortlist.FINISHED: {
			P2pSipLogger.getInstance().logWithoutTimestamp(
					"KademliaStateJoinOngoing.processMessage( ): Probing was completed.",
					5);
			// Probing is finished, so later messages go to whatever state index 6 selects in the
			// state table.
			context.getKademliaData().setState(6);
			break;
		}
		case Shortlist.SEARCH_ONGOING:
			P2pSipLogger.getInstance().logWithoutTimestamp(
					"KademliaStateJoinOngoing.processMessage( ): Probing will continue.",
					5);
			break;
		case Shortlist.ERROR:
			P2pSipLogger.getInstance().logWithoutTimestamp(
					"KademliaStateJoinOngoing.processMessage( ): Shortlist.receivedResponseFrom returned an ERROR.",
					2);
			break;
		// Any value other than the three known results aborts processing with an exception rather
		// than being ignored.
		default:
			throw new RuntimeException("KademliaStateJoinOngoing.processMessage( ): unknown return value " +
					"from method Shortlist.receivedResponseFrom!");
		}
	}
}
