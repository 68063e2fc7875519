package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * This class represents the LeaveSentToSuccessor state of the Chord finite state machine.
 */
public class ChordStateLeaveSentToSuccessor extends ChordState
{
	/**
	 * A method to process the given message in context.
	 *
	 * @param message the incoming message to be processed
	 * @param context the P-Chord context
	 */
	@Override
	public void processMessage(P2ppMessage message, ChordStateContext context)
    {
        // A response or responseACK is expected
        if (message.isResponse() || message.isResponseAck())
        {
            // Request type 4 is the Leave response from the successor.
            int reqType = message.commonHeader.requestType();

            if (reqType == P2ppConstants.LEAVE)
            {
                // Fetch response status code (expecting 200)
                int respCode = message.commonHeader.responseCode();
                // The log prefix names ChordStateUserDeregistration, not this class.
                context.log("ChordStateUserDeregistration( ): A Leave response " + respCode + " '" +
                    P2ppUtils.getRespReasonPhrase(respCode) + "' was received from the successor. Next, a Leave " +
            			"request will be sent to the predecessor.", 5);

                // The response code only changes the text shown; the Leave to the predecessor is
                // sent in either case.
                if (respCode != P2ppConstants.OK)
                {
                    context.getChordData().showText("Leave to successor failed: " + respCode + " '" +
                        P2ppUtils.getRespReasonPhrase(respCode) + "'");
                }
                else
                {
                    context.getChordData().showText("Leave to successor succeeded");
                }
                // Send the Leave request to the predecessor
                Peer predecessor = context.getChordData().getRoutingTable().getPredecessor();

                // Send the Leave
                sendLeave(predecessor, context);

                // Change state to "wait for predecessor"
                context.getChordData().setState(ChordStateId.LEAVE_SENT_TO_PREDECESSOR);
            }

            else
            {
                context.log("ChordStateLeaveSentToSuccessor.processMessage( ): WARNING: No processing implemented " +
                            "for a " + message.commonHeader.requestType() + " response.",2);
            }
        }
        else
        {
            // At the moment we are not expecting the other peer to send us other message than a Leave response so log an error.
            context.log("ChordStateLeaveSentToSuccessor.processMessage( ): WARNING: No processing implemented " +
                        "for a " + message.commonHeader.requestType() + " request.",2);
        }
    }

    /**
     * This method processes timeout situations where the set timer has expired (depending on the initial timer value).
     *
     * @param timeoutType a symbolic value of the timeout type
     * @param context     the reference to the Chord state context
     */
    @Override
    public void receiveTimeout(int timeoutType, ChordStateContext context)
    {
        // A lost successor does not stop the leave; this path goes on to the predecessor just as a
        // response would.
        context.log("Entering method ChordStateLeaveSentToSuccessor.receiveTimeout( ): a "
        				+ ChordUtils.getTimeoutName(timeoutType) + " timeout was received.",5);

        // If the timeout was a Leave response timeout
        if (timeoutType == 4)
        {
            // Timeout type 4 is the Leave timeout; any other type is only logged and the state
            // stays the same.
            context.log("ChordStateLeaveSentToSuccessor.receiveTimeout( ): Sending of Leave request to the successor " +
            		"failed. Sending a Leave request to the predecessor.",5);
            // The predecessor is read from the routing table at this moment and passed to
            // sendLeave as it is, so its value there decides where the Leave goes.
            context.getChordData().showText("Leave to successor failed: local timeout");

            // Send the Leave request to the predecessor
            Peer predecessor = context.getChordData().getRoutingTable().getPredecessor();

            // Send the Leave
            sendLeave(predecessor, context);

            // Change state to "wait for predecessor"
            context.getChordData().setState(ChordStateId.LEAVE_SENT_TO_PREDECESSOR);
        }

        else
        {
            // Unsupported timeouts leave the state as LEAVE_SENT_TO_SUCCESSOR, so the leave stays
            // waiting for a Leave response or timeout.
            context.log("ChordStateLeaveSentToSuccessor.receiveTimeout( ): WARNING: An unsupported timeout " +
                        "event was received.",2);
        }

        // This exit line is logged for every timeout type.
        context.log("Exiting method ChordStateLeaveSentToSuccessor.receiveTimeout( ).",5);
    }
}
