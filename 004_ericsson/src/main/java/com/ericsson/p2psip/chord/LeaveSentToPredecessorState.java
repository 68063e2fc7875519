package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * State class that implements the behaviour when a Leave request has been sent to the predecessor, from which
 * a response is awaited.
 */
public class LeaveSentToPredecessorState extends ChordState {

    public LeaveSentToPredecessorState() {
        super();
    }

    /**
     * Method for processing a received P2ppMessage.
     *
     * @param receivedMsg Received P2ppMessage.
     */
    @Override
    public void processMessage(P2ppMessage receivedMsg, ChordStateContext context) {

        String resultDescription = null;

        int msgType = receivedMsg.commonHeader.requestType();

        // Requests get no handling in this state; only a response or a response ack moves the
        // leave on.
        if ( (! receivedMsg.isResponse() ) && ( !receivedMsg.isResponseAck() )) {
            // Process only responses.

            context.log("ChordStateLeaveSentToPredecessor.processMessage( ): WARNING: No processing implemented for a " +
                    msgType + " request.",2);

        }
        else {
            // We have received a response from the predecessor.

            if (msgType == 4) {

                // Build resultDescription from the response code found in the received message.
                short respCode = receivedMsg.commonHeader.responseCode();
                // The code and its reason phrase are kept together so the log line and the failure
                // status text show the same description.
                resultDescription = respCode + " '" + P2ppUtils.getRespReasonPhrase(respCode) + "'";

                context.log("ChordStateUserDeregistration( ): A Leave response " +
                        resultDescription + " was received from the predecessor.",5);

                // Any code other than 200 counts as a failure, but it only changes the status
                // text; the uptime record below runs either way.
                if (respCode != P2ppConstants.OK) {
                    // Leave request to predecessor failed.
                    context.getChordData().showText("Leave to predecessor failed: " + resultDescription);
                } else {
                    // Leave request to predecessor succeeded.
                    context.getChordData().showText("Leave to predecessor succeeded.");
                }

                // Record the uptime and change state.
                ChordUtils.calculateUptime(context.getChordData());
                // The uptime record and state change run on success and failure alike, so the node
                // never stays waiting once the predecessor has answered.
                context.getChordData().setState(1);
                // Event 16 tells the application that the leave has ended.
                context.getChordData().informApplication(16);
            }
            else {
                context.log("ChordStateLeaveSentToPredecessor.processMessage( ): WARNING: No processing implemented for a " +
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

        context.log("Entering method ChordStateLeaveSentToPredecessor.receiveTimeout( ): a " +
                ChordUtils.getTimeoutName(timeoutNotificationType) + " timeout was received.",5);

        // Only notification type 4, a failed send, is handled; any other timeout is logged and the
        // node stays in this state.
        if (timeoutNotificationType == 4) {

            // A timeout was received to notify about the failure of a sending operation.
            context.log("ChordStateLeaveSentToPredecessor.receiveTimeout( ): " +
                    "Sending of Leave request to the predecessor failed.",5);

            // Update status text.
            context.getChordData().showText("Leave to predecessor failed: local timeout");

            // Record the uptime and change state.
            ChordUtils.calculateUptime(context.getChordData());
            // A failed send to the predecessor ends the leave the same way as a response does, so
            // there is one exit path out of this state.
            context.getChordData().setState(1);
            context.getChordData().informApplication(16);

        }
        else {
            context.log("ChordStateLeaveSentToPredecessor.receiveTimeout( ): " +
                    "WARNING: An unsupported timeout event was received.",2);
        }

        context.log("Exiting method ChordStateLeaveSentToPredecessor.receiveTimeout( ).",5);

    }

}
