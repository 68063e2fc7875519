package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * KademliaStateSendQuery class
 * <code>KademliaState</code>
 */
public class KademliaStateSendQuery extends KademliaState {

	/** 
	 * Process a Message, received in the "SEND_ QUERY" state
	 * <p>
	 * @param m The Message to be processed
	 * @param context the context where the state and the 
	 * overlay data are stored.
	 */
	@Override
	public void processMessage( P2ppMessage m , KademliaContext context ) {

		// Both checks throw, so nothing is sent and the state is left unchanged when the message
		// is not a query request.
		if( !m.isRequest() )
			throw new RuntimeException( "KademliaStateSendQuery.processMessage( ): The message to be sent is not a request!" );

		// 8 is the request type of a query
		if( m.commonHeader.requestType() != 8 )
			throw new RuntimeException( "KademliaStateSendQuery.processMessage( ): The message to be sent is not a Query!" );
		
		// The state is switched before sending, so the context already expects a response when the
		// request leaves.
		context.getConfig().setState( 3 );
		context.getConfig().getSender().sendRequest( m , context.getDestination() );
	}
}
