/*
 * Sends a Query request from processMessage. It checks that the message is a Query request, moves
 * the peer to state 3 and sends the request through the core. If the send result is not 1, it
 * informs the application with 4, returns to state 1 and records join result 3.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.SendResult;

/** State in which query is being sent */

public class ChordStateSendQuery extends ChordState {

    /**
     * Processes message sent by this peer. Sends Query message
     * with retransmission.
     *
     * @param context
     *            ChordStateContext instance
     */

    @Override
    public void processMessage(P2ppMessage msg, ChordStateContext context) {
        if (!msg.isRequest()) {
            throw new RuntimeException("ChordStateSendQuery.processMessage( ): The message to be sent is not a request!");
        }
        if (msg.commonHeader.requestType() != P2ppConstants.QUERY) {
            throw new RuntimeException("ChordStateSendQuery.processMessage( ): The message to be sent is not a Query!");
        }
        ChordData data = context.getChordData();
        // As in ChordStateSendBootstrap, state 3 is set before the send, so a failed result
        // replaces it with state 1 right after.
        data.setState(3);
        SendResult result = data.getCore().sendRequest(msg, context.getDestination(), true);
        if (result.getResult() != 1) {
            data.informApplication(4);
            data.setState(1);
            context.getMeasurementData().setJoinResult(3);
        } else {
            data.showText("Query was sent.");
        }

    }
}
