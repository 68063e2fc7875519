package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

public class KademliaStateSendQuery extends KademliaState {

    @Override
    public void processMessage(P2ppMessage msg, KademliaStateContext context) {
        // We expect no responses, but rather a request to send.
        if (msg.isRequest() == false) {
            throw new RuntimeException(
                    "KademliaStateSendQuery.processMessage( ): The message to be sent " +
                    "is not a request!");
        }

        // The message has to be a Query.
        if (msg.commonHeader.requestType() != P2ppConstants.QUERY) {
            throw new RuntimeException(
                    "KademliaStateSendQuery.processMessage( ): The message to be sent " +
                    "is not a Query!");
        }

        // The state changes before the send so that a response delivered during sendRequest is
        // already handled as QUERY_SENT.
        context.getKademliaData().setState(KademliaStateId.QUERY_SENT);

        // Send the Query towards the destination peer.
        context.getKademliaData().getCore().sendRequest(msg, context.getDestination());
    }
}
