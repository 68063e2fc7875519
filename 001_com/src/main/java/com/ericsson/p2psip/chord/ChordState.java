/*
 * Implements the default behaviour of a Chord peer's state machine. It answers Query, Bootstrap,
 * Ping and Probe requests, and rejects with an error response each request type a state does not
 * accept. It also holds the shared handlers that update the routing table and resource table from
 * incoming requests and responses, plus static helpers for publishing, replication, leaving and
 * finishing a join. Every method works only through the ChordContext it is given, which supplies
 * the ChordData (routing table, resource table, message sender, leave status and timers), the
 * config, the log and the connections. Replies leave through send, which delegates to
 * ChordUtils.sendMessage. Concrete states implement receiveRequest and override the receive
 * methods for the messages they accept.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.TransportLayer;
import com.ericsson.p2psip.core.ChordEvent;
import com.ericsson.p2psip.core.BootstrapSettings;
import com.ericsson.p2psip.core.ConfigManager;
import com.ericsson.p2psip.core.IpAddress;
import com.ericsson.p2psip.core.MeasurementInfo;
import com.ericsson.p2psip.core.MeasurementManager;
import com.ericsson.p2psip.core.MessageCodes;
import com.ericsson.p2psip.core.NodeId;
import com.ericsson.p2psip.core.OverlayConfig;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.core.ResourceTable;
import com.ericsson.p2psip.core.SendResult;
import com.ericsson.p2psip.errors.ErrorResponseHandler;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.ice.PendingEntry;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.ConnectDataField;
import com.ericsson.p2psip.message.LoadInfo;
import com.ericsson.p2psip.message.Message;
import com.ericsson.p2psip.message.NeighborTable;
import com.ericsson.p2psip.message.OverlayInfo;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.PeerListField;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.message.RoutingModeField;
import com.ericsson.p2psip.message.TimeField;
import com.ericsson.p2psip.redir.RecordCounters;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.stun.StunTransport;

import java.util.Vector;

/**
 * Declares no fields. All per-peer data is reached through the ChordContext argument, so a
 * subclass changes behaviour only by overriding handlers.
 */
public abstract class ChordState {

    /**
     * Called by dispatchRequest whenever the bootstrapMode config flag is off. Each concrete state
     * decides here how a generic incoming request is handled.
     */
    public abstract void receiveRequest(Message request, ChordContext context);

    /**
     * Builds a single response to a Query. It always carries the local peer's info and the overlay
     * description, and it may carry the querier's own id and measurement load info. When fast
     * startup judges the querier too late to join, the response is replaced by an error before it
     * is sent.
     */
    public void receiveQuery(Message query, ChordContext context) {
        Peer localPeer = context.getChord().getNodeId();
        OverlayConfig overlayConfig = context.getChord().getOverlayConfig();
        context.getLog().debug("ChordState.receiveQuery( ): Generating a response to a Query request.");
        Message response = new Message(2, true, 8, 200);
        // Copying the query's transaction id and via list into the response is what lets the
        // querier match the reply and lets it travel back along the path the query took.
        response.header.setTransactionId(query.header.getTransactionId());
        PeerInfo peerInfo = new PeerInfo(0, localPeer.getId().getLength(), localPeer.getId().getBytes(),
                        (short)localPeer.getId().getLength());
        response.peerInfos.addElement(peerInfo);
        response.setViaList(query.getViaList());
        
        // The querier's id is echoed back as a second peer info only when DNS-based bootstrap
        // discovery is off and BootstrapSettings reports a discovery mode other than 0. Its
        // connectivity mode is computed from the ICE data in the query, not from local settings.
        if (!context.getConfig().getBoolean("dnsBasedBPDiscovery") && BootstrapSettings.getDiscoveryMode() != 0) {
            Peer querySender = ChordUtils.getSender(query, context);
            PeerInfo peerInfo2 = new PeerInfo(0, querySender.getId().getLength(), querySender.getId().getBytes(), (short)querySender.getId().getLength());
            
            peerInfo2.setConnectivityMode(IceUtils.toConnectivityMode(query.getIceData()));
            
            response.peerInfos.addElement(peerInfo2);
        }
        
        response.overlayInfo = new OverlayInfo(0, false, overlayConfig.getName(), 
                        overlayConfig.getOverlayId(), 0, overlayConfig.getHashAlgorithm(), overlayConfig.getVersion());
        
        // Load info is attached only while measurement is enabled. It packs the measurement id
        // with round, duration, peer count, interval and end delay taken from the chord's
        // MeasurementInfo.
        if (MeasurementManager.isMeasurementEnabled()) {
            MeasurementManager measurementManager = context.getConfig().getMeasurementManager();
            MeasurementInfo measurementInfo = context.getChord().getMeasurementInfo();
            
            LoadInfo loadInfo = new LoadInfo(1, 
                            measurementManager.getMeasurementId().getBytes(),
                            measurementInfo.getRound(),
                            measurementInfo.getDuration(context.getConfig()), 
                            measurementInfo.getPeerCount(), measurementInfo.getInterval(),
                            measurementInfo.getMeasurementEndDelay());
            
            response.loadInfo = loadInfo;

            boolean fastStartEnabled = context.getConfig().getBoolean("useFastStartUp");

            // With fast startup, the supervision timers are started when the first query is received
            if (measurementInfo.getQueryCount() == 1 && fastStartEnabled) {
                context.getLog().info("ChordState.receiveQuery( ): The first Query request was received by the BP. Starting the fast "
                                        + "startup phase supervision timer.");
                
                context.getChord().setFastStartupDelay(measurementInfo.getFastStartupDelay());
                
                context.getChord().startFastStartupTimer();
                
                context.getChord().setMeasurementEndDelay(measurementInfo.getMeasurementEndDelay());
                
                context.getChord().startMeasurementEndTimer();
            }

            // Send error if peer is too slow
            if (fastStartEnabled && measurementInfo.isTooLate()) {
                context.getLog().warn("ChordState.receiveQuery( ): The "
                        + " current peer wouldn't be able to join the overlay before the end of the measurement, so rejecting the Query request.");
                // Reassigning response discards the 200 message entirely. The single send below
                // then transmits the error instead.
                response = ChordUtils.createErrorResponse(query, 499, context);
            }
        }

        send(response, context);
    }

    /**
     * Answers a Bootstrap request with a 200 response carrying the local peer info and the overlay
     * description. A request whose sender id equals the local id is diverted to
     * handleBootstrapFromYourself and gets no normal reply.
     */
    public void receiveBootstrap(Message bootstrapRequest, ChordContext context) {
        Peer bootstrapSender = ChordUtils.getSender(bootstrapRequest, context);
        Peer localPeer = context.getChord().getNodeId();
        OverlayConfig overlayConfig = context.getChord().getOverlayConfig();

        // A compare result of 0 means the sender's id equals the local node id.
        int distance = bootstrapSender.compare(context.getChord().getNodeId());
        if (distance == 0) {
            handleBootstrapFromYourself(bootstrapRequest, context);
            return;
        }

        context.getLog().debug("ChordState.receiveBootstrap( ): Generating a response to a Bootstrap request.");
        Message response = new Message(2, true, 2, 200);
        response.header.setTransactionId(bootstrapRequest.header.getTransactionId());
        PeerInfo peerInfo = ChordUtils.createPeerInfo(localPeer, context.getConfig());
        
        // The local connectivity mode is added only when the config asks for it. Otherwise the
        // peer info is sent exactly as ChordUtils.createPeerInfo built it.
        if (context.getConfig().includeConnectivityMode()) {
            peerInfo.setConnectivityMode(IceUtils.getConnectivityMode(context));
        }
        
        response.peerInfos.addElement(peerInfo);
        response.setViaList(bootstrapRequest.getViaList());

        response.overlayInfo = new OverlayInfo(0, false, overlayConfig.getName(), 
                        overlayConfig.getOverlayId(), 0, overlayConfig.getHashAlgorithm(), overlayConfig.getVersion());

        send(response, context);
    }

    /**
     * Handles a Bootstrap request that the local peer sent to itself. With broadcastBPDiscovery
     * set, the request is dropped and nothing is sent. Otherwise a 492 error response goes back,
     * which means it goes to the local peer itself.
     */
    private void handleBootstrapFromYourself(Message bootstrapRequest, ChordContext context) {
        if (context.getConfig().getBoolean("broadcastBPDiscovery")) {
            context.getLog().info("ChordState.handleBootstrapRequestFromYourself( ): The local peer "
                            + "received a Bootstrap request from itself. The request will be ignored.");
        } else {
            context.getLog().info("ChordState.handleBootstrapFromYourself( ): The local peer "
                            + "received a Bootstrap request from itself. The request will be rejected.");
            Message response = ChordUtils.createErrorResponse(bootstrapRequest, 492, context);
            send(response, context);
        }
    }

    /**
     * Any state answers Ping with a plain 200 built by createOkResponse. Nothing in the peer's
     * tables changes.
     */
    public void receivePing(Message pingRequest, ChordContext context) {
        context.getLog().info("ChordState.receivePing( ): A Ping request was received.");
        Message pingResponse = createOkResponse(pingRequest, context);
        send(pingResponse, context);
    }

    public void receiveMultihopPing(Message ping, ChordContext context) {
        context.getLog().info("ChordState.receiveMultihopPing( ): A MultihopPing request was received.");
        Message pingResponse = createOkResponse(ping, context);
        send(pingResponse, context);
    }

    /**
     * Answers with 200. When the probe carries connect data, a new ConnectDataField built from it
     * is copied into the response, so the prober sees its own connect data reflected back.
     */
    public void receiveProbe(Message probeRequest, ChordContext context) {
        context.getLog().info("ChordState.receiveProbe( ): A Probe request was received.");
        
        Message probeResponse = createOkResponse(probeRequest, context);
        if (probeRequest.getConnectData() != null) {
            ConnectDataField config = new ConnectDataField(probeRequest.getConnectData());
            
            probeResponse.setConnectData(config);
        }
        send(probeResponse, context);
    }

    /**
     * The base state rejects KeepAlive with 493. States that take part in stabilization must
     * override this to reach handleKeepAliveReception.
     */
    public void receiveKeepAlive(Message keepAlive, ChordContext context) {
        context.getLog().info("ChordState.receiveKeepAlive( ): The KeepAlive request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(keepAlive, 493, context);
        send(response, context);
    }

    /**
     * Both branches call through context.getState(), the state the context holds now, not
     * necessarily this instance. With bootstrapMode set, every request is treated as a Bootstrap
     * request whatever its method.
     */
    public void dispatchRequest(Message message, ChordContext context) {
        if (context.getConfig().getBoolean("bootstrapMode")) {
            context.getState().receiveBootstrap(message, context);
        } else {
            context.getState().receiveRequest(message, context);
        }
    }
    
    /**
     * A 200 response is ignored. Every other status code is passed to ErrorResponseHandler.
     */
    public void receivePingResponse(Message ping, ChordContext context) {
        if (ping.header.getResponseCode() != 200) {
            ErrorResponseHandler.handleErrorResponse(ping, context);
        }
    }
    
    /**
     * The unwrapped message is answered through the current state's receivePing, exactly as if it
     * had arrived directly.
     */
    public void relayPing(Message wrappedMessage, ChordContext context) {
        context.getState().receivePing(wrappedMessage, context);
    }
    
    /**
     * The default handlers from here on log the state name and reply with an error built by
     * ChordUtils.createErrorResponse. Most use 406, while Join, Attach and KeepAlive use 493, and
     * Connect and AppAttach use 494.
     */
    public void receiveLookupPeer(Message lookupPeerMessage, ChordContext context) {
        context.getLog().info("ChordState.receiveLookupPeer( ): The LookupPeer request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(lookupPeerMessage, 406, context);
        send(response, context);
    }
    
    public void receiveSelfLookup(Message selfLookupMsg, ChordContext context) {
        context.getLog().info("ChordState.receiveSelfLookup( ): The SelfLookup request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(selfLookupMsg, 406, context);
        send(response, context);
    }
    
    public void receiveGetPredecessor(Message getPredMsg, ChordContext context) {
        context.getLog().info("ChordState.receiveSelfLookup( ): The GetPredecessor request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(getPredMsg, 406, context);
        send(response, context);
    }
    
    /**
     * Besides the 493 error, a line is added to the chord's status messages so the rejection is
     * visible outside the log.
     */
    public void receiveJoin(Message joinRequest, ChordContext context) {
        context.getLog().info("ChordState.receiveJoin( ): The Join request is not supported in state "
                + PeerState.describeState(context.getChord().getStateId()));
        
        context.getChord().addStatusMessage("Join request was rejected with a 406 response in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        
        Message response = ChordUtils.createErrorResponse(joinRequest, 493, context);
        send(response, context);
    }

    public void receiveTransfer(Message transfer, ChordContext context) {
        context.getLog().info("ChordState.receiveTransfer( ): Transfer request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()) + ", sending an error response.");
        Message response = ChordUtils.createErrorResponse(transfer, 406, context);
        send(response, context);
    }

    public void receiveTunnel(Message tunnel, ChordContext context) {
        context.getLog().info("ChordState.receiveTunnel( ): Tunnel request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()) + ", sending an error response.");
        Message response = ChordUtils.createErrorResponse(tunnel, 406, context);
        send(response, context);
    }

    public void receivePublish(Message publishRequest, ChordContext context) {
        context.getLog().info("ChordState.receivePublish( ): Publish request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(publishRequest, 406, context);
        send(response, context);
    }

    public void receiveLookupObject(Message lookupObjectRequest, ChordContext context) {
        context.getLog().info("ChordState.receiveGetPredecessor( ): LookupObject request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(lookupObjectRequest, 406, context);
        send(response, context);
    }

    public void receiveExchangeTable(Message exchangeTable, ChordContext context) {
        context.getLog().info("ChordState.receiveExchangeTable( ): ExchangeTable request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(exchangeTable, 406, context);
        send(response, context);
    }

    public void receiveUpdate(Message updateRequest, ChordContext context) {
        context.getLog().trace("ChordState.receiveExchangeTable( ): Update request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
        Message response = ChordUtils.createErrorResponse(updateRequest, 406, context);
        send(response, context);
    }

    /**
     * Like Join and Attach, a rejected Connect is also recorded as a status message before the 494
     * error is sent.
     */
    public void receiveConnect(Message connect, ChordContext context) {
        context.getLog().trace("ChordState.receiveConnect( ): Connect request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
        context.getChord().addStatusMessage("Connect request was rejected with a 406 response in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(connect, 494, context);
        send(response, context);
    }

    public void receiveAttach(Message attach, ChordContext context) {
        context.getLog().trace("ChordState.receiveAttach( ): Attach request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
        context.getChord().addStatusMessage("Attach request was rejected with a 493 response in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(attach, 493, context);
        send(response, context);
    }

    public void receiveAppAttach(Message appAttach, ChordContext context) {
        context.getLog().trace("ChordState.receiveAppAttach( ): AppAttach request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
        context.getChord().addStatusMessage("AppAttach request was rejected with a  406 response in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(appAttach, 494, context);
        send(response, context);
    }

    public void receiveRemoveObject(Message removeObject, ChordContext context) {
        context.getLog().trace("ChordState.receiveRemoveObject( ): RemoveObject request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
        Message response = ChordUtils.createErrorResponse(removeObject, 406, context);
        send(response, context);
    }

    public void receiveRemoveReplica(Message removeReplica, ChordContext context) {
        context.getLog().trace("ChordState.receiveRemoveReplica( ): RemoveReplica request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
        Message response = ChordUtils.createErrorResponse(removeReplica, 406, context);
        send(response, context);
    }

    public void receiveLeave(Message leave, ChordContext context) {
        context.getLog().trace("ChordState.receiveLeave( ): Leave request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
        Message response = ChordUtils.createErrorResponse(leave, 406, context);
        send(response, context);
    }

    public void receiveReplicate(Message replicate, ChordContext context) {
        context.getLog().trace("ChordState.receiveReplicate( ): Replicate request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
        Message response = ChordUtils.createErrorResponse(replicate, 406, context);
        send(response, context);
    }

    public void receiveCheckFinger(Message checkFinger, ChordContext context) {
        context.getLog().trace("ChordState.receiveCheckFinger( ): CheckFinger request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
        Message response = ChordUtils.createErrorResponse(checkFinger, 406, context);
        send(response, context);
    }

    public void receiveBubbleStorm(Message multicast, ChordContext context) {
        context.getLog().info("ChordState.receiveBubbleStorm( ): BubbleStorm request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()));
        Message response = ChordUtils.createErrorResponse(multicast, 406, context);
        send(response, context);
    }

    /**
     * Only logs. The given request is not sent in this state.
     */
    public void sendRemoveObject(Message requestToSend, ChordContext context) {
        context.getLog().trace("ChordState.sendRemoveObject( ): Sending of RemoveObject request is not supported in state "
                        + PeerState.describeState(context.getChord().getStateId()), 5);
    }

    /**
     * Unhandled timers are logged at level 2 with their name from ChordUtils.timerName and then
     * ignored, so the timer is not restarted here.
     */
    public void receiveTimeout(int timeout, ChordContext context) {
        context.getLog().trace("ChordState.receiveTimeout( ): WARNING: receiveTimeout(" + ChordUtils.timerName(timeout)
                        + ") is not implemented by state " + PeerState.describeState(context.getChord().getStateId()),
                        2);
    }

    /**
     * The ReDiR result is only logged as a warning, using the result's toString.
     */
    public void receiveRedirResult(RedirResult result, ChordContext context) {
        context.getLog().warn("ChordState.receiveRedirResult( ): WARNING: receiveRedirResult( ) is not implemented by state "
                        + PeerState.describeState(context.getChord().getStateId()) + ", result: " + result.toString());
    }

    /**
     * Shorthand for createResponse with status 200, which is the reply used by every successful
     * handler in this class.
     */
    public static Message createOkResponse(Message request, ChordContext context) {
        return createResponse(request, context, 200);
    }

    /**
     * Builds a response that mirrors the request's method code, via list and transaction id, so it
     * can be matched and routed back. The local peer's info is always the first peer info in it.
     * The ReDiR flag is set only when the request had it, and is otherwise left at the Message
     * default.
     */
    public static Message createResponse(Message request, ChordContext context, int statusCode) {
        short requestMethod = request.header.getMethodCode();
        context.getLog().trace("ChordState.createResponse( ): Generating a response to a " + MessageCodes.methodName(requestMethod)
                        + " request.", 6);

        Message response = new Message(2, true, requestMethod, statusCode);
        response.setViaList(request.getViaList());
        response.header.setTransactionId(request.header.getTransactionId());

        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getNodeId(), context.getConfig());
        response.peerInfos.addElement(peerInfo);

        if (request.isReDiR()) {
            response.setReDiR(true);
        }

        return response;
    }

    /**
     * Merges a Join response into the routing table. Nearby peers from the response are added
     * first. Then the first neighbor table is used as the predecessor list and the second as the
     * successor list. When only one table is present, successors stays null, and when none is
     * present both stay null.
     */
    public void updateRoutingTableOnJoin(Message response, ChordContext context) {
        ChordRoutingTable routingTable = context.getChord().getRoutingTable();
        PeerInfo peerInfo = (PeerInfo)response.peerInfos.firstElement();
        if (peerInfo == null) {
            context.getLog().trace("ChordState.updateRoutingTableOnJoin( ): WARNING: Join response does not contain any Peer-Info objects!",
                            2);
            return;
        }
        // The successor is read before nearby peers are merged, so updateOnJoin receives the
        // successor that was held before this response was applied.
        Peer successor = routingTable.getSuccessor();

        PeerListField successorDist = response.nearbyPeers;
        if (successorDist != null && !successorDist.getPeers().isEmpty()) {
            Vector nearbyPeers = successorDist.getPeers();
            routingTable.addNearbyPeers(nearbyPeers, context);
        }

        Vector predecessors = null;
        Vector successors = null;
        if (!response.neighborTables.isEmpty()) {
            NeighborTable neighborList = (NeighborTable)response.neighborTables.elementAt(0);
            predecessors = neighborList.getEntries();
        }
        if (response.neighborTables.size() > 1) {
            NeighborTable neighborList = (NeighborTable)response.neighborTables.elementAt(1);
            successors = neighborList.getEntries();
        }

        routingTable.updateOnJoin(successor, predecessors, successors, context);
    }

    /**
     * The 200 acknowledgement is sent before the resources are unpacked or stored, so the sender
     * gets OK whatever happens to the records afterwards. Messages of type 31 are acknowledged but
     * nothing is stored.
     */
    public void handleTransferOrReplicateReception(Message resultResponse, ChordContext context) {
        Log log = context.getLog();

        Message response = createOkResponse(resultResponse, context);
        send(response, context);

        // Resources must be unpacked before the type check and the loop, since the loop reads
        // resultResponse.resources.
        resultResponse.unpackResources();

        if (resultResponse.getMessageType() == 31) {
            return;
        }

        for (int i = 0; i < resultResponse.resources.size(); i++) {
            ResourceObject dictRes = (ResourceObject)resultResponse.resources.elementAt(i);
            // Each carried ResourceObject is turned into a ResourceRecord bound to the local
            // overlay id, and then added to the resource table one by one.
            ResourceRecord resourceRecord = dictRes.toRecord(context.getChord().getOverlayConfig().getOverlayId());
            if (log.getLevel() >= 5) {
                log.trace("ChordState.handleTransferOrReplicateReception( ): Adding a Resource-Record " + "to the resource object table.", 5);
            }
            context.getChord().getResourceTable().add(resourceRecord);
        }
        if (context.getLog().getLevel() >= 5) {
            context.getLog().info("Contents of the resource object table:\n" + context.getChord().getResourceTable().toString());
        }
    }

    /**
     * Removes one stored record and answers 200 when it was found or 404 when it was not. For
     * kinds other than 4, the RemoveReplica request is then forwarded to successors so their
     * replicas go too. The first resource supplies the key and kind.
     */
    public void handleRemoveObjectReception(Message request, ChordContext context) {
        Log log = context.getLog();
        ResourceObject res = (ResourceObject)request.resources.firstElement();
        NodeId kind = res.getKey();
        int kindId = res.getKind();

        Message response;
        boolean result;
        ResourceTable resourceObjectTable = context.getChord().getResourceTable();

        // Kind 4 is the ReDiR kind. It removes a single dictionary entry, whose key comes from a
        // second resource object. A request with fewer than 2 resources is answered with 400 and
        // nothing is removed.
        if (kindId == 4) {
            if (request.resources.size() < 2) {
                log.warn("ChordState.handleRemoveObjectReception( ): The kind id is ReDiR kind but the "
                                                + "request does not contain a dictionary key! Rejecting the request.");
                Message response2 = ChordUtils.createErrorResponse(request, 400, context);
                send(response2, context);
                return;
            }
            ResourceObject res2 = (ResourceObject) request.resources.elementAt(1);
            result = resourceObjectTable.removeDictionaryEntry(kind, res2.getDictionaryKey(), context.getCurrentTime(), kindId);
        } else {
            result = resourceObjectTable.remove(kind, context.getCurrentTime(), res.getKind());
        }

        if (result) {
            context.getLog().trace("ChordState.handleRemoveObjectReception( ): Resource record to be deleted "
                            + "was found. A RemoveObject 200 Ok response will be sent.", 5);
            response = createOkResponse(request, context);
        } else {
            context.getLog().trace("ChordState.handleRemoveObjectReception( ): Resource record to be deleted "
                            + "was not found. A RemoveObject 404 'Not found' response will be sent.", 5);
            response = ChordUtils.createErrorResponse(request, 404, context);
        }
        send(response, context);

        // Replicas are not removed for kind 4 records.
        if (kindId == 4) {
            return;
        }
        
        // Forwarding happens only when LogSettings reports flag 0 enabled. The same message,
        // holding the local peer info and the original resource, is sent to each successor in
        // turn.
        if (LogSettings.getInstance().isEnabled(0)) {
            PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getNodeId(), context.getConfig());
            Message removeObject = 
                            new Message(0, true, 20);
            removeObject.peerInfos.addElement(peerInfo);
            removeObject.resources.addElement(res);

            SuccessorList successors = context.getChord().getRoutingTable().getSuccessorList();
            // Sends go to at most min(replication factor, successor list size) successors,
            // starting with the first. For example, a factor of 3 with 2 successors sends to
            // successors 1 and 2 and then logs and breaks.
            for (int i = 0; i < context.getReplicationFactor().getValue(); i++) {

                // If the number of entries in the successor list is less than 
                // the replication factor, we cannot send more replicas.
                if (i >= successors.size()) {
                    context.getLog().trace("ChordState.handleRemoveObjectReception( ): Cannot send further "
                                    + "RemoveReplica requests, since there aren't enough successors.", 5);
                    break;
                }

                context.getLog().trace("ChordState.handleRemoveObjectReception( ): Sending a RemoveReplica "
                                + "request to successor " + (i + 1) + " to remove a replica.", 5);

                Peer successor = successors.get(i);
                // Destination and a zeroed send attempt are set on the shared context before every
                // send, so any retry logic reading the context targets this successor.
                context.setDestination(successor);
                context.setSendAttempt(0);
                SendResult ret = context.getChord().getMessageSender().send(removeObject, 
                                                successor, true);
                // A result code other than 1 counts as a failed send. It is only logged, and the
                // loop goes on to the next successor.
                if (ret.getCode() != 1) {
                    context.getLog().trace("ChordState.handleRemoveObjectReception( ): WARNING: Couldn't send "
                                    + "a RemoveReplica request to remove a replica.", 2);
                }
            }
        }
    }

    /**
     * Removes the replicated record by key, time and kind, and replies 200 or 404. There is no
     * dictionary-key handling and no further forwarding, unlike RemoveObject.
     */
    public void handleRemoveReplicaReception(Message removeReplicaRequest, ChordContext context) {
        ResourceObject res = (ResourceObject) removeReplicaRequest.resources.firstElement();
        NodeId kind = res.getKey();

        Message response;

        if (context.getChord().getResourceTable().remove(kind, context.getCurrentTime(), res.getKind())) {
            context.getLog().trace("ChordState.handleRemoveReplicaReception( ): Resource record to be deleted "
                            + "was found. A RemoveReplica 200 Ok response will be sent.", 5);
            response = createOkResponse(removeReplicaRequest, context);
        } else {
            context.getLog().trace("ChordState.handleRemoveReplicaReception( ): Resource record to be deleted "
                            + "was not found. A RemoveReplica 404 'Not found' response will be sent.", 5);
            response = ChordUtils.createErrorResponse(removeReplicaRequest, 404, context);
        }
        send(response, context);

    }

    /**
     * The single exit point for replies in this class, delegating to ChordUtils.sendMessage.
     */
    public static void send(Message message, ChordContext context) {
        ChordUtils.sendMessage(message, context);
    }

    /**
     * Returns 1 when the sender has replaced an unresponsive sole predecessor, otherwise whatever
     * updatePredecessors returns for the sender. Replacement happens only when the predecessor
     * list holds exactly one peer, that peer differs from the sender, and its connection has at
     * least maxAllowedTimeouts timeouts. For example, with a limit of 3, a predecessor with 3
     * timeouts is replaced.
     */
    private int insertSenderIntoPredecessors(Peer sender, ChordContext context) {

        boolean ignoreCaller = false;

        ChordRoutingTable routingTable = context.getChord().getRoutingTable();

        if (routingTable.getPredecessorList().size() == 1) {

            Peer oldPredecessor = routingTable.getPredecessor();
            P2ppIPConnection conn = null;
            // Stays -1 when no connection to the old predecessor exists, which fails the timeout
            // check for any maxAllowedTimeouts of 0 or more. A peer without a connection is
            // therefore never replaced here.
            int oldPredecessorTimeouts = -1;
            conn = context.getConnections().getConnection(oldPredecessor);
            if (conn != null) {
                oldPredecessorTimeouts = conn.getTimeoutCount();
            }

            int maxTimeouts = context.getConfig().getInt("maxAllowedTimeouts");
            if (sender.compare(oldPredecessor) != 0 
                            && oldPredecessorTimeouts >= maxTimeouts) {
                context.getLog().trace("ChordState.insertETSenderToPredecessorList( ): WARNING: Only one "
                                + "predecessor on predecessor list, and the only predecessor has too many ("
                                + oldPredecessorTimeouts + ") timeouts. Replacing it with " + "the sender of the ET request.", 2);

                context.getChord().addStatusNotice("Replacing unresponsive last predecessor on ET reception.", toString());

                // The failed predecessor is handed to ErrorHandler before the sender is added.
                // After a replacement, updatePredecessors is skipped.
                ErrorHandler.handlePeerFailure(oldPredecessor, "first predecessor", context, true);

                // Put the sender of the ExchangeTable request into the predecessor table.
                routingTable.addPredecessor(sender, context);
                ignoreCaller = true;
            }

        }

        if (ignoreCaller) {
            return 1;
        }

        return routingTable.updatePredecessors(sender, context, false);
    }

    /**
     * Replies 200 with the local predecessor list attached through ChordUtils.addPredecessorList,
     * which is also given the requester as sender.
     */
    public void handleGetPredecessorReception(Message getPredecessor, ChordContext context) {
        context.getLog().trace("Entering method ChordState.handleGetPredecessorReception( ).", 6);
        Peer sender = ChordUtils.getSender(getPredecessor, context);

        Message response = createOkResponse(getPredecessor, context);
        ChordUtils.addPredecessorList(context, response, sender);
        send(response, context);

        context.getLog().trace("Exiting method ChordState.handleGetPredecessorReception( ).", 6);
    }

    /**
     * Stores every resource object carried by a Leave request as a ResourceRecord of the local
     * overlay. A null or empty resource list only produces a trace line.
     */
    public void storeResourceObjectsCarriedInLeave(Message leave, ChordContext context) {
        if (leave.resources == null || leave.resources.isEmpty()) {
            context.getLog().trace("ChordState.storeResourceObjectsCarriedInLeave( ): The Leave request does not contain any resource objects.", 5);
        } else {
            for (int i = 0; i < leave.resources.size(); i++) {
                ResourceObject dictionaryResourceObject = (ResourceObject)leave.resources.elementAt(i);
                ResourceRecord resourceRecord = dictionaryResourceObject.toRecord(context.getChord().getOverlayConfig().getOverlayId());
                if (context.getLog().getLevel() >= 5) {
                    context.getLog().trace("ChordState.storeResourceObjectsCarriedInLeave( ): Adding "
                                + "a Resource-Record to the resource object table.", 5);
                }
                context.getChord().getResourceTable().add(resourceRecord);
            }
        }
    }

    /**
     * Processing order is: store the records carried in the Leave, classify and remove the leaving
     * peer, take its neighbor pointers, reply 200, and finally drop its ICE peer when ICE is used.
     */
    public void handleLeaveReception(Message leave, ChordContext context) {

        storeResourceObjectsCarriedInLeave(leave, context);

        ChordRoutingTable rt = context.getChord().getRoutingTable();
        Peer leavingPeer = ChordUtils.getSender(leave, context);

        // Whether the leaving peer is a neighbor (0 or 1) or not.
        int leaveUpdateResult = rt.getNeighborType(leavingPeer);
        
        if (context.getChord().removePeer(leavingPeer.getId(), context, true)) {
            context.getChord().addStatusMessage("A peer was removed from routing table due to Leave reception.");
        }

        // Check if the Leave request contains neighbor pointers
        if (leave.neighborTables != null && !leave.neighborTables.isEmpty()) {
            NeighborTable replacements = (NeighborTable)leave.neighborTables.elementAt(0);
            Vector replacementList = replacements.getEntries();

            context.getLog().trace("ChordState.handleLeaveReception( ): The Leave request contains "
                            + replacementList.size() + " neighbor pointers.", 5);
            
            // Replacement pointers are only accepted from neighbors.
            if (leaveUpdateResult == 0 || leaveUpdateResult == 1) {
                for (int i = 0; i < replacementList.size(); i++) {
                    PeerInfo neighbor = (PeerInfo) replacementList.elementAt(i);
                    Peer replacementPeer = neighbor.toPeer();
                    
                    // Each replacement is added as a neighbor of the same type, 0 or 1, that the
                    // leaving peer had. Only the first neighbor table of the Leave request is
                    // read.
                    rt.addNeighbor(replacementPeer, context, true, leaveUpdateResult);
                }
            } else {
                context.getLog().trace("ChordState.handleLeaveReception( ): WARNING: A Leave request with a neighbor list was received from a non-neighbor!", 2);
            }
        }

        Message leaveResponse = createOkResponse(leave, context);

        send(leaveResponse, context);
        
        // The ICE-level peer entry is removed only after the Leave response has been sent.
        if (context.getConfig().getBoolean("useICE")) {
            SipIPConnection.removePeer(leavingPeer.getId()); 
        }
    }

    /**
     * Answers KeepAlive with 200 and a timestamp, plus routing info every time. When LogSettings
     * flag 3 is on, the handler first refreshes successors from the sender and from the sender's
     * neighbor list, and it then also piggybacks the local predecessor and successor lists on the
     * reply.
     */
    public void handleKeepAliveReception(Message keepAliveRequest, ChordContext context) {
        context.getLog().trace("ChordState.handleKeepAliveReception( ): A KeepAlive request was received.",
                        5);

        if (LogSettings.getInstance().isEnabled(3)) {
            context.getLog().trace("ChordState.handleKeepAliveReception( ): Predecessor stabilization "
                            + "is being used.", 5);
            Peer sender = ChordUtils.getSender(keepAliveRequest, context);
            ChordRoutingTable rt = context.getChord().getRoutingTable();

            // Call updating on the sender of this request.
            int updateCount = 0;
            // The sender is offered to updateSuccessors with true. Entries from its neighbor table
            // are offered with the value of LogSettings flag 1. The summed count is used only in
            // the log line.
            updateCount += rt.updateSuccessors(sender, context, true);

            // Process the successor list along with this request also.
            if (keepAliveRequest.neighborTables != null && !keepAliveRequest.neighborTables.isEmpty()) {

                NeighborTable senderNeighbors = (NeighborTable)keepAliveRequest.neighborTables.firstElement();

                Vector pointers = ChordUtils.toPeers(senderNeighbors.getEntries());

                context.getLog().trace("ChordState.handleKeepAliveReception( ): going through the "
                                + "successor's successor list.", 5);

                for (int i = 0; i < pointers.size(); i++) {
                    Peer target = (Peer)pointers.elementAt(i);
                    updateCount += rt.updateSuccessors(target, context, LogSettings.getInstance().isEnabled(1));
                }
                context.getLog().trace("ChordState.handleKeepAliveReception( ): updates based on "
                                + "successor's successor list: " + updateCount + ".", 4);
            }
        }

        Message response = createOkResponse(keepAliveRequest, context);

        // Piggyback a timestamp.
        TimeField timestamp = new TimeField(0, context.getChord().getTimestamp());
        response.timeField = timestamp;

        if (LogSettings.getInstance().isEnabled(3)) {

            // Piggyback your predecessor and your successor list on the
            // response
            ChordUtils.addPredecessorList(context, response, null);
            ChordUtils.addSuccessorList(context, response);
        }

        ChordUtils.addRoutingInfo(context, response);
        send(response, context);

        context.getLog().trace("ChordState.handleKeepAliveReception( ): A KeepAlive response was sent.", 5);
    }

    /**
     * Handles a KeepAlive response from a predecessor. If the sender is not in the predecessor
     * list, nothing else happens. Otherwise its connection timeouts are reset before the status is
     * checked, so even an error reply counts as proof of life.
     */
    public void handleKeepAliveRespReception(Message keepAliveResp, ChordContext context) {
        context.getLog().trace("ChordState.handleKeepAliveRespReception( ): A KeepAlive response was received.", 5);

        context.getChord().addStatusInfo("The predecessor is alive.", toString());

        short responseStatus = keepAliveResp.getStatusCode();
        Peer sender = ChordUtils.getSender(keepAliveResp, context);
        ChordData chord = context.getChord();
        NodeId senderId = sender.getId();
        
        Peer predecessor = chord.getRoutingTable().getPredecessorList().find(senderId);
        if (predecessor == null) {
            context.getLog().warn("ChordState.handleKeepAliveRespReception( ): Couldn't find the "
                            + "predecessor (the sender of the keepAlive resp) from the pred list.");
            
            return;
        }
        
        P2ppIPConnection connection = context.getConnections().getConnection(predecessor);
        if (connection != null) {            
            connection.resetTimeouts();
        } else {
            context.getLog().warn("ChordState.handleKeepAliveRespReception( ): Could not find the connection to the predecessor!");
        }

        if (responseStatus != 200) {
            return;
        }

        // With flag 3 on, the first neighbor table is taken as the predecessor's predecessors and
        // the optional second as its successors. Both are merged into the predecessor list
        // relative to the local id. A 200 response without neighbor tables throws a
        // RuntimeException.
        if (LogSettings.getInstance().isEnabled(3)) {
            ChordRoutingTable rt = context.getChord().getRoutingTable();
            NodeId myId = chord.getNodeId().getId();

            Vector piggybackedSuccessors = null;

            if (keepAliveResp.neighborTables.size() > 1) {

                // The second list contains the predecessor's successor
                // list.
                NeighborTable successors = (NeighborTable)keepAliveResp.neighborTables.elementAt(1);
                piggybackedSuccessors = successors.getEntries();
            }
            
            if (keepAliveResp.neighborTables.isEmpty()) {
                throw new RuntimeException("ChordState.handleKeepAliveRespReception( ): No neighbor tables in "
                                       + "the KA resp! Response code: " + keepAliveResp.getStatusCode());
            }

            NeighborTable predecessors = (NeighborTable)keepAliveResp.neighborTables.firstElement();
            Vector piggybackedPredecessors = predecessors.getEntries();

            rt.getPredecessorList().updateFromNeighborTables(piggybackedSuccessors, predecessor, piggybackedPredecessors, 
                            myId, context);
        }
    }

    /**
     * Handles a GetPredecessor response from the secondary first successor. When the first entry
     * of the returned list is not the local peer, the handler looks for a closer successor in that
     * list, adds it, and notifies it with a Connect of peer type 1.
     */
    public void handleGetPredecessorRespReception(Message getPredecessorResponse, ChordContext context) {
        context.getLog().trace("Entering method ChordState.handleGetPredecessorRespReception( ).", 5);

        ChordData chord = context.getChord();
        ChordRoutingTable rt = chord.getRoutingTable();

        // The neighbor table of the secondary first successor.
        NeighborTable neighbors = (NeighborTable)getPredecessorResponse.neighborTables.elementAt(0);
        Vector secondarySuccTable = neighbors.getEntries();

        PeerInfo peerInfo = (PeerInfo)secondarySuccTable.firstElement();
        Peer secondarySucc = peerInfo.toPeer();

        Peer myself = chord.getNodeId();
        Peer sender = ChordUtils.getSender(getPredecessorResponse, context);

        int result = myself.getId().compare(secondarySucc.getId());
        if (result == 0) {
            context.getLog().trace("ChordState.handleGetPredecessorRespReception( ): The secondary "
                            + "first successor's predecessor is the local node.", 5);
        } else {

            context.getLog().trace("ChordState.handleGetPredecessorRespReception( ): The local node is not "
                            + "the secondary first successor's predecessor.", 5);

            Vector peerInfoList = ChordUtils.toPeers(secondarySuccTable);

            // Position of the local peer in the received predecessor list.
            int addPosition = ChordUtils.findPosition(myself, peerInfoList);

            if (addPosition < 0) {
                context.getLog().trace("ChordState.handleGetPredecessorRespReception( ): The local peer"
                                + " is NOT on the secondary first successor's predecessor list.", 5);
            } else {
                context.getLog().trace("ChordState.handleGetPredecessorRespReception( ): The local peer"
                                + " is on the secondary first successor's predecessor list at " + "position " + addPosition + ".", 5);
            }

            Peer nearestSucc = ChordUtils.findPeerBetween(peerInfoList, myself, sender, addPosition - 1);
            if (nearestSucc != null) {
                rt.addSuccessor(nearestSucc);

                context.getLog().trace("ChordState.handleGetPredecessorRespReception( ): Sending a Connect "
                                + "message to notify() the new first secondary successor (i.e. "
                                + "one of the old secondary first successor's predecessors).", 5);

                String peerType = "secondary first successor1 (notify)";
                ChordUtils.sendConnect(context, nearestSucc, peerType, 1);
            } else {
                context.getLog().trace("ChordState.handleGetPredecessorRespReception( ): Failed to find"
                                + " a successor between local peer and sender of GetPredecessor "
                                + "response from the predecessor list carried in the response.", 5);
            }
        }

        context.getLog().trace("Exiting method ChordState.handleGetPredecessorRespReception( ).", 5);
    }

    /**
     * Offers the ExchangeTable sender as a predecessor first, possibly replacing a dead sole
     * predecessor. It then offers each entry of the sender's first neighbor table. The 200 reply
     * carries the local predecessor list, successor list and routing info.
     */
    public void handleExchangeTableReception(Message exchangeTableRequest, ChordContext context) {
        context.getLog().trace("Entering method ChordState.handleExchangeTableReception( ).", 6);

        Peer sender = ChordUtils.getSender(exchangeTableRequest, context);

        ChordRoutingTable rt = context.getChord().getRoutingTable();

        // Is the sender closer than the first predecessor?
        int updateCount = 0 + insertSenderIntoPredecessors(sender, context);
        if (updateCount > 0) {
            context.getLog().trace("ChordState.handleExchangeTableReception( ): The sender of the "
                            + "ExchangeTable request was closer than the current predecessor.", 5);
        }

        // Check if the request contains the predecessor's predecessor list
        if (exchangeTableRequest.neighborTables != null && !exchangeTableRequest.neighborTables.isEmpty()) {
            NeighborTable preds = (NeighborTable)exchangeTableRequest.neighborTables.firstElement();

            Vector predList = ChordUtils.toPeers(preds.getEntries());

            context.getLog().trace("ChordState.handleExchangeTableReception( ): Going through the "
                            + "predecessor's predecessor list.", 5);

            for (int i = 0; i < predList.size(); i++) {
                Peer pred = (Peer)predList.elementAt(i);
                // The flag passed here is LogSettings flag 1. updateCount sums the returns only
                // for the log line below.
                updateCount += rt.updatePredecessors(pred, context, LogSettings.getInstance().isEnabled(1));
            }

            context.getLog().trace("ChordState.handleKeepAliveReception( ): Updates based on "
                            + "predecessor's predecessor list: " + updateCount + ".", 4);
        }

        Message response = createOkResponse(exchangeTableRequest, context);

        // Piggyback your predecessor and your successor list on the
        // response
        ChordUtils.addPredecessorList(context, response, sender);

        ChordUtils.addSuccessorList(context, response);
        ChordUtils.addRoutingInfo(context, response);
        send(response, context);

        context.getLog().trace("Exiting method ChordState.handleExchangeTableReception( ).", 6);
    }

    /**
     * Handles an ExchangeTable response from a successor. The first entry of the first neighbor
     * table is the successor's predecessor, and the optional second table is the successor's
     * successor list. These update the local successor list, and the successor's predecessor gets
     * a Connect when it is not the local peer.
     */
    public void handleExchangeTableRespReception(Message exchangeTableResponse, ChordContext context) {
        Log log = context.getLog();
        log.trace("Entering method ChordState.handleExchangeTableRespReception( ).", 5);

        ChordData chord = context.getChord();
        ChordRoutingTable rt = chord.getRoutingTable();

        if (exchangeTableResponse.neighborTables != null && !exchangeTableResponse.neighborTables.isEmpty()) {
            NeighborTable neighbors = (NeighborTable)exchangeTableResponse.neighborTables.elementAt(0);
            Vector succTable = neighbors.getEntries();

            // The successor's predecessor.
            PeerInfo peerInfo = (PeerInfo)succTable.firstElement();
            Peer successor = peerInfo.toPeer();

            Peer myself = chord.getNodeId();
            Peer sender = ChordUtils.getSender(exchangeTableResponse, context);

            // A sender found in the successor list has its connection timeouts reset, since the
            // response proves it is reachable.
            SuccessorList successorList = rt.getSuccessorList();
            Peer curSucc = successorList.find(sender.getId());
            if (curSucc != null) {
                P2ppIPConnection conn = chord.getConnectionManager().getConnection(curSucc);
                if (conn != null) {
                    conn.resetTimeouts();
                } else {
                    log.warn("ChordState.handleExchangeTableRespReception( ): Could not find the"
                                    + " connection to the sender!");       
                }
            }

            // A response from a peer other than the current successor is still used when the
            // sender's id lies between the local id and the current successor. Otherwise the
            // response is dropped. With no current successor this check is skipped.
            if (rt.getSuccessor() != null && sender.compare(rt.getSuccessor()) != 0) {
                context.getLog().trace("ChordState.handleExchangeTableRespReception( ): WARNING: An "
                                + "ExchangeTable response was received from a peer that is not "
                                + "the current successor!", 2);
                if (sender.getId().isBetween(myself.getId(), rt.getSuccessor().getId())) {
                    context.getLog().trace("ChordState.handleExchangeTableRespReception( ): WARNING: In "
                                    + "addition, the sender of the ExchangeTable response is closer "
                                    + "than the current successor!", 2);
                } else {
                    context.getLog().trace("ChordState.handleExchangeTableRespReception( ): WARNING: The "
                                    + "ExchangeTable response will be ignored, since the sender "
                                    + "is more distant than the current successor.", 2);
                    return;
                }
            }

            Vector piggybackedSuccessors = null;

            if (exchangeTableResponse.neighborTables.size() > 1) {

                // The second list contains the successor's successor
                // list.
                NeighborTable successors = (NeighborTable)exchangeTableResponse.neighborTables.elementAt(1);
                piggybackedSuccessors = successors.getEntries();
                // An empty piggybacked successor list is normalised to null so that the later
                // branches treat it as absent.
                if (piggybackedSuccessors.isEmpty()) {
                    piggybackedSuccessors = null;
                }
            }

            NodeId myId = chord.getNodeId().getId();

            // The successor's predecessor is the local peer, so the sender is confirmed as
            // successor and its successor list is merged through updateFromSuccessor.
            if (myself.getId().compare(successor.getId()) == 0) {
                context.getLog().trace("ChordState.handleExchangeTableRespReception( ): The successor's predecessor is the local node.", 5);

                successorList.updateFromSuccessor(sender, piggybackedSuccessors, myId, context);
            } else {

                context.getLog().trace("ChordState.handleExchangeTableRespReception( ): The local node is not the successor's predecessor.", 5);

                if (!successor.getId().isBetween(myself.getId(), sender.getId())) {
                    context.getLog().trace("ChordState.handleExchangeTableRespReception( ): WARNING: The "
                                + "successor's predecessor is not located between this peer and the successor!", 2);

                    chord.addStatusMessage("WARNING: The successor's predecessor is not within the range (n, s)!");
                }

                // Merging from the neighbor tables happens only when the successor sent its own
                // successor list.
                if (piggybackedSuccessors != null) {
                    successorList.updateFromNeighborTables(succTable, sender, piggybackedSuccessors, myId, context);
                }

                // The notify Connect, with peer type 1, is sent only when LogSettings flag 1 is
                // off.
                if (!LogSettings.getInstance().isEnabled(1)) {
                    context.getLog().trace("ChordState.handleExchangeTableRespReception( ): Sending a "
                                + "Connect message to notify() the new successor (i.e. the "
                                + "old successor's predecessor).", 5);

                    String peerType = "successor1 (notify)";
                    ChordUtils.sendConnect(context, successor, peerType, 1);
                }
            }
            context.getLog().trace("Exiting method ChordState.handleExchangeTableRespReception( ).", 5);
        } else {
            log.trace("ChordState.handleExchangeTableRespReception( ): ExchangeTable response does not contain any neighbor information!", 5);
        }
    }

    /**
     * Returns null when the local peer is responsible for the key. In that case the record is
     * stored locally and replicated, and doUserRegistration relies on this null. Otherwise a
     * Publish carrying the record is sent toward the key's successor, and the SendResult is
     * returned.
     */
    public static SendResult publishResource(ChordContext context, ResourceRecord resourceObject, int leaseInSeconds) {

        ChordData chord = context.getChord();
        ChordRoutingTable rt = context.getChord().getRoutingTable();

        // See, if this is our resource object or the successor's.
        if (rt.isResponsible(resourceObject.getKey(), context)) {
            context.getLog().trace("ChordState.publishResource( ): The local peer is responsible for the resource record.", 5);

            // Store the resource object locally.
            chord.getResourceTable().add(resourceObject);

            ResourceObject resObj = new ResourceObject(0, true, (short)resourceObject.getKind(), 
                            resourceObject.getKey().getBytes(), resourceObject.getValue(), chord.getOverlayConfig().getOverlayId());
            // A lease of 0 or less adds no expiry field. doUserRegistration passes -1, so the user
            // record is published without an expiry.
            if (leaseInSeconds > 0) {
                TimeField timeToLive = new TimeField(0, leaseInSeconds);
                resObj.setExpiry(timeToLive);
            }

            ChordState.sendReplicas(resObj, context);

            return null;
        }

        context.getLog().trace("ChordState.publishResource( ): A Publish request will be sent to insert " + "the resource record into the DHT.", 5);

        Message publish = new Message(0, true, 9);

        // Records of kind 4 are published with the ReDiR flag set on the message.
        if (resourceObject.getKind() == 4) {
            publish.setReDiR(true);
        }

        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getNodeId(), context.getConfig());

        publish.peerInfos.addElement(peerInfo);
        publish.routingMode = new RoutingModeField(0, false, false, false, 
                        false, false, false, false);

        ResourceObject resObj = new ResourceObject(0, true, (short)resourceObject.getKind(), 
                        resourceObject.getKey().getBytes(), resourceObject.getValue(), chord.getOverlayConfig().getOverlayId());
        if (leaseInSeconds > 0) {
            TimeField timeToLive = new TimeField(0, leaseInSeconds);
            resObj.setExpiry(timeToLive);
        }

        publish.resources.addElement(resObj);

        // The message code 9 is also passed to findSuccessor. A null result, or a result without
        // an address, makes the method throw a RuntimeException instead of sending.
        Peer targetPeer = rt.findSuccessor(resourceObject.getKey(), context, 9);

        if (targetPeer == null) {
            throw new RuntimeException("ChordState.publishResource( ): WARNING: Could not find the "
                        + "successor of a key. Size of successor list: " + rt.getSuccessorList().size());
        }

        if (targetPeer.getAddress() == null) {
            throw new RuntimeException("ChordState.publishResource( ): The routing table returned "
                                                    + "a peer with a null IP endpoint!");
        }
        context.setDestination(targetPeer);
        context.setSendAttempt(0);
        return context.getChord().getMessageSender().send(publish, targetPeer, true);
    }

    /**
     * Publishes the user's contact record. When it is stored locally, the state becomes 7, event
     * 20 is posted, and the maintenance timers are started unless the state already was 6. When a
     * Publish was sent, the state becomes 6.
     */
    public static void doUserRegistration(ChordContext context) {

        context.getLog().trace("Entering method ChordState.doUserRegistration( ).", 5);

        ChordData chord = context.getChord();

        SendResult retStatus = publishResource(context, chord.getUserRecord(), -1);

        // sendError is 1 exactly when publishResource returned null, meaning local storage, not a
        // send failure.
        int sendError = 0;
        if (retStatus == null) {
            sendError = 1;
        }

        if (sendError != 0) {
            context.getChord().addStatusInfo("User's contact record was stored locally", "ChordState");

            if (context.getChord().getStateId() != 6) {
                startMaintenanceTimers(context);
            }

            context.getChord().setState(7);

            ChordEvent event = new ChordEvent(20);
            chord.postEvent(event);

        } else {
            context.getChord().setState(6);
        }

        context.getLog().trace("Exiting method ChordState.doUserRegistration().", 5);
    }

    /**
     * Sends a Leave to the first successor that hands over the local resource records. It returns
     * 2 when there is no successor, and otherwise the send result code.
     */
    public static int sendLeaveToSuccessor(ChordContext context) {

        Peer successor = context.getChord().getRoutingTable().getSuccessor();

        if (successor == null) {

            context.getLog().trace("ChordStateUserDeregistration.sendLeaveToSuccessor( ): WARNING: The successor is NULL, so cannot transfer resource records!", 2);

            return 2;
        }

        Message leave = new Message(0, true, 4);

        // Add the local peer's info to the request.
        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getNodeId(), context.getConfig());
        leave.peerInfos.addElement(peerInfo);

        NodeId localId = context.getChord().getNodeId().getId();
        Peer firstPredecessor = context.getChord().getRoutingTable().getPredecessor();

        Vector resObjs;

        // With a first predecessor, only records with keys between its id and the local id are
        // transferred. Without one, every record in the table is transferred.
        if (firstPredecessor != null) {
            resObjs = context.getChord().getResourceTable().getRecordsBetween(firstPredecessor.getId(), localId);
        } else {
            context.getLog().trace("ChordState.sendLeaveToFirstSuccessor( ): WARNING: The predecessor is "
                                + "NULL, so transferring all resource records.", 2);

            resObjs = context.getChord().getResourceTable().getAll();
        }

        // Add the local peer's resource records to the request.
        if (resObjs.isEmpty()) {
            context.getLog().trace("ChordStateUserDeregistration.sendLeaveToSuccessor( ): No resource " + "objects to transfer to the successor.", 5);
        }

        for (int resObjCount = 0; resObjCount < resObjs.size(); resObjCount++) {
            ResourceRecord rr = (ResourceRecord)resObjs.elementAt(resObjCount);

            ResourceObject dictRes = new ResourceObject(0, true, (short)rr.getKind(), 
                            rr.getKey().getBytes(), rr.getValue(), context.getChord().getOverlayConfig().getOverlayId());
            // A record with an expiration above 0 is sent with its remaining seconds as expiry, so
            // a record with 30 seconds left carries 30. If no time remains, the record is skipped.
            // Records with an expiration of 0 or less are sent without any expiry.
            if (rr.getExpiration() > 0) {
                int leftTimeInSeconds = rr.getRemainingSeconds();
                if (leftTimeInSeconds > 0) {
                    TimeField expires = new TimeField(0, leftTimeInSeconds);
                    dictRes.setExpiry(expires);
                } else {

                    // Do not add already expired objects to leave request
                    continue;
                }
            }
            leave.resources.addElement(dictRes);
        }

        // The local predecessor list is piggybacked, which gives the successor the peers it should
        // take over from.
        ChordUtils.addPredecessorList(context, leave, null);

        context.getLog().trace("ChordStateUserDeregistration.sendLeaveToSuccessor( ): Sending a Leave " + "request with " + resObjs.size() + " resource records to the " + "successor.", 5);

        // Send to successor
        context.setDestination(successor);
        context.setSendAttempt(0);
        SendResult ret = context.getChord().getMessageSender().send(leave, successor, true);
        // The Leave's transaction id is stored in the leave status after send, so the status holds
        // the id the message went out with.
        context.getChord().getLeaveStatus().setTransactionId(leave.header.getTransactionId());
        return ret.getCode();
    }

    /**
     * Sends a plain Leave to one peer. A predecessor gets the local successor list, while a
     * successor that is not also a predecessor gets the predecessor list, and any other peer gets
     * neither. Returns 2 for a null peer, otherwise the send result code.
     */
    public static int sendLeave(Peer peer, ChordContext context) {
        context.getLog().trace("Entering method ChordState.sendLeave( ).", 5);

        if (peer == null) {
            context.getLog().warn("ChordState.sendLeave( ): The target peer is NULL!");
            return 2;
        }

        Message leave = new Message(0, true, 4);
        PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getNodeId(), context.getConfig());
        leave.peerInfos.addElement(peerInfo);

        SuccessorList successorList = context.getChord().getRoutingTable().getSuccessorList();

        if (context.getChord().getRoutingTable().getPredecessorList().indexOf(peer.getId()) >= 0) {
            ChordUtils.addSuccessorList(context, leave);
        } else if (successorList.indexOf(peer.getId()) >= 0) {
            ChordUtils.addPredecessorList(context, leave, null);
        }

        context.setDestination(peer);
        context.setSendAttempt(0);

        SendResult ret = context.getChord().getMessageSender().send(leave, peer, true);
        context.getLog().trace("Exiting method ChordState.sendLeave( ).", 5);

        return ret.getCode();
    }

    /**
     * Sends a Leave request to the first successor and the first predecessor.
     */
    public static void simpleLeaveProcedure(ChordContext context) {
        context.getLog().trace("Entering method ChordState.simpleLeaveProcedure( ).", 5);

        ChordData chord = context.getChord();

        // The expected count is fixed at 2. Each outcome is recorded as 0 for success or 1 for
        // failure, and allFailed is true only when both sends failed.
        int peersToSendLeaves = 2;
        chord.getLeaveStatus().setExpectedCount(peersToSendLeaves);

        int ret = sendLeaveToSuccessor(context);
        // Any result other than 1 is a failure. It is also reported to the leave timer with 5.
        if (ret != 1) {
            chord.getLeaveStatus().addResult(1);
            chord.getLeaveTimer().report(5);
        } else {
            chord.getLeaveStatus().addResult(0);
        }

        Peer firstPredecessor = chord.getRoutingTable().getPredecessor();
        // A null first predecessor makes sendLeave return 2, which is recorded as a failure.
        ret = sendLeave(firstPredecessor, context);

        if (ret == 1) {
            context.getLog().trace("ChordState.simpleLeaveProcedure( ): A Leave request was sent to " + "the first predecessor.", 5);
            chord.getLeaveStatus().addResult(0);
        } else {
            context.getLog().trace("ChordState.simpleLeaveProcedure( ): WARNING: Sending of a Leave request " + "to the first predecessor failed.", 2);
            chord.getLeaveStatus().addResult(1);
        }

        // When every Leave failed, the peer moves to state 1 and posts event code 16 here, instead
        // of waiting for responses.
        if (chord.getLeaveStatus().allFailed()) {
            context.getLog().trace("ChordState.simpleLeaveProcedure( ): WARNING: Sending of all Leave " + "requests failed!", 2);
            chord.setState(1);
            chord.postEventCode(16);
        }

        chord.addStatusMessage(chord.getLeaveStatus().getSuccessCount() + " Leave requests were " + "sent successfully out of " + peersToSendLeaves + ".");

        context.getLog().trace("Exiting method ChordState.simpleLeaveProcedure( ).", 5);
    }

    /**
     * Sends a Leave request to all peers with which it has a P2P-connection.
     */
    public static void sendLeaveRequests(ChordContext context) {
        context.getLog().trace("Entering method ChordState.sendLeaveRequests( ).", 5);

        ChordData chord = context.getChord();

        // The peers to inform are computed from the connection table and a freshly built successor
        // list, and the expected count is set to how many there are. For example, 4 peers
        // including the first successor give one result from sendLeaveToSuccessor and 3 from the
        // loop.
        Vector peersToInformAboutLeaving = ChordUtils.peersToInform(context.getConnections().getPeersTable(),
                        chord.getRoutingTable().buildSuccessorList(context), context);
        int peersToSendLeaves = peersToInformAboutLeaving.size();

        chord.getLeaveStatus().setExpectedCount(peersToSendLeaves);

        int ret = sendLeaveToSuccessor(context);
        if (ret != 1) {
            chord.getLeaveStatus().addResult(1);
            chord.getLeaveTimer().report(5);
        } else {
            chord.getLeaveStatus().addResult(0);
        }

        Peer firstSuccessor = context.getChord().getRoutingTable().getSuccessor();

        for (int i = 0; i < peersToSendLeaves; i++) {
            Peer peer = (Peer)peersToInformAboutLeaving.elementAt(i);

            // The Leave request has already been sent to the first successor.
            if (peer.compare(firstSuccessor) == 0) {
                context.getLog().trace("ChordState.sendLeaveRequests( ): A Leave request was already " + "sent to the first successor.", 5);
            } else {
                ret = sendLeave(peer, context);
                if (ret == 1) {
                    context.getLog().trace("ChordState.sendLeaveRequests( ): A Leave request " + "was sent on connection " + (i + 1) + "/" + peersToSendLeaves + ".", 5);
                    chord.getLeaveStatus().addResult(0);
                } else {
                    context.getLog().trace("ChordState.sendLeave( ): WARNING: Sending of a Leave request " + "failed to peer " + i + "/" + peersToSendLeaves + ".", 2);
                    chord.getLeaveStatus().addResult(1);
                }
            }
        }

        if (chord.getLeaveStatus().allFailed()) {
            context.getLog().trace("ChordState.sendLeaveRequests( ): WARNING: Sending of all Leave " + "requests failed!", 2);
            chord.setState(1);
            chord.postEventCode(16);
        }

        chord.addStatusNotice(chord.getLeaveStatus().getSuccessCount() + " Leave requests were " + "sent successfully out of " + peersToSendLeaves + ".", "ChordState");

        context.getLog().trace("Exiting method ChordState.sendLeaveRequests().", 5);
    }

    /**
     * Fills in the peer's address from the remote address of its existing connection's socket,
     * changing the given Peer object. Returns false when there is no connection or the socket has
     * no remote address.
     */
    private boolean getIPFromConnManager(ChordContext context, Peer peer) {
        Log log = context.getLog();
        P2ppIPConnection connection = context.getConnections().getConnection(peer);
        if (connection != null) {
            IpAddress remoteAddress = connection.getSocket().getRemoteAddress();
            if (remoteAddress != null) {
                peer.setAddress(remoteAddress);
                return true;
            }
            log.warn("ChordState.getIPFromConnManager( ): Found the connection, but the remote address is null.");
            return false;
        }
        log.warn("ChordState.getIPFromConnManager( ): Could not find the connection! Can't fill the peer's IP.");
        return false;
    }

    /**
     * Replies to Connect with 200, or with 406 when the sender is not pending and its address
     * cannot be learned from an existing connection. The peer type in the connect data chooses the
     * routing table update: type 0 adds the sender as neighbor type 1, type 1 adds it as neighbor
     * type 0, and other types add nothing.
     */
    public void handleConnectReception(Message connect, ChordContext context) {

        context.getLog().trace("Entering method ChordState.handleConnectReception( ).", 6);
        Peer sender = ChordUtils.getSender(connect, context);
        
        // The pending lookup is done with 1 here, whereas receiveConnectResponse uses 0. A missing
        // entry still allows a 200 reply when the address is known.
        PendingEntry pending = context.getIceUtils().findPendingEntry(sender, context, connect, 1);
        
        int respCode = 200;
        if (pending == null) {
            context.getLog().info("ChordState.handleConnectReception( ): Remote peer not in pending Attach table, but sending a Connect 200 OK anyway.");
            
            if(sender.getAddress() == null) {
                // Try to fill in the remote IP from the existing connection.
                boolean itWorked = getIPFromConnManager(context, sender);
                if(!itWorked) {
                    String msg = "ChordState.handleConnectReception( ): Received a Connect, but could not figure out the remote IP!";
                    context.getLog().report(msg, 2, "ChordState");
                    context.getLog().warn(msg);
                    
                    respCode = 406;
                }
            }
        }
        
        int peerType = connect.getConnectData().getPeerType();

        // If everything is OK, update the routing table.
        if (respCode == 200 && peerType == 0) {
            context.getChord().getRoutingTable().addNeighbor(sender, 
                    context, false, 1);
        }
        if (respCode == 200 && peerType == 1) {
            context.getChord().getRoutingTable().addNeighbor(sender, 
                    context, false, 0);
        }
        
        Message connectResp = createResponse(connect, context, respCode);
        send(connectResp, context);
        
        context.getLog().trace("Exiting method ChordState.handleConnectReception( ).", 6);
    }

    /**
     * Applies a Connect response to the routing table. It needs a pending entry for the sender and
     * a 200 status. On 490 the sender is removed from the routing table, and other error codes
     * only add a status message.
     */
    public void receiveConnectResponse(Message connectResponse, ChordContext context) {
        Log log = context.getLog();

        Peer sender = ChordUtils.getSender(connectResponse, context);
        PendingEntry pending = context.getIceUtils().findPendingEntry(sender, context, connectResponse, 0);
        
        if (pending == null) {
            log.warn("ChordState.receiveConnectResponse( ): Could not find the sender of the Connect response from the pending Attach table. Not updating the RT.");
            return;
        }

        short returnCode = connectResponse.header.getResponseCode();
        
        if (returnCode != 200) {
            String returnString = MessageCodes.reasonPhrase(returnCode);

            context.getLog().trace("ChordState.receiveConnectResponse( ): Connect failed: "
                            + returnCode + " " + returnString, 5);

            String senderType = ChordUtils.describeSender(connectResponse, context);

            String menu = "Connect failed: " + returnCode + " " + returnString + ", sender: " + senderType;
            context.getChord().addStatusMessage(menu);

            if (returnCode == 490) {
                if (context.getChord().removePeer(sender.getId(), context, true)) {
                    context.getChord().addStatusMessage("A peer was removed from the routing table since it " + "rejected a Connect request with a " + returnCode + " response.");
                }
            }

            return;
        }
    
        if (sender.getAddress() == null) {
            String errString = "ChordState.receiveConnectResponse( ): Could not figure out the IP address of the sender of a Connect response. Not adding to the sender to RT.";
            log.warn(errString);
            log.report(errString, 2, "ChordState");
            return;
        }
                
        context.getLog().trace("ChordState.receiveConnectResponse( ): A Connect response (200 OK) was received. Updating the routing table.", 5);

        ChordRoutingTable rt = context.getChord().getRoutingTable();
        // The peer type comes from the pending entry, not from the response. Types 0 and 1 add a
        // neighbor of that same type, 2 adds a finger, 3 adds nothing, and any other type throws a
        // RuntimeException.
        int senderType = pending.getPeerType();
        
        if(senderType == 0 || senderType == 1) {
            rt.addNeighbor(sender, context, false, senderType);
        } else if(senderType == 2) {
            rt.addFinger(sender, context);
        } else if(senderType != 3) {
            throw new RuntimeException("ChordState.receiveConnectResponse( ): Invalid peer type: " + IceUtils.peerTypeName(senderType));
        }
    }

    public void receiveSendError(Message sendError, Peer peerUnableToContact, ChordContext context) {
        context.getLog().trace("ChordState.receiveSendError( ): Method not supported in state " + PeerState.describeState(context.getChord().getStateId()), 6);
    }

    public void receiveIceError(ChordContext context) {
        context.getLog().trace("ChordState.receiveIceError( ): Method not supported in state " + PeerState.describeState(context.getChord().getStateId()), 6);
    }

    /**
     * On a 200 Transfer response, every record transferred to the responder is removed from the
     * local resource table, and the responder is the peer in the first peer info. Any other status
     * only adds a status message and keeps all records.
     */
    public void handleTransferRespReception(Message transferResponse, ChordContext context) {
    
        short returnCode = transferResponse.header.getResponseCode();
        
        context.getLog().trace("ChordState.handleTransferRespReception( ): A " + returnCode + " " + 
                        MessageCodes.reasonPhrase(returnCode) + " (Transfer) request was received.", 6);
        
        if (returnCode == 200) {
            PeerInfo peerInfo = (PeerInfo)transferResponse.peerInfos.firstElement();
            Peer newResourceOwner = peerInfo.toPeer();

            ResourceTable resourceObjectTable = context.getChord().getResourceTable();
            context.getChord().getNodeId().getId();

            int amountOfDeleted = resourceObjectTable.removeTransferred(newResourceOwner.getId(), context.getCurrentTime());

            String menu = "Transfer response received. " + amountOfDeleted + " records were removed.";
            context.getChord().addStatusInfo(menu, toString());

            if (context.getLog().getLevel() >= 6) {
                String contents = "ChordState.handleTransferRespReception( ): Contents of the resource object table:\n" + resourceObjectTable.toString();
                context.getLog().debug(contents);
            }
        } else {
            context.getLog().trace("ChordState.handleTransferRespReception( ): An error response was "
                            + "received to a Transfer request, so not deleting any resource objects.", 2);

            String reasonPhrase = MessageCodes.reasonPhrase(returnCode);
            String menu = "Transfer failed: " + returnCode + " " + reasonPhrase;
            context.getChord().addStatusMessage(menu);
        }
    }

    /**
     * The responder of the fix_fingers lookup becomes the finger at the index carried in the
     * response's lookup field.
     */
    public void handleLookupPeerRespReception(Message lookupPeerRespFixFingers, ChordContext context) {
        context.getLog().trace("ChordState.handleLookupPeerRespReception( ): A LookupPeer "
                        + "(fix_fingers) response was received. Updating the appropriate finger.", 6);

        Peer foundPeer = ChordUtils.getSender(lookupPeerRespFixFingers, context);
        context.getChord().getRoutingTable().updateFinger(foundPeer, context, lookupPeerRespFixFingers.getLookupField().getFingerIndex());

        if (context.getLog().getLevel() >= 6) {
            context.getLog().debug("ChordState.handleLookupPeerRespReception( ): Chord routing table:\n" + context.getChord().getRoutingTable().toString());
        }
    }

    /**
     * The stabilization, fix fingers, neighbor check and refresh timers are always started. The
     * bootstrap discovery timer is started only when DNS-based discovery is on and the peer is not
     * in bootstrap mode.
     */
    public static void startMaintenanceTimers(ChordContext context) {
        ChordData chord = context.getChord();
        ConfigManager configMng = context.getConfig();

        chord.startStabilizationTimer();

        chord.startFixFingersTimer();

        chord.startNeighborCheckTimer();

        chord.startRefreshTimer();

        if (configMng.getBoolean("dnsBasedBPDiscovery") && !configMng.getBoolean("bootstrapMode")) {
            chord.startBootstrapDiscoveryTimer();
        }
    }

    /**
     * Stores the first resource of a Publish and replies 200, then replicates that same
     * ResourceObject to successors. A null value or a negative return from add is answered with
     * 406 and nothing is replicated.
     */
    public static void handlePublishReception(Message publish, ChordContext context) {
        Log log = context.getLog();
        log.trace("Entering method ChordState.handlePublishReception( ).", 6);

        ResourceObject res = (ResourceObject)publish.resources.firstElement();

        if (res.getValue() == null) {
            log.warn("ChordState.handlePublishReception( ): Received a Publish request with a null "
                            + "resource object! Rejecting the request.");
            Message response1 = ChordUtils.createErrorResponse(publish, 406, context);
            send(response1, context);
            return;
        }

        // Store the resource object.
        ResourceRecord resourceObject = res.toRecord(context.getChord().getOverlayConfig().getOverlayId());
        if (context.getLog().getLevel() >= 6) {
            log.trace("ChordState.handlePublishReception( ): Adding a Resource-Record to " + "the resource object table.", 6);
        }

        // For ReDiR records of kind 4, the ReDiR refresh timer is restarted before add, so the
        // restart happens even when storing then fails.
        if (resourceObject.getKind() == 4) {
            context.getChord().getRedirData().getRefreshTimer().restart(4);
        }

        if (context.getChord().getResourceTable().add(resourceObject) < 0) {

            log.warn("ChordState.handlePublishReception( ): Could not store a ResourceRecord on Publish reception.");

            Message response1 = ChordUtils.createErrorResponse(publish, 406, context);
            send(response1, context);
            return;
        }

        context.getChord().addStatusInfo("A resource record was stored locally.", "ChordState");

        Message response = createOkResponse(publish, context);
        log.trace("ChordState.handlePublishReception( ): A Publish response will be sent.", 6);
        send(response, context);

        if (log.getLevel() >= 4) {
            Peer sender = ChordUtils.getSender(publish, context);
            context.getChord().addStatusMessage("Received a registration from " + sender.getName() + ".");
        }

        ChordState.sendReplicas(res, context);
        log.trace("Exiting method ChordState.handlePublishReception( ).", 6);
    }

    public void handleRouteQueryReception(Message routeQuery, ChordContext context) {
        Message response = createOkResponse(routeQuery, context);

        // Route type 6 increments ReDiR record counters 7 and 8. Every route query gets 200 with
        // routing info.
        if (routeQuery.getLookupField().getRouteType() == 6) {

            RecordCounters counters = context.getRedirHandler().getRecordCounters();

            counters.increment(7);
            counters.increment(8);

        }

        // Routing info is added to the response that is sent.
        ChordUtils.addRoutingInfo(context, response);
        send(response, context);
    }

    /**
     * Sends the resource object to the successors as replicas when replication is enabled.
     */
    public static void sendReplicas(ResourceObject resourceObject, ChordContext context) {

        // Gated by LogSettings flag 0. One Replicate message is reused for up to min(replication
        // factor, successor list size) successors, first successor first. For example, a factor of
        // 2 with 5 successors sends 2 copies, and send results are not checked.
        if (LogSettings.getInstance().isEnabled(0)) {
            Message replicate = new Message(0, true, 12);

            PeerInfo peerInfo = ChordUtils.createPeerInfo(context.getChord().getNodeId(), context.getConfig());
            replicate.peerInfos.addElement(peerInfo);
            replicate.resources.addElement(resourceObject);

            SuccessorList successors = context.getChord().getRoutingTable().getSuccessorList();

            for (int i = 0; i < context.getReplicationFactor().getValue(); i++) {

                // If the number of entries in the successor list is less than
                // the replication factor, we cannot send more replicas.
                if (i >= successors.size()) {
                    context.getLog().trace("ChordState.handlePublishReception( ): Cannot send further "
                                    + "Replicate requests, since there aren't enough successors.", 5);
                    return;
                }

                context.getLog().trace("ChordState.handlePublishReception( ): Sending a Replicate request "
                    + "to the " + (i + 1) + "th successor.", 5);

                Peer successor = successors.get(i);
                context.setDestination(successor);
                context.setSendAttempt(0);
                context.getChord().getMessageSender().send(replicate, successor, true);
            }
        }
    }
    
    /**
     * True when ICE is on, or when the peer can act as a TURN server and TURN server discovery is
     * enabled. Only then does actionsOnJoinFinished make a TURN decision.
     */
    private static boolean usesIceOrTurn(ChordContext context) {
        if(context.getChord().getConfigManager().getBoolean("useICE")) {
            return true;
        } else {
            ConfigManager configMng = context.getConfig();
            if(configMng.canActAsTurnServer() && configMng.getBoolean("useTURNServerDiscovery")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Called once the join has finished: decides whether this peer acts as a TURN server,
     * does the user registration and starts the timers.
     */
    public static void actionsOnJoinFinished(ChordContext context) {
        ChordData chord = context.getChord();
        Log log = context.getLog();

        if (usesIceOrTurn(context)) {

            boolean serverCalledForActive;

            // A peer allowed to serve takes the manager's lifetime, posts event 31 and clears the
            // active TURN server list. Otherwise the lifetime is set to -1.
            if (chord.getTurnServerManager().isAllowedToServe(context)) {

                chord.setTurnLifetime(chord.getTurnServerManager().getLifetime(context));
                serverCalledForActive = true;

                chord.postEvent(new ChordEvent(31));

                chord.setActiveTurnServers(null);
            } else {
                log.info("ChordState.actionsOnJoinFinished( ): The local peer will " + "NOT be acting as a TURN server.");
                serverCalledForActive = false;
                chord.setTurnLifetime(-1);
            }
            // The STUN transport is told the TURN decision only when ICE is on. The chain of casts
            // assumes the connections' transport is a TransportLayer with a StunTransport.
            if(context.getConfig().getBoolean("useICE")) {
                ((StunTransport)((TransportLayer)context.getConnections().getTransport()).getStunTransport()).setTurnServerActive(serverCalledForActive);
            }
        }

        // Registration failures are caught and logged so that the timers and the join event below
        // still follow.
        try {
            doUserRegistration(context);
        } catch (Exception e) {
            String menu2 = "ChordState.actionsOnJoinFinished( ): An Exception was caught: " + e.toString();
            log.error(menu2);
            log.report(menu2, 1, "ChordState");
            e.printStackTrace();
        }

        boolean fastStartIsEnabled = chord.getConfigManager().getBoolean("useFastStartUp");

        // The fast startup timer starts only with fast startup on and a deadline of 0 or more. The
        // measurement end timer needs remaining measurement time above 0.
        if (fastStartIsEnabled && chord.getFastStartupDeadline() >= 0) {
            context.getLog().trace("ChordState.actionsOnJoinFinished( ): Starting the fast startup " + "supervision timer.", 5);

            chord.startFastStartupTimer();
        } else {
            context.getLog().info("The 'fast startup supervision' timer was NOT started.");
        }

        if (fastStartIsEnabled && chord.getMeasurementRemaining() > 0) {
            context.getLog().trace("ChordState.actionsOnJoinFinished( ): Starting the 'send measurement "
                            + "data at the end of measurement' timer.", 5);

            chord.startMeasurementEndTimer();
        } else {
            context.getLog().info("The 'send measurement data at end of measurement' timer was NOT started.");
        }
        
        // When doUserRegistration stored the record locally it left the state at 7. This check
        // then skips starting the maintenance timers here a second time.
        if (chord.getStateId() != 7) {
            startMaintenanceTimers(context);
        }
        
        // Event 0 is posted last, carrying the join duration in ticks as an Integer.
        ChordEvent event = new ChordEvent(0);

        // The number of ticks the join took is passed with the event
        event.setData(new Integer(context.getChord().getJoinTicks()));

        context.getChord().postEvent(event);
    }

    /**
     * Replies 200 with the local successor list attached, whether the given message was a request
     * or a response.
     */
    public void respondWithSuccessorList(Message requestOrResponse, ChordContext context) {
        Message response = createOkResponse(requestOrResponse, context);
        ChordUtils.addSuccessorList(context, response);

        send(response, context);
    }

    /**
     * Bootstrap responses are not otherwise processed. The connection to the bootstrap peer is
     * removed only when that peer is neither a neighbor nor a finger, so connections still used
     * for routing are kept.
     */
    public void handleBootstrapResponseReception(Message responseToBootstrap, ChordContext context) {
        
        short statusCode = responseToBootstrap.header.getResponseCode();
        
        context.getLog().info("ChordState.handleBootstrapResponseReception( ): A Bootstrap " + 
                        statusCode + " response was " + "received. It will be ignored.");
        
        Peer remote = ChordUtils.getSender(responseToBootstrap, context);
        
        ChordRoutingTable routingTable = context.getChord().getRoutingTable();
        boolean inRoutingTable = routingTable.isNeighbor(remote, context);
        inRoutingTable = inRoutingTable || routingTable.isFinger(remote);
        
        if(!inRoutingTable) {
            context.getLog().info("ChordState.handleBootstrapResponseReception( ): The BP " +
                               "is not in the routing table, so removing the connection to it.");
            
            context.getConnections().removeConnection(remote.getId());
        }
    }

    /**
     * Used as the source tag in the status calls above.
     */
    @Override
    public String toString() {
        return "ChordState";
    }
}
