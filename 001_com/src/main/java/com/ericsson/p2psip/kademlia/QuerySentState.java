/*
 * Handles the response to the Query this node sent. The overlay ID, hash algorithm and P2P
 * algorithm are copied from the response into the overlay data shared through the context. One
 * LookupPeer request is then built that targets the local peer's own ID and asks for k peers. It
 * is sent to each peer the routing table returns as closest to that ID, requesting alpha of them,
 * and the state index is set to 4 so that the replies reach the next state.
 */
package com.ericsson.p2psip.kademlia;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

/**
 * This state handles the response to a Query: it stores the overlay options
 * and sends LookupPeer requests to the closest known nodes.
 * 
 */

public class QuerySentState extends KademliaState{

	@Override
	public void processMessage(P2ppMessage message, KademliaStateContext context) {
		  // 8: Query
		  if (message.commonHeader.getRequestType()!=P2ppConstants.QUERY){
	            P2pSipLogger.getInstance().logWithoutTimestamp(
	            "KademliaStateQuerySent.processMessage( ): WARNING: The type of the response is not QUERY",
	            2);
				return;
			}
			if (!message.isResponse()){
	            P2pSipLogger.getInstance().logWithoutTimestamp(
	            "KademliaStateQuerySent.processMessage( ): WARNING: A request was provided as input, although expecting a response.",
	             2);
				return;
			}
		    // The overlay data object lives in the shared context, so these setters affect every
		    // later state, including the hash algorithm length used in the PLookup below.
		    OverlayData key = context.getKademliaData().getOverlayData();
          	key.setOverlayID(message.p2pOptions.getOverlayID());
          	key.setOverlayIDLength(message.p2pOptions.getOverlayIDLen());
          	key.setHashAlgorithm(message.p2pOptions.getHashAlgorithm());
            key.setHashAlgorithmLength(message.p2pOptions.getHashAlgLength());
          	key.setP2pAlgorithm((byte)message.p2pOptions.getP2pAlgorithm());
          	Peer node = context.getKademliaData().getLocalPeerData();
		   
          	Vector lookupEntries = context.getKademliaData().getRoutingTable().findPeersClosestTo(
    				node.getPeerID(), context.getKademliaData().getAlpha());
          	
          	// request (0) of type LookupPeer (6)
          	P2ppMessage lookupMessage = new P2ppMessage(0, true, P2ppConstants.LOOKUP_PEER);
      		PeerInfo localNode = new PeerInfo(0, node.getPeerID().getLength(), node.getPeerID().getBytes(),
      				(short) node.getPeerID().getLength());
      		lookupMessage.peerInfos.addElement(localNode);
      		// The PLookup asks for k peers, is not a range lookup, and targets the local ID,
      		// matching the checks made by the responder in KademliaStateActive.
      		lookupMessage.pLookup = new PLookup(0, context.getKademliaData().getK(), false, 
          	node.getPeerID().getBytes(),null, context.getKademliaData().getOverlayData().getHashAlgorithmLength());
      		
      		P2pSipLogger.getInstance().logWithoutTimestamp(
    		"KademliaStateQuerySent.processMessage( ): Sending " + lookupEntries.size() +
    			" LookupPeer requests.", 5);
      		// The same message object is reused for every destination; only the target peer
      		// changes.
      		for(int i = 0; i < lookupEntries.size(); i++){

      			Peer dest = (Peer) lookupEntries.elementAt(i);
      			// JoinOngoingState only creates the shortlist later, so it may not exist yet.
      			if (context.getKademliaData().getShortlist() != null)
      				context.getKademliaData().getShortlist().addNewContact(dest);
      			context.getKademliaData().getCore().sendRequest(lookupMessage, dest);
      		}
          	
          	// The state index changes only after every request has gone out.
          	context.getKademliaData().setState(4);
    	
	}
}
