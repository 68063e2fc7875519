package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2pOptions;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;

/**
 * The base class for all states that are used by the state machine
 * for Kademlia in order to handle incoming lookup requests and responses.
 * It provides a default behaviour for received Query and LookupPeer requests.
 */
public abstract class KademliaState {

	/**
	 * Handles a message that is not dispatched to <code>receiveQuery</code> or
	 * <code>receiveLookupPeer</code>.
	 * @param message The message received or to be sent.
	 * @param context The context associated with this message.
	 */
	public abstract void processMessage(P2ppMessage message, KademliaContext context);
	
	/**
	 * Default behaviour of Kademlia state handling a received query. This method can 
	 * be overwritten by a state to do the needed state specific processing.
	 * @param message The received Query request.
	 * @param context The context associated with this Query Request transaction.
	 */
	public void receiveQuery(P2ppMessage message, KademliaContext context) {
		// Collect the data needed for the response.
		Peer localPeer = context.getLookupConfig().getLocalPeer();
		OverlayData overlayData = context.getLookupConfig().getOverlayData();

		// Constructs and sends a response message to the received request
		Logger.getInstance().log("KademliaState.receiveQuery( ): Generating a response " +
				"to a Query request.", 6);
		// Response type 8 with status 200 answers the Query; the transaction ID below must match
		// the request so the core can pair them.
		P2ppMessage response = new P2ppMessage(2, true, 8, 200);
		// Set the same transaction ID as in the query request.
		response.commonHeader.transactionId( message.commonHeader.transactionId() );
		PeerInfo info = new PeerInfo(0, localPeer.getPeerID().getLength(), 
				localPeer.getPeerID().getBytes(), (short)localPeer.getPeerID().getLength());
		response.peerInfos.addElement(info);
		response.p2pOptions = new P2pOptions(0, false, overlayData.getHashAlgorithm(),
				overlayData.getHashAlgorithmLength(), 2, overlayData.getOverlayIDLength(), 
				overlayData.getOverlayID()); 
		// The context key is the transaction key set by receiveRequest; for other contexts it is
		// the empty string.
		context.getLookupConfig().getP2ppCore().sendResponse(response, context.getKey());
	}
	
	/**
	 * Default behaviour of Kademlia handling a received LookupPeer request. This method
	 * can be overwritten by a state to do the needed state specific processing.
	 * @param m The received LookupPeer request.
	 * @param ctx The context associated with this request.
	 */
	public void receiveLookupPeer(P2ppMessage m, KademliaContext ctx) {
		Logger.getInstance().log("KademliaState.receiveLookupPeer( ): The LookupPeer request is not " +
				"supported in state "+KademliaStateNames.nameOf(ctx.getLookupConfig().getState()), 5);		
		return;
	}
}
