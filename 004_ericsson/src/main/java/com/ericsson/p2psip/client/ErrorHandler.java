/*
 * Turns a failed client request into state changes and application events, chosen by the request
 * type in the message's common header. On a send error or a transaction timeout, Attach, Join and
 * LookupPeer failures record a join result in the measurement data and inform the application.
 * LookupObject and Leave only inform the application, while Publish and RemoveObject may be passed
 * to the client's state machine. handleWaitForAckTimeout drops non-requests and forwards requests
 * to handleTransactionTimeout, so a missing ACK and a missing response are handled alike.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;

/**
 * Error handling for the client's requests: send errors and timeouts.
 */
public class ErrorHandler {

    /**
     * Call this method if a send error for a message occurs.
     *
     * @param data
     *            The message data
     * @param context
     *            The chord context
     * @param client
     *            Client
     * @param peer
     *            Peer
     */
    public static void handleSendError(P2ppMessage data, ChordStateContext context,
            Client client, Peer peer) {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ErrorHandler.handleSendError( )");
        short requestType = data.getCommonHeader().getRequestType();
        ChordData chord = context.getChordData();
        // Attach and LookupPeer send errors record join result 5 with application code 28, and
        // Join records 5 with 18. Publish counts as a join failure only while chord is in state 6.
        switch (requestType) {
        case P2ppConstants.ATTACH:
            chord.showText("ClientErrorHandler.handleSendError( ): "
                    + "Join failed due to an Attach send error.");
            context.getMeasurementData().setJoinResult(5);
            chord.informApplication(28);
            break;
        case P2ppConstants.JOIN:
            chord.showText("ClientErrorHandler.handleSendError( ): "
                    + "Join failed due to send error.");
            context.getMeasurementData().setJoinResult(5);
            chord.informApplication(18);
            break;
        case P2ppConstants.LEAVE:
            logger.error("ClientErrorHandler.handleSendError( ): "
                    + "Couldn't send a Leave request.");
            chord.informApplication(new DHTEvent(13));
            break;
        case P2ppConstants.LOOKUP_OBJECT:
            chord.showText("ClientErrorHandler.handleSendError( ): "
                    + "LookupObject failed due to send error.");
            chord.informApplication(8);
            break;
        case P2ppConstants.LOOKUP_PEER:
            chord.showText("ClientErrorHandler.handleSendError( ): "
                    + "Join failed due to a LookupPeer send error.");
            context.getMeasurementData().setJoinResult(5);
            chord.informApplication(28);
            break;
        case P2ppConstants.PUBLISH:
            chord.showText("ClientErrorHandler.handleSendError( ): "
                    + "Publish failed due to a send error.");
            if (chord.getState() == 6) {
                context.getMeasurementData().setJoinResult(5);
                chord.informApplication(18);
            }
            break;
        case P2ppConstants.REMOVE_OBJECT:
            logger
                    .debug("ClientErrorHandler.handleSendError( ): "
                            + "Applying a RemoveObject send error to the state machine.");
            // Only RemoveObject send errors reach the state machine, together with the failed
            // message and the peer.
            client.getStateMachine().applySendError(data, peer, context);
            break;
        // Any other request type produces no action.
        default:
        }

        logger.exit("Client ErrorHandler.handleSendError( )");
    }

    /**
     * Call this method if a response times out. This is usually called after the
     * client has not received a reply from a request expected for some time. See
     * {@link #handleWaitForAckTimeout(Peer, P2ppMessage, ChordStateContext, Client)}
     * .
     *
     * @param peer
     *            The peer
     * @param data
     *            The data
     * @param context
     *            The chord Context
     * @param client
     *            The client
     */
    public static void handleTransactionTimeout(Peer peer, P2ppMessage data,
            ChordStateContext context, Client client) {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ClientErrorHandler.handleTransactionTimeout( )");
        ChordData chord = context.getChordData();
        short requestType = data.getCommonHeader().getRequestType();

        // Compared with send errors, Join and LookupPeer timeouts record join result 1 with code
        // 2, and LookupObject reports 7 instead of 8. Publish always goes to the state machine as
        // timeout 6, and RemoveObject as 5.
        switch (requestType) {
        case P2ppConstants.ATTACH:
            chord.showText("ClientErrorHandler.handleTransactionTimeout( ): "
                    + "Join failed due to an Attach timeout.");
            context.getMeasurementData().setJoinResult(5);
            chord.informApplication(28);
            break;
        case P2ppConstants.JOIN:
            chord.showText("ClientErrorHandler.handleTransactionTimeout( ): "
                    + "Join failed due to Join transaction timeout.");
            context.getMeasurementData().setJoinResult(1);
            chord.informApplication(2);
            break;
        case P2ppConstants.LEAVE:
            logger.error("ClientErrorHandler.handleTransactionTimeout( ): "
                    + "Leave failed due to a timeout.");
            chord.informApplication(new DHTEvent(13));
            break;
        case P2ppConstants.LOOKUP_OBJECT:
            chord.showText("ClientErrorHandler.handleTransactionTimeout( ): "
                    + "LookupObject failed due to a timeout.");
            chord.informApplication(7);
            break;
        case P2ppConstants.LOOKUP_PEER:
            chord.showText("ClientErrorHandler.handleTransactionTimeout( ): "
                    + "Join failed due to a LookupPeer timeout.");
            context.getMeasurementData().setJoinResult(1);
            chord.informApplication(2);
            break;
        case P2ppConstants.PUBLISH:
            chord.showText("ClientErrorHandler.handleTransactionTimeout( ): "
                    + "Publish failed due to a timeout.");
            // Publish timeouts go to the state machine whatever chord's state, unlike Publish send
            // errors.
            client.getStateMachine().applyTimeout(6, context);
            break;
        case P2ppConstants.REMOVE_OBJECT:
            logger
                    .debug("ClientErrorHandler.handleTransactionTimeout( ): "
                            + "Applying a RemoveObject timeout to the state machine.");
            client.getStateMachine().applyTimeout(5, context);
            break;
        default:
        }
        logger.exit("ClientErrorHandler.handleTransactionTimeout( )");
    }

    /**
     * Call this method if an ACK is not returned for a sent message. Requests
     * are treated as timed out transactions.
     *
     * @param peer
     *            The peer
     * @param data
     *            The data
     * @param context
     *            The chord context
     * @param client
     *            The client
     */
    public static void handleWaitForAckTimeout(Peer peer, P2ppMessage data,
            ChordStateContext context, Client client) {
        P2pSipLogger logger = context.getLogger();
        short requestType = data.getCommonHeader().getRequestType();
        // A response that was not acknowledged is dropped; only requests are treated as timed-out
        // transactions.
        if (!data.isRequest()) {
            return;
        }

        logger.debug("ClientErrorHandler.handleWaitForAckTimeout( ): "
                + "Treating the timeout as a transaction timeout.");
        handleTransactionTimeout(peer, data, context, client);
    }
}
