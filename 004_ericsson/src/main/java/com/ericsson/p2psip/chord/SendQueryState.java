package com.ericsson.p2psip.chord;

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
     *            StateContext
     */
    @Override
    public void handleMessage(P2ppMessage message, StateContext stateTools)
    {
        if (!message.isRequest())
        {
            throw new RuntimeException(
                    "ChordStateSendQuery.processMessage( ): The message to be sent is not a request!");
        }

        // Only a Query request (type 8) may be sent from this state; anything else throws.
        if (message.commonHeader.requestType() != 8)
        {
            throw new RuntimeException(
                    "ChordStateSendQuery.processMessage( ): The message to be sent is not a Query!");
        }

        ChordData sm = stateTools.getChord();
        // The state is set to QuerySent (3) before sending, so the response is handled by that
        // state.
        sm.setState(3);

        // Send the Query request
        int result = sm.getTransport().send(message, stateTools.getPeer(), true)
                .getResult();
        // A failed send reports event 4, falls back to state 1 and resets start-time slot 3, the
        // same recovery as the Bootstrap send.
        if (result != 1)
        {
            // The Query wasn't sent
            sm.notifyEvent(4);
            sm.setState(1);
            stateTools.getStateMachine().resetStartTime(
                    3);
        }
        else
        {
            // Everything is OK. Log an event.
            sm.showMessage("Query was sent.");
        }
    }
}
