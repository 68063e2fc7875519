/*
 * Serves incoming LookupPeer requests once the node is in normal operation. Each request is
 * checked before use, and it is dropped with a logged warning if its lookup object is missing, if
 * it asks for a number of peers other than k, if it is a range lookup, or if the overlay's
 * hop-limit value is zero. Otherwise the local routing state supplies the peers closest to the
 * requested ID, and a 200 response is sent that lists the local peer first and then those peers.
 * processMessage ignores every other message in this state.
 */
package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/*
 * State of normal operation after the join has finished; it answers LookupPeer requests.
 */

public class KademliaStateActive extends KademliaState{

	@Override
	public void processMessage(P2ppMessage message, MessageContext context) {}

	@Override
	public void receiveLookupPeer(P2ppMessage message, MessageContext context){
		 
		Log.createDefault().logMessage(
				 "Entering KademliaStateActive.receiveLookupPeer( )", 5);
		if (message.lookup==null){
			String info = "KademliaStateActive.receiveLookupPeer( ): WARNING: The PLookup object of the request is null!" ;
			Log.createDefault().logMessage(info, 2);
			return;
		}
		// Only lookups asking for exactly k peers are served; with k=20, a request for 10 gets no
		// reply at all.
		if (message.lookup.getNumber()!=context.getContext().getK()){
			String info = "KademliaStateActive.receiveLookupPeer( ): WARNING: The 'Num' field of the PLookup object does not equal to 'k'" +
					" (it is " +message.lookup.getNumber()+")";
			Log.createDefault().logMessage(info, 2);
			return;
		}
		if (message.lookup.isRangeLookup()){
			String info = "KademliaStateActive.receiveLookupPeer( ): WARNING: The R-bit field of the PLookup object is set " +
			"(meaning that this is a range lookup, which is not supported by Kademlia)" ;
			Log.createDefault().logMessage(info, 2);
			return;
		}
		// The hop-limit value is used as the length given to PeerID when the target ID is built,
		// so a zero value stops the request before any ID is created.
		if (context.getContext().getKey().getHopLimit()==0){
			String info = "KademliaStateActive.receiveLookupPeer( ): WARNING: Algorithm length is zero!" ;
			Log.createDefault().logMessage(info, 2);
			return;
		}

		byte[] id = message.lookup.getPeerId1();
		PeerID targetId = new PeerID(id,context.getContext().getKey().getHopLimit());
		Vector nodes = context.getContext().getLocalState().findClosestPeers(targetId, 
			context.getContext().getK());

		Log.createDefault().logMessage("KademliaStateActive.receiveLookupPeer( ): Sending a LookupPeer response " +
			"with 1 + " + nodes.size() + " PeerInfos.", 5);
	       
		Peer localContact = context.getContext().getLocalContact();
		// response (2) to a LookupPeer (6) with code 200
		P2ppMessage lookupResponse = new P2ppMessage(2, true, 6, 200);
		// The transaction ID is copied from the request so that the requester can match this
		// response to the request it sent.
		lookupResponse.header.setTransactionId(message.header.getTransactionId());
		PeerInfo localNode = new PeerInfo(0, localContact.getPeerId().getBitLength(), localContact.getPeerId().getBytes(),
				(short) localContact.getPeerId().getBitLength());
		// The responder goes first because Shortlist.getSenderInfo reads element 0 as the sender
		// and addContactsFromResponse takes the entries from index 1 on as contacts.
		lookupResponse.attributes.addElement(localNode);
		for(int i = 0; i < nodes.size(); i++){
			lookupResponse.attributes.addElement(nodes.elementAt(i));
		}
		(context.getContext().getRemoteNode()).sendResponse(lookupResponse,context.getDescription());
	Log.createDefault().logMessage(
			"Exiting KademliaStateActive.receiveLookupPeer( )", 5);
	}
}
