package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * Implementation of the "SendQuery" state. When in this state a Query must be
 * sent to a peer.
 * 
 */
public class SendQueryState extends ChordState
{
    /**
     * Handles send a Query to a peer. This P2PP message must be of type Query.
     * 
     * @param message
     *            P2ppMessage The Query request to send.
     * @param stateTools
     *            ChordStateContext
     */
    @Override
    public void processMessage(P2ppMessage message, ChordStateContext stateTools)
    {
        if (!message.isRequest())
        {
            throw new RuntimeException(
                    "ChordStateSendQuery.processMessage( ): The message to be sent is not a request!");
        }

        // Only a Query request (type 8) may be sent from this state; anything else throws.
        if (message.commonHeader.requestType() != P2ppConstants.QUERY)
        {
            throw new RuntimeException(
                    "ChordStateSendQuery.processMessage( ): The message to be sent is not a Query!");
        }

        ChordData sm = stateTools.getChordData();
        // The state is set to QuerySent (3) before sending, so the response is handled by that
        // state.
        sm.setState(3);

        // Send the Query request
        int result = sm.getCore().sendRequest(message, stateTools.getDestination(), true)
                .getResult();
        // A failed send reports event 4, falls back to state 1 and records join result 3, the
        // same recovery as the Bootstrap send.
        if (result != 1)
        {
            // The Query wasn't sent
            sm.informApplication(4);
            sm.setState(1);
            stateTools.getMeasurementData().setJoinResult(
                    3);
        }
        else
        {
            // Everything is OK. Log an event.
            sm.showText("Query was sent.");
        }
    }
}
