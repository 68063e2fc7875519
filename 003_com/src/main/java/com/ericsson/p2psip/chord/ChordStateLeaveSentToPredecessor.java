package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * This class represents the LeaveSentToPredecessor state of the Chord finite state machine.
 */
public class ChordStateLeaveSentToPredecessor extends ChordState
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
            // Request type 4 is the Leave response that this state waits for.
            int reqType = message.commonHeader.requestType();

            if (reqType == P2ppConstants.LEAVE)
            {
                // Fetch response status code (expecting 200)
                int respCode = message.commonHeader.responseCode();

                String respPhrase = respCode + " '" + P2ppUtils.getRespReasonPhrase(respCode) + "'";
                // The log prefix names ChordStateUserDeregistration, so search the logs by that
                // name, not by this class.
                context.log("ChordStateUserDeregistration( ): A Leave response " + respPhrase + " was received from the predecessor.", 5);
            
                // Success and failure differ only in the text shown; both end in TERMINATED below.
                if (respCode != P2ppConstants.OK)
                {
                    context.getChordData().showText("Leave to predecessor failed: " + respPhrase);
                }
                else
                {
                    context.getChordData().showText("Leave to predecessor succeeded.");
                }

                // Calculate the uptime
                ChordUtils.calculateUptime(context.getChordData());

                // Change state to Terminated and inform the application
                context.getChordData().setState(ChordStateId.TERMINATED);
                // The application is told the same thing, 16, after success, an error response or
                // the timeout in receiveTimeout.
                context.getChordData().informApplication(16);
            }

            else
            {
                context.log("ChordStateLeaveSentToPredecessor.processMessage( ): WARNING: No processing implemented for a " +
                				message.commonHeader.requestType() + " response.",2);
            }
        }
        else
        {
            // At the moment we are not expecting the other peer to send us other message than a Leave response so log an error.
            context.log("ChordStateLeaveSentToPredecessor.processMessage( ): WARNING: No processing implemented for a " +
            				message.commonHeader.requestType() + " request.",2);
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
        context.log("Entering method ChordStateLeaveSentToPredecessor.receiveTimeout( ): a "
                        + ChordUtils.getTimeoutName(timeoutType) + " timeout was received.",5);

        // Timeout type 4 is the Leave timeout; any other timeout is only logged and the state
        // stays the same.
        if (timeoutType == 4)
        {
            // The sending of the Leave to the predecessor timed out.
            context.log("ChordStateLeaveSentToPredecessor.receiveTimeout( ): Sending of Leave request to the " +
            		"predecessor failed.",5);
            // A timeout ends the leave like a response does, with uptime calculated and the state
            // moved to TERMINATED, because the successor has already been sent a Leave.
            context.getChordData().showText("Leave to predecessor failed: local timeout");


            // Calculate the uptime
            ChordUtils.calculateUptime(context.getChordData());

            // Change state to Terminated and inform the application
            context.getChordData().setState(ChordStateId.TERMINATED);
            // This is the same end step as after a Leave response, so the application gets the
            // same notice either way.
            context.getChordData().informApplication(16);
        }

        else
        {
            context.log("ChordStateLeaveSentToPredecessor.receiveTimeout( ): WARNING: An unsupported timeout " +
                            "event was received.",2);
        }

        // This exit line is logged for every timeout type.
        context.log("Exiting method ChordStateLeaveSentToPredecessor.receiveTimeout( ).",5);
    }
}
