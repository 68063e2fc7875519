package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

public class JoinSentState extends ChordState {

    @Override
    public void handleMessage(P2ppMessage msg, StateContext context) {
        context.log("Entering method ChordStateJoinSent.processMessage( ).",
                5);

        P2pSipLogger logger = context.getLogger();

        // Both plain responses and response acks are handled; a request here is only logged.
        if (msg.isResponse() || msg.isResponseAck()) {
            short requestType = msg.commonHeader.requestType();

            switch (requestType) {
            case 3:
                short respCode = msg.commonHeader.responseCode();
                ChordData chord = context.getChord();
                String respReasonPhrase = P2ppUtils
                        .getRespReasonPhrase(msg.commonHeader.responseCode());

                String logMessage = "ChordStateJoinSent.processMessage( ): "
                        + "A Join " + respCode + " '" + respReasonPhrase
                        + "' response was received.";

                chord.sendInfoToApplication(logMessage);
                context.log(logMessage, 5);

                // Every non-200 Join response goes through the retry-or-abort decision.
                if (respCode != 200) {
                    handleBootstrapFromSelf(msg, context);

                } else { // Join response received
                    // Set first successor in routing table from response
                    // message
                    Peer sender = ChordUtils.getSender(msg, context);

                    ConfigData config = context.getConfig();
                    boolean isUnreliableTransport = config
                            .isUnreliableTransport();
                    ChordRoutingTable routingTable;
                    String text;
                    
                    // Over an unreliable transport, the Join responder must be the peer we
                    // attached to. If not, the join stops without a state change; only an event
                    // and result 5 are recorded.
                    if (isUnreliableTransport && 
                        context.getRoutingTable().
                            getAddressFromPendingAttachTable(sender,
                                context, msg, 0) == null) {
                        logger.error(
                                "ChordJoinSent.processMessage( ): "
                                        + "The sender of the Join response (the AP) was not "
                                        + "found from the pending attach table!");
                        chord.notifyEvent(29);
                        context.getMeasurementData().recordJoinResult(5);
                        return;
                    }

                    
                    routingTable = chord
                            .getFingerTable();
                    // The sender becomes successor only if none is set yet, so an Update handled
                    // earlier is not overwritten.
                    if (routingTable.getSuccessor() == null)
                        routingTable.setFirstSuccessor(sender, context);

                    context.getMeasurementData().recordJoinResult(0);
                    // Supervision timer and start time are set after moving to state 12, so the
                    // wait for the exchange table is timed from here.
                    context.getChord().setState(12);
                    context.getChord().startJoinSupervisionTimer();
                    context.getChord().setStartTime(Clock.now());
                    if (sender.getUnhashedID() != null) {
                        text = "Join response received from "
                                + sender.getUnhashedID();
                        chord.showInfo(text, toString());
                    }
                }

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
     * In this state an ICE/TURN outcome restarts the whole join instead of aborting it.
     */
    public static void usesIceOrTurn(StateContext context) {
        ChordUtils.startJoin(context);
    }

    private void handleBootstrapFromSelf(P2ppMessage msg, StateContext context) {
        ChordData chord = context.getChord();
        short respCode = msg.commonHeader.responseCode();
        String respReasonPhrase = P2ppUtils
                .getRespReasonPhrase(msg.commonHeader.responseCode());

        // State 3 is set first; the retry branch then moves to 4 and the final branch to 1.
        chord.setState(3);
        String ipStr = ChordUtils.getSenderIpString(msg, context);
        String text = "Join failed: " + respCode + " " + respReasonPhrase
                + ", " + "sender: " + ipStr;
        chord.showTextWithLevel(text, 3, "JoinSent");
        context.getLogger().logToConsole(text, 2,
                "JoinSent");

        // Return value unused.
        context.getConfig().getProperty("transportProtocol");

        // these response codes allow the Join to be retried
        if (respCode == 491
                || respCode == 490
                || respCode == 493
                || respCode == 410) {
            context.getMeasurementData().recordJoinResult(4);
            // The count only grows here; this method sets no limit on retries.
            chord.incrementJoinAttemptCount();

            String logMessage = "ChordStateJoinSent.handleJoinErrorResponse( ): "
                    + "Join will be retried ("
                    + chord.getJoinAttemptCount()
                    + ")";
            context.getLogger().logToConsole(logMessage,
                    2, "JoinSent");
            chord.showTextWithLevel(logMessage, 3, "JoinSent");
            // Start join retry timer
            chord.setState(4);
            chord.startJoinRetryTimer();
        } else { // no options left to retry
            chord.setState(1);
            chord.fireDhtEvent(new DHTEvent(3,
                    msg.commonHeader.responseCode()));

            context.getMeasurementData().recordJoinResult(2);
        }
    }

    @Override
    public void handleUpdate(P2ppMessage msg, StateContext context) {
        context.log("Entering method ChordStateJoinSent.receiveUpdate( ).",
                6);

        Peer sender = ChordUtils.getSender(msg, context);
        ConfigData config = context.getConfig();
        boolean isUnreliableTransport = config.isUnreliableTransport();
        P2pSipLogger logger = context.getLogger();
        ChordData chord = context.getChord();
        ChordRoutingTable routingTable;

        
        // Same pending attach check as for the Join response: an unknown sender over an unreliable
        // transport ends handling with no reply sent.
        if (isUnreliableTransport && 
            context.getRoutingTable().
                getAddressFromPendingAttachTable(sender,
                    context, msg, 0) == null) {
            logger.error(
                    "ChordJoinSent.receiveUpdate( ): "
                            + "The sender of the Join response (the AP) was not "
                            + "found from the pending attach table!");
            chord.notifyEvent(29);
            context.getMeasurementData().recordJoinResult(5);
            return;
        }
        
        
        
        routingTable = chord
                .getFingerTable();
        // Keeps an existing successor; the Update fills in the rest of the table below.
        if (routingTable.getSuccessor() == null)
            routingTable.setFirstSuccessor(sender, context);

        // Update routing table from Update request.
        updateRoutingTableOnJoin(msg, context);

        String text = "Routing table updated (Update request).";
        chord.sendInfoToApplication(text);
        chord.showInfo(text, toString());

        P2ppMessage response = createOkResponse(msg, context);

        // The OK is sent before moving to state 5, so it goes out while this state is still
        // current.
        sendMessage(response, context);
        chord.setState(5);
        context.log("Exiting method ChordStateJoinSent.receiveUpdate( ).",
                6);
    }

    @Override
    public void handleTransfer(P2ppMessage msg, StateContext context) {
        context.log(
                "Entering method ChordStateJoinSent.receiveTransfer( ): "
                        + "The Transfer request contains "
                        + msg.resourceObjects.size() + " resource records.",
                5);

        handleTransferOrReplicate(msg, context);
        context.getChord().showMessage("Transfer done");

        context.log("Exiting method ChordStateJoinSent.receiveTransfer( ).",
                5);
    }

    @Override
    public void handleReplicate(P2ppMessage msg, StateContext context) {
        context
                .log(
                        "Entering method ChordStateJoinSent.receiveReplicate( ): "
                                + "The Replicate request contains "
                                + msg.resourceObjects.size()
                                + " resource records.", 6);

        handleTransferOrReplicate(msg, context);
        context.log("Exiting method ChordStateJoinSent.receiveReplicate( ).",
                6);
    }

    /**
     * Transfer, Replicate, Connect and Attach are served during the join, so data and connections
     * can arrive before the node is active.
     */
    @Override
    public void handleConnect(P2ppMessage msg, StateContext context) {
        handleConnectReception(msg, context);
    }

    @Override
    public void handleAttach(P2ppMessage msg, StateContext context) {
        context.getRoutingTable().handleAttachRequest(msg, context);
    }
    
    @Override
    public void handleAppAttach(P2ppMessage msg, StateContext context) {
        context.getRoutingTable().startAttachReceptionThread(msg, context);
    }

    // reject
    @Override
    public void handleJoin(P2ppMessage msg, StateContext context) {
        context
                .log(
                        "ChordStateJoinSent.receiveJoin( ): The Join request is not supported in state "
                                + StateNames.nameOf(context.getChord()
                                        .getState()), 5);

        ChordData chord = context.getChord();
        String infoString = "Join request was rejected with a 491 response in state "
                + StateNames.nameOf(chord.getState());
        chord.showMessage(infoString);
        P2ppMessage response = ChordUtils.createResponse(msg, 491, context);
        sendMessage(response, context);
    }

    // reject
    @Override
    public void handlePublish(P2ppMessage msg, StateContext context) {
        context
                .log(
                        "ChordStateJoinSent.receivePublish( ): The Publish request is not supported in state "
                                + StateNames.nameOf(context.getChord()
                                        .getState()), 5);

        ChordData chord = context.getChord();
        String infoString = "Publish request was rejected with a 491 response in state "
                + StateNames.nameOf(chord.getState());
        chord.showMessage(infoString);
        P2ppMessage response = ChordUtils.createResponse(msg, 491, context);
        sendMessage(response, context);
    }

    // reject gracefully
    @Override
    public void handleLeave(P2ppMessage msg, StateContext context) {
        // Resources carried by the Leave are kept even though the Leave itself gets a 491.
        storeCarriedResources(msg, context);
        context
                .log(
                        "ChordStateJoinSent.receiveLeave( ): Leave request was rejected with a 491 response in state "
                                + StateNames.nameOf(context.getChord()
                                        .getState()), 5);

        P2ppMessage response = ChordUtils.createResponse(msg, 491, context);
        sendMessage(response, context);
    }

    @Override
    public String toString() {
        return "JoinSent";
    }
}
