package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2POptions;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.util.OverlayMessage;
import com.ericsson.p2psip.util.Peer;

/*
 * This class is the superclass for all type of states associated with processing
 * of a P2pp message in Kademlia 
 */
public abstract class KademliaState {

	/* Processes a message that is not an incoming Query or LookupPeer request */
	public abstract void processMessage(P2ppMessage message, MessageContext context);
	
	/**
	 * This default implementation answers a Query request with the local peer info
	 * and the overlay options.
	 */
	public void receiveQuery(P2ppMessage message, MessageContext context) {
		  // The overlay settings in the context are filled from the Query response in
		  // QuerySentState, so they are only meaningful after that response.
		  Peer localContact = context.getContext().getLocalContact();
		  OverlayMessage key = context.getContext().getKey();
		  Log.createDefault().logMessage("KademliaState.receiveQuery( ): Generating a response to a Query request.", 6);
          // response (2) to a Query (8) with code 200
          P2ppMessage queryResponse = new P2ppMessage(2, true, 8, 200);
          queryResponse.header.setTransactionId(message.header.getTransactionId()); 
          // The local peer's own info is always the first attribute; receivers read attribute 0 as
          // the sender.
          PeerInfo localInfo = new PeerInfo(0, localContact.getPeerId().getBitLength(), localContact.getPeerId().getBytes(),
                  (short) localContact.getPeerId().getBitLength());
          
          queryResponse.attributes.addElement(localInfo); 
          // The overlay options go back to the requester in the nonce field.
          P2POptions options =  new P2POptions(0, false, key.getAbValue(),
                  key.getHopLimit(), 2, key.getPayloadLength(), key.getPayload());
          queryResponse.nonce = options;
          (context.getContext().getRemoteNode()).sendResponse(queryResponse,context.getDescription());
  }
	
	/**
	 * States that do not override this method only log the request and send no response.
	 */
	public void receiveLookupPeer(P2ppMessage message, MessageContext context){
		Log.createDefault().logMessage(
				"KademliaState.receiveLookupPeer( ): The LookupPeer request is not supported in state " +
				KademliaStateNames.getName(context.getContext().getResponseCount()), 5);
	}
	
}
