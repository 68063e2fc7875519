/*
 * State in which the local peer waits for the answer to its Join. An OK Join response sets the
 * sender as first successor if none exists, records join result 0, sets state 12 and starts join
 * supervision. An error response either schedules a retry or ends the join. While waiting, it
 * accepts Update, Transfer, Replicate, Connect, Attach and AppAttach requests, and it rejects
 * Join, Publish and Leave with the joining-rejection code. On unreliable transports, a Join
 * response or an Update is accepted only from a sender found in the pending attach table.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

public class JoinSentState extends ChordState {

    /**
     * Only responses and response ACKs are handled; anything else is logged as an error and
     * dropped. Responses to other request types are only logged at level 2.
     */
    @Override
    public void processMessage(P2ppMessage msg, ChordStateContext context) {
        context.log("Entering method ChordStateJoinSent.processMessage( ).",
                5);

        P2pSipLogger logger = context.getLogger();

        if (msg.isResponse() || msg.isResponseAck()) {
            short requestType = msg.commonHeader.requestType();

            switch (requestType) {
            case P2ppConstants.JOIN:
                short respCode = msg.commonHeader.responseCode();
                ChordData chord = context.getChordData();
                String respReasonPhrase = P2ppUtils
                        .getRespReasonPhrase(msg.commonHeader.responseCode());

                String logMessage = "ChordStateJoinSent.processMessage( ): "
                        + "A Join " + respCode + " '" + respReasonPhrase
                        + "' response was received.";

                chord.infoMessageToApplication(logMessage);
                context.log(logMessage, 5);

                // Every non-OK code, whatever its value, goes to handleBootstrapFromSelf, which
                // decides between retrying and giving up.
                if (respCode != P2ppConstants.OK) {
                    handleBootstrapFromSelf(msg, context);

                } else { // Join response received
                    // Set first successor in routing table from response
                    // message
                    Peer sender = ChordUtils.getSender(msg, context);

                    ConfigData config = context.getConfigData();
                    boolean isUnreliableTransport = config
                            .isUnreliableTransport();
                    ChordRoutingTable routingTable;
                    String text;
                    
                    // On an unreliable transport the AP must appear in the pending attach table.
                    // If it does not, event 29 and join result 5 are recorded and the method
                    // returns without touching the routing table or the state.
                    if (isUnreliableTransport && 
                        context.getIceCore().
                            getAddressFromPendingAttachTable(sender,
                                context, msg, 0) == null) {
                        logger.error(
                                "ChordJoinSent.processMessage( ): "
                                        + "The sender of the Join response (the AP) was not "
                                        + "found from the pending attach table!");
                        chord.informApplication(29);
                        context.getMeasurementData().setJoinResult(5);
                        return;
                    }

                    
                    routingTable = chord
                            .getRoutingTable();
                    // The sender becomes first successor only when the routing table has none, so
                    // a successor set earlier, for example by receiveUpdate, is kept.
                    if (routingTable.getSuccessor() == null)
                        routingTable.setFirstSuccessor(sender, context);

                    context.getMeasurementData().setJoinResult(0);
                    context.getChordData().setState(12);
                    context.getChordData().joinSupervision();
                    context.getChordData().setJoinTime(Clock.now());
                    if (sender.getUnhashedID() != null) {
                        text = "Join response received from "
                                + sender.getUnhashedID();
                        chord.showInfo(text, toString());
                    }
                }

                // Returning here skips the exit log line at the end, which only the non-Join and
                // non-response paths reach.
                return;

            default:
                context
                        .log(
                                "ChordStateJoinSent.processMessage( ): WARNING: "
                                        + "No processing implemented for a "
                                        + msg.commonHeader.requestType()
                                        + " response.", 2);
                break;
            }
        } else {
            logger
                    .error("ChordStateJoinSent.processMessage( ): Expecting a response or responseACK, but didn't receive either.");
        }
        context.log("Exiting method ChordStateJoinSent.processMessage( ).",
                5);
    }

    /**
     * Unlike AttachSentState.usesIceOrTurn, which ends the attempt, this variant only resends the
     * Join.
     */
    public static void usesIceOrTurn(ChordStateContext context) {
        ChordUtils.resendJoin(context);
    }

    /**
     * Handles every non-OK Join response. State 3 is set first and then overwritten by either
     * branch. The four retryable codes record join result 4, increment the retry counter, set
     * state 4 and start the retry timer. Any other code sets state 1, sends event 3 with the
     * response code and records join result 2.
     */
    private void handleBootstrapFromSelf(P2ppMessage msg, ChordStateContext context) {
        ChordData chord = context.getChordData();
        short respCode = msg.commonHeader.responseCode();
        String respReasonPhrase = P2ppUtils
                .getRespReasonPhrase(msg.commonHeader.responseCode());

        chord.setState(3);
        String ipStr = ChordUtils.getSendersIPAsString(msg, context);
        String text = "Join failed: " + respCode + " " + respReasonPhrase
                + ", " + "sender: " + ipStr;
        chord.showText(text, 3, "JoinSent");
        context.getLogger().logToConsole(text, 2,
                "JoinSent");

        context.getConfigData().getProperty("transportProtocol");

        // these response codes allow the Join to be retried
        if (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_JOINING
                || respCode == P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE
                || respCode == P2ppConstants.RESPONSE_CODE_REJECTED_STATE
                || respCode == P2ppConstants.RESPONSE_CODE_TTL_HOPS) {
            context.getMeasurementData().setJoinResult(4);
            // The counter is incremented before the log line. For example, if the count starts at
            // 0, the first retry logs "Join will be retried (1)".
            chord.incrementJoinRetries();

            String logMessage = "ChordStateJoinSent.handleJoinErrorResponse( ): "
                    + "Join will be retried ("
                    + chord.getJoinRetries()
                    + ")";
            context.getLogger().logToConsole(logMessage,
                    2, "JoinSent");
            chord.showText(logMessage, 3, "JoinSent");
            // Start join retry timer
            chord.setState(4);
            chord.startJoinRetryTimer();
        } else { // no options left to retry
            chord.setState(1);
            chord.informApplication(new DHTEvent(3,
                    msg.commonHeader.responseCode()));

            context.getMeasurementData().setJoinResult(2);
        }
    }

    /**
     * Handles an Update from the AP while the Join is pending. After the same pending-attach check
     * as the Join response, it sets the sender as first successor if none is set, applies the
     * Update to the routing table, answers it and sets state 5.
     */
    @Override
    public void receiveUpdate(P2ppMessage msg, ChordStateContext context) {
        context.log("Entering method ChordStateJoinSent.receiveUpdate( ).",
                6);

        Peer sender = ChordUtils.getSender(msg, context);
        ConfigData config = context.getConfigData();
        boolean isUnreliableTransport = config.isUnreliableTransport();
        P2pSipLogger logger = context.getLogger();
        ChordData chord = context.getChordData();
        ChordRoutingTable routingTable;

        
        // The failure path matches the one for the Join response, including its log text. The
        // method returns before any response is built, so the Update gets no answer in that case.
        if (isUnreliableTransport && 
            context.getIceCore().
                getAddressFromPendingAttachTable(sender,
                    context, msg, 0) == null) {
            logger.error(
                    "ChordJoinSent.receiveUpdate( ): "
                            + "The sender of the Join response (the AP) was not "
                            + "found from the pending attach table!");
            chord.informApplication(29);
            context.getMeasurementData().setJoinResult(5);
            return;
        }
        
        
        
        routingTable = chord
                .getRoutingTable();
        // Setting the first successor before updateRoutingTableOnJoin means the routing table
        // already has a successor when the Update contents are applied.
        if (routingTable.getSuccessor() == null)
            routingTable.setFirstSuccessor(sender, context);

        // Update routing table from Update request.
        updateRoutingTableOnJoin(msg, context);

        String text = "Routing table updated (Update request).";
        chord.infoMessageToApplication(text);
        chord.showInfo(text, toString());

        P2ppMessage response = createResponse(msg, context);

        sendResponse(response, context);
        // State 5 is set only after the response has been sent.
        chord.setState(5);
        context.log("Exiting method ChordStateJoinSent.receiveUpdate( ).",
                6);
    }

    /**
     * Transfer and Replicate share handleTransferOrReplicateReception. Transfer also shows
     * "Transfer done" and logs at level 5, where Replicate logs at level 6.
     */
    @Override
    public void receiveTransfer(P2ppMessage msg, ChordStateContext context) {
        context.log(
                "Entering method ChordStateJoinSent.receiveTransfer( ): "
                        + "The Transfer request contains "
                        + msg.resourceObjects.size() + " resource records.",
                5);

        handleTransferOrReplicateReception(msg, context);
        context.getChordData().showText("Transfer done");

        context.log("Exiting method ChordStateJoinSent.receiveTransfer( ).",
                5);
    }

    @Override
    public void receiveReplicate(P2ppMessage msg, ChordStateContext context) {
        context
                .log(
                        "Entering method ChordStateJoinSent.receiveReplicate( ): "
                                + "The Replicate request contains "
                                + msg.resourceObjects.size()
                                + " resource records.", 6);

        handleTransferOrReplicateReception(msg, context);
        context.log("Exiting method ChordStateJoinSent.receiveReplicate( ).",
                6);
    }

    /**
     * Connect requests are not blocked by the pending Join and go to the shared
     * handleConnectReception.
     */
    @Override
    public void receiveConnect(P2ppMessage msg, ChordStateContext context) {
        handleConnectReception(msg, context);
    }

    /**
     * Attach and AppAttach requests are handed straight to the ICE core, which owns all further
     * handling.
     */
    @Override
    public void receiveAttach(P2ppMessage msg, ChordStateContext context) {
        context.getIceCore().receiveAttachRequest(msg, context);
    }
    
    @Override
    public void receiveAppAttach(P2ppMessage msg, ChordStateContext context) {
        context.getIceCore().receiveAppAttachRequest(msg, context);
    }

    // reject
    @Override
    public void receiveJoin(P2ppMessage msg, ChordStateContext context) {
        // A Join from another peer is refused with the joining-rejection code, the same code
        // handleBootstrapFromSelf treats as retryable. The state and routing table are left
        // unchanged.
        context
                .log(
                        "ChordStateJoinSent.receiveJoin( ): The Join request is not supported in state "
                                + ChordStateId.stateName(context.getChordData()
                                        .getState()), 5);

        ChordData chord = context.getChordData();
        String infoString = "Join request was rejected with a 491 response in state "
                + ChordStateId.stateName(chord.getState());
        chord.showText(infoString);
        P2ppMessage response = ChordUtils.createResponse(msg, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
        sendResponse(response, context);
    }

    // reject
    @Override
    public void receivePublish(P2ppMessage msg, ChordStateContext context) {
        // Publish is refused with the same joining-rejection code as Join, after the same log and
        // user text.
        context
                .log(
                        "ChordStateJoinSent.receivePublish( ): The Publish request is not supported in state "
                                + ChordStateId.stateName(context.getChordData()
                                        .getState()), 5);

        ChordData chord = context.getChordData();
        String infoString = "Publish request was rejected with a 491 response in state "
                + ChordStateId.stateName(chord.getState());
        chord.showText(infoString);
        P2ppMessage response = ChordUtils.createResponse(msg, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
        sendResponse(response, context);
    }

    // reject gracefully
    @Override
    public void receiveLeave(P2ppMessage msg, ChordStateContext context) {
        // The Leave's resource objects are passed to storeResourceObjectsCarriedInLeave before the
        // rejection is sent. Unlike Join and Publish, no text is shown to the user.
        storeResourceObjectsCarriedInLeave(msg, context);
        context
                .log(
                        "ChordStateJoinSent.receiveLeave( ): Leave request was rejected with a 491 response in state "
                                + ChordStateId.stateName(context.getChordData()
                                        .getState()), 5);

        P2ppMessage response = ChordUtils.createResponse(msg, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
        sendResponse(response, context);
    }

    /**
     * The returned name also serves as the source tag in this class's showInfo calls.
     */
    @Override
    public String toString() {
        return "JoinSent";
    }
}
