/*
 * Handles responses while the local peer waits for the answer to its Attach, the step before it
 * can send a Join. processMessage accepts only responses: an Attach response goes to
 * processAttachResponse, a Probe response is dropped, and anything else throws.
 * processAttachResponse lets the ICE core evaluate the response, using the ICE or the non-ICE path
 * as configured. When that succeeds, it finds the pending peer by transaction ID, optionally
 * installs a HIP resolver entry, and sends a Join to that peer. The failure helpers and error
 * callbacks share one pattern: inform the application through ChordData, set ChordData to state 1
 * and record a join result in the measurement data.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

public class AttachSentState extends ChordState {

    /**
     * Only responses and response ACKs are valid here. A request of any type is treated as a
     * caller error and raises IllegalArgumentException; no rejection is sent back over the
     * network.
     */
    @Override
    public void processMessage(P2ppMessage msg, ChordStateContext context) {
        P2pSipLogger logger = context.getLogger();

        if (msg.isRequest())
            throw new IllegalArgumentException(
                    "ChordStateAttachSentToAP.processMessage( ): Expecting a response but got a "
                            + msg.getRequestTypeAsStr() + " request.");
        else { // a response or responseAck
            // A response carries the type of the request it answers, so dispatch is on that
            // request type rather than on the response code.
            short requestType = msg.commonHeader.requestType();

            switch (requestType) {
            case P2ppConstants.ATTACH:
                processAttachResponse(context, msg);
                break;

            // A Probe response needs no action in this state and is dropped without logging.
            case P2ppConstants.PROBE:
                break;

            default:
                throw new IllegalArgumentException(
                        "ChordStateAttachSentToAP.processMessage( ): Expecting an Attach response, but got a "
                                + msg.getRequestTypeAsStr() + " response.");
            }
        }
    }

    /**
     * The int from the ICE core selects the outcome. 1 means the attach succeeded and a Join is
     * sent, 0 means it failed and the application is told, 2 leaves everything as it is, and any
     * other value throws a RuntimeException.
     */
    private void processAttachResponse(ChordStateContext context, P2ppMessage msg) {
        P2pSipLogger logger = context.getLogger();
        logger
                .log("ChordStateAttachSentToAP.processAttachResponse( ): An Attach response was received.",
                        5);

        int rc;

        if (context.getConfigData().isUseICE()) {
            boolean isAttach = false;
            rc = context.getIceCore().synchReceiveAttachResponse(msg,
                    context, isAttach);
        } else {
            // An exception in the non-ICE path is logged and turned into rc 0. It then ends in
            // handleIceFailedResponse like any failed attach instead of propagating to the caller.
            try {
                rc = context.getIceCore().receiveNonICEAttachResponse(msg,
                        context);
            } catch (Exception e) {
                logger
                        .logToConsole(
                                "ChordStateAttachSentToAP( ): An Exception was caught: "
                                        + e.toString(), 1);
                e.printStackTrace();
                rc = 0;
            }
        }

        if (rc == 1) {
            // Now send a join.
            PendingPeer pf = context.getIceCore()
                    .getPendingAttachTable().get(msg
                    .getCommonHeader().transactionId());
            ConfigData configData = context.getConfigData();

            // The pending peer is found by the response's transaction ID. Each missing piece (the
            // pending entry, its remote peer, that peer's ID, its IP endpoint) first reports the
            // attach as rejected and then throws. The caller therefore gets the exception after
            // ChordData has already been set to state 1 with join result 2.
            if (pf == null) {
                notifyAttachRejected(context, msg);
                String errorStr = "ChorStateAttachSentToAP.processAttachResponse( ): Couldn't find a pending peer!";
                logger.logToConsole(errorStr, 1);
                throw new NullPointerException(errorStr);
            }

            Peer target = pf.getRemotePeer();

            if (target == null) {
                notifyAttachRejected(context, msg);
                String errorStr = "ChorStateAttachSentToAP.processAttachResponse( ): target peer is NULL!";
                logger.logToConsole(errorStr, 1);
                throw new NullPointerException(errorStr);
            }

            if (target.getPeerID() == null) {
                notifyAttachRejected(context, msg);
                String errorStr = "ChorStateAttachSentToAP.processAttachResponse( ): target.peerID is NULL!";
                logger.logToConsole(errorStr, 1);
                throw new NullPointerException(errorStr);
            }

            if (target.getIpEndpoint() == null) {
                notifyAttachRejected(context, msg);
                String errorStr = "ChorStateAttachSentToAP.processAttachResponse( ): target.ipEndpoint is NULL!";
                logger.logToConsole(errorStr, 1);
                throw new NullPointerException(errorStr);
            }

            // With HIP enabled, the remote peer ID is converted to a HIT, and the resolver entry
            // is installed before sendJoin runs. A null HIT ends the attempt through
            // notifyAttachRejected; this path throws without writing the console message the other
            // checks write.
            if (configData.getBooleanProperty("useHIP")) {
                Hit remoteHit = target.getPeerID().peerIDToHit();

                if (remoteHit == null) {
                    notifyAttachRejected(context, msg);
                    String errorStr = "ChorStateAttachSentToAP.processAttachResponse( ): remoteHit is NULL! Target peer: "
                            + target.toString();
                    throw new NullPointerException(errorStr);
                }

                P2pSipLogger.getInstance().info(
                        "ChorStateAttachSentToAP.processAttachResponse( ): "
                                + "Setting a HIP resolver entry: "
                                + remoteHit.toString()
                                + " -> "
                                + target.getIpEndpoint()
                                        .toStringWithoutTransport());
                // map the remote HIT directly to the peer's address
                Hip.getInstance().setResolverEntry(remoteHit,
                        target.getIpEndpoint());

            }

            // Try to send a join request; a send failure is handled like a
            // failed attach.
            SendResult r;

            try {
                r = ChordUtils.sendJoin(context, target);
                // The Join's transaction ID is stored on the pending peer before the success
                // check, so it is recorded whether or not the send succeeded.
                pf.setAttachTransID(r.getTransactionID());

                if (!r.isSuccessful()) {
                    logger
                            .logToConsole(
                                    "ChordStateAttachSentToAP.processAttachResponse( ): Failed to send a Join request!",
                                    1, "Attach2AP");
                    usesIceOrTurn(context);
                }
            } catch (Exception e) {
                logger
                        .logToConsole(
                                "ChordStateAttachSentToAP.processAttachResponse( ): An Exception was caught: "
                                        + e.toString(), 1);
                e.printStackTrace();
                usesIceOrTurn(context);
            }
        } else if (rc == 0) {
            handleIceFailedResponse(context, msg);
        } else if (rc == 2) {
            // nothing to do
        } else {
            throw new RuntimeException(
                    "ChordStateAttachSentToAP.processAttachResponse( ): An invalid return value: "
                            + rc);
        }
    }

    /**
     * Called from both Join-send failure paths above: an unsuccessful SendResult and an exception.
     * It ends the attempt with event 18, state 1 and join result 5, the same join result that
     * receiveSendError and receiveIceError record.
     */
    public static void usesIceOrTurn(ChordStateContext context) {
        ChordData chord = context.getChordData();
        chord.informApplication(new DHTEvent(18));
        chord.setState(1);
        context.getMeasurementData().setJoinResult(5);
    }

    /**
     * Used when rc was 1 but the data needed for the Join is missing or unusable. The event
     * carries the response code of the Attach response, and join result 2 matches
     * handleIceFailedResponse.
     */
    public static void notifyAttachRejected(ChordStateContext context,
            P2ppMessage msg) {
        ChordData chord = context.getChordData();
        chord.informApplication(new DHTEvent(26,
                msg.commonHeader.responseCode()));
        chord.setState(1);
        context.getMeasurementData().setJoinResult(2);
    }

    /**
     * Sends an Attach to the bootstrap peer read from ConfigData, treating it as the admitting
     * peer. No state change is made here.
     */
    public static void sendBootstrapRequest(ChordStateContext context) {
        Peer bootstrapPeer = context.getConfigData().getBootstrapPeer();
        ChordUtils.sendAttachToAdmittingPeer(context, bootstrapPeer);
    }

    /**
     * Logs a warning with the response code and request type. It then sends event 25 carrying that
     * code, sets state 1 and records join result 2.
     */
    public static void handleIceFailedResponse(ChordStateContext context,
            P2ppMessage msg) {
        short respCode = msg.commonHeader.responseCode();
        ChordData cd = context.getChordData();

        context.getLogger().warning(
                "ChordStateAttachSentToAP.iceFailedErrorResponse( ): "
                        + "Attach process failed due to a " + respCode
                        + " response to " + msg.getRequestTypeAsStr());
        cd.informApplication(new DHTEvent(25, msg.commonHeader.responseCode()));
        cd.setState(1);

        context.getMeasurementData().setJoinResult(2);
    }

    /**
     * Only Attach and Connect send errors end the join attempt here. Send errors for any other
     * request type are ignored in this state.
     */
    @Override
    public void receiveSendError(P2ppMessage msg, Peer target,
            ChordStateContext context) {
        short requestType = msg.commonHeader.requestType();

        if ((		requestType == P2ppConstants.ATTACH)
            || (	requestType == P2ppConstants.CONNECT)) {
        	context.getLogger().warning("ChordStateAttachSentToAP.receiveSendError: "
        							+ msg.getRequestTypeAsStr() + " request " 
        			+ "failed due to a send error.");
            ChordData d = context.getChordData();
            d.informApplication(28);
            d.setState(1);

            context.getMeasurementData().setJoinResult(5);
        }
    }

    /**
     * An ICE failure ends the attempt the same way as an Attach or Connect send error. The only
     * difference is the event number, 29 instead of 28.
     */
    @Override
    public void receiveIceError(ChordStateContext context) {
    	context.getLogger().warning(new StringBuilder()
    								.append("ChordStateAttachSentToAP.receiveIceError: "
    										+ "ICE failed.")
    								.toString());
        ChordData d = context.getChordData();
        d.informApplication(29);
        d.setState(1);

        context.getMeasurementData().setJoinResult(5);
    }

    /**
     * Any timer, known or not, ends the join attempt. Timer 15 only selects the warning text
     * instead of the error text. Every timeout then sends event 27, sets state 1 and records join
     * result 1.
     */
    @Override
    public void receiveTimeout(int timer, ChordStateContext context) {
        switch (timer) {
        case 15:
        	context.getLogger().warning( "ChordStateAttachSentToAP.receiveTimeout( ): Attach request to AP timed out!");
            break;

        default:
        	context.getLogger().error("ChordStateAttachSentToAP.receiveTimeout( ): An unknown timeout: " + timer);
        }
        ChordData d = context.getChordData();
        d.informApplication(27);
        d.setState(1);

        context.getMeasurementData().setJoinResult(1);
    }
}
