package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Peer;

import java.util.Vector;

/**
 * KademliaStateQuerySent class
 * <code>KademliaState</code>
 * Kademlia state after a query has been sent
 */
public class KademliaStateQuerySent extends KademliaState {

	/** 
	 * Process a message, received in the "QUERY_SENT" state
	 * <p>
	 * @param m The message to be processed
	 * @param context The context where the state and the 
	 * overlay data are stored.
	 */
	@Override
	public void processMessage( P2ppMessage m , KademliaContext context ) {
		// 8 is the request type of a query
		if( m.commonHeader.requestType() != 8 ) {
			// Responses of any other request type are logged and dropped. The state stays
			// unchanged, so a later query response can still be handled.
			Logger.getInstance().log( "KademliaStateQuerySent.processMessage( ): WARNING: "
					+ "The type of the response is not QUERY", 2 );
			return;
		}

		// A query request reaching this state is dropped as well. Only a query response carries
		// the overlay parameters copied below.
		if( !m.isResponse() ) {
			Logger.getInstance().log( "KademliaStateQuerySent.processMessage( ): WARNING: "
					+ "A request was provided as input, although expecting a response.", 2 );
			return;
		}

		// Store the overlay parameters from the query response
		OverlayData data = context.getConfig().getOverlayData();
		// The overlay settings are stored before the lookup is built, because the lookup reads its
		// hash-algorithm length back from this same overlay data.
		data.setOverlayID( m.pOverlay.getOverlayID() );
		data.setOverlayIDLength( m.pOverlay.getOverlayIDLen() );
		data.setHashAlgorithm( m.pOverlay.getHashAlgorithm() );
		data.setHashAlgorithmLength( m.pOverlay.getHashAlgLength() );
		data.setP2pAlgorithm( ( byte )m.pOverlay.getP2pAlgorithm() );

		Peer peer = context.getConfig().getPeer();
		// Up to alpha routing-table peers closest to the local ID seed the lookup. If none are
		// found, nothing is sent, but the state still advances.
		Vector closest = context.getConfig().getRoutingTable().getClosestPeers( peer.getPeerID() , context.getConfig().getAlpha() );

		// This single lookup message is reused for every contact in the loop below.
		P2ppMessage lookup = new P2ppMessage( 0 , true , 6 );
		PeerInfo info = new PeerInfo( 0 , peer.getPeerID().getLength() , peer.getPeerID().getBytes() ,
				( short )peer.getPeerID().getLength() );
		lookup.peerInfos.addElement( info );
		lookup.pLookup = new PLookup( 0 , context.getConfig().getK() , false , peer.getPeerID().getBytes() , null ,
				context.getConfig().getOverlayData().getHashAlgorithmLength() );

		Logger.getInstance().log( "KademliaStateQuerySent.processMessage( ): Sending " + closest.size()
				+ " LookupPeer requests.", 5 );

		for( int i = 0; i < closest.size(); i++ ) {
			Peer contact = ( Peer )closest.elementAt( i );
			// Each contact goes into the shortlist, once there is one, before its request is sent,
			// so it is already tracked when the reply arrives.
			if( context.getConfig().getShortlist() != null )
				context.getConfig().getShortlist().addNewContact( contact );
			context.getConfig().getSender().sendRequest( lookup , contact );
		}

		// Move on to the next lookup state
		context.getConfig().setState( 4 );
	}
}
