package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PLookup;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.util.OverlayMessage;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

/**
 * This state handles the response to a Query: it stores the overlay options
 * and sends LookupPeer requests to the closest known nodes.
 * 
 */

public class QuerySentState extends KademliaState{

	@Override
	public void processMessage(P2ppMessage message, MessageContext context) {
		  // 8: Query
		  if (message.header.getMessageType()!=8){
	            Log.createDefault().logMessage(
	            "KademliaStateQuerySent.processMessage( ): WARNING: The type of the response is not QUERY",
	            2);
				return;
			}
			if (!message.isResponse()){
	            Log.createDefault().logMessage(
	            "KademliaStateQuerySent.processMessage( ): WARNING: A request was provided as input, although expecting a response.",
	             2);
				return;
			}
		    OverlayMessage key = context.getContext().getKey();
          	// The Query response options overwrite the shared overlay settings: the overlay ID
          	// becomes the payload, and the algorithm length becomes the hop limit.
          	key.setPayload(message.nonce.getOverlayId());
          	key.setPayloadLength(message.nonce.getOverlayIdLen());
          	key.setAbValue(message.nonce.getAlgorithm());
            key.setHopLimit(message.nonce.getAlgorithmLen());
          	key.setFlags((byte)message.nonce.getP2pAlgorithm());
          	Peer node = context.getContext().getLocalContact();
		   
          	// One LookupPeer request is sent to each of the closest disjointPaths peers to the
          	// local ID.
          	Vector lookupEntries = context.getContext().getLocalState().findClosestPeers(
    				node.getPeerId(), context.getContext().getDisjointPaths());
          	
          	// request (0) of type LookupPeer (6)
          	P2ppMessage lookupMessage = new P2ppMessage(0, true, 6);
      		PeerInfo localNode = new PeerInfo(0, node.getPeerId().getBitLength(), node.getPeerId().getBytes(),
      				(short) node.getPeerId().getBitLength());
      		lookupMessage.attributes.addElement(localNode);
      		// The lookup asks for k peers near the local ID, which is the standard join lookup.
      		lookupMessage.lookup = new PLookup(0, context.getContext().getK(), false, 
          	node.getPeerId().getBytes(),null, context.getContext().getKey().getHopLimit());
      		
      		Log.createDefault().logMessage(
    		"KademliaStateQuerySent.processMessage( ): Sending " + lookupEntries.size() +
    			" LookupPeer requests.", 5);
      		// The same message object is sent to every destination.
      		for(int i = 0; i < lookupEntries.size(); i++){

      			Peer dest = (Peer) lookupEntries.elementAt(i);
      			// The shortlist must already exist here; otherwise this throws, because
      			// JoinOngoingState only creates it later.
      			context.getContext().getShortlist().addNewContact(dest);
      			context.getContext().getRemoteNode().sendRequest(lookupMessage, dest);
      		}
          	
          	// State index 4 has no entry in StateTable.
          	context.getContext().setResponseCount(4);
    	
	}
}
