/*
 * Sends an outgoing Query. Any message that is not a Query request is rejected with a
 * RuntimeException; otherwise the state index becomes 3 and the message is sent to the context's
 * destination.
 */
package com.ericsson.p2psip.kademlia;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

public class SendQueryState extends KademliaState {


	@Override
	public void processMessage(P2ppMessage message, KademliaStateContext context) {
		if (!message.isRequest()){
			throw new RuntimeException("KademliaStateSendQuery.processMessage( ): The message to be sent is not a request!");
		}
		// 8: Query
		if (message.commonHeader.getRequestType()!=P2ppConstants.QUERY){
			throw new RuntimeException("KademliaStateSendQuery.processMessage( ): The message to be sent is not a Query!");
		}
		context.getKademliaData().setState(3);
		context.getKademliaData().getCore().sendRequest(message,context.getDestination());
	}
}
