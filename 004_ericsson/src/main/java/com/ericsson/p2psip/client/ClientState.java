/*
 * Abstract base for the client-side join and leave states. Each concrete state overrides
 * processMessage and whichever request hooks it supports; any hook it does not override logs a
 * warning that names the current Chord state. The AppAttach and Tunnel defaults also answer with
 * an error response, while the other defaults only log. Two static helpers are shared by the
 * subclasses: sendMessage hands a finished response to the transport, and sendPublish builds and
 * sends the Publish that stores the local contact record, writing the destination and a zero
 * sequence into the StateContext before the send.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

public abstract class ClientState
{

    /**
     * Each subclass decides what it accepts here. The states in this package either log or throw
     * on messages they do not expect.
     */
    abstract public void processMessage(P2ppMessage message,
                                        StateContext context);

    public void receiveAppAttach(P2ppMessage message, StateContext context)
    {
        context.getLogger().warn("ClientState.receiveAppAttach( ): The AppAttach request is not supported in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()));

        // Unlike the Leave, ExchangeTable, KeepAlive and Probe defaults, an unsupported AppAttach
        // is answered with a 493 response built by MessageBuilder, so the requester gets a reply.
        P2ppMessage response = MessageBuilder.createResponse(message, 493, context);
        sendMessage(response, context);
    }

    /**
     * Only logs, so the requesting peer gets no reply from this default.
     */
    public void receiveLeave(P2ppMessage message, StateContext context)
    {
        context.getLogger().warn("ClientState.receiveLeave( ): The Leave request is not supported in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()));
    }

    public void receiveExchangeTable(P2ppMessage message, StateContext context)
    {
        context.getLogger().warn("ClientState.receiveExchangeTable( ): The ExchangeTable request is not supported in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()));
    }

    public void receiveKeepAlive(P2ppMessage message, StateContext context)
    {
        context.getLogger().warn("ClientState.receiveKeepAlive( ): The KeepAlive request is not supported in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()));
    }

    public void receiveProbe(P2ppMessage message, StateContext context)
    {
        context.getLogger().warn("ClientState.receiveProbe( ): The Probe request is not supported in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()));
    }

    public void sendRemoveObject(P2ppMessage message, StateContext context)
    {
        context.getLogger().warn("ClientState.sendRemoveObject( ): The sending of a RemoveObject request is not supported in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()));
    }

    /**
     * The default only logs, so the state, timers and context are left exactly as they were after
     * a failed send to destination.
     */
    public void receiveSendError(P2ppMessage message, Peer destination, StateContext context)
    {
        context.getLogger().warn("ClientState.receiveSendError( ): The receiveSendError method "
                                          + "is not implemented in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()));
    }

    public void receiveIceError(StateContext context)
    {
        context.getLogger().warn("ClientState.receiveIceError( ): The receiveIceError method "
                                          + "is not implemented in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()));
    }

    /**
     * The default ignores timerID and only logs, so nothing reacts to an expiry unless the current
     * state overrides this.
     */
    public void receiveTimeout(int timerID, StateContext context)
    {
        context.getLogger().warn("ClientState.receiveTimeout( ): The receiveTimeout method "
                                          + "is not implemented in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()));
    }

    public void receiveTunnel(P2ppMessage message, StateContext context)
    {
        context.getLogger().info("ClientState.receiveTunnel( ): Tunnel request is not supported in state "
                                          + ClientStateNames.getStateName(context.getChord().getState()) + ", sending an error response.");
        // Send an error response.
        P2ppMessage response = ChordUtils.createResponse(message, 406, context);
        // Goes out through the same static helper as the AppAttach rejection, so the context's
        // current status text is attached.
        sendMessage(response, context);
    }

    // Auxiliary methods.
    //-------------------------------------------------------------------------
    public static void sendMessage(P2ppMessage message, StateContext context)
    {
        // The transport receives the response with whatever status text the context currently
        // holds. Nothing is returned to the caller, so a failed response send is not reported
        // here.
        context.getChord().getTransport().sendResponse(message, context.getStatusText());
    }

    /**
     * Builds a Publish request (type 9, the case ClientStateActive's switch labels Publish) that
     * carries the local PeerInfo and a resource object for the contact record, then sends it to
     * destination. A null destination or a null IP endpoint throws RuntimeException; that check
     * runs after the message is built but before anything is stored or sent. On success no state
     * is changed, so a caller sets the waiting state first, as ClientStateJoinSent does before
     * calling this.
     */
    public static void sendPublish(Peer destination, StateContext context)
    {
        Logger logger = context.getLogger();
        logger.trace("ClientState.sendPublish( ): A Publish request will be sent to" +
                 " insert the resource record into the DHT.", 5);

        // Create a Publish request.
        //----------------------------------------------------------------------
        P2ppMessage message = new P2ppMessage(0,
                                              false, 9);

        // Add a Peer-Info payload.
        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getLocalPeer(), context.getConfig());
        message.peerInfos.addElement(peerInfo);

        // Add RequestOptions.
        message.requestOptions = new RequestOptions(0, false,
                                                    false, false, false,
                                                    false, false, false);

        // Add a Resource-Object payload.
        ChordData chord = context.getChord();

        ContactRecord contactRecord = chord.getContactRecord();
        // The resource ID and the serialized bytes both come from the chord's current
        // ContactRecord.
        ResourceObject ro = new ResourceObject(0, true, (short) 0, contactRecord.getResourceID().getBytes(),
                                               contactRecord.getBytes(),
                                               chord.getOverlayData().getHashAlgorithmLength());

        // How long the resource record stays in the DHT if not re-published.
        Expires expires = new Expires(0, 600);
        ro.add(expires);
        message.resourceObjects.addElement(ro);

        // Send the Publish request.
        //----------------------------------------------------------------------
        if (destination == null) {
            throw new RuntimeException("ClientState.sendPublish( ): WARNING: Could"
                                       + " not find the successor of a key.");
        }
        if (destination.getIpEndpoint() == null) {
            throw new RuntimeException("ClientState.sendPublish( ): The routing"
                                       + " table returned a peer with a null IP endpoint!");
        }

        /*
         * Store destination for later use.
         */
        context.setPeer(destination);
        // Both context fields are overwritten, so any destination and sequence stored there for an
        // earlier request are replaced.
        context.setSequence(0);

        SendResult sendResult = context.getChord().getTransport().sendRequest(message, destination, true);

        // Only the failure path changes anything: Chord goes to state 1 and a DHTEvent with code
        // 18 is fired, the same code sendJoin passes to notifyEvent when its send fails.
        if (!sendResult.isSuccessful()) {
            // The Publish request sending failed, report the error to the
            // application.
            chord.setState(1);
            logger.error("ClientState.sendPublish( ): Failed to send a Publish request.");
            chord.fireDhtEvent(new DHTEvent(18));
        }



    }

}
