package com.ericsson.p2psip.chord;

import com.ericsson.jiam.transport.Connection;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.TurnServerConnection;
import com.ericsson.p2psip.crawler.DhtCrawler;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.ice.PendingAttach;
import com.ericsson.p2psip.io.IceController;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.redir.StatCounter;
import com.ericsson.p2psip.p2ppparser.ConnectInfo;
import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.NeighborTable;
import com.ericsson.p2psip.p2ppparser.P2pOptions;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.RoutingTable;
import com.ericsson.p2psip.p2ppparser.UserData;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.DelayGenerator;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.ResourceRecordTable;
import com.ericsson.p2psip.util.SendResult;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.util.Vector;

/**
 * Base class for the states of the Chord state machine. Provides the default processing of received requests and responses
 * (in most cases a request that is not supported in the current state is rejected with an error response), as well as
 * utility methods shared by the states.
 */


public abstract class ChordState {

    /**
     * Processes a received P2PP message in the current state.
     * 
     * @param p2ppMessageR The message to be processed
     * @param context Contains context information for the currently processed message.
     */

    abstract public void handleMessage(P2ppMessage p2ppMessageR, StateContext context);

    /**
     * Processes a Query request.
     * 
     * @param p2ppMessage The received Query request.
     */

    public void handleQuery(
            P2ppMessage p2ppMessage,
            StateContext context) {

        Peer localPeer = context.getChord().getLocalPeer();
        OverlayData overlayData = context.getChord().getOverlayData();

        context.getLogger().debug("ChordState.receiveQuery( ): Generating a response to a Query request.");

        // First create general response fields, common header and common P2P message fields:

        P2ppMessage p2ppMessageS = new P2ppMessage(
                2,
                true,
                8,
                200);

        // The request's transaction ID is echoed so the sender can match this response to its
        // Query.
        p2ppMessageS.commonHeader.transactionId( p2ppMessage.commonHeader.transactionId() );

        // Now specific fields of this message:

        // Add Peer-Info to response:

        PeerInfo peerInfoS = new PeerInfo(
                0,
                localPeer.getPeerID().getLength(),
                localPeer.getPeerID().getBytes(),
                (short) localPeer.getPeerID().getLength()
        );

        p2ppMessageS.peerInfos.addElement(peerInfoS);

        // Add timestamp to response:

        p2ppMessageS.setTimestamp(
                p2ppMessage.getTimestamp()
        );


        // Unless DNS based BP discovery is used, and if MyDatagramSocket reports a non-zero Java version, add a Peer-Info
        // for the sender of the Query request, carrying the request's source address, to the response:

        boolean dnsBasedBPDiscovery = context.getConfig().getBooleanProperty("dnsBasedBPDiscovery");

        // The sender's Peer-Info with its source address is added only without DNS-based BP
        // discovery and with a non-zero Java version reported by MyDatagramSocket. Otherwise the
        // response carries only the local Peer-Info.
        if (!dnsBasedBPDiscovery && MyDatagramSocket.getJavaVersion()!=0) {

            Peer peer = ChordUtils.getSender(p2ppMessage, context);

            // Create a Peer-Info object for the sender of the Query request:

            PeerInfo peerInfoS2 = new PeerInfo(
                    0,
                    peer.getPeerID().getLength(),
                    peer.getPeerID().getBytes(),
                    (short) peer.getPeerID().getLength()
            );

            // Add the source address of the Query request to the Peer-Info:

            peerInfoS2.add(IceUtils.createAddressInfoFromEndpoint(p2ppMessage.getSourceIP()));
            p2ppMessageS.peerInfos.addElement(peerInfoS2);
        }

        // Add information about the overlay itself to response:

        p2ppMessageS.p2pOptions = new P2pOptions(
                0,
                false,
                overlayData.getHashAlgorithm(),
                overlayData.getHashAlgorithmLength(),
                0,
                overlayData.getOverlayIDLength(),
                overlayData.getOverlayID());


        // With centralized user name assignment, add a User-Data object carrying the assigned user name and timing information:

        if (UserNameGenerator.isCentralizedUserNameAssignment()) {

            UserNameGenerator userNameGenerator = context.getConfig().getUserNameGenerator();
            DelayGenerator delayGenerator = context.getChord().getDelayGenerator();

            p2ppMessageS.userData = new UserData(
                    1,
                    userNameGenerator.getNextName().getBytes(),
                    delayGenerator.getJoinDelay(),
                    delayGenerator.getUptime(context.getConfig()),
                    delayGenerator.isCurrentPeerFastStartPeer(),
                    delayGenerator.getRemainingFastStartTime(),
                    delayGenerator.getTimeToEndOfMeasurement());

            boolean useFastStartup = context.getConfig().getBooleanProperty("useFastStartUp");

            // Start supervision of the fast startup phase when the very first Query request is received:

            if ((delayGenerator.getCount() == 1) && useFastStartup) {

                context.getLogger().info("ChordState.receiveQuery( ): The first Query request was received by the BP. "
                        + "Starting the fast startup phase supervision timer.");
                context.getChord().setFastStartPhase (delayGenerator.getFastStartupPhaseDuration() );
                context.getChord().startFastStartPhaseTimer();

                // Start the "end of measurement" timer:

                context.getChord().setMeasurementInterval( delayGenerator.getTimeToEndOfMeasurement() );
                context.getChord().startReturnResultsTimer();
            }


            // If fast startup is used and the measurement is over, send a 499 response instead:

            if (useFastStartup && delayGenerator.isMeasurementOver()) {
                context.getLogger().warning("ChordState.receiveQuery( ): The "
                        + " current peer wouldn't be able to join the overlay before the end of the measurement, so rejecting the Query request.");

                p2ppMessageS = ChordUtils.createResponse(p2ppMessage, 499, context);
            }
        }

        // Send Query response:

        sendMessage(p2ppMessageS, context);
    } // receiveQuery


    /**
     * Processes a received Bootstrap request by sending a response to the remote peer. A Bootstrap request sent by the local peer
     * itself is passed to handleBootstrapFromSelf( ).
     */

    public void handleBootstrap (

            P2ppMessage p2ppMessage,
            StateContext context) {

        Peer peer = ChordUtils.getSender(p2ppMessage, context);
        Peer localPeer = context.getChord().getLocalPeer();
        OverlayData overlayData = context.getChord().getOverlayData();

        // A request from the local peer itself is diverted before any response is built. It then
        // gets either no answer or a 492, and never a normal Bootstrap response.
        if (peer.compareTo( context.getChord().getLocalPeer() ) == 0) {
            handleBootstrapFromSelf(p2ppMessage, context);
            return;
        }

        context.getLogger().debug("ChordState.receiveBootstrap( ): Generating a response to a Bootstrap request.");

        // First create general response fields, common header and common P2P message fields:

        P2ppMessage p2ppMessageS = new P2ppMessage (
                2,
                true,
                2,
                200);
        p2ppMessageS.commonHeader.transactionId ( p2ppMessage.commonHeader.transactionId() );

        // Now specific fields of this message:

        // Add the local peer's Peer-Info to response. If an unreliable transport is used, an address info for the local
        // transport address is added to it:

        PeerInfo peerInfoS = ChordUtils.createPeerInfo(localPeer, context.getConfig());

        // The local address info is added only with an unreliable transport. With a reliable
        // transport the Peer-Info carries no address info.
        if ( context.getConfig().isUnreliableTransport() ) {
            peerInfoS.add(
                    IceUtils.createAddressInfo(context)
            );
        }

        p2ppMessageS.peerInfos.addElement(peerInfoS);

        // Add timestamp to response:

        p2ppMessageS.setTimestamp(
                p2ppMessage.getTimestamp()
        );


        // Add information about the overlay itself to response:

        p2ppMessageS.p2pOptions = new P2pOptions(
                0,
                false,
                overlayData.getHashAlgorithm(),
                overlayData.getHashAlgorithmLength(),
                0,
                overlayData.getOverlayIDLength(),
                overlayData.getOverlayID() );

        sendMessage(p2ppMessageS, context);
    }


    /**
     * Called when a Bootstrap request from the local peer is received.
     *
     * @param p2ppMessageR The Bootstrap request received from the local peer.
     */

    private void handleBootstrapFromSelf (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        // With broadcast BP discovery the request is ignored. Otherwise it is rejected:

        if (context.getConfig().getBooleanProperty("broadcastBPDiscovery")) {
            context.getLogger().info("ChordState.handleBootstrapRequestFromYourself( ): The "
                    + "local peer received a Bootstrap request from itself. The request will be ignored.");
        }

        else {
            context.getLogger().info("ChordState.handleBootstrapFromYourself( ): The local peer "
                    + "received a Bootstrap request from itself. The request will be rejected.");

            // Send a 492 response:

            P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 492, context);
            sendMessage(p2ppMessageS, context);
        }
    }



    /**
     * Processes a received Ping request.
     * 
     * @param p2ppMessage The received Ping request.
     */

    public void handlePing (
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        // Create response:

        context.getLogger().info("ChordState.receivePing( ): A Ping request was received.");

        P2ppMessage p2ppMessageS = createOkResponse(p2ppMessage, context);

        // Send Ping response:

        sendMessage(p2ppMessageS, context);
    }


    /**
     * Processes a MultihopPing request by sending a 200 response.
     *
     * @param p2ppMessage The MultihopPing request to be processed
     */

    public void handleMultihopPing (
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        // Create response:

        context.getLogger().info("ChordState.receiveMultihopPing( ): A MultihopPing request was received.");

        P2ppMessage p2ppMessageS = createOkResponse(p2ppMessage, context);

        // Send response:

        sendMessage(p2ppMessageS, context);
    }


    /**
     * Processes a Probe request. 
     * This method sends a response to the remote peer.
     */

    public void handleProbe (
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        // Create response:

        context.getLogger().info("ChordState.receiveProbe( ): A Probe request was received.");

        P2ppMessage p2ppMessageS = createOkResponse(p2ppMessage, context);
        
        // Copy the received connect info to the response:
        
        if (p2ppMessage.getConnectInfo() != null) {
        	p2ppMessageS.setConnectInfo(new ConnectInfo(p2ppMessage.getConnectInfo()));	
        }

        // Send Probe response:

        sendMessage(p2ppMessageS, context);
    }

    /**
     * Handles a KeepAlive request when it is not supported in the current state. Sends a 493 response.
     * 
     * @param p2ppMessage A KeepAlive request.
     */

    public void handleKeepAlive (
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        // This and the handlers below are the default answers for requests a state does not
        // accept. States that accept a request override the matching handler.
        context.getLogger().info("ChordState.receiveKeepAlive( ): The KeepAlive request is not supported in state "
                + StateNames.getName( context.getChord().getState() ));
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessage, 493, context);
        sendMessage(p2ppMessageS, context);
    }


    /**
     * Routes a Bootstrap request. A peer in bootstrap mode processes it in a different way.
     * 
     */

    public void routeBootstrap (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        // Bootstrap mode decides which router entry point handles the request.
        if (context.getConfig().getBooleanProperty("bootstrapMode")) {
            context.getRouter().routeAsBootstrapPeer(p2ppMessageR, context);
        } else {
            context.getRouter().routeBootstrap(p2ppMessageR, context);
        }
    }



    /**
     * Passes a non-OK response to the error response handler of the DHT crawler.
     */

    public void handleNonOkResponse (
            P2ppMessage p2ppMessage,
            StateContext context
    )
    {
        // Only responses with a code other than 200 reach the crawler. A 200 passed here is
        // ignored.
        if ( p2ppMessage.commonHeader.responseCode() != 200 ) {
            DhtCrawler.handleErrorResponse(p2ppMessage, context);
        }
    }


    /**
     * Called when a (recursively routed) request is received from another peer to be relayed to another peer.
     */

    public void relayRequest (
            P2ppMessage p2ppMessageR,
            StateContext context ) {

        context.getRouter().relay(p2ppMessageR, context);
    }


    /********************* NODE JOINING RELATED EVENT HANDLERS **********************************/


    /**
     * Handles a LookupPeer request when it is not supported in the current state. Sends a 406 response.
     * 
     * @param p2ppMessageR A LookupPeer request.
     */

    public void handleLookupPeer (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        context.getLogger().info("ChordState.receiveLookupPeer( ): The LookupPeer request is not supported in state "
                + StateNames.getName( context.getChord().getState() ));
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    }


    /**
     * Handles a SelfLookup request when it is not supported in the current state. Sends a 406 'Not acceptable' response.
     * 
     * @param p2ppMessageR A SelfLookup request.
     */
    public void handleSelfLookup (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        context.getLogger().info("ChordState.receiveSelfLookup( ): The SelfLookup request is not supported in state "
                + StateNames.getName( context.getChord().getState() ));
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    }

    /**
     * Handles a GetPredecessor request when it is not supported in the current state. Sends a 406 'Not acceptable' response.
     * 
     * @param p2ppMessageR A GetPredecessor request.
     */
    public void handleGetPredecessor (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        context.getLogger().info("ChordState.receiveSelfLookup( ): The GetPredecessor request is not supported in state "
                + StateNames.getName( context.getChord().getState() ));
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    }


    /**
     * Handles a Join request when it is not supported in the current state. Sends a 493 response.
     * 
     * @param p2ppMessageR A Join request.
     */
    public void handleJoin (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        context.getLogger().info("ChordState.receiveJoin( ): The Join request is not supported in state "
                + StateNames.getName( context.getChord().getState() ));
        context.getChord().showMessage(
                "Join request was rejected with a 406 response in state " + StateNames.getName( context.getChord().getState() ) );
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 493, context);
        sendMessage(p2ppMessageS, context);
    }


    public void handleTransfer (
            P2ppMessage p2ppMessageR,
            StateContext context )
    {
        context.getLogger().info("ChordState.receiveTransfer( ): Transfer request is not supported in state "
                + StateNames.getName( context.getChord().getState() ) + ", sending an error response.");
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    }


    public void handleTunnel (
            P2ppMessage p2ppMessageR,
            StateContext context )
    {
        context.getLogger().info("ChordState.receiveTunnel( ): Tunnel request is not supported in state "
                + StateNames.getName( context.getChord().getState() ) + ", sending an error response.");
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    }


    /**
     * Handles a Publish request when it is not supported in the current state. Sends a 406 response.
     * 
     */
    public void handlePublish (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        context.getLogger().info("ChordState.receivePublish( ): Publish request is not supported in state "
                + StateNames.getName( context.getChord().getState() ));
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    }


    /**
     * Handles a LookupObject request when it is not supported in the current state. Sends a 406 response.
     * 
     */
    public void handleLookupObject (
            P2ppMessage p2ppMessageR,
            StateContext context
            )
    {
        context.getLogger().info("ChordState.receiveGetPredecessor( ): LookupObject request is not supported in state "
                + StateNames.getName( context.getChord().getState() ));
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    } // receiveLookupObject


    public void handleExchangeTable (
            P2ppMessage p2ppMessageR,
            StateContext context
            )
    {
        context.getLogger().info("ChordState.receiveExchangeTable( ): ExchangeTable request is not supported in state "
                + StateNames.getName( context.getChord().getState() ));
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    } 


    public void handleUpdate (
            P2ppMessage p2ppMessageR,
            StateContext context
            )
    {
        context.getLogger().log("ChordState.receiveExchangeTable( ): Update request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    } //receiveUpdate

    public void handleConnect (
            P2ppMessage p2ppMessage,
            StateContext context) {
        context.getLogger().log("ChordState.receiveConnect( ): Connect request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
        context.getChord().showMessage(
                "Connect request was rejected with a 406 response in state " + StateNames.getName( context.getChord().getState() ) );
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessage, 494, context );
        sendMessage(p2ppMessageS, context);
    }


    public void handleAttach (
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        context.getLogger().log("ChordState.receiveAttach( ): Attach request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
        context.getChord().showMessage(
                "Attach request was rejected with a 493 response in state " + StateNames.getName( context.getChord().getState() ) );
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessage, 493, context);
        sendMessage(p2ppMessageS, context);
    }

    public void handleAppAttach (
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        context.getLogger().log("ChordState.receiveAppAttach( ): AppAttach request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
        context.getChord().showMessage(
                "AppAttach request was rejected with a  406 response in state " + StateNames.getName( context.getChord().getState() ) );
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessage, 494, context);
        sendMessage(p2ppMessageS, context);
    }


    public void handleRemoveObject (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        context.getLogger().log("ChordState.receiveRemoveObject( ): RemoveObject request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    } // receiveRemoveObject


    public void handleRemoveReplica (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        context.getLogger().log("ChordState.receiveRemoveReplica( ): RemoveReplica request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    }


    public void handleLeave (
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        context.getLogger().log("ChordState.receiveLeave( ): Leave request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessage, 406, context);
        sendMessage(p2ppMessageS, context);
    }

    public void handleReplicate (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        context.getLogger().log("ChordState.receiveReplicate( ): Replicate request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    }

    public void handleCheckFinger (
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        context.getLogger().log("ChordState.receiveCheckFinger( ): CheckFinger request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
        sendMessage(p2ppMessageS, context);
    }


    /**
     * Processes a BubbleStorm request. Sends a 406 'Not acceptable' response.
     * 
     * @param p2ppMessage The request to be processed.
     */
    public void handleBubbleStorm(P2ppMessage p2ppMessage, StateContext context){
    	context.getLogger().info("ChordState.receiveBubbleStorm( ): BubbleStorm request is not supported in state "
                + StateNames.getName(context.getChord().getState()));
        P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessage, 406, context);
        sendMessage(p2ppMessageS, context);
    }


    /**
     * Sending of RemoveObject requests is not supported in this state; only logs the attempt.
     *
     * @param p2ppMessage  RemoveObject request to be sent
     */

    public void sendRemoveObject2 (
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        context.getLogger().log("ChordState.sendRemoveObject( ): Sending of RemoveObject request is not supported in state "
                + StateNames.getName( context.getChord().getState() ), 5);
    }

    /********************* TIMEOUT PROCESSING **********************************/


    /**
     * Receives a timeout. By default only a warning is logged, since the timeout is not handled in the current state.
     *
     * @param eventType The type of the timeout event to be processed
     */

    public void handleTimeout (
            int eventType,
            StateContext context)
    {
        context.getLogger().log("ChordState.receiveTimeout( ): WARNING: receiveTimeout(" + ChordUtils.getEventDescription(eventType)
                + ") is not implemented by state "
                + StateNames.getName( context.getChord().getState() ), 2);
    }

    /**
     * Receives the result of a redirection process.
     * 
     * @param result The redirection result to be processed.
     */
    public void handleRedirResult(
            RedirResult result,
            StateContext context)
    {
        context.getLogger().warning("ChordState.receiveRedirResult( ): WARNING: receiveRedirResult( ) is not implemented by state "
                + StateNames.getName( context.getChord().getState() )
                + ", result: "
                + result.toString());
    }

	
	
    /********************* UTILITY METHODS **********************************/


    /**
     * Creates a 200 Ok response to the given request.
     * 
     * @param p2ppMessage
     */
    public static P2ppMessage createOkResponse(
            P2ppMessage p2ppMessage, 
            StateContext context )
    {
        return createResponse(p2ppMessage, context, 200);
    } // createOkResponse



    /**
     * Creates a response and sets its response code.
     * 
     */

    public static P2ppMessage createResponse(
            P2ppMessage p2ppMessageR,
            StateContext context,
            int responseCode)
    {
        // The response keeps the request's type and differs only in the response code, so every
        // default handler can use this one method.
        short requestType = p2ppMessageR.commonHeader.requestType();

        context.getLogger().log("ChordState.createResponse( ): Generating a response to a "
                + P2ppUtils.getMessageName(requestType)
                + " request.", 6);

        // Create a new message and set relevant fields of common header and common P2P message:

        P2ppMessage p2ppMessageS = new P2ppMessage (
                2,
                true,
                requestType,
                responseCode
        );

        // Add timestamp to response:

        p2ppMessageS.setTimestamp(
                p2ppMessageR.getTimestamp()
        );

        // The request's transaction ID and timestamp are echoed, so the requester can match the
        // response and measure the round trip.
        p2ppMessageS.commonHeader.transactionId ( p2ppMessageR.commonHeader.transactionId() );

        // Add Peer-Info to response:

        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getLocalPeer(), context.getConfig()); // Add local peer's Peer-Info
        p2ppMessageS.peerInfos.addElement(peerInfo);

        // The ReDiR flag is copied only when it is set. A request without it leaves the response's
        // default unchanged.
        if (p2ppMessageR.getIsRedirRelated()) {
            p2ppMessageS.setIsRedirRelated(true);
        }
        return p2ppMessageS;
    } // createResponse


    /**
     * Updates the peer's personal routing table with the information from a received Join response.
     * 
     * @param p2ppMessage The Join response received.
     */

    public void updateRoutingTableOnJoin(
            P2ppMessage p2ppMessage,
            StateContext context) {

        ChordRoutingTable routingTable = context.getChord().getFingerTable();

        // The first Peer-Info of the Join response is checked for null before the routing table is
        // touched.
        PeerInfo firstSuccessorInfo = (PeerInfo) p2ppMessage.peerInfos.firstElement();

        if (firstSuccessorInfo == null) {
            context.getLogger().log("ChordState.updateRoutingTableOnJoin( ): WARNING: Join response does not contain any Peer-Info objects!", 2);
            return;
        }

        // Current successor:

        Peer contactPeer = routingTable.getSuccessor();

        // Add finger pointers contained in the response:

        RoutingTable receivedTable = p2ppMessage.routingTable;

        // The finger table is updated only when the response carries a non-empty routing table.
        if ( receivedTable != null && !receivedTable.getEntries().isEmpty() ) {
            routingTable.updateConnections(  receivedTable.getEntries(),
                    context);
        }

        // Add neighbors carried in Neighbor-Tables:

        Vector successorEntries = null;
        Vector predecessorEntries = null;

        // Neighbor-Table 0 holds successors and Neighbor-Table 1 holds predecessors. Either one
        // that is missing is passed as null.
        if (!p2ppMessage.neighborTables.isEmpty()) {
            successorEntries = ((NeighborTable) p2ppMessage.neighborTables.elementAt(0)).getEntries();
        }
        if (p2ppMessage.neighborTables.size() > 1) {
            predecessorEntries = ((NeighborTable) p2ppMessage.neighborTables.elementAt(1)).getEntries();
        }

        routingTable.addNeighbors (
                contactPeer,
                successorEntries,
                predecessorEntries,
                context
        );
    }


    /**
     * Handles a Transfer or Replicate request. Sends a 200 response and stores the carried resource records, unless the request type is 31.
     * 
     * @param p2ppMessageR A Transfer or Replicate request.
     */
    public void handleTransferOrReplicate(
            P2ppMessage p2ppMessageR,
            StateContext context)
    {
        Logger logger = context.getLogger();

        // The 200 response is sent before any record is stored. The sender therefore sees success
        // whether or not the records below are added.
        P2ppMessage p2ppMessageS = createOkResponse(p2ppMessageR, context);

        sendMessage(p2ppMessageS, context);

        p2ppMessageR.getFailureHistory();

        // Nothing is stored for request type 31:
        
        if(p2ppMessageR.requestType() == 31) {
        	return;
        }

        // Go through all resource objects carried in the message:

        for (int i = 0; i < p2ppMessageR.resourceObjects.size(); i++) {

            ResourceObject resourceObject = (ResourceObject) p2ppMessageR.resourceObjects.elementAt(i);
            ResourceRecord record = resourceObject.getResourceRecordObj(context.getChord().getOverlayData().getHashAlgorithmLength());

            // Add resource record to table of stored resource records:

            if ( logger.getLevel() >= 5 ) {
                logger.log("ChordState.handleTransferOrReplicateReception( ): Adding a Resource-Record to the resource object table.", 5);
            }
            context.getChord().getResourceRecordTable().addElement(record);
        }

        // Print resource table:

        if ( context.getLogger().getLevel() >= 5 ) {
            context.getLogger().info("Contents of the resource object table:\n" + context.getChord().getResourceRecordTable().toString() );
        }
    }

    /**
     * Processes a RemoveObject request. Removes the resource record (or the ReDiR dictionary entry) and sends a response. If replication is
     * used, RemoveReplica requests are sent to the successors.
     * 
     * @param p2ppMessageR
     */

    public void processRemoveObject(
            P2ppMessage p2ppMessageR,
            StateContext context)
    {

        Logger logger = context.getLogger();

        // Handle request:

        if ( (p2ppMessageR.resourceObjects == null) || p2ppMessageR.resourceObjects.isEmpty() ) {
            logger.warning("ChordState.handleRemoveObjectReception( ): The "
                    + "request does not contain any resource objects! Rejecting the request.");

            P2ppMessage p2ppMessageS = ChordUtils.createResponse(
                    p2ppMessageR, 400, context
            );
            sendMessage(p2ppMessageS, context);

            return;
        }

        ResourceObject resourceObject = (ResourceObject) p2ppMessageR.resourceObjects.firstElement();
        PeerID resourceID = resourceObject.getResourceIDAsPeerID();
        int kindID = resourceObject.getContentType();

        boolean success;
        ResourceRecordTable resourceRecordTable = context.getChord().getResourceRecordTable();

        // If the kind id is ReDiR kind, a dictionary key should be present in the request, otherwise it should fail:

        if (kindID == 4) {

            // For kind 4, the second resource object carries the dictionary key, so a request with
            // fewer than two objects is rejected with 400 before anything is removed.
            if ( p2ppMessageR.resourceObjects.size() < 2 ) {
                logger.warning("ChordState.handleRemoveObjectReception( ): The "
                        + "kind id is ReDiR kind but the request does not contain a dictionary key! Rejecting the request.");

                P2ppMessage p2ppMessageS = ChordUtils.createResponse(
                        p2ppMessageR, 400, context
                );
                sendMessage(p2ppMessageS, context);

                return;
            }

            success = resourceRecordTable.removeDictionaryEntry(
                    resourceID,
                    ((ResourceObject) p2ppMessageR.resourceObjects.elementAt(1)).getResourceID(),
                    context.getStateMachine(),
                    kindID
            );
        }

        // Back to normal processing:

        else {
            success = resourceRecordTable.removeObject(
                    resourceID,
                    context.getStateMachine(),
                    resourceObject.getContentType()
            );
        }

        // Create an Ok (200) response if the record to be deleted was found. Otherwise, create an error (404) response:

        P2ppMessage p2ppMessageS;

        if (success) {
            context.getLogger().log("ChordState.handleRemoveObjectReception( ): "
                    + "Resource record to be deleted was found. A RemoveObject 200 Ok response will be sent.", 5);
            p2ppMessageS = createOkResponse(p2ppMessageR, context);
        } else {
            context.getLogger().log("ChordState.handleRemoveObjectReception( ): "
                    + "Resource record to be deleted was not found. A RemoveObject 404 'Not found' response will be sent.", 5);
            p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 404, context);
        }

        // Send response:

        sendMessage(p2ppMessageS, context);

        // -------------------------------------------------------------------------------
        // Send RemoveReplica requests if replication is supported:
        // -------------------------------------------------------------------------------

        if (kindID != 4) {

            if ( ChordFlags.getInstance().isEnabled(0) ) {
                PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getLocalPeer(), context.getConfig());

                P2ppMessage p2ppMessageS2 = new P2ppMessage (
                        0,
                        true,
                        20);
                p2ppMessageS2.peerInfos.addElement(peerInfo);

                // Put original resource object in the request:

                p2ppMessageS2.resourceObjects.addElement(resourceObject);

                SuccessorList successorList = context.getChord().getFingerTable().getSuccessorList();

                // Same bound as in replicateObject. Example: with a factor of 3 and one successor,
                // one RemoveReplica is sent and the method returns. The return ends the whole
                // method, which is safe because nothing follows the loop.
                for (int i = 0; i < context.getTimers().getReplicationFactor(); i++) {

                    if (i >= successorList.size()) {
                        context.getLogger().log("ChordState.handleRemoveObjectReception( ): Cannot send further "
                                + "RemoveReplica requests, since there aren't enough successors.", 5);
                        return;
                    }

                    context.getLogger().log("ChordState.handleRemoveObjectReception( ): Sending a RemoveReplica request "
                            + "to successor " + (i + 1) + " to remove a replica.", 5);

                    Peer successor = successorList.getPeer(i);
                    context.setPeer(successor);
                    context.setSequence(0);
                    SendResult result = context.getChord().getTransport().send(
                            p2ppMessageS2,
                            successor,
                            true
                    );

                    // A failed send is only logged. The loop goes on to the next successor.
                    if (result.getResult() != 1) {
                        context.getLogger().log("ChordState.handleRemoveObjectReception( ): WARNING: Couldn't send a RemoveReplica request to remove a replica.", 2);
                    }

                } // for, all successors
            } // replication used
        } // not ReDiR kind id
    } // processRemoveObject()


    /**
     * Processes a RemoveReplica request. Removes the Resource Record from the table of resource records and sends a response.
     * 
     * @param p2ppMessageR The RemoveReplica request to be processed.
     */
    public void processRemoveReplica(
            P2ppMessage p2ppMessageR,
            StateContext context)
    {

        if ( (p2ppMessageR.resourceObjects == null) || p2ppMessageR.resourceObjects.isEmpty() ) {
            context.getLogger().warning("ChordState.handleRemoveReplicaReception( ): The "
                    + "request does not contain any resource objects! Rejecting the request.");
            sendMessage(ChordUtils.createResponse(p2ppMessageR, 400, context), context);
            return;
        }

        ResourceObject resourceObject = (ResourceObject) p2ppMessageR.resourceObjects.firstElement();
        PeerID resourceID = resourceObject.getResourceIDAsPeerID();

        // Create response:

        boolean success = context.getChord().getResourceRecordTable().removeObject(
                resourceID,
                context.getStateMachine(),
                resourceObject.getContentType()
        );

        P2ppMessage p2ppMessageS;

        if (success) {
            context.getLogger().log("ChordState.handleRemoveReplicaReception( ): "
                    + "Resource record to be deleted was found. A RemoveReplica 200 Ok response will be sent.", 5);

            p2ppMessageS = createOkResponse(p2ppMessageR, context);
        } else {
            context.getLogger().log("ChordState.handleRemoveReplicaReception( ): "
                    + "Resource record to be deleted was not found. A RemoveReplica 404 'Not found' response will be sent.", 5);

            p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 404, context);
        }

        sendMessage(p2ppMessageS, context);
    }

    /**
     * Sends a response message.
     *
     * @param p2ppMessage  P2PP message response to be sent.
     */

    public static void sendMessage( P2ppMessage p2ppMessage, StateContext context ) {

        ChordUtils.reportResponseTime(p2ppMessage, context);
    } // sendMessage


    /**
     * Inserts the sender of an ExchangeTable request in the predecessor list. If the predecessor list holds exactly one predecessor,
     * which differs from the sender and has reached the maximum number of timeouts, that predecessor is replaced by the sender.
     *
     * @param peer The peer to be inserted
     * @return 1 if the only predecessor was replaced, otherwise the result of updating the predecessor list.
     */

    private int insertSenderAsPredecessor(
            Peer peer,
            StateContext context) {

        int numberAdded = 0;

        ChordRoutingTable routingTable = context.getChord().getFingerTable();

        // With zero predecessors or more than one, the timeout check is skipped and the list's own
        // rules decide. The forced replacement below applies only when a single entry is left,
        // because nothing else could take its place.
        if ( routingTable.getPredecessorList().size() != 1 ) {
            return routingTable.updatePredecessorsIfAppropriate(peer, context, false);
        }

        // There is just one predecessor in the list. Get its number of timeouts (-1 if no connection is found):

        Peer onlyPredecessor = routingTable.getPredecessor();

        int timeouts = -1;

        P2ppIPConnection connection = context.getHipSupport().findConnection(onlyPredecessor);
        if (connection != null) {
            timeouts = connection.getCounter();
        }

        // If the only predecessor has too many timeouts, replace it with the sender of the ExchangeTable request:

        int maxAllowedTimeouts = context.getConfig().getIntProperty("maxAllowedTimeouts");

        // The sender replaces the only predecessor only when it is a different peer and the
        // predecessor's connection counter has reached maxAllowedTimeouts. With no connection
        // found, timeouts stays at -1. That is below any non-negative limit, so the predecessor is
        // kept and the normal update path below decides instead.
        if ( (peer.compareTo(onlyPredecessor) != 0) && (timeouts >= maxAllowedTimeouts) ) {
            context.getLogger().log("ChordState.insertETSenderToPredecessorList( ): WARNING: Only one predecessor on "
                    + "predecessor list, and the only predecessor has too many (" + timeouts + ") timeouts. Replacing it with "
                    + "the sender of the ET request.", 2);
            context.getChord().showStatus("Replacing unresponsive last predecessor on ET reception.", this.toString());
            ErrorHandler.removeNonRespondingPeer(onlyPredecessor, "first predecessor", context, true);
            routingTable.setOnlyPredecessor(peer, context);
            numberAdded = 1;
        }

        // Otherwise let the predecessor list decide whether the sender is inserted:

        else {
            numberAdded = routingTable.updatePredecessorsIfAppropriate(peer, context, false);
        }
        return numberAdded;
    }


    /**
     * Handles a GetPredecessor request. Sends a response carrying the predecessor table.
     * 
     * @param request The GetPredecessor request message to be processed.
     */

    public void handleGetPredecessorReception(
            P2ppMessage request,
            StateContext context) {
        context.getLogger().log("Entering method ChordState.handleGetPredecessorReception( ).", 6);

        Peer peer = ChordUtils.getSender(request, context);

        // Generate response:

        P2ppMessage p2ppMessageS = createOkResponse(request, context);

        // Add predecessor table to response:

        ChordUtils.addPredecessorTable(context, p2ppMessageS, peer);

        sendMessage(p2ppMessageS, context);

        context.getLogger().log("Exiting method ChordState.handleGetPredecessorReception( ).", 6);
    }

    /**
     * Stores the resource objects carried in a Leave request, if any, in the local resource record table.
     * 
     * @param request The received Leave request message.
     */
    public void storeCarriedResources(P2ppMessage request,
            StateContext context) {

        // Nothing to do if the Leave request does not contain resource objects:

        if ( (request.resourceObjects == null) || request.resourceObjects.isEmpty() ) {
            context.getLogger().log("ChordState.storeResourceObjectsCarriedInLeave( ): The Leave request does not "
                    + "contain any resource objects.", 5);
            return;
        }

        // Go through the resource objects carried in the request:

        for (int i = 0; i < request.resourceObjects.size(); i++) {

            ResourceObject resourceObject = (ResourceObject) request.resourceObjects.elementAt(i);

            ResourceRecord resourceRecord = resourceObject.getResourceRecordObj(context.getChord().getOverlayData().getHashAlgorithmLength());

            // Add resource record to table of stored resource records:

            if ( context.getLogger().getLevel() >= 5 ) {
                context.getLogger().log("ChordState.storeResourceObjectsCarriedInLeave( ): Adding a Resource-Record "
                        + "to the resource object table.", 5);
            }

            context.getChord().getResourceRecordTable().addElement(resourceRecord);
        }
    }

    /**
     * Handles a Leave request. Stores the carried resource records, removes the sender from the routing table, updates the
     * neighbor lists from a carried neighbor table and sends a 200 response.
     * 
     * @param request The received Leave request.
     */

    public void handleLeaveReception(
            P2ppMessage request,
            StateContext context) {
        // Resources are stored before the sender is removed and before the response is sent. The
        // 200 response therefore goes out only after the leaving peer's records are held locally.
        storeCarriedResources(request, context);

        ChordRoutingTable routingTable = context.getChord().getFingerTable();

        // Find out if the sender is a predecessor or a successor:

        Peer peer = ChordUtils.getSender(request, context);

        // The neighbor type is read before removePeer below, so it describes the sender's place
        // before it was taken out of the table. The neighbor update further down depends on that
        // type.
        int peerType = routingTable.getNeighborType(peer);

        // Remove the sender from the local routing table:

        if ( context.getChord().removePeer(peer.getPeerID(), context, true) ) {
            context.getChord().showMessage("A peer was removed from routing table due to Leave reception.");
        }

        // Use the neighbor table carried in the Leave request (if any):

        if ( (request.neighborTables != null) && !request.neighborTables.isEmpty() ) {
            Vector neighborPeerInfos = ((NeighborTable) request.neighborTables.elementAt(0)).getEntries();
            context.getLogger().log("ChordState.handleLeaveReception( ): The Leave request contains "
                    + neighborPeerInfos.size() + " neighbor pointers.", 5);
            // Carried neighbors are merged only when the sender was a neighbor of type 0 or 1. The
            // same type is passed on, so the entries go into the list the sender belonged to.
            // Neighbor tables from other senders are only logged.
            if ( (peerType == 0) || (peerType == 1) ) {

                for (int i = 0; i < neighborPeerInfos.size(); i++) {
                    Peer neighborPeer = ((PeerInfo) neighborPeerInfos.elementAt(i)).getPeerObject();

                    routingTable.updateNeighborsIfAppropriate(neighborPeer, context, true, peerType);
                }
            } else {

                // Alert user about this strange incident:

                context.getLogger().log("ChordState.handleLeaveReception( ): "
                        + "WARNING: A Leave request with a neighbor list was received from a non-neighbor!", 2);
            }
        }

        // Send positive response back to the peer:

        P2ppMessage p2ppMessageS = createOkResponse(request, context);

        sendMessage(p2ppMessageS, context);

        // Forget about this peer in the ICE component if ICE is used:

        if (context.getConfig().getBooleanProperty("useICE") ) {
            Connection.forgetPeer( peer.getPeerID() );

        }
    }


    /**
     * Processes a KeepAlive request. If predecessor stabilization is used, the successor list is updated with the sender and the
     * successor list carried in the request, and the response carries the local predecessor and successor tables.
     * 
     * @param p2ppMessage The received KeepAlive request.
     */

    public void handleKeepAliveReception(
            P2ppMessage p2ppMessage,
            StateContext context
    ) {
        context.getLogger().log("ChordState.handleKeepAliveReception( ): A KeepAlive request was received.", 5);

        // If we are using predecessor stabilization, process the successor list carried in the request:

        if ( ChordFlags.getInstance().isEnabled(3) ) {
            context.getLogger().log("ChordState.handleKeepAliveReception( ): Predecessor stabilization is being used.", 5);

            Peer peer = ChordUtils.getSender(p2ppMessage, context);
            ChordRoutingTable routingTable = context.getChord().getFingerTable();

            // Update the successor list with the sender:

            int numberOfUpdates = 0;
            numberOfUpdates += routingTable.updateSuccessorsIfAppropriate(peer, context, true);

            // Update the successor list with the sender's successor list:

            if ( (p2ppMessage.neighborTables != null) && !p2ppMessage.neighborTables.isEmpty() ) {
                NeighborTable neighborTable = (NeighborTable) p2ppMessage.neighborTables.firstElement();
                Vector successorSuccessorList = ChordUtils.toPeers( neighborTable.getEntries() );

                context.getLogger().log("ChordState.handleKeepAliveReception( ): going through the successor's successor list.", 5);
                for (int i = 0; i < successorSuccessorList.size(); i++) {
                    Peer successorSuccessor = (Peer) successorSuccessorList.elementAt(i);
                    numberOfUpdates += routingTable.updateSuccessorsIfAppropriate(successorSuccessor, context,
                            ChordFlags.getInstance().isEnabled(1));
                }
                context.getLogger().log("ChordState.handleKeepAliveReception( ): updates based on successor's successor list: "
                        + numberOfUpdates + ".", 4);
            }
        }

        // Generate a response:

        P2ppMessage p2ppMessageS = createOkResponse(p2ppMessage, context);

        // Add Expires header:

        int interval = context.getChord().getCheckPredecessorInterval();
        p2ppMessageS.expires = new Expires(0, interval);

        // Add predecessor and successor lists if predecessor stabilization is used:

        if ( ChordFlags.getInstance().isEnabled(3) ) {
            ChordUtils.addPredecessorTable(context, p2ppMessageS, null);
            ChordUtils.addSuccessorTable(context, p2ppMessageS);
        }

        ChordUtils.ignoreMessage(context, p2ppMessageS);

        sendMessage(p2ppMessageS, context);

        context.getLogger().log("ChordState.handleKeepAliveReception( ): A KeepAlive response was sent.", 5);
    }

    /**
     * Processes a response to a KeepAlive request. Resets the failure counter of the predecessor's connection and, if predecessor
     * stabilization is used, updates the predecessor list.
     *
     * @param p2ppMessage The received KeepAlive response.
     */

    public void handleKeepAliveResponse(
            P2ppMessage p2ppMessage,
            StateContext context) {

        context.getLogger().log("ChordState.handleKeepAliveRespReception( ): A KeepAlive response was received.", 5);

        context.getChord().showInfo("The predecessor is alive.", this.toString());

        short responseCode = p2ppMessage.responseCode();

        Peer predecessorCandidate = ChordUtils.getSender(p2ppMessage, context);

        // Reset the predecessor's failure counter:

        ChordData data = context.getChord();
        Peer predecessor = data.getFingerTable().getPredecessorList().find( predecessorCandidate.getPeerID() );

        // A response from a peer that is not on the predecessor list is dropped here. It neither
        // resets a counter nor changes the list.
        if (predecessor==null) {
            context.getLogger().warning("ChordState.handleKeepAliveRespReception( ): Couldn't find the predecessor "
                    + "(the sender of the keepAlive resp) " + "" + "from the pred list.");
            return;
        }
        // The failure counter is reset before the response code is checked. Any KeepAlive
        // response, including an error response, therefore counts as proof that the predecessor is
        // alive. Moving the code check above this block would let error responses push a live
        // predecessor towards removal.
        P2ppIPConnection conn = context.getHipSupport().findConnection(predecessor);
        if (conn!=null) {
            conn.resetCounter();
        } else {
            context.getLogger().warning("ChordState.handleKeepAliveRespReception( ): Could not "
                    + "find the connection to the predecessor!");
        }

        if (responseCode!=200) {
            return;
        }

        // With predecessor stabilization, update the predecessor list from the Neighbor-Tables carried in the response:

        if ( ChordFlags.getInstance().isEnabled(3) ) {

            ChordRoutingTable routingTable = context.getChord().getFingerTable();
            PeerID localPeerID = data.getLocalPeer().getPeerID();

            // First, get the successor list carried in the second Neighbor-Table (if any):

            Vector originalSuccessorList = null;

            // The second table, holding the predecessor's successors, is optional and stays null
            // when absent. The first table, holding the predecessor's predecessors, is mandatory
            // and is checked just below.
            if ( p2ppMessage.neighborTables.size() > 1 ) {
                NeighborTable table = (NeighborTable) p2ppMessage.neighborTables.elementAt(1);
                originalSuccessorList = table.getEntries();
            }

            // At least one Neighbor-Table must be present in the response:

            if ( p2ppMessage.neighborTables.isEmpty() ) {
                String text = "ChordState.handleKeepAliveRespReception( ): No neighbor tables "
                        + "in the KA resp! Response code: " + p2ppMessage.responseCode();

                throw new RuntimeException(text);
            }

            // Second, get the predecessor's predecessor list:

            Vector predecessorTable = null;
            NeighborTable neighborTable = (NeighborTable) p2ppMessage.neighborTables.firstElement();
            predecessorTable = neighborTable.getEntries();

            // Finally, synchronize the own predecessor list with the received lists:
            routingTable.getPredecessorList().synchronizeWithPredecessors(
                    originalSuccessorList,
                    predecessor,
                    predecessorTable,
                    localPeerID,
                    context
            );
        }
    }


    /**
     * Processes a response to a GetPredecessor request. If the sender's predecessor is not the local peer, the first peer between the local
     * peer and the sender is searched in the carried predecessor list; if found, it is set as contact peer and a Connect is sent to it.
     * 
     * @param p2ppMessage The received GetPredecessor response.
     */
    public void handleGetPredecessorResponse(
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        context.getLogger().log("Entering method ChordState.handleGetPredecessorRespReception( ).", 5);

        // Extract the successor's predecessor from the predecessor list carried in the response:

        ChordData data = context.getChord();
        ChordRoutingTable routingTable = data.getFingerTable();

        // The response must carry at least one non-empty Neighbor-Table. Its first entry is taken
        // as the responder's predecessor.
        Vector predecessorTable = ((NeighborTable) p2ppMessage.neighborTables.elementAt(0)).getEntries();
        Peer secondaryFirstSuccessor = ((PeerInfo) predecessorTable.firstElement()).getPeerObject();
        Peer localPeer = data.getLocalPeer();
        Peer secondaryFirstSuccessorPred = ChordUtils.getSender(p2ppMessage, context);

        // If the successor's predecessor is the local peer, then nothing needs to be done:

        if (localPeer.getPeerID().compareTo( secondaryFirstSuccessor.getPeerID() ) == 0) {
            context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): "
                    + "The secondary first successor's predecessor is the local node.", 5);
        }

        // Otherwise try to find a better candidate:

        else {

            context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): The local node is not the secondary first successor's predecessor.", 5);

            Vector peerList = ChordUtils.toPeers(predecessorTable);

            // A result of -1 means the local peer is not on the list. The index passed below is
            // then -2. Example: if the local peer is at position 3, the search is given 2.
            int indexOfLocalPeer = ChordUtils.indexOfPeer(localPeer, peerList);
            if (indexOfLocalPeer < 0) {
                context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): "
                        + "The local peer is NOT on the secondary first successor's predecessor list.", 5);
            } else {
                context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): "
                        + "The local peer is on the secondary first successor's predecessor list at position "
                        + indexOfLocalPeer + ".", 5);
            }

            Peer firstPeerBetween = ChordUtils.getFirstPeerBetween(
                    peerList,
                    localPeer,
                    secondaryFirstSuccessorPred,
                    indexOfLocalPeer-1
            );

            // When a peer between the local peer and the sender is found, it becomes the contact
            // peer and a Connect is sent to it. Otherwise only a log entry is written.
            if (firstPeerBetween != null) {
                routingTable.setContactPeer(firstPeerBetween);
                context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): Sending a Connect message to notify() "
                        + "the new first secondary successor (i.e. one of the old secondary first successor's predecessors).", 5);
                ChordUtils.sendConnect(context, firstPeerBetween, "secondary first successor1 (notify)", 1);
            } else {
                context.getLogger().log("ChordState.handleGetPredecessorRespReception( ): "
                        + "Failed to find a successor between local peer and sender of GetPredecessor response from the predecessor list carried in the response.", 5);
            }
        }

        context.getLogger().log("Exiting method ChordState.handleGetPredecessorRespReception( ).", 5);
    }


    /**
     * Processes a received ExchangeTable request. Inserts the sender in the predecessor list if appropriate, updates the predecessor list
     * with the carried predecessor list and sends a response carrying the local predecessor and successor tables.
     * 
     * @param request The received ExchangeTable request.
     */

    public void handleExchangeTableReception(
            P2ppMessage request,
            StateContext context)
    {
        context.getLogger().log("Entering method ChordState.handleExchangeTableReception( ).", 6);

        Peer peer = ChordUtils.getSender(request, context);
        ChordRoutingTable routingTable = context.getChord().getFingerTable();

        // Try to insert the sender of the request as a predecessor:

        int numberOfCandidates = 0;
        // numberOfCandidates counts both the sender's insertion and every insertion from its
        // predecessor list, so the logged total includes the sender.
        numberOfCandidates += insertSenderAsPredecessor(peer, context);
        if (numberOfCandidates > 0) {
            context.getLogger().log("ChordState.handleExchangeTableReception( ): The sender of the ExchangeTable request "
                    + "was closer than the current predecessor.", 5);
        } // numberOfCandidates

        // Update the predecessor list with the predecessor's predecessor list:

        if ( (request.neighborTables != null) && !request.neighborTables.isEmpty() ) {

            NeighborTable neighborTable = (NeighborTable) request.neighborTables.firstElement();

            Vector predecessorTable = neighborTable.getEntries();

            Vector predecessorList = ChordUtils.toPeers(predecessorTable);

            context.getLogger().log("ChordState.handleExchangeTableReception( ): "
                    + "Going through the predecessor's predecessor list.", 5);
            // Each of the predecessor's predecessors is offered to the local predecessor list,
            // using flag 1 for the update.
            for (int i = 0; i < predecessorList.size(); i++) {
                Peer predPred = (Peer) predecessorList.elementAt(i);
                numberOfCandidates += routingTable.updatePredecessorsIfAppropriate(predPred, context, ChordFlags.getInstance().isEnabled(1));
            }
            context.getLogger().log("ChordState.handleKeepAliveReception( ): "
                    + "Updates based on predecessor's predecessor list: " + numberOfCandidates + ".", 4);
        }

        // Generate a response:

        P2ppMessage response = createOkResponse(request, context);

        // Add predecessor and successor list:

        ChordUtils.addPredecessorTable(context, response, peer);
        ChordUtils.addSuccessorTable(context, response);

        ChordUtils.ignoreMessage(context, response);

        sendMessage(response, context);

        context.getLogger().log("Exiting method ChordState.handleExchangeTableReception( ).", 6);
    }

    /**
     * Processes an ExchangeTable response received from a successor. Updates the successor list and, if the successor's predecessor is
     * not the local peer, may send a Connect to that predecessor.
     *
     * @param response The response from the successor.
     */

    public void handleExchangeTableResponse(
            P2ppMessage response,
            StateContext context)
    {
        Logger logger = context.getLogger();

        logger.log("Entering method ChordState.handleExchangeTableRespReception( ).", 5);

        ChordData data = context.getChord();
        ChordRoutingTable routingTable = data.getFingerTable();

        // Neighbor tables must be present in the ExchangeTable response:

        if ( (response.neighborTables == null) || response.neighborTables.isEmpty() ) {
            logger.log("ChordState.handleExchangeTableRespReception( ): ExchangeTable response does not contain any neighbor information!", 5);
            return;
        }

        // Extract the successor's predecessor from the first neighbor table contained in the response:

        Vector predecessorTable = ((NeighborTable) response.neighborTables.elementAt(0)).getEntries();
        Peer successorPredecessor = ((PeerInfo) predecessorTable.firstElement()).getPeerObject();
        Peer localPeer = data.getLocalPeer();
        Peer sender = ChordUtils.getSender(response, context);

        // Reset the successor's failure counter (if we can find it in the successor list):

        Peer successor = routingTable.getSuccessorList().find( sender.getPeerID() );
        if (successor != null) {
            P2ppIPConnection conn = data.getConnectionManager().findConnection(successor);
            if (conn!=null) {
                conn.resetCounter();
            } else {
                logger.warning("ChordState.handleExchangeTableRespReception( ): Could not "
                        + "find the connection to the sender!");
            }
        }

        // If the sender is not the current successor, ignore the response if the sender is more distant than the successor:

        if ( (routingTable.getSuccessor() != null) && (sender.compareTo( routingTable.getSuccessor() ) != 0) ) {
            context.getLogger().log("ChordState.handleExchangeTableRespReception( ): "
                    + "WARNING: An ExchangeTable response was received from a peer that is not the current successor!" , 2);

            if ( !sender.getPeerID().isWithinRange(
                    localPeer.getPeerID(),
                    routingTable.getSuccessor().getPeerID() ) )
            {
                context.getLogger().log("ChordState.handleExchangeTableRespReception( ): WARNING: "
                        + "The ExchangeTable response will be ignored, since the sender is more distant than the current successor.", 2);
                return;
            } else {
                context.getLogger().log("ChordState.handleExchangeTableRespReception( ): WARNING:"
                        + " In addition, the sender of the ExchangeTable response is closer than the current successor!" , 2);
            }
        }

        // Extract the successor's successor list carried in a second neighbor table (if any):

        Vector successorList = null;
        if ( response.neighborTables.size() > 1 ) {
            successorList = ((NeighborTable) response.neighborTables.elementAt(1)).getEntries();
            // An empty successor table is turned into null. The synchronize calls below then see
            // one value for "no list", whether the table was missing or empty.
            if ( successorList.isEmpty() ) {
                successorList = null;
            }
        }

        PeerID localPeerID = data.getLocalPeer().getPeerID();

        // The local node is the successor's predecessor, so use the successor's successor list carried in the response to update the local peer's successor list:

        if (localPeer.getPeerID().compareTo( successorPredecessor.getPeerID() ) == 0) {
            logger.log("ChordState.handleExchangeTableRespReception( ): "
                    + "The successor's predecessor is the local node.", 5);
            routingTable.getSuccessorList().synchronize(
                    sender,
                    successorList,
                    localPeerID,
                    context
            );
        }

        // The local node is not the successor's predecessor:

        else {

            logger.log("ChordState.handleExchangeTableRespReception( ): The local node is not the successor's predecessor.", 5);

            // The successor's predecessor should reside between the local peer and the sender of the response:

            if ( !successorPredecessor.getPeerID().isWithinRange(
                    localPeer.getPeerID(),
                    sender.getPeerID()) )
            {

                logger.log("ChordState.handleExchangeTableRespReception( ): "
                        + "WARNING: The successor's predecessor is not located between this peer and the successor!", 2);
                data.showMessage("WARNING: The successor's predecessor is not within the range (n, s)!");
            }

            // When the local peer is not the successor's predecessor, the successor list is
            // synchronized only if a successor list came with the response. The Connect below is
            // sent either way, unless flag 1 is set.
            if (successorList != null) {
                routingTable.getSuccessorList().synchronizeWithPredecessors(
                        predecessorTable,
                        sender,
                        successorList,
                        localPeerID,
                        context
                );
            }

            // Send a Connect request to the successor's predecessor unless flag 1 is set:

            if ( !ChordFlags.getInstance().isEnabled(1) ) {
                logger.log("ChordState.handleExchangeTableRespReception( ): "
                        + "Sending a Connect message to notify() the new successor (i.e. the old successor's predecessor).", 5);
                ChordUtils.sendConnect(context, successorPredecessor, "successor1 (notify)", 1);
            }
        }

        logger.log("Exiting method ChordState.handleExchangeTableRespReception( ).", 5);
    }

    /**
    *
    * Publishes a resource record. If the local peer is responsible for the record, it is stored locally and replicated.
    * Otherwise a Publish request is sent to the peer responsible for the record.
    *
    * @param context        State context
    * @param resourceRecord ResourceRecord to be published
    * @param validityTime   Expiry time added to the resource object if greater than 0
    * @return               null if the record was stored locally, otherwise the result of sending the Publish request
    */

    public static SendResult publishResource (
            StateContext context,
            ResourceRecord resourceRecord,
            int validityTime)
    {
        ChordData data = context.getChord();

        ChordRoutingTable routingTable = context.getChord().getFingerTable();

        // If the local peer owns the key, the record is stored and replicated here, and null is
        // returned instead of a SendResult. doUserRegistration relies on that null to tell local
        // storage from a sent Publish.
        if ( routingTable.isLocalNodeResponsibleFor( resourceRecord.getResourceID(), context) ) {
            context.getLogger().log("ChordState.publishResource( ): "
                    + "The local peer is responsible for the resource record.", 5);
            data.getResourceRecordTable().addElement(resourceRecord);

            // Replicate the object to the successors if replication is supported:

            int kindID = resourceRecord.getKindID();
            ResourceObject resourceObject = new ResourceObject(
                    0,
                    true,
                    (short) kindID,
                    resourceRecord.getResourceID().getBytes(),
                    resourceRecord.getBytes(),
                    data.getOverlayData().getHashAlgorithmLength());

            // A validityTime of 0 or less, such as the -1 passed by doUserRegistration, adds no
            // Expires object.
            if (validityTime > 0) {
                resourceObject.add( new Expires(
                        0,
                        validityTime) );
            }

            replicateObject(resourceObject, context);

            return null;
        }

        // We are not responsible for the resource record, so send a Publish request:

        context.getLogger().log("ChordState.publishResource( ): "
                + "A Publish request will be sent to insert the resource record into the DHT." , 5);

        P2ppMessage p2ppMessageS = new P2ppMessage(
                0,
                true,
                9);

        // Mark the request as ReDiR related for kind 4:

        if (resourceRecord.getKindID() == 4) {
            p2ppMessageS.setIsRedirRelated(true);
        }

        // Add Peer-Info:

        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getLocalPeer(), context.getConfig());
        p2ppMessageS.peerInfos.addElement(peerInfo);

        // Add Request-Options:

        p2ppMessageS.requestOptions = new RequestOptions(
                0,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        );

        // Add resource objects:

        ResourceObject resourceObject = new ResourceObject(
                0,
                true,
                (short) resourceRecord.getKindID(),
                resourceRecord.getResourceID().getBytes(),
                resourceRecord.getBytes(),
                data.getOverlayData().getHashAlgorithmLength());

        if (validityTime > 0) {
            resourceObject.add( new Expires(
                    0,
                    validityTime) );
        }
        p2ppMessageS.resourceObjects.addElement(resourceObject);

        Peer contactPeer = routingTable.findRemotePeerResponsibleFor(
                resourceRecord.getResourceID(),
                context,
                9);

        // Check that a contact peer was found:

        if (contactPeer == null) {
            throw new RuntimeException("ChordState.publishResource( ): "
                    + "WARNING: Could not find the successor of a key. Size of successor list: " + routingTable.getSuccessorList().size());
        }

        // The contact peer must have an IP endpoint:

        if ( contactPeer.getIpEndpoint() == null) {
            throw new RuntimeException("ChordState.publishResource( ): "
                    + "The routing table returned a peer with a null IP endpoint!");
        }

        // The peer and sequence are stored in the context before sending, so the transport call
        // below sees the target of this request.
        context.setPeer(contactPeer);
        context.setSequence(0);
        return context.getChord().getTransport().send(
                p2ppMessageS,
                contactPeer,
                true
        );
    }



    /**
     *  Performs a registration of the user to the overlay by publishing the contact record.
     *
     */


    public static void doUserRegistration (
            StateContext context
    ) {
        context.getLogger().log("Entering method ChordState.doUserRegistration( ).", 5);

        ChordData data = context.getChord();

        boolean result = true;
        SendResult transestSendresult = null;

        // Publish the contact record:

        transestSendresult = publishResource (
                context,
                data.getContactRecord(),
                -1);

        // A null result means the contact record was stored locally and nothing is pending. A
        // non-null result means a Publish request went out, and state 6 is set to wait for its
        // response.
        if (transestSendresult == null) {
            result = false;
        }

        // The contact record was stored locally:

        if (result == false) {
            context.getChord().showInfo("User's contact record was stored locally", "ChordState");

            // Timers are started here only when the current state is not 6, so a second local
            // registration made while already in state 6 does not start them again. The state then
            // becomes 7, which actionsOnJoinFinished reads to avoid a second start.
            if ( context.getChord().getState() != 6 ) {
                ChordState.startTimers(context);
            }
            context.getChord().setState(7);

            data.fireDhtEvent( new DHTEvent(20) );
        } else {
            // A Publish request was sent:

            context.getChord().setState(6);
        }
        context.getLogger().log("Exiting method ChordState.doUserRegistration().", 5);
    } // doUserRegistration


    /**
     * Send a Leave request to our successor to have it take responsibility for our resources records
     */

    public static int sendLeaveToSuccessor(
            StateContext context
    ) {

        ChordRoutingTable routingTable = context.getChord().getFingerTable();

        Peer successor = routingTable.getSuccessor();

        // The method returns 2 when there is no successor, so callers comparing against 1 count
        // this as a failure. No records are transferred in that case.
        if (successor==null) {
            context.getLogger().log("ChordStateUserDeregistration.sendLeaveToSuccessor( ): "
                    + "WARNING: The successor is NULL, so cannot transfer resource records!", 2);
            return 2;
        }

        // First create the request.
        // Add local node's Peer-Info to request:

        P2ppMessage p2ppMessage = new P2ppMessage(0, true, 4);

        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getLocalPeer(), context.getConfig()); // Add local peer's Peer-Info
        p2ppMessage.peerInfos.addElement(peerInfo);

        // Add all Resource-Record objects (within the range (predecessor,this]) to the Leave request, if any:

        PeerID localPeerID = context.getChord().getLocalPeer().getPeerID();
        Vector resourceRecords = null;

        Peer predecessor = context.getChord().getFingerTable().getPredecessor();

        // With a known predecessor, only records in the range (predecessor, local peer] are handed
        // over. Without one, every stored record is sent, because the local share of the key space
        // cannot be limited.
        if (predecessor != null) {
            resourceRecords = context.getChord().getResourceRecordTable().getRecordsWithinRange(
                    predecessor.getPeerID(),
                    localPeerID);
        }
        // The predecessor is unknown. Transfer all objects then:
        else {
            context.getLogger().log("ChordState.sendLeaveToFirstSuccessor( ): WARNING: The predecessor is NULL, so "
                    + "transferring all resource records.", 2);
            resourceRecords = context.getChord().getResourceRecordTable().getAllObjects();
        }

        if (resourceRecords.isEmpty()) {
            context.getLogger().log("ChordStateUserDeregistration.sendLeaveToSuccessor( ): "
                    + "No resource objects to transfer to the successor.", 5);
        }

        // Send all resource objects in a single Leave request:

        for (int i = 0; i < resourceRecords.size(); i++) {
            ResourceRecord record = (ResourceRecord) resourceRecords.elementAt(i);
            ResourceObject resourceObject = new ResourceObject (
                    0,
                    true,
                    (short) record.getKindID(),
                    record.getResourceID().getBytes(),
                    record.getBytes(),
                    20
            );

            // If the resource record has a expiration time, add it to the resource object:

            if (record.getExpiryTime() > 0) {
                int remainingLifeTime = record.getRemainingLifeTime();

                // If the resource object has expired, don't send it:

                if (remainingLifeTime <= 0) {
                    continue;
                }
                resourceObject.add(
                        new Expires(
                                0,
                                remainingLifeTime
                        )
                );
            }
            p2ppMessage.resourceObjects.addElement(resourceObject);
        }

        // Add local peer's(!) predecessor table to request:

        ChordUtils.addPredecessorTable(context, p2ppMessage, null);

        // Finally, send Leave request to our first successor to have it take our resources:

        context.getLogger().log("ChordStateUserDeregistration.sendLeaveToSuccessor( ): Sending a Leave request "
                + "with " + resourceRecords.size() + " resource records to the successor.", 5);

        context.setPeer(successor);
        context.setSequence(0);
        SendResult result = context.getChord().getTransport().send(
                p2ppMessage,
                successor,
                true
        );

        // The transaction ID is read after send, so it is the ID of the request that was actually
        // handed to the transport.
        context.getChord().getLookupStats().register( p2ppMessage.commonHeader.transactionId() );

        return result.getResult();
    }


    /**
     * Creates and sends a Leave request to the specified peer. Adds the local peer's successor table if the peer is a predecessor,
     * or the local peer's predecessor table if the peer is a successor.
     * 
     * @param remotePeer The peer to which the Leave request is sent.
     */

    public static int sendLeave (
            Peer remotePeer,
            StateContext context)
    {
        context.getLogger().log("Entering method ChordState.sendLeave( ).", 5);

        // A null target returns 2 instead of sending. Callers treat any result other than 1 as a
        // failed Leave, so a missing predecessor counts as one failure.
        if (remotePeer == null) {
            context.getLogger().warning("ChordState.sendLeave( ): The target peer is NULL!");
            return 2;
        }

        // Create the request and add local node's Peer-Info to it:

        P2ppMessage p2ppMessage = new P2ppMessage(0, true, 4);

        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getLocalPeer(), context.getConfig()); // Add local peer's Peer-Info
        p2ppMessage.peerInfos.addElement(peerInfo);

        SuccessorList successorList = context.getChord().getFingerTable().getSuccessorList();

        // The predecessor list is checked first. A peer on both lists receives only the successor
        // table. A peer on neither list receives a Leave without any neighbor table.
        int predecessorIndex = context.getChord().getFingerTable().getPredecessorList().indexOf(remotePeer.getPeerID());
        if (predecessorIndex >= 0) {
            ChordUtils.addSuccessorTable(context, p2ppMessage);
        } else if ( successorList.indexOf( remotePeer.getPeerID() ) >= 0) {
            ChordUtils.addPredecessorTable(context, p2ppMessage, null);
        }
        context.setPeer(remotePeer);
        context.setSequence(0);
        SendResult result = context.getChord().getTransport().send(
                p2ppMessage,
                remotePeer,
                true);

        context.getLogger().log("Exiting method ChordState.sendLeave( ).", 5);
        return result.getResult();
    }


    /**
     * Sends a Leave request to the successor and to the first predecessor.
     */

    public static void performSimpleLeave (
            StateContext context
    ) {
        context.getLogger().log("Entering method ChordState.simpleLeaveProcedure( ).", 5);

        ChordData data = context.getChord();

        // Send a Leave request to the successor with resource records and the predecessor table:

        int numberOfUpdateRequests = 2;
        // Two results are expected: one from the successor and one from the first predecessor.
        // Each branch below adds exactly one, so allFailed sees both outcomes.
        data.getLookupStats().register(numberOfUpdateRequests);
        int result = sendLeaveToSuccessor(context);

        // A failed send to the successor also signals the leave state machine. The attempt on the
        // predecessor still follows.
        if (result != 1) {
            data.getLookupStats().addResult(1);
            data.getLeaveState().signal(5);
        } else {
            data.getLookupStats().addResult(0);
        }

        // Send a Leave request to the first predecessor:

        result = sendLeave( data.getFingerTable().getPredecessor(), context);

        if (result == 1) {
            context.getLogger().log("ChordState.simpleLeaveProcedure( ): A Leave request was sent to the first predecessor.", 5);
            data.getLookupStats().addResult(0);
        } else {
            context.getLogger().log("ChordState.simpleLeaveProcedure( ): "
                    + "WARNING: Sending of a Leave request to the first predecessor failed.", 2);
            data.getLookupStats().addResult(1);
        }

        // Check if ALL Leave requests failed:

        if ( data.getLookupStats().allFailed() ) {

            context.getLogger().log("ChordState.simpleLeaveProcedure( ): "
                    + "WARNING: Sending of all Leave requests failed!", 2);
            data.setState(1);
            data.notifyEvent(16);
        }

        // Report the number of successfully sent Leave requests:

        data.showMessage (
                data.getLookupStats().getSuccessCount() + " Leave requests were "
                        + "sent successfully out of " + numberOfUpdateRequests + "."
        );

        context.getLogger().log("Exiting method ChordState.simpleLeaveProcedure( ).", 5);
    } // simpleLeaveProcedure
    
    /**
     * Sends a Leave request to the successor and to the other peers obtained from the connection manager and the finger table.
     * The first successor gets only one Leave request.
     */

    public static void sendLeaveRequests(
            StateContext context
    ) {

        context.getLogger().log("Entering method ChordState.sendLeaveRequests( ).", 5);

        ChordData data = context.getChord();

        // Collect the peers to which Leave requests are sent:

        Vector peers = context.getHipSupport().getConnectedPeers();
        Vector peerEntries = data.getFingerTable().getFingers(context);
        // Peers that appear in the finger table are removed from the connected peers before
        // counting. numberOfRequest is the size after that removal.
        peers = ChordUtils.removePeersFromTable(peers, peerEntries, context);
        int numberOfRequest = peers.size();

        // Register statistics (before the actual sending of requests is done!):

        data.getLookupStats().register(numberOfRequest);

        // Send a Leave request to the successor with resource records and the predecessor table:

        int result = sendLeaveToSuccessor(context);

        if (result != 1) {
            data.getLookupStats().addResult(1);
            data.getLeaveState().signal(5);
        } else {
            data.getLookupStats().addResult(0);
        }

        Peer successor = context.getChord().getFingerTable().getSuccessor();

        // Send a Leave request to the other peers found above. No resource records are sent with these requests:

        for (int i = 0; i < numberOfRequest; i++) {
            Peer peerEntry = (Peer) peers.elementAt(i);

            // Do not send two Leave request to our first successor...:

            if (peerEntry.compareTo(successor) == 0) {
                context.getLogger().log("ChordState.sendLeaveRequests( ): "
                        + "A Leave request was already sent to the first successor.", 5);
                continue;
            }

            result = sendLeave (peerEntry, context);

            if (result == 1) {
                context.getLogger().log("ChordState.sendLeaveRequests( ): A Leave request was "
                        + "sent on connection " + (i + 1) + "/" + numberOfRequest + ".", 5);
                data.getLookupStats().addResult(0);
            } else {
                context.getLogger().log("ChordState.sendLeave( ): WARNING: "
                        + "Sending of a Leave request failed to peer " + i + "/" + numberOfRequest + ".", 2);
                data.getLookupStats().addResult(1);
            }
        }

        // Check if ALL Leave requests failed:

        if ( data.getLookupStats().allFailed() ) {

            context.getLogger().log("ChordState.sendLeaveRequests( ): WARNING: "
                    + "Sending of all Leave requests failed!", 2);
            data.setState(1);
            data.notifyEvent(16);
        }

        // Report the number of successfully sent Leave requests:

        data.showStatus (
                data.getLookupStats().getSuccessCount() + " Leave requests were "
                        + "sent successfully out of " + numberOfRequest + ".", "ChordState"
        );

        context.getLogger().log("Exiting method ChordState.sendLeaveRequests().", 5);
    } // sendLeaveRequests


    /**
     * Retrieves the remote IP endpoint of the peer from its connection and stores it in the peer.
     *
     * @param peer The peer whose IP address we want to find out.
     * @return True upon success
     */

    private boolean getIPFromConnManager (
            StateContext context,
            Peer peer)
    {
        Logger logger = context.getLogger();
        P2ppIPConnection conn = context.getHipSupport().findConnection(peer);

        if (conn != null) {

            // The endpoint is copied into the peer only when it is non-null. On failure the peer
            // is left unchanged and false is returned.
            IPEndpoint ipEndpoint = conn.getChannel().getRemoteEndpoint();

            if (ipEndpoint != null) {
                peer.setIpEndpoint(ipEndpoint);
            }
            else {
                logger.warning("ChordState.getIPFromConnManager( ): Found the connection, but the remote address is null.");
                return false;
            }
        }
        else {
            logger.warning("ChordState.getIPFromConnManager( ): Could not find the connection! Can't fill the peer's IP.");
            return false;
        }
        return true;
    } // getIPFromConnManager


    /**
     * Processes a Connect request. Unless the remote IP cannot be determined, the sender is added to the neighbor lists according to
     * the peer type carried in the request, and a response is sent.
     */
    public void handleConnectReception(
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        context.getLogger().log("Entering method ChordState.handleConnectReception( ).", 6);
        Peer peer = ChordUtils.getSender(p2ppMessage, context);

        // Look up the sender in the pending Attach table:

        PendingAttach pendingAttach = context.getRoutingTable().findPendingAttach(peer, context, p2ppMessage, 1);

        int resultCode = 200;

        // A Connect from a peer without a pending Attach is still accepted. The only condition is
        // that an IP endpoint is already known or can be read from its connection. If neither
        // holds, the result becomes 406 and the sender is not added to any list.
        if (pendingAttach == null) {

            context.getLogger().info("ChordState.handleConnectReception( ): Remote peer not in pending "
                    + "Attach table, but sending a Connect 200 OK anyway.");

            // If no IP address is known, try to get it from the connection:
            if (peer.getIpEndpoint() == null
                    && !getIPFromConnManager(context, peer)) {

                String msg = "ChordState.handleConnectReception( ): Received a Connect, "
                        + "but could not figure out the remote IP!";

                context.getLogger().report(msg, 2, "ChordState");
                context.getLogger().warning(msg);
                resultCode = 406;
            }
        }
        // The sender's declared role is mirrored when it is stored. A sender that declares role 0
        // is inserted with neighbor type 1, and role 1 is inserted with type 0. Other roles leave
        // the neighbor lists unchanged.
        int remoteRole = p2ppMessage.getConnectInfo().getPeerType();
        if (resultCode == 200) {
            if (remoteRole == 0) {
                context.getChord().getFingerTable().updateNeighborsIfAppropriate(
                        peer,
                        context,
                        false,
                        1);
            }
            if (remoteRole == 1) {
                context.getChord().getFingerTable().updateNeighborsIfAppropriate(
                        peer,
                        context,
                        false,
                        0);
            }
        }
        
        // Create and send the response:

        P2ppMessage p2ppMessageS = createResponse(p2ppMessage, context, resultCode);

        sendMessage(p2ppMessageS, context);
        context.getLogger().log("Exiting method ChordState.handleConnectReception( ).", 6);
    } // receiveConnect


    public void handleConnectResponse(
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        Logger logger = context.getLogger();

        Peer peer = ChordUtils.getSender(p2ppMessage, context);

        // If the sender of the response is not found in the pending Attach table, no update can be made:

        PendingAttach pendingAttach = context.getRoutingTable().findPendingAttach(peer, context, p2ppMessage, 0);
        // Without a pending Attach entry, the peer type needed by the switch below is unknown. The
        // response is therefore dropped, including error responses.
        if (pendingAttach == null) {
            logger.warning("ChordState.receiveConnectResponse( ): Could not find the "
                    + "sender of the Connect response from the pending Attach table. Not updating the RT.");
            return;
        }

        short code = p2ppMessage.commonHeader.responseCode();
        if (code != 200) {

            // Notify applications and GUI:

            String reason = P2ppUtils.getRespReasonPhrase(code);

            context.getLogger().log("ChordState.receiveConnectResponse( ): Connect failed: "
                    + code + " " + reason, 5);

            String ipAddress = ChordUtils.getSenderIpString(p2ppMessage, context);
            context.getChord().showMessage("Connect failed: " + code + " " + reason + ", sender: " + ipAddress);

            // On a 490 response, remove the sender from the routing table:

            if ( (code == 490)
                    && context.getChord().removePeer(peer.getPeerID(), context, true) ) {
                context.getChord().showMessage(
                        "A peer was removed from the routing table since it rejected a "
                                + "Connect request with a " + code + " response.");
            }

            return;
        }

        // Add the sender of the response to the appropriate portion of the routing table. First check that we have an IP-address:

        if ( peer.getIpEndpoint() == null) {
            String txt = "ChordState.receiveConnectResponse( ): Could not figure "
                    + "out the IP address of the sender of a Connect response. "
                    + "Not adding to the sender to RT.";
            logger.warning(txt);
            logger.report(txt, 2, "ChordState");
            return;
        }

        context.getLogger().log("ChordState.receiveConnectResponse( ): A "
                + "Connect response (200 OK) was received. Updating the routing table.", 5);

        ChordRoutingTable routingTable = context.getChord().getFingerTable();

        int peerType = pendingAttach.getPeerType();

        // The peer type recorded when the Attach was started decides which part of the table the
        // sender joins. Types 0 and 1 go to the neighbor lists and type 2 updates a finger. Type 3
        // is accepted without any change, and any other value throws.
        switch (peerType) {
            case 0 : case 1 :
                routingTable.updateNeighborsIfAppropriate(peer, context, false, peerType);
                break;

            case 2 :
                routingTable.updateFingerOnConnectResponse(peer, context);

                break;

            case 3 :
                break;

            default :
                throw new RuntimeException("ChordState.receiveConnectResponse( ): "
                        + "Invalid peer type: " + IceUtils.getRoleName(peerType));
        }
    } // receiveConnectResponse

    public void handleSendError(
            P2ppMessage p2ppMessage,
            Peer peer,
            StateContext context) {
        // Send and ICE errors are only logged at level 6 in states that do not override these
        // handlers.
        context.getLogger().log("ChordState.receiveSendError( ): Method not supported in state "
                + StateNames.getName( context.getChord().getState() ), 6);
    }

    public void handleIceError(StateContext context) {
        context.getLogger().log("ChordState.receiveIceError( ): Method not supported in state "
                + StateNames.getName(context.getChord().getState()), 6);
    }

    /**
     * Processes a Transfer response. On a 200 response, the resource records for the sender's peer-ID are removed from the resource
     * record table. On an error response, no resource objects are deleted.
     *
     * @param p2ppMessage The Transfer response received
     */

    public void handleTransferResponse (
            P2ppMessage p2ppMessage,
            StateContext context)
    {
        short responseCode = p2ppMessage.commonHeader.responseCode();

        context.getLogger().log("ChordState.handleTransferRespReception( ): A " + responseCode
                + " " + P2ppUtils.getRespReasonPhrase(responseCode)
                + " (Transfer) request was received.", 6);

        if (responseCode == 200) {
            // The first Peer-Info is the sender's. Its peer ID selects which records removeRecords
            // drops, so only a confirmed Transfer removes local copies.
            Peer predecessor = ((PeerInfo) p2ppMessage.peerInfos.firstElement()).getPeerObject();
            ResourceRecordTable resourceRecordTable = context.getChord().getResourceRecordTable();
            context.getChord().getLocalPeer().getPeerID();
            int removed = resourceRecordTable.removeRecords(
                    predecessor.getPeerID(),
                    context.getStateMachine());

            context.getChord().showInfo(
                    "Transfer response received. " + removed + " records were removed.", this.toString());

            // Print resource table:

            if ( context.getLogger().getLevel() >= 6 ) {
                context.getLogger().debug("ChordState.handleTransferRespReception( ): Contents of the resource object table:\n"
                        + resourceRecordTable.toString());
            }
        }

        // Show error if an error response was received:
        else {
            context.getLogger().log("ChordState.handleTransferRespReception( ): An "
                    + "error response was received to a Transfer request, so not deleting any resource objects.", 2);
            context.getChord().showMessage("Transfer failed: " + responseCode + " " + P2ppUtils.getRespReasonPhrase(responseCode));
        }
    }

    /**
     * Processes a response to a LookupPeer request of type "Fix-finger". Updates the appropriate finger-pointer with the sender.
     * 
     * @param p2ppMessage The response received.
     */

    public void handleLookupPeerResponse (
            P2ppMessage p2ppMessage,
            StateContext context
            )
    {
        context.getLogger().log("ChordState.handleLookupPeerRespReception( ): A LookupPeer (fix_fingers) response was received. Updating the appropriate finger.", 6);

        Peer peer = ChordUtils.getSender(p2ppMessage, context);

        // The transaction ID tells updateFingerPointer which pending fix-finger lookup this
        // response answers.
        context.getChord().getFingerTable().updateFingerPointer(
                peer,
                context,
                p2ppMessage.getCommonHeader().transactionId());

        // Print the routing table:

        if ( context.getLogger().getLevel() >= 6 ) {
            context.getLogger().debug("ChordState.handleLookupPeerRespReception( ): Chord routing table:\n"
                    + context.getChord().getFingerTable().toString());
        }
    }

    public static void startTimers(StateContext context)
    {
        ChordData data = context.getChord();
        ConfigData config = context.getConfig();

        // The four periodic timers always start together. The DNS poll timer is added only when
        // DNS-based discovery is used and this peer is not a bootstrap peer.
        data.startStabilizeTimer();
        data.startCheckPredecessorTimer();
        data.startFixFingersTimer();
        data.startSelfLookupsTimer();

        // Start the DNS poll timer if DNS based BP discovery is used and the peer is not in bootstrap mode:

        if ( config.getBooleanProperty("dnsBasedBPDiscovery") && !config.getBooleanProperty("bootstrapMode") ) {
            data.startDnsPollTimer();
        }
    }


    /**
     * Receives a Publish request, stores the corresponding ResourceRecord object, sends a Publish response and replicates the
     * resource object.
     *
     * @param p2ppMessageR The received Publish request
     */
    public static void handlePublishReception( 
            P2ppMessage p2ppMessageR,
            StateContext context ) 
    {
        Logger logger = context.getLogger();

        logger.log("Entering method ChordState.handlePublishReception( ).", 6);

        if ( (p2ppMessageR.resourceObjects == null) || p2ppMessageR.resourceObjects.isEmpty() ) {
            logger.warning("ChordState.handlePublishReception( ): Received a Publish request without "
                    + "resource objects! Rejecting the request.");
            P2ppMessage p2ppMessageS =
                ChordUtils.createResponse(p2ppMessageR, 406, context);
            sendMessage(p2ppMessageS, context);
            return;
        }

        ResourceObject resourceObject = (ResourceObject) p2ppMessageR.resourceObjects.firstElement();

        // A resource object whose payload is null is rejected before getResourceRecordObj is
        // called on it.
        if (resourceObject.getResourceObject() == null) {
            logger.warning("ChordState.handlePublishReception( ): Received a Publish request with a null "
                    + "resource object! Rejecting the request.");
            P2ppMessage p2ppMessageS =
                ChordUtils.createResponse(p2ppMessageR, 406, context);
            sendMessage(p2ppMessageS, context);
            return;
        }
        
        ResourceRecord record = resourceObject.getResourceRecordObj(
                context.getChord().getOverlayData().getHashAlgorithmLength());

        // Add resource record to table of stored resource records:

        if ( context.getLogger().getLevel() >= 6 ) {
            logger.log("ChordState.handlePublishReception( ): Adding a Resource-Record to the resource object table.", 6);
        }

        // For ReDiR kind (4), update the statistics counter:

        if ( record.getKindID() == 4) {
            context.getChord().getMessageSender().getStatCounter().increment(4);
        }

        int result = context.getChord().getResourceRecordTable().addElement(record);

        // A negative result from addElement means the record was not stored. In that case a 406 is
        // sent and no replication follows.
        if (result < 0) {
            logger.warning("ChordState.handlePublishReception( ): Could not store a ResourceRecord on Publish reception.");
            P2ppMessage p2ppMessageS = ChordUtils.createResponse(p2ppMessageR, 406, context);
            sendMessage(p2ppMessageS, context);
            return;
        }

        context.getChord().showInfo("A resource record was stored locally.", "ChordState");

        P2ppMessage p2ppMessageS = createOkResponse(p2ppMessageR, context);

        logger.log("ChordState.handlePublishReception( ): A Publish response will be sent.", 6);

        // Send response:

        sendMessage(p2ppMessageS, context);

        if( logger.getLevel() >= 4 ) {
            context.getChord().showMessage(
                    "Received a registration from " + ChordUtils.getSender(p2ppMessageR, context).toStringWithoutPeerID() + ".");
        }

        // Replication starts only after the record is stored and the 200 has been sent. A Publish
        // that was rejected is never replicated.
        replicateObject(resourceObject, context);

        logger.log("Exiting method ChordState.handlePublishReception( ).", 6);
    } // receivePublish

    public void handleRegistrationRequest (
            P2ppMessage p2ppMessageR,
            StateContext context )
    {
        boolean userData =
                p2ppMessageR.getCommonHeader().requestType() == 6;

        P2ppMessage p2ppMessageS = createOkResponse(p2ppMessageR, context);

        // For request type 6, update the statistics counters:

        if (userData) {
            StatCounter statisticsObject = context.getResourceStore().getStatCounter();
            statisticsObject.increment(7);
            statisticsObject.increment(8);

        }

        ChordUtils.ignoreMessage(context, p2ppMessageR);

        sendMessage(p2ppMessageS, context);

    } // handleRegistrationRequest


    /*                                        */
    /*   Replication logic                    */
    /*                                        */

    /**
     * Replicates the specified object to the successors by sending Replicate requests, if replication is supported.
     *
     * @param resourceObject The Resource Object to be replicated
     */
    public static void replicateObject (
            ResourceObject resourceObject,
            StateContext context )
    {
        if ( ChordFlags.getInstance().isEnabled(0) ) {
            // One request object is built and sent to every successor in turn. The send results
            // are not checked, so a failed replica is neither logged nor retried.
            P2ppMessage p2ppMessage = new P2ppMessage (
                    0,
                    true,
                    12
            );
            PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getLocalPeer(), context.getConfig());
            p2ppMessage.peerInfos.addElement(peerInfo);
            p2ppMessage.resourceObjects.addElement(resourceObject);

            // Get successor list to replicate entries:

            SuccessorList successorList = context.getChord().getFingerTable().getSuccessorList();

            // Replicas go to successors 1 to replication factor, in list order. The loop stops
            // when the list runs out. Example: with a replication factor of 3 and 2 successors,
            // Replicate requests go to successors 1 and 2, and the loop returns at i = 2.
            for (int i = 0; i < context.getTimers().getReplicationFactor(); i++) {

                if (i >= successorList.size()) {
                    context.getLogger().log("ChordState.handlePublishReception( ): Cannot send further "
                            + "Replicate requests, since there aren't enough successors.", 5);
                    return;
                }

                context.getLogger().log("ChordState.handlePublishReception( ): Sending a Replicate request "
                        + "to the " + (i + 1) + "th successor.", 5);

                Peer successor = successorList.getPeer(i);
                context.setPeer(successor);
                context.setSequence(0);
                context.getChord().getTransport().send(
                        p2ppMessage,
                        successor,
                        true
                );
            }
        } // replication used
    }


    /*****************************************************************************************************/

    /**
     * Returns true if ICE or TURN is used.
     **/
    private static boolean usesIceOrTurn(StateContext context) {
        if (context.getChord().getConfigData().getBooleanProperty("useICE")) {
            return true;
        }
        ConfigData config = context.getConfig();
        // TURN server discovery counts only in simulation. Outside a simulation only the useICE
        // property makes this return true.
        if (config.isSimulation() && config.getBooleanProperty("useTURNServerDiscovery")) {
            return true;
        }
        return false;
    } // usesIceOrTurn()


    public static void actionsOnJoinFinished (
            StateContext context
            ) {
        ChordData data = context.getChord();
        Logger logger = context.getLogger();

        // The TURN server decision and the ICE notification are made before registration. The ICE
        // controller therefore knows whether this peer serves TURN before any Publish is sent.
        if ( usesIceOrTurn(context) ) {

            boolean isServer = false;

            // The local peer acts as a TURN server:

            if ( data.getDataHandler().canActAsTurnServer(context) ) {
                isServer = true;
                data.setJoinTimeoutId( data.getDataHandler().startTurnServer(context) );
                data.fireDhtEvent( new DHTEvent(31) );

                data.setSavedPeer(null);
            }

            // The local peer is NOT a TURN server:

            else {

                logger.info("ChordState.actionsOnJoinFinished( ): The local peer will NOT be acting as a TURN server.");
                // A join timeout ID of -1 is stored when this peer is not a TURN server.
                data.setJoinTimeoutId(-1);
            }

            // Notify the ICE component about the status if ICE is used:

            if (context.getConfig().getBooleanProperty("useICE") ) {
                // With useICE set, the connection from getHipSupport is expected to be a
                // TurnServerConnection whose controller is an IceController. Any other type throws
                // ClassCastException here.
                TurnServerConnection connection = (TurnServerConnection) context.getHipSupport().getConnection();
                ((IceController) connection.getController()).setTurnServer(isServer);
            }
        } // usesIceOrTurn()

        // Register the user to the overlay:

        try {
            doUserRegistration(context);
        } catch (Exception ex) {
            String msg =
                    "ChordState.actionsOnJoinFinished( ): An Exception was caught: " + ex.toString();
                    logger.error(msg);
                    logger.report(msg, 1, "ChordState");
                    ex.printStackTrace();
        }

        // Start the fast startup supervision timer if fast startup is used:

        boolean useFastStartupTimes = data.getConfigData().getBooleanProperty("useFastStartUp");

        // The fast-start timer starts only with fast startup enabled and a phase length of 0 or
        // more. A negative phase length disables it.
        if (useFastStartupTimes && data.getFastStartPhase() >= 0) {

            context.getLogger().log("ChordState.actionsOnJoinFinished( ): Starting the "
                    + "fast startup supervision timer.", 5);
            data.startFastStartPhaseTimer();
        }
        else {
            context.getLogger().info("The 'fast startup supervision' timer was NOT started.");
        }

        // Start "send results at end of measurement" timer if a measurement interval is set:

        if (useFastStartupTimes && data.getMeasurementInterval() > 0) {
            context.getLogger().log("ChordState.actionsOnJoinFinished( ): Starting the "
                    + "'send measurement data at the end of measurement' timer.", 5);
            data.startReturnResultsTimer();
        }
        else {
            context.getLogger().info("The 'send measurement data at end of measurement' timer was NOT started.");
        }

        // Start the timers unless the state is 7 (set after the timers were started during user registration):

        if (data.getState()!=7) {
            ChordState.startTimers(context);
        }

        // Fire an event carrying the cached size:

        DHTEvent dhtEvent = new DHTEvent(0);
        dhtEvent.setValue(new Integer( context.getChord().getCachedSize() ));
        context.getChord().fireDhtEvent(dhtEvent);

    }

    /**
     * Sends a 200 response carrying the local successor table.
     */

    public void handleNeighborQuery(
            P2ppMessage request,
            StateContext context)
    {

        // Only the successor table is added. No predecessor data goes into this response.
        P2ppMessage response = createOkResponse(request, context);

        // Add successor table and send response:

        ChordUtils.addSuccessorTable(context, response);
        sendMessage(response, context);
    }


    /**
     * Handles a Bootstrap response. The response is ignored; the connection to the sender is removed if the sender is not in the
     * routing table.
     *
     * @param response The Bootstrap response received
     */

    public void handleBootstrapResponse(
            P2ppMessage response,
            StateContext context)
    {
        short responseCode = response.commonHeader.responseCode();

        context.getLogger().info("ChordState.handleBootstrapResponseReception( ): A Bootstrap "
                + responseCode + " response was " + "received. It will be ignored.");

        Peer sender = ChordUtils.getSender(response, context);
        ChordRoutingTable routingTable = context.getChord().getFingerTable();

        // The connection is dropped only when the bootstrap peer is neither a finger nor a
        // neighbor. A connection the routing table still uses is kept.
        if ( !routingTable.isFinger(sender,  context) && !routingTable.isNeighbor(sender) ) {
            context.getLogger().info("ChordState.handleBootstrapResponseReception( ): "
                    + "The BP is not in the routing table, so removing the connection to it.");
            context.getHipSupport().removeConnection( sender.getPeerID() );
        }

    } // receiveBootstrapResponse


    /**
     * Returns a string representation of this object.
     */

    @Override
	public String toString()
    {
        return "ChordState";
    }

}
