package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * The Active state of Kademlia, in which received LookupPeer requests are handled.
 */
public class KademliaStateActive extends KademliaState {

	@Override
	public void processMessage(P2ppMessage m, KademliaContext ctx) {
	}	
	
	/**
	 * Builds a response message containing contact information about Peers in 
	 * the local Peer's routing tree.
	 * @param request The received LookupPeer request.
	 * @param ctx The context associated with this request.
	 */
	@Override
	public void receiveLookupPeer(P2ppMessage request, KademliaContext ctx) {
		Logger.getInstance().log("Entering KademliaStateActive.receiveLookupPeer( )", 
				5);
		if(request.pLookup == null){
			Logger.getInstance().log("KademliaStateActive.receiveLookupPeer( ): " +
					"WARNING: The PLookup object of the request is null!", 2);
			return;
		}
		int k = ctx.getLookupConfig().getK();
		// Requests asking for any count other than the local k are dropped without a response.
		if(request.pLookup.getNum() != k){
			Logger.getInstance().log("KademliaStateActive.receiveLookupPeer( ): " +
					"WARNING: The 'Num' field of the PLookup object does not equal to " +
					"'k' (it is "+request.pLookup.getNum()+")", 2);
			return;
		}
		if(request.pLookup.getRBit()){
			Logger.getInstance().log("KademliaStateActive.receiveLookupPeer( ): " +
					"WARNING: The R-bit field of the PLookup object is set (meaning that " +
					"this is a range lookup, which is not supported by Kademlia)", 
					2);
			return;
		}
		// A zero hash length would give an empty PeerID, so the request is dropped here first.
		if(ctx.getLookupConfig().getOverlayData().
				getHashAlgorithmLength() == 0){
			Logger.getInstance().log("KademliaStateActive.receiveLookupPeer( ): " +
					"WARNING: Algorithm length is zero!", 2);
			return;
		}
		byte[] idToContact = request.pLookup.getFirstPeerID();
		PeerID peerId = new PeerID(idToContact, ctx.getLookupConfig().
			getOverlayData().getHashAlgorithmLength());
		// Pick the "k" closest nodes for the response.
		Vector contacts = ctx.getLookupConfig().getRoutingTree( ).
			findNClosest(peerId, ctx.getLookupConfig().getK());
		Logger.getInstance().log("KademliaStateActive.receiveLookupPeer( ): Sending a LookupPeer " +
				"response with 1 + "+contacts.size()+" PeerInfos.", 5);
		
		Peer local = ctx.getLookupConfig().getLocalPeer();
		// Construct a response with the request's transaction ID.
		P2ppMessage response = new P2ppMessage(2, true, 
				6, 200);
		response.commonHeader.transactionId( request.commonHeader.transactionId() );
        PeerInfo pi = new PeerInfo(0, local.getPeerID().getLength(),
        		local.getPeerID().getBytes(), (short)local.getPeerID().getLength());
		// The local Peer comes first, followed by up to k contacts, so a useful response holds
		// more than one PeerInfo.
		response.peerInfos.addElement(pi);
		for (int i=0; i < contacts.size(); ++i){
			response.peerInfos.addElement(contacts.elementAt(i));
		}
		ctx.getLookupConfig().getP2ppCore().sendResponse(response, ctx.getKey());
		Logger.getInstance().log("Exiting KademliaStateActive.receiveLookupPeer( )", 
				5);
	}
}
