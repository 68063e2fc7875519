/*
 * Waits for the super peer's answer after the client has sent it either a LookupPeer or an Attach,
 * and on success sends the Join that moves Chord to state 4 (ClientStateJoinSent in the registry).
 * Only responses are accepted; requests and unlisted response types throw
 * IllegalArgumentException. For a 200 LookupPeer response the Join goes to the sender. For an
 * Attach response the routing table first resolves it, with or without ICE, and the Join target is
 * taken from the pending attach matched by transaction ID. createJoinMessage stores the target and
 * a zero sequence in the StateContext; if the send fails, Chord returns to state 1 and timer 5 is
 * stopped.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.AttachSentState;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.ice.PendingAttach;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

public class ClientStateAttachSentToSP extends ClientState
{

    // Methods for receiving incoming messages:
    //--------------------------------------------------------------------------
    @Override
    public void processMessage(P2ppMessage message, StateContext context)
    {
        Logger logger = context.getLogger();

        // Unexpected requests throw here instead of being logged as in ClientStateActive, so the
        // error propagates to whoever dispatched the message.
        if (message.isRequest())
            throw new IllegalArgumentException("ClientStateAttachSentToSP.processMessage( ): Expecting a "
                                               + "response but got a " + message.getRequestTypeAsStr() + " request.");
        short reqType = message.commonHeader.requestType();
        switch (reqType) {
            case 25: // Attach
                processAttachResponse(context, message);
                break;
            case 6: // LookupPeer
                processLookupPeerResponse(context, message);
                break;
            // Type 28 responses are accepted and ignored without error.
            case 28:
                break;
            default:
                throw new IllegalArgumentException("ClientStateAttachSentToSP.processMessage( ): Expecting an Attach "
                                                   + "response, but got a " + message.getRequestTypeAsStr() + " response.");
        }
    }



    private void processLookupPeerResponse(StateContext context, P2ppMessage message)
    {
        Logger logger = context.getLogger();
        short respCode = message.getCommonHeader().getResponseCode();
        logger.enter("ClientStateAttachSentToSP.processLookupPeerResponse( ): A response was "
                 + "received to a LookupPeer response: " + respCode);
        // Any code other than 200 fails the join: event 3 is fired, Chord returns to state 1 and
        // timer 5 is stopped, and no Join is sent.
        if (respCode == 200) {
            Peer admittingPeer = ChordUtils.getSendersPeerID(message, context);
            try {
                // sendJoin has already set state 1 or 4 from the transport result. This code sets
                // state 4 again on success, or hands over to AttachSentState.usesIceOrTurn on
                // failure or on an exception.
                SendResult sendResult = sendJoin(context, admittingPeer);
                if (!sendResult.isSuccessful()) {
                    // The Join request sending failed.
                    logger.reportTagged("ClientStateAttachSentToSP.processLookupPeerResponse( ): Failed "
                             + "to send a Join request!", 1, "Attach2SP");
                    AttachSentState.usesIceOrTurn(context);
                }
                else {
                    context.getChord().setState(4);
                }
            }
            catch (Exception e) {
                logger.report("ClientStateAttachSentToSP.processLookupPeerResponse( ): An Exception"
                         + " was caught: " + e.toString(), 1);
                e.printStackTrace();
                AttachSentState.usesIceOrTurn(context);
            }

        }
        else {
            logger.error("ClientStateAttachSentToSP.processLookupPeerResponse( ): A LookupPeer "
                     + "request failed, an error response received.");
            ChordData chord = context.getChord();
            chord.fireDhtEvent(new DHTEvent(3));
            chord.setState(1);
            context.getStateMachine().stopTimer(5);
        }
        logger.exit("ClientStateAttachSentToSP.processLookupPeerResponse( ).");
    }



    private void processAttachResponse(StateContext context, P2ppMessage message)
    {
        Logger logger = context.getLogger();
        logger.trace("ClientStateAttachSentToSP.processAttachResponse( ): An Attach response was received.", 5);


        int result = 0;
        // The ICE setting chooses how the routing table interprets the Attach response. As the
        // cases below show, either call yields 1 to continue with a Join, 0 when ICE failed, and 2
        // when there is nothing to do.
        if (context.getConfig().isUseICE()) {
            // ICE enabled.
            result = context.getRoutingTable().handleAttachResponse(message, context, false);
        }
        else {
            // ICE disabled.
            try {
                // If this throws, result stays 0, so the response is treated below as an ICE
                // failure.
                result = context.getRoutingTable().handleAttachResponseWithoutIce(message, context);
            }
            catch (Exception e) {
                logger.report("ClientStateAttachSentToAP( ): An Exception was caught: " + e.toString(), 1);
                e.printStackTrace();
            }
        }

        switch (result) {
            case 1:
                // Attach is allowed. Send a Join request.
                PendingAttach pendingAttach = context.getRoutingTable().getPendingAttaches().findByTransactionId(message.getCommonHeader().transactionId());
                context.getConfig();
                // For each missing item (pending attach, its peer, peer ID, IP endpoint) the code
                // first notifies rejection and reports it, then throws NullPointerException, so no
                // Join is sent.
                if (pendingAttach == null) {
                    AttachSentState.notifyAttachRejected(context, message);
                    String reason = "ClientStateAttachSentToSP.processAttachResponse( ): Couldn't find a pending peer!";
                    logger.report(reason, 1);
                    throw new NullPointerException(reason);
                }
                Peer target = pendingAttach.getPeer();
                if (target == null) {
                    AttachSentState.notifyAttachRejected(context, message);
                    String reason = "ClientStateAttachSentToSP.processAttachResponse( ): target peer is NULL!";
                    logger.report(reason, 1);
                    throw new NullPointerException(reason);
                }
                if (target.getPeerID() == null) {
                    AttachSentState.notifyAttachRejected(context, message);
                    String reason = "ClientStateAttachSentToSP.processAttachResponse( ): target.peerID is NULL!";
                    logger.report(reason, 1);
                    throw new NullPointerException(reason);
                }
                if (target.getIpEndpoint() == null) {
                    AttachSentState.notifyAttachRejected(context, message);
                    String reason = "ClientStateAttachSentToSP.processAttachResponse( ): target.ipEndpoint is NULL!";
                    logger.report(reason, 1);
                    throw new NullPointerException(reason);
                }
                try {
                    SendResult sendResult = sendJoin(context, target);
                    // The pending attach is re-keyed to the Join's transaction ID before success
                    // is checked, so it can be found by the Join response's transaction ID just as
                    // it was found here by the Attach response's.
                    pendingAttach.setTransactionId(sendResult.getTransactionID());
                    if (!sendResult.isSuccessful()) {
                        // The Join request sending failed.
                        logger.reportTagged("ClientStateAttachSentToSP.processAttachResponse( ): Failed"
                                 + " to send a Join request!", 1, "Attach2AP");
                        AttachSentState.usesIceOrTurn(context);
                    }
                    else {
                        context.getChord().setState(4);
                    }
                }
                catch (Exception e) {
                    logger.report("ClientStateAttachSentToSP.processAttachResponse( ): An Exception"
                             + " was caught: " + e.toString(), 1);
                    e.printStackTrace();
                    AttachSentState.usesIceOrTurn(context);
                }
                break;
            case 0:
                // ICE failed. Inform the application.
                AttachSentState.handleIceFailedResponse(context, message);
                break;
            case 2:
                // Do nothing.
                break;
            default:
                // Any other value from the routing table throws, naming that value.
                throw new RuntimeException("ClientStateAttachSentToSP.processAttachResponse( ): An invalid return value: " + result);
        }
    }



    /**
     * Builds a Join request (type 3, the Join case in ClientStateJoinSent) with all request-option
     * flags false and the local PeerInfo. As a side effect it records destination and a zero
     * sequence in the context, even if the message is never sent.
     */
    private P2ppMessage createJoinMessage(StateContext context, Peer destination)
    {
        RequestOptions requestOptions = new RequestOptions(0, false, false,
                                                           false, false, false, false, false);

        P2ppMessage message = new P2ppMessage(0, false, 3);
        message.requestOptions = requestOptions;

        PeerInfo localPeerInfo = ChordUtils.createLocalPeerInfo(context);
        message.peerInfos.addElement(localPeerInfo);

        context.setPeer(destination);
        context.setSequence(0);

        return message;
    }


    /**
     * Sends the Join and sets Chord's state from the transport result. A result code of 1 leads to
     * state 4; any other code notifies event 18, returns to state 1 and stops timer 5. The
     * SendResult is returned so callers can add their own failure handling.
     */
    private SendResult sendJoin(StateContext context, Peer destination)
    {
        Logger logger = context.getLogger();
        logger.trace("Entering method ClientStateAttachSentToSP.sendJoin( ).", 5);
        ChordData chord = context.getChord();
        chord.showText("Sending a Join request.");

        P2ppMessage joinMessage = createJoinMessage(context, destination);

        SendResult result = context.getChord().getTransport().sendRequest(joinMessage, destination, true);

        if (result.getResult() != 1) {
            chord.notifyEvent(18);
            chord.setState(1);
            context.getStateMachine().stopTimer(5);
        }
        else {
            chord.setState(4);
        }
        logger.exit("ClientStateAttachSentToSP.sendJoin( ).");
        return result;
    }

}
