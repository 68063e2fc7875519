/*
 * Handles a local peer's traffic while its Leave requests are outstanding. Leave responses and
 * Leave timeouts each update the leave data, and once that data reports every leave transaction
 * done, terminate() records uptime and leave duration, sets state 1 and informs the application.
 * Most incoming requests are answered with RESPONSE_CODE_REJECTED_LEAVE. The exception is a Leave
 * carrying resource objects, which is forwarded to the successor. A failed response or a send
 * failure for the Leave whose transaction id matches the one sent to the first successor is also
 * written to the measurement data.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Processing for the state in which a local peer is waiting for a leaving operation
 * to succeed or fail and locally to time out.
 */
public class ChordStateLeaving extends ChordState {

    @Override
    public void processMessage(P2ppMessage message, ChordStateContext context) {
        // Only responses and response acks are processed here; a request that reaches
        // processMessage is only logged as a warning in the final else branch.
        if (message.isResponse() || message.isResponseAck()) {

            int reqType = message.commonHeader.requestType();
            // Only Leave responses move the leave forward; responses to any other request type are
            // logged and otherwise ignored.
            if (reqType == P2ppConstants.LEAVE) {
                ChordData data = context.getChordData();
                int respCode = message.commonHeader.responseCode();
                context.log("ChordStateLeaving( ): A Leave response " + respCode + " '" +
                        P2ppUtils.getRespReasonPhrase(respCode) + "' was received.",
                        5);

                // Any code other than OK counts as a failure and is recorded with update(3), while
                // success uses update(4). Either way the all-done check below runs, so a failed
                // Leave still counts toward finishing.
                if (respCode != P2ppConstants.OK) {
                    data.showText("Leave request failed: " + respCode + " '" +
                            P2ppUtils.getRespReasonPhrase(respCode) + "'");
                    data.getLeaveData().update(3);
                    // The Leave sent to the first successor is tracked by its transaction id, so
                    // only its failure is written to the measurement data, with the value 2.
                    // Failures of other Leave transactions only update the leave data.
                    if (message.commonHeader.transactionId() ==
                            context.getChordData().getLeaveData().getTransIdOfLeaveSentToFirstSuccessor()) {
                        context.getMeasurementData().setLeaveSentToFirstSuccessorFailed(
                                2);
                    }
                } else {
                    data.showText("Leave request succeeded");
                    data.getLeaveData().update(4);
                }

                // allDone is checked after every Leave response, so terminate runs once the last
                // outstanding transaction completes, whether it succeeded or failed.
                if (data.getLeaveData().allDone(context)) {
                    context.log("ChordStateLeaving.processMessage( ): All leave transactions have been completed. Terminating.",
                            5);
                    data.showText("ChordStateLeaving.processMessage( ): All Leave transactions completed",
                            5, "Leaving");
                    terminate(context);
                }
            } else {
                context.log("ChordStateLeaving.processMessage( ): WARNING: No processing implemented for a " +
                        message.commonHeader.requestType() + " response.",
                        2);
            }
        } else {
            context.log("ChordStateLeaving.processMessage( ): WARNING: No processing implemented for a " +
                    message.commonHeader.requestType() + " request.",
                    2);
        }
    }

    /**
     * Performs all the actions required when the node leaving process has complete.
     * I.e. perform statistics calculations and change the internal state to 'terminated'.
     */
    private void terminate(ChordStateContext context) {
        context.log("Entering method ChordStateLeaving.terminate( ).",
                5);
        // Uptime is computed first, then the leave duration. One-time event 0 holds the start time
        // as a long, and the elapsed time is written back into the same slot narrowed to int; for
        // example, a start of 10000 and a current time of 10750 store 750.
        ChordUtils.calculateUptime(context.getChordData());
        long currentTime = MyTimer.getTime();
        long leaveStartTime = context.getMeasurementData().
                getLongOneTimeEventValue(0);
        context.getMeasurementData().setOneTimeEventValue(
                0, (int) (currentTime - leaveStartTime));
        // In state 1, ChordStateMachine.applySendError returns early, so send failures that arrive
        // after termination no longer reach this class.
        context.getChordData().setState(1);
        context.getChordData().informApplication(16);
        context.log("Exiting method ChordStateLeaving.terminate( ).",
                5);
    }

    @Override
    public void receiveTimeout(int timeoutType, ChordStateContext context) {
        context.log("Entering method ChordStateLeaving.receiveTimeout( ): a " +
                ChordUtils.getTimeoutName(timeoutType) + " timeout was received.",
                5);

        // Only timeout type 4 is handled, as a failed Leave recorded with update(2). Like a
        // response, it is followed by the all-done check, so a timed-out transaction also lets the
        // leave finish.
        if (timeoutType == 4) {
            context.log("ChordStateLeaving.receiveTimeout( ): A Leave request timed out.", 5);
            ChordData data = context.getChordData();
            data.showText("Leave failed: local timeout");
            data.getLeaveData().update(2);
            if (data.getLeaveData().allDone(context)) {
                context.log("ChordStateLeaving.receiveTimeout( ): All leave transactions " +
                        "have been completed. Terminating.", 5);
                terminate(context);
            }
        } else {
            context.log("ChordStateLeaving.receiveTimeout( ): WARNING: An unsupported " +
                    "timeout event was received.", 2);
        }
        context.log("Exiting method ChordStateLeaving.receiveTimeout( ).",
                5);
    }

    /**
     * Connect, ExchangeTable, GetPredecessor, KeepAlive, Ping, Publish, Join and LookupObject
     * requests are handled alike in this state: a response with RESPONSE_CODE_REJECTED_LEAVE is
     * built from the request and sent back, and the handlers differ only in what they log.
     */
    @Override
    public void receiveConnect(P2ppMessage request, ChordStateContext context) {
        context.log("ChordStateLeaving.receiveConnect( ): Connect request is not" +
                " supported in state " + ChordStateId.stateName(context.getChordData().getState()),
                5);
        P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, context);
        sendResponse(response, context);
    }

    @Override
    public void receiveExchangeTable(P2ppMessage request, ChordStateContext context) {
        context.log("ChordStateLeaving.receiveExchangeTable( ): ExchangeTable request is not" +
                " supported in state " + ChordStateId.stateName(context.getChordData().getState()),
                5);
        P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, context);
        sendResponse(response, context);
    }

    @Override
    public void receiveGetPredecessor(P2ppMessage request, ChordStateContext context) {
        context.log("ChordStateLeaving.receiveGetPredecessor( ): GetPredecessor request is not" +
                " supported in state " + ChordStateId.stateName(context.getChordData().getState()),
                5);
        P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, context);
        sendResponse(response, context);
    }

    @Override
    public void receiveKeepAlive(P2ppMessage keepAlive, ChordStateContext context) {
        context.log("ChordStateLeaving.receiveKeepAlive( ): A KeepAlive request is not " +
                "supported in state " + ChordStateId.stateName(context.getChordData().getState()),
                5);
        P2ppMessage response = ChordUtils.createResponse(keepAlive, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, context);
        sendResponse(response, context);
    }

    @Override
    public void receivePing(P2ppMessage ping, ChordStateContext context) {
        context.log("ChordStateLeaving.receivePing( ): A Ping request is not " +
                "supported in state " + ChordStateId.stateName(context.getChordData().getState()),
                5);
        P2ppMessage response = ChordUtils.createResponse(ping, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, context);
        sendResponse(response, context);
    }

    @Override
    public void receivePublish(P2ppMessage request, ChordStateContext context) {
        context.log("ChordStateLeaving.receivePublish( ): The Publish request is not " +
                "supported in state " + ChordStateId.stateName(context.getChordData().getState()),
                5);
        // Publish is the only rejected request that is also shown as text, not just logged.
        context.getChordData().showText("Publish request was rejected with a 491 response in state " +
                ChordStateId.stateName(context.getChordData().getState()));
        P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, context);
        sendResponse(response, context);
    }

    @Override
    public void receiveJoin(P2ppMessage join, ChordStateContext context) {
        context.log("Entering method ChordStateLeaving.receiveJoin( )", 5);
        P2ppMessage response = ChordUtils.createResponse(join, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, context);
        sendResponse(response, context);
        context.log("Exiting method ChordStateLeaving.receiveJoin( )", 5);
    }

    @Override
    public void receiveLookupObject(P2ppMessage request, ChordStateContext context) {
        context.log("Entering method ChordStateLeaving.receiveLookupObject( )", 5);
        P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, context);
        sendResponse(response, context);
        context.log("Exiting method ChordStateLeaving.receiveLookupObject( )", 5);
    }

    @Override
    public void receiveLeave(P2ppMessage leave, ChordStateContext context) {
        context.log("Entering method ChordStateLeaving.receiveLeave( ).", 6);

        //If the Leave request includes resource objects, it may be forwarded to the successor
        if ((leave.resourceObjects != null) && !leave.resourceObjects.isEmpty()) {
            context.log("ChordStateLeaving.receiveLeave( ): A Leave request with resource objects was " +
                    "received. It will be forwarded to the local peer's successor.", 5);
            Peer successor = context.getChordData().getRoutingTable().getSuccessor();

            // With no successor the Leave is dropped: it is neither forwarded nor answered, so the
            // sender gets no response from this peer.
            if (successor == null) {
                context.log("ChordStateLeaving.receiveLeave( ): Successor is " +
                        "NULL, so can't forward the Leave request.", 2);
                return;
            }
            // The context is set to describe an outgoing request to the successor before the core
            // sends the received Leave on to it.
            context.setDestination(successor);
            context.setMessageDirection(0);
            context.getChordData().getCore().sendRequest(leave, successor, true);
        } else {
            context.log("ChordStateLeaving.receiveLeave( ): Leave requests with no resource objects are" +
                    " rejected in state " + ChordStateId.stateName(context.getChordData().getState()),
                    5);
            P2ppMessage response = ChordUtils.createResponse(leave, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, context);
            sendResponse(response, context);
        }

        context.log("Exiting method ChordStateLeaving.receiveLeave( ).", 6);
    }

    @Override
    public void receiveSendError(P2ppMessage request, Peer destination, ChordStateContext context) {
        int reqType = request.commonHeader.requestType();

        // Only Leave send errors are acted on. As in processMessage, only the first-successor
        // transaction is recorded, here with the value 5, so a send failure stays distinct from a
        // failed response, which records 2.
        switch (reqType) {
        case P2ppConstants.LEAVE:
            context.log("ChordStateLeaving.receiveSendError( ): Sending of a Leave request failed.",
                    2);
            if (request.commonHeader.transactionId() == context.getChordData().getLeaveData().getTransIdOfLeaveSentToFirstSuccessor()) {
                context.getMeasurementData().setLeaveSentToFirstSuccessorFailed(
                        5);
            }
            break;
        default:
            context.log("ChordStateActive.receiveSendError( ): Implementation of " +
                    P2ppUtils.getMessageName(reqType) + " request send error is missing.",
                    6);
            break;
        }
    }
}
