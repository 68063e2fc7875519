/*
 * Sends a Bootstrap request from processMessage. It checks that the message is a Bootstrap
 * request, moves the peer to state 14 and sends the request through the core. If the send result
 * is not 1, it informs the application, returns to state 1 and records join result 3.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.SendResult;

/** State in which a bootstrap request is being sent. */

public class ChordStateSendBootstrap extends ChordState {

    @Override
    public void processMessage(P2ppMessage msg, ChordStateContext context) {
        if (!msg.isRequest()) {
            throw new IllegalArgumentException(
                    "ChordStateSendBootstrap.processMessage( ): The message to be sent is not a request!");
        }
        if (msg.commonHeader.requestType() != P2ppConstants.BOOTSTRAP) {
            throw new IllegalArgumentException(
                    "ChordStateSendBootstrap.processMessage( ): The message to be sent is not a Bootstrap!");
        }
        ChordData data = context.getChordData();
        // State 14 is set before sendRequest, so the peer is already in that state while the send
        // runs; a failed send then replaces it with state 1.
        data.setState(14);
        SendResult result = data.getCore().sendRequest(msg, context.getDestination(), true);
        if (result.getResult() != 1) {
            data.informApplication(22);
            data.setState(1);
            context.getMeasurementData().setJoinResult(3);
        } else {
            String message = "Bootstrap request was sent.";
            data.showText(message);
            data.infoMessageToApplication(message);
        }

    }

}
