package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * State class that implements the behaviour when a Leave request has been sent to the successor, from which
 * a response is awaited.
 */
public class LeaveSentToSuccessorState extends ChordState {

    public LeaveSentToSuccessorState() {
        super();
    }

    /**
     * Method for processing a received P2ppMessage.
     *
     * @param receivedMsg Received P2ppMessage.
     */
    @Override
    public void processMessage(P2ppMessage receivedMsg, ChordStateContext context) {

        int msgType = receivedMsg.commonHeader.requestType();

        short respCode = 0;

        // Only responses and response acks are handled here; a request is logged and the state
        // does not change.
        if ( (! receivedMsg.isResponse() ) && ( !receivedMsg.isResponseAck() )) {
            // Process only responses.

            context.log("ChordStateLeaveSentToSuccessor.processMessage( ): WARNING: No processing implemented for a " +
                    msgType + " request.",2);

        }
        else {
            // We have received a response from the successor.

            if (msgType == 4) {

                // Read the response code found in the received message.
                respCode = receivedMsg.commonHeader.responseCode();

                // The log text names this point as the hand-over from the successor leg to the
                // predecessor leg of the leave.
                context.log("ChordStateUserDeregistration( ): A Leave response " +
                        respCode + " '" + P2ppUtils.getRespReasonPhrase(respCode) + "' was received " +
                        "from the successor. Next, a Leave request will be sent to the predecessor.",5);

                // A failed successor leave is only recorded in the status text; it never stops the
                // Leave to the predecessor.
                if (respCode != P2ppConstants.OK) {
                    // Leave request to successor did not succeed.
                    context.getChordData().showText("Leave to successor failed: " + respCode + " '" +
                            P2ppUtils.getRespReasonPhrase(respCode) + "'");
                } else {
                    // Leave request to successor succeeded.
                    context.getChordData().showText("Leave to successor succeeded");
                }

                // Send Leave to predecessor.
                sendLeave(context.getChordData().getRoutingTable().getPredecessor(), context);
                // Set the next state.
                context.getChordData().setState(9);
            }
            else {
                context.log("ChordStateLeaveSentToSuccessor.processMessage( ): WARNING: No processing implemented for a " +
                        msgType + " response.",2);
            }
        }
    }

    /**
     * Method for processing timeouts.
     *
     * @param timeoutNotificationType Type of the timeout notification.
     */
    @Override
    public void receiveTimeout(int timeoutNotificationType, ChordStateContext context) {

        context.log("Entering method ChordStateLeaveSentToSuccessor.receiveTimeout( ): a " +
                ChordUtils.getTimeoutName(timeoutNotificationType) + " timeout was received.",5);

        // Only type 4, a failed send, is handled here. The successor is then skipped and the leave
        // goes on to the predecessor, so one unreachable neighbour cannot block it.
        if (timeoutNotificationType == 4) {

            // A timeout was received to notify about the failure of a sending operation.
            // We assume that the sending of the request to the successor failed.
            context.log("ChordStateLeaveSentToSuccessor.receiveTimeout( ): " +
                    "Sending of Leave request to the successor failed. " +
                    "Sending a Leave request to the predecessor.",5);

            // Update status text.
            context.getChordData().showText("Leave to successor failed: local timeout");

            // Send Leave to predecessor directly.
            sendLeave(context.getChordData().getRoutingTable().getPredecessor(), context);

            // State 9 waits for the predecessor's answer; it must be set after sendLeave, whatever
            // the successor outcome was.
            context.getChordData().setState(9);
        }
        else {
            context.log("ChordStateLeaveSentToSuccessor.receiveTimeout( ): " +
                    "WARNING: An unsupported timeout event was received.",2);
        }

        context.log("Exiting method ChordStateLeaveSentToSuccessor.receiveTimeout( ).",5);

    }

}
