/*
 * Handles the client after it has joined. It accepts only responses, routing each by request type
 * to the transport, its handler or the routing table, and it serves incoming AppAttach and Tunnel
 * requests through overridden hooks. startLeave begins leaving by sending a RemoveObject for the
 * local contact record to the super peer held in the finger table. It stores that peer and a zero
 * sequence in the StateContext, starts timer 0 and moves Chord to state 8, or to state 1 when
 * there is no super peer or the send fails.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.Payload;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

public class ClientStateActive extends ClientState
{

    ///////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////

    @Override
    public void processMessage(P2ppMessage message, StateContext context)
    {
        Logger logger = context.getLogger();
        logger.enter("ClientStateActive.processMessage( )");
        String requestName = message.getRequestTypeAsStr();
        short requestType = message.getCommonHeader().getRequestType();
        short respCode = message.getCommonHeader().getResponseCode();
        // Requests that reach processMessage are logged and dropped with no response sent. Only
        // the overridden receiveAppAttach and receiveTunnel answer requests in this state.
        if (message.isRequest()) {
            logger.warn("ClientStateActive.processMessage( ): A " + requestName + "request was received although expecting only responses");
            return;
        }
        else {
            logger.info("ClientStateActive.processMessage( ): A " + requestName + " " + respCode + " response was received.");

            // Dispatch uses the request type echoed in the response header; the response code is
            // only logged, so error responses go to the same handler as successes.
            switch (requestType) {

                // Type 4 responses are accepted with no action and no warning.
                case 4:
                    break;
                case 10: // LookupObject
                    context.getLogger().trace("ClientStateActive.processMessage( ): A LookupObject response was"
                                                      + " received. Informing upper layers.", 6);
                    // LookupObject responses go to the transport itself, while the other cases use
                    // its handler or the routing table.
                    context.getChord().getTransport().onLookupObjectResponse(message);
                    break;
                case 14: // Tunnel
                    logger.info("ClientStateActive.processMessage( ): A Tunnel response received!");
                    context.getChord().getTransport().getHandler().onTunnelResponse(message);
                    break;
                case 9: // Publish
                    context.getLogger().info("ClientStateActive.processMessage( ): A Publish response"
                                                      + " was received. Informing Chord.");
                    context.getChord().getTransport().getHandler().onPublishResponse(message);
                    break;
                case 11: // RemoveObject
                    context.getLogger().trace("ClientStateActive.processMessage( ): A RemoveObject response"
                                                      + " was received. Informing upper layers.", 6);
                    context.getChord().getTransport().getHandler().onRemoveObjectResponse(message);
                    break;
                case 29: // AppAttach
                    context.getLogger().trace("ClientStateActive.processMessage( ): An AppAttach response was received.", 6);
                    // The whole message and the context are given to the routing table, not to the
                    // transport handler.
                    context.getRoutingTable().handleAppAttachResponse(message, context);
                    break;
                case 32:
                    context.getChord().getTransport().getHandler().onResponse(message);
                    break;
                default:
                    logger.warn("ClientStateActive.processMessage( ): An unsupported response type was received: " + requestName);
            }
        }
        logger.exit("ClientStateActive.processMessage( )");
    }


    /**
     * Returns the event rather than firing it, unlike sendPublish, so the caller reports the
     * outcome. Code 13 covers both a missing super peer and a failed send, and code 14 means the
     * request went out.
     */
    public DHTEvent startLeave(StateContext context)
    {
        Logger logger = context.getLogger();
        logger.enter("ClientStateActive.startLeave( )");

        ChordData chord = context.getChord();
        ConfigData configData = chord.getConfigData();

        DHTEvent event;

        // Create the Leave request:
        //----------------------------------------------------------------------
        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getLocalPeer(), chord.getConfigData());
        // Type 11 is the RemoveObject case in processMessage's switch, so the Leave is carried out
        // as a RemoveObject of the published contact record.
        P2ppMessage message = new P2ppMessage(0, false, 11);
        message.peerInfos.addElement(peerInfo);

        // Get the contact record and its resource id.
        ContactRecord contactRecord = chord.getContactRecord();
        PeerID resourceID = contactRecord.getResourceID();

        // Create a resource object for the payload.
        ResourceObject res_obj = new ResourceObject(0, false, (short) 0,
                                                    resourceID.getBytes(), null, 20);

        // The object holds only the contact record's resource ID and a null value, with a fixed
        // length of 20.
        message.resourceObjects.addElement(res_obj);

        // Send the message to the super peer:
        //----------------------------------------------------------------------
        final Peer target = chord.getFingerTable().getSuperPeer();
        // Without a super peer nothing is sent and no timer is started. Chord goes to state 1 and
        // code 13 is returned.
        if (target == null) {
            logger.error("ClientStateActive.startLeave(): WARNING: The super peer is NULL!");
            chord.showTextFrom("Leave not done (super peer is null", toString());
            chord.setState(1);
            return new DHTEvent(13);
        }

        /**
         * Store the information in the state context for later use
         */
        context.setPeer(target);
        context.setSequence(0);

        context.getStateMachine().startTimer(0, Clock.now());

        // Send the Leave request.
        SendResult sendResult = context.getChord().getTransport().sendRequest(message, target, true);

        if (!sendResult.isSuccessful()) {
            /* The Leave request sending failed, reset the state to Idle
             * and inform the application that the leave operation failed.
             */
            chord.setState(1);
            logger.error("ClientStateActive.startLeave( ): Failed to send a RemoveObject request.");
            event = new DHTEvent(13);
        }
        else {
            // Wait for the response to the Leave request.
            chord.setState(8);
            logger.exit("ClientStateActive.startLeave( )");
            event = new DHTEvent(14);
        }
        return event;
    }


    /**
     * Replaces the 493 rejection in ClientState: here the request is handed to the routing table's
     * handleAppAttach.
     */
    @Override
    public void receiveAppAttach(P2ppMessage message, StateContext context)
    {
        Logger logger = context.getLogger();
        logger.enter("ClientStateActive.receiveAppAttach( )");
        context.getRoutingTable().handleAppAttach(message, context);
        logger.exit("ClientStateActive.receiveAppAttach( )");
    }


    @Override
    public void receiveTunnel(P2ppMessage message, StateContext context)
    {
        Logger logger = context.getLogger();
        logger.enter("ClientStateActive.receiveTunnel( )");

        // The handler's return value becomes the response body. A null result still produces a 200
        // response, just without a payload.
        byte[] data = context.getChord().getTransport().getHandler().onTunnelRequest(message);

        /**
         * Build the response and set the payload
         */
        P2ppMessage response = MessageBuilder.createResponse(message, 200, context);
        if (data != null) response.setPayload(new Payload(1, data));

        this.sendMessage(response, context);
        logger.exit("ClientStateActive.receiveTunnel( )");
    }
}
