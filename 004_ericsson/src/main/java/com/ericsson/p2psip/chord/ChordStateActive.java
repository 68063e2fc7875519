/*
 * Handles the traffic of a Chord overlay peer in its active state. handleMessage takes only
 * responses and response ACKs, and picks a handler by request-type number: local helpers, the
 * routing table, the message factory, the event sender or the application listener. The overridden
 * request handlers mostly delegate to helpers inherited from ChordState. The join path is the
 * longest: it replies, sends an Update carrying the local fingers, changes the predecessor (and
 * the successor when the local peer was alone), then sends resource records in a Transfer request.
 * handleTimeout turns timer events into keep-alives, stabilization, finger fixing, maintenance
 * restarts and periodic bootstraps.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.ice.PendingAttach;
import com.ericsson.p2psip.redir.HandledRedirResult;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.Payload;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RLookup;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.RoutingTable;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * Contains ChordMachine actions in the active state.
 */
public class ChordStateActive extends ChordState
{
    /**
     * Created once in the constructor and read only by handleRedirResult, which asks it whether a
     * redirect result should raise a DHT event.
     */
    private SrvDscUtils redirHandler;
    int counter = 0;
    
    /**
     * Each instance of this state builds its own redirect handler, so every redirect result routed
     * through this object goes to the same handler.
     */
    public ChordStateActive()
    {
        redirHandler = new SrvDscUtils();
    }
    
    /**
     * Dispatches responses by the request type in the common header. For example, a type-7
     * response goes to handleJoinResponse and, at logger level 6 or higher, the finger table is
     * then dumped as well. Types 18, 28 and 31 are accepted with no action. Any type not listed
     * reaches the final branch and logs a level-2 warning.
     */
    @Override
    public void handleMessage(P2ppMessage message, StateContext context)
    {
        Logger logger = context.getLogger();
        
        // A message passes this guard if either the response flag or the response-ACK flag is set;
        // plain requests are logged and dropped here, with no reply sent.
        if (!message.isResponse() && !message.isResponseAck())
        {
            context.getLogger().warn("ChordStateActive.processMessage( ): " +
                                  "The message is neither response or responseACK. Message: " +
                                  message.getRequestTypeAsStr() + " " +
                                  message.getReqOrRespString());
            return;
        }

        short requestType = message.commonHeader.requestType();
        
        if (requestType == 13)
        {
            handleTransferResponse(message, context);
        }
        else if (requestType == 19)
        {
            context.getLogger().log("ChordStateActive.processMessage( ): An Update response was " +
                               "received. Nothing is done.", 6);
        }
        else if (requestType == 7)
        {
            handleJoinResponse(message, context);
            
            // The level check keeps the finger table from being turned into a string when debug
            // output would be discarded anyway.
            if (context.getLogger().getLevel() >= 6)
            {
                context.getLogger().debug("ChordStateActive.processMessage( ): Chord routing table:\n" +
                                   context.getChord().getFingerTable().toString());
            }
        }
        else if (requestType == 15)
        {
            context.getLogger().log("ChordStateActive.processMessage( ): A Connect response was received.", 6);
            handleConnectResponse(message, context);
        }
        else if (requestType == 25)
        {
            context.getLogger().log("ChordStateActive.processMessage( ): An Attach response was received.", 6);
            // Attach (25) and AppAttach (29) responses are handled by the routing table held in
            // the context, not by this state, so their effect on the pending attaches lives there.
            context.getRoutingTable().handleAttachResponse(message, context);
        }
        else if (requestType == 29)
        {
            context.getLogger().log("ChordStateActive.processMessage( ): An AppAttach response was received.", 6);
            context.getRoutingTable().handleAppAttachResponse(message, context);
        }
        else if (requestType == 6)
        {
            handleLookupPeerResponse(message, context);
        }
        else if (requestType == 21)
        {
            context.getMessageFactory().handleRegisterResponse(message, context);
        }
        else if (requestType == 22)
        {
            handleGetPredecessorResponse(message, context);
        }
        else if (requestType == 10)
        {
            context.getLogger().log("ChordStateActive.processMessage( ): A LookupObject response was " +
                               "received. Informing upper layers.", 6);
            // LookupObject responses are handed straight to the transport for delivery upward;
            // this state does no processing of its own on them.
            context.getChord().getTransport().deliverLookupResponse(message);
        }
        else if (requestType == 5)
        {
            handleKeepAliveResponse(message, context);
        }
        else if (requestType == 12)
        {
            context.getLogger().log("ChordStateActive.processMessage( ): A Replicate response was " +
                               "received. Nothing is done.", 6);
        }
        else if (requestType == 24)
        {
            context.getEventSender().handleUnregisterResponse(message, context);
        }
        else if (requestType == 23)
        {
            context.getEventSender().handleLeaveResponse(message, context);
        }
        else if (requestType == 2)
        {
            handleBootstrapResponse(message, context);
        }
        else if (requestType == 18 || 
                 requestType == 28 ||
                 requestType == 31)
        {
            // Nothing is done for these responses.
        }
        else if (requestType == 9)
        {
            context.getLogger().info("ChordStateActive.processMessage( ): A Publish response was received. Informing Chord.");
            // Publish, statistics, tunnel and remove-object responses all end at the application
            // listener reached through the transport, with the raw message passed on.
            context.getChord().getTransport().getApplicationListener().onPublishResponse(message);
        }
        else if (requestType == 32)
        {
            context.getChord().getTransport().getApplicationListener().onStatisticsResponse(message);
        }
        else if (requestType == 14)
        {
            logger.info("ChordStateActive.processMessage( ): A Tunnel response was received.");
            context.getChord().getTransport().getApplicationListener().onTunnelResponse(message);
        }
        else if (requestType == 11)
        {
            context.getLogger().log("ChordStateActive.processMessage( ): A RemoveObject response was received. Informing upper layers.", 6);
            context.getChord().getTransport().getApplicationListener().onRemoveObjectResponse(message);
        }
        else
        {
            // The warning names the numeric type, because these fallback types have no name lookup
            // here.
            context.getLogger().log("ChordStateActive.processMessage( ): WARNING: No processing " +
                               "implemented for a " + message.commonHeader.requestType() + 
                               " response.", 2);
        }
    }

    /**
     * Creates a 200 Ok response message to a Join request.
     *
     * @param message  The Join request to respond to.
     * @return The response message.
     */
    private P2ppMessage createResponse(P2ppMessage message, StateContext context, Peer senderPeer)
    {
        // Builds a 200 Ok through the shared createOkResponse. Both join paths use it for their
        // success reply, so any change here affects ordinary and P-bit-clear joins alike.
        P2ppMessage result;
        
        result = createOkResponse(message, context);
                
        return result;
    }

    /**
     * Builds the type-19 request that sendUpdateOnJoin sends to a joining peer. It carries the
     * local peer info, then a routing table of PeerInfo entries for the current fingers.
     * ChordUtils then adds a predecessor table, with the sender passed in, and a successor table.
     */
    private P2ppMessage insertSenderAsPredecessor(Peer senderPeer, StateContext context)
    {
        P2ppMessage result;
        
        // Update request carrying the local peer's fingers.
        result = new P2ppMessage(0, true, 19);
        PeerInfo localPeerInfo = ChordUtils.createLocalPeerInfo(context);
        result.peerInfos.addElement(localPeerInfo);
        
        Vector fingers = context.getChord().getFingerTable().getFingers(context);
        Vector peerInfos = new Vector();
        // Empty finger slots are skipped, so the routing table can hold fewer entries than the
        // finger list has slots; for example, a list of 8 slots with 3 filled yields 3 PeerInfos
        // and the log reports 3.
        for(int i = 0; i < fingers.size(); i++)
        {
            Peer peer = (Peer) fingers.elementAt(i);
            if (peer != null)
            {
                peerInfos.addElement(new PeerInfo(peer, context.getConfig()));
            }
        }
        
        result.routingTable = new RoutingTable(0, peerInfos);
        
        context.getLogger().log("ChordStateActive.createExchangeTableOnJoin( ): " +
                           peerInfos.size() + " fingers were added to the Exchange" +
                           "Table request.", 6);
        
        // The predecessor and successor tables are added after the routing table has been
        // attached, so the request holds fingers, predecessor data and successor data together.
        ChordUtils.addPredecessorTable(context, result, senderPeer);
        ChordUtils.addSuccessorTable(context, result);
        
        return result;
    }
    
    /**
     * Sends an Update request to a joining peer.
     *
     * @param context
     * @param message
     * @param senderPeer
     */
    private void sendUpdateOnJoin(StateContext context, P2ppMessage message, Peer senderPeer)
    {
        // When useHIP is set and the transport is TCP, the joiner's HIT is first derived from its
        // peer ID and entered in the Hip resolver against its IP endpoint, before any message is
        // sent to it. The Update is then built and sent reliably to the joiner.
        if (context.getConfig().getBooleanProperty("useHIP") &&
                context.getConfig().isTransportTCP())
        {
            Peer hipPeer = ChordUtils.getSender(message, context);
            
            Hit newHit = hipPeer.getPeerID().peerIDToHit();
            context.getLogger().notice("ChordStateActive.receiveJoin( ): Setting a HIP resolver entry: " + 
                    newHit.toString() + " -> " + 
                    hipPeer.getIpEndpoint().toStringWithoutTransport());
            Hip.getInstance().setResolverEntry(newHit, hipPeer.getIpEndpoint());
        }
        
        context.getLogger().log("ChordStateActive.receiveJoin( ): An Update request will be sent " +
                           "to the joining peer.", 4);
        
        P2ppMessage updateRequest = insertSenderAsPredecessor(senderPeer, context);
        
        // The context's peer and sequence are set just before the send; each send to a chosen peer
        // in this class follows this same order.
        context.setPeer(senderPeer);
        context.setSequence(0);
        context.getChord().getTransport().send(updateRequest, senderPeer, true);
    }
    
    /**
     * Handles a Join request whose P bit is not set.
     * 
     * @param message
     * @param context
     */
    private void handleBootstrapFromSelf(P2ppMessage message,
            StateContext context)
    {
        // Serves a Join whose P bit is clear. Unless the configured transport is tcp (compared
        // ignoring case), a pending attach is recorded for the sender with argument 1, as on the
        // P-bit path. A 200 Ok is returned and the sender is counted as a joined peer. Unlike
        // handleJoin, no Update, predecessor change or resource transfer follows.
        Logger logger = context.getLogger();
        logger.enter("ChordStateActive.receiveJoinFromClient( )");
        
        ChordData chordData = context.getChord();        
        Peer senderPeer = ChordUtils.getSender(message, context);
        
        String transport = chordData.getConfigData().getProperty("transportProtocol");
        if (!transport.equalsIgnoreCase("tcp"))
        {
            context.getRoutingTable().addPendingAttach(senderPeer, context, message, 1);
        }
        
        P2ppMessage response = createResponse(message, context, senderPeer);
        sendMessage(response, context);
        
        // The level check avoids building the sender's string when info output would be discarded.
        if (logger.getLevel() >= 5)
        {
            logger.info("Received a Join from " + senderPeer.toStringWithoutPeerID() + ".");
        }
        
        chordData.getMeasurements().addJoinedPeer(senderPeer);
        
        logger.exit("ChordStateActive.receiveJoinFromClient( )");
    }

    /**
     * The local peer receives a Join request from a joining peer. A 200 Ok response is returned,
     * an Update request is sent to the joining peer, the predecessor pointer is set to the joining
     * peer and the resources belonging to the joining peer are transferred to it.
     *
     * @param request  A Join request.
     */
    @Override
    public void handleJoin(P2ppMessage request, StateContext context)
    {
        // Steps run in a fixed order: pending attach, address check, 200 Ok, Update, routing-table
        // changes, then Transfer. An early return in the checks leaves the routing table
        // untouched.
        Logger logger = context.getLogger();
        logger.log("Entering method ChordStateActive.receiveJoin( ).", 6);
        
        ConfigData config = context.getConfig();
        ChordData chord = context.getChord();
        
        // A clear P bit sends the request to handleBootstrapFromSelf and ends here, so the
        // predecessor logic below only runs for joins with the P bit set.
        if (!request.getCommonHeader().getPBit())
        {
            handleBootstrapFromSelf(request, context);
            return;
        }
        
        ChordRoutingTable routingTable = chord.getFingerTable();

        Peer senderPeer = ChordUtils.getSender(request, context);
        
        // Every P-bit join records a pending attach for the sender. On an unreliable transport, a
        // null result drops the join with only a warning; the joiner gets no response at all.
        PendingAttach pendingAttach = context.getRoutingTable().addPendingAttach(senderPeer, context, request, 1);
        
        if (config.isUnreliableTransport() && pendingAttach == null)
        {
            logger.warn("ChordStateActive.receiveJoin( ): The sender " +
                               "of the Join was not found from the pending attach table!");
            return;
        }
        
        // The old predecessor is read before any change, because the resource transfer at the end
        // needs it to choose the key range; read after setPredecessor, it would already be the
        // joiner.
        Peer predecessor = routingTable.getPredecessor();
                
        // Without ICE, the sender must have included its address.
        if (!config.getBooleanProperty("useICE") && senderPeer.getIpEndpoint() == null)
        {
            context.getLogger().log("ChordStateActive.receiveJoin( ): WARNING: The " +
                               "predecessor's address was not included in the Join request.", 2);

            // A 400 is returned and the method stops, so the joiner gets neither an Update nor any
            // records when ICE is off and it sent no address.
            P2ppMessage errorResponse = ChordUtils.createResponse(request, 400, context);
            sendMessage(errorResponse, context);
            return;
        }
        
        if (context.getLogger().getLevel() >= 6)
        {
            context.getLogger().log("ChordStateActive.receiveJoin( ): Chord routing table:\n" +
                                  routingTable.toString(), 6);
        }
        
        // The 200 Ok is sent before the Update and before the routing table changes, so the joiner
        // has its response before the Update request is sent to it.
        P2ppMessage response = createResponse(request, context, senderPeer);
        sendMessage(response, context);
        
        if (logger.getLevel() >= 4)
        {
            chord.showTextWithLevel("Received a Join from " + senderPeer.toStringWithoutPeerID() + ".", 4, toString());
        }
        
        sendUpdateOnJoin(context, request, senderPeer);
        
        // With no predecessor and no successor, the joining peer also becomes the successor.
        if (routingTable.getPredecessor() == null &&
            routingTable.getSuccessor() == null)
        {
            context.getLogger().log("ChordStateActive.receiveJoin( ): The local peer was the first " +
                               "peer in the overlay, so the JP becomes its predecessor and successor.", 4);
            routingTable.setFirstSuccessor(senderPeer, context);
        }
        
        routingTable.setPredecessor(senderPeer, context);
        
        // The predecessor captured before the change is passed, not the current one, which is now
        // the joiner.
        transferResourcesToJoiningPeer(context, senderPeer, predecessor);
        
        getIPFromConnManager(context, senderPeer);
        
        context.getLogger().log("Exiting method ChordStateActive.receiveJoin( ).", 6);
    }

    private void getIPFromConnManager(StateContext context, Peer peer)
    {
    }

    /**
     * Transfers any resources that belong to the joining peer to it.
     * 
     * @param context
     * @param senderPeer
     * @param oldPredecessor
     */
    private void transferResourcesToJoiningPeer(StateContext context,
                                                Peer senderPeer,
                                                Peer oldPredecessor)
    {
        // Builds a type-13 request, the type whose responses handleMessage sends to
        // handleTransferResponse. With a known old predecessor, it takes the records in the range
        // from the old predecessor's ID to the joiner's ID. Without one, it takes the records
        // outside the range from the joiner's ID to the local ID. Example on a ring of IDs 0 to
        // 99: old predecessor 10, joiner 30 and local peer 50 select the records between 10 and
        // 30. The request is sent even when nothing was selected, and then carries only the local
        // peer info.
        Logger logger = context.getLogger();
        logger.enter("ChordStateActive.transferResourcesToJoiningPeer( )");
        
        ChordData chord = context.getChord();

        P2ppMessage transferRequest = new P2ppMessage(0, true, 13);
        PeerInfo localPeerInfo = ChordUtils.createLocalPeerInfo(context);
        transferRequest.peerInfos.addElement(localPeerInfo);

        PeerID peerID = chord.getLocalPeer().getPeerID();

        Vector resourceRecords;

        if (oldPredecessor != null)
        {
            resourceRecords = chord.getResourceRecordTable().getRecordsWithinRange(oldPredecessor.getPeerID(), senderPeer.getPeerID());
        }
        else
        {
            context.getLogger().log("ChordStateActive.receiveJoin( ): WARNING: The predecessor is NULL, so " +
                                  "transferring all resource records that are not within the range between " +
                                  "the new predecessor and the local peer.", 2);
            
            resourceRecords = chord.getResourceRecordTable().getRecordsNotWithinRange(senderPeer.getPeerID(), peerID, context);
        }
        
        // Adding all the resource records as resource objects to the transfer request.
        
        if (resourceRecords.isEmpty())
        {
            context.getLogger().log("ChordStateActive.receiveJoin( ): No resource objects to return " +
                               "to the joining peer.", 6);
        }
        
        for (int i = 0; i < resourceRecords.size(); i++)
        {
            ResourceRecord res = (ResourceRecord) resourceRecords.elementAt(i);
            
            ResourceObject ro = new ResourceObject(0,
                                                   true,
                                                   (short) res.getKindID(),
                                                   res.getResourceID().getBytes(),
                                                   res.getBytes(),
                                                   20);
            
            // A record with no positive expiry time goes out with no Expires object. One with a
            // positive expiry time but no lifetime left is skipped entirely: it is neither sent
            // nor marked. Example: 120 remaining gives Expires(0, 120).
            if (res.getExpiryTime() > 0)
            {
                int remainingLifetime = res.getRemainingLifeTime();
                if (remainingLifetime <= 0)
                {
                    continue;
                }
                
                Expires expiresObject = new Expires(0, remainingLifetime);
                ro.add(expiresObject);
            }
            
            transferRequest.resourceObjects.addElement(ro);
            
            // Marking the record to be removed once the transfer is done.
            chord.getResourceRecordTable().addRecordToBeRemoved(res.getResourceID(),
                                                                senderPeer.getPeerID(),
                                                                res.getKindID());
        }
        
        // The count reported here is the number of records selected, which includes any skipped
        // above as expired, so it can be higher than the number of resource objects in the
        // request.
        context.getLogger().log("ChordStateActive.receiveJoin( ): Sending a Transfer request " +
                           "with " + resourceRecords.size() + " resource records.", 4);
        
        chord.showMessage("Transferring " + resourceRecords.size() + " records.");
        
        // The context now points at the joiner with sequence 0, as in sendUpdateOnJoin, since the
        // transfer goes to the same peer.
        context.setPeer(senderPeer);
        context.setSequence(0);
        context.getChord().getTransport().send(transferRequest, senderPeer, true);

        logger.exit("ChordStateActive.transferResourcesToJoiningPeer( )");
    }

    /**
     * The local peer receives a Transfer request and stores the resource records it contains.
     *
     * @param request  A Transfer request.
     */
    @Override
    public void handleTransfer(P2ppMessage request, StateContext context)
    {
        // The null check only guards the entry log; the request goes to handleTransferOrReplicate
        // either way, and the completion message is shown afterwards.
        if (request.resourceObjects != null)
        {
            context.getLogger().log("Entering method ChordStateActive.receiveTransfer( ): " +
                                  "The Transfer request contains " +
                                  request.resourceObjects.size() + " resource records.", 6);
        }
        
        handleTransferOrReplicate(request, context);
        context.getChord().showMessage("Transfer done");

        context.getLogger().log("Exiting method ChordStateActive.receiveTransfer( ).", 6);
    }
    
    /**
     * This is the same as the Transfer action.
     */
    @Override
    public void handleReplicate(P2ppMessage message, StateContext context)
    {
        // Shares handleTransferOrReplicate with handleTransfer, so stored records are handled the
        // same way; no completion message is shown for replicas.
        context.getLogger().log("Entering method ChordStateActive.receiveReplicate( ): " +
                           "The Replicate request contains " +
                           message.resourceObjects.size() + " resource records.", 6);
        
        handleTransferOrReplicate(message, context);
        
        context.getLogger().log("Exiting method ChordStateActive.receiveReplicate( ).", 6);
    }

    /**
     * The local peer receives a Leave request.
     *
     * @param request  A Leave request.
     */
    @Override
    public void handleLeave(P2ppMessage request, StateContext context)
    {
        // All Leave processing is in the inherited handleLeaveReception; this method only logs
        // around it.
        context.getLogger().log("Entering method ChordStateActive.receiveLeave( ): " +
                           "The Leave request contains " +
                           request.resourceObjects.size() + " resource records.", 6);
        
        handleLeaveReception(request, context);

        context.getLogger().log("Exiting method ChordStateActive.receiveLeave( ).", 6);
    }

    /**
     * The local peer receives a Peer Lookup request.
     * 
     * @param request  A Peer Lookup request.
     */
    @Override
    public void handleLookupPeer(P2ppMessage request, StateContext context)
    {
        // Peer lookups and self lookups both go to handleRegistrationRequest, so a change there
        // changes the answer to both kinds.
        context.getLogger().log("Entering method ChordStateActive.receiveLookupPeer( ).", 6);
        handleRegistrationRequest(request, context);

        context.getLogger().log("Exiting method ChordStateActive.receiveLookupPeer( ).", 6);
    }

    /**
     * The local peer receives a Self Lookup request.
     * 
     * @param request  A Self Lookup request.
     */
    @Override
    public void handleSelfLookup(P2ppMessage request, StateContext context)
    {
        // Same path as handleLookupPeer; only the log text differs.
        context.getLogger().log("Entering method ChordStateActive.receiveSelfLookup( ).", 6);
        handleRegistrationRequest(request, context);

        context.getLogger().log("Exiting method ChordStateActive.receiveSelfLookup( ).", 6);
    }

    /**
     * The local peer receives a Get Predecessor request.
     * 
     * @param request  A Get Predecessor request.
     */
    @Override
    public void handleGetPredecessor(P2ppMessage request, StateContext context)
    {
        // Answering is done by the inherited handleGetPredecessorReception, which has access to
        // the same context and finger table.
        context.getLogger().log("Entering method ChordStateActive.receiveGetPredecessor( ).", 6);

        handleGetPredecessorReception(request, context);

        context.getLogger().log("Exiting method ChordStateActive.receiveGetPredecessor( ).", 6);
    }

    /**
     * The local peer receives an Exchange Table request.
     * 
     * @param request
     */
    @Override
    public void handleExchangeTable(P2ppMessage request, StateContext context)
    {
        // Delegates to the inherited handleExchangeTableReception with the unchanged request.
        context.getLogger().log("Entering method ChordStateActive.receiveExchangeTable( ).", 6);
        
        handleExchangeTableReception(request, context);
        
        context.getLogger().log("Exiting method ChordStateActive.receiveExchangeTable( ).", 6);
    }

    /**
     * The local peer receives a Publish request that contains a resource record.
     *
     * @param request  A Publish request.
     */
    @Override
    public void handlePublish(P2ppMessage request, StateContext context)
    {
        // Storing the published record is done by the inherited handlePublishReception.
        context.getLogger().log("Entering method ChordStateActive.receivePublish( ).", 6);
        
        handlePublishReception(request, context);

        context.getLogger().log("Exiting method ChordStateActive.receivePublish( ).", 6);
    }
    
    /**
     * Looks up the requested resource record and returns it to the requester, or a 404 response
     * if it is not stored here.
     * 
     * @param request
     *            The LookupObject request from the requester.
     */
    @Override
    public void handleLookupObject(P2ppMessage request, StateContext context)
    {
        // Answers a LookupObject with exactly one response: 400 when the request has no resource
        // objects, 404 when the record is not stored, otherwise 200 with one resource object. The
        // useResNameInLookups flag is read first because it decides, just before sending, how the
        // reply is reported.
        Logger logger = context.getLogger();
        
        logger.log("Entering method ChordStateActive.receiveLookupObject( ).", 6);
        P2ppMessage response;
        ResourceRecord resource;

        boolean useResNameInLookups = context.getConfig().getBooleanProperty("useResNameInLookups");
        
        if (request.resourceObjects == null || request.resourceObjects.isEmpty())
        {
            context.getLogger().log("ChordStateActive.receiveLookupObject( ): WARNING: " +
                                "A LookupObject request with no resource objects was received! A 400 response " +
                                "will be returned.", 2);
            response = ChordUtils.createResponse(request, 400, context);
        }
        else
        {
            // Only the first resource object is looked up; any further objects in the request do
            // not affect the reply.
            ResourceObject ro = (ResourceObject) request.resourceObjects.elementAt(0);
            
            PeerID resourceID = ro.getResourceIDAsPeerID();
            
            // The lookup uses both the resource ID and the object's content type, so a record
            // stored under the same ID with another type is not returned.
            resource = context.getChord().getResourceRecordTable().getObject(resourceID, context, ro.getContentType());
            
            if (resource == null)
            {
                logger.log("ChordStateActive.receiveLookupObject( ): WARNING: No resource record " +
                                         "with the ID specified in the LookupObject request was found. " +
                                         "A 404 response will be returned.", 2);
                
                // At level 5 or higher the whole record table is dumped after a miss, to show
                // which records were present.
                if (logger.getLevel() >= 5)
                {
                    String tableString = context.getChord().getResourceRecordTable().toString();
                    logger.info("ChordStateActive.receiveLookupObject( ): Contents of the resource record table:\n" + tableString);
                }
                
                response = ChordUtils.createResponse(request, 404, context);
            }
            else
            {
                // A record of kind ID 4 also starts bandwidth measurement 3 on the message
                // sender's manager before the reply is built.
                if (resource.getKindID() == 4)
                {
                    context.getChord().getMessageSender().getBandwidthManager().startMeasurement(3);
                }
                
                response = createOkResponse(request, context);
                
                if (logger.getLevel() >= 6)
                {
                    logger.debug("ChordStateActive.receiveLookupObject( ): A resource record with the specified ID was found:\n." + resource.toString());
                    logger.debug("ChordStateActive.receiveLookupObject( ): A 200 Ok response will be returned.");
                }
                
                // Sending the respective resource object.
                ResourceObject responseObject = new ResourceObject(0,
                                                                   true,
                                                                   (short) resource.getKindID(),
                                                                   resource.getResourceID().getBytes(),
                                                                   resource.getBytes(),
                                                                   20);
                int responseCode = 200;
                response.resourceObjects.addElement(responseObject);
            }
        }
        
        // logLookupResponse can add a peer info to the response, so it runs before sendMessage;
        // without the flag, only a plain notice is shown, and only outside simulation.
        if (useResNameInLookups)
        {
            logLookupResponse(request, response, context);
        }
        else
        {
            if (!context.getConfig().isSimulation())
            {
                context.getChord().showMessage("Generated an answer to a P2PP LookupObject request.");
            }
        }
        
        sendMessage(response, context);
        
        context.getLogger().debug("Exiting method ChordStateActive.receiveLookupObject( ).");
    }
    
    /**
     * Runs before the response is sent. It copies the request's second peer info into the response
     * when the request holds more than one, then reports the response code with the request's
     * unhashed ID. A 200 goes to showSecretText and any other code to showInfo, both labelled with
     * this state's name.
     */
    private void logLookupResponse(P2ppMessage request, P2ppMessage response, StateContext context)
    {
        short responseCode = response.commonHeader.responseCode();
        
        // Copying the second peer info of the request into the response.
        if (request.peerInfos.size() > 1)
        {
            response.peerInfos.addElement(request.peerInfos.elementAt(1));
        }
        
        if (responseCode == 200)
        {
            context.getChord().showSecretText("Sent a " + responseCode + " response to a P2PP lookup for '" + 
                               ChordUtils.getUnhashedIdString(request) + "'", toString());
        }
        else
        {
            context.getChord().showInfo("Sent a " + responseCode + " response " + 
                                        "to a P2PP lookup for '" + 
                                        ChordUtils.getUnhashedIdString(request) + "'", toString());
        }
    }

    /**
     * Handles a Connect request.
     * 
     * @param request  A Connect request.
     */
    @Override
    public void handleConnect(P2ppMessage request, StateContext context)
    {
        // Connect handling is entirely in the inherited handleConnectReception.
        handleConnectReception(request, context);
    }

    /**
     * Handles an Attach request.
     *
     * @param request  An Attach request.
     */
    @Override
    public void handleAttach(P2ppMessage request, StateContext context)
    {
        // Attach requests, like their responses in handleMessage, are handled by the context's
        // routing table.
        context.getRoutingTable().handleAttach(request, context);
    }

    /**
     * Handles an AppAttach request.
     *
     * @param request  An AppAttach request.
     */
    @Override
    public void handleAppAttach(P2ppMessage request, StateContext context)
    {
        // AppAttach requests go to the routing table, matching how their responses are routed.
        context.getRoutingTable().handleAppAttach(request, context);
    }
    
    /**
     * Handles a KeepAlive request.
     * 
     * @param request  A KeepAlive request.
     */
    @Override
    public void handleKeepAlive(P2ppMessage request, StateContext context)
    {
        // Incoming KeepAlives are answered by the inherited handleKeepAliveReception; the outgoing
        // ones come from usesIceOrTurn.
        handleKeepAliveReception(request, context);        
    }
    
    /**
     * CheckFinger requests are answered by the inherited handleNeighborQuery.
     */
    @Override
    public void handleCheckFinger(P2ppMessage message, StateContext context)
    {
        handleNeighborQuery(message, context);
    }

    /* Sends a KeepAlive request to the predecessor. */
    protected void usesIceOrTurn(StateContext context)
    {
        // Runs on timeout event 2. With no predecessor the cycle is skipped and nothing is sent.
        // Otherwise a type-5 request with an Expires set to the check-predecessor interval is
        // recorded in the route cache against the predecessor, then sent. Any send result other
        // than 1 counts as failure.
        Peer predecessor = context.getChord().getFingerTable().getPredecessor();
            
        if (predecessor == null)
        {
            context.getLogger().log("ChordStateActive.handleCheckPredecessorTimeout( ): " +
                               "Predecessor is NULL, so this check_predecessor cycle will be cancelled.", 4);
            return;
        }
        
        P2ppMessage keepAlive = new P2ppMessage(0, true, 5);
        
        PeerInfo localPeerInfo = ChordUtils.createLocalPeerInfo(context);
        keepAlive.peerInfos.addElement(localPeerInfo);
        
        // Setting the check interval into the expires object.
        int livenessPeriod = context.getChord().getCheckPredecessorInterval();
        keepAlive.expires = new Expires(0, livenessPeriod);
        
        // The successor table is added only when ChordFlags 3 and 4 are both set; with either flag
        // clear, the KeepAlive carries just the peer info and Expires.
        if (ChordFlags.getInstance().isSet(3) && ChordFlags.getInstance().isSet(4))
        {
            ChordUtils.addSuccessorTable(context, keepAlive);
        }
        
        ChordUtils.ignoreMessage(context, keepAlive);
        
        // The route cache entry is added before sending, so it already exists when the send result
        // comes back.
        context.getChord().getRouteCache().add(keepAlive, predecessor);
        
        context.setPeer(predecessor);
        
        context.setSequence(0);
        
        SendResult sendResult = context.getChord().getTransport().send(keepAlive, predecessor, true);
        
        // On failure the predecessor's HIP support entry is removed and routeToPeer is called for
        // its ID. Event 29 is then sent to the state machine; the messages shown report that the
        // non-responding predecessor was removed.
        if (sendResult.getResult() != 1)
        {
            context.getLogger().log("ChordStateActive.handleCheckPredecessorTimeout( ): " +
                               "Sending of KeepAlive request failed.", 2);
            context.getChord().showMessage("Sending of KeepAlive to predecessor failed!");
            
            context.getHipSupport().remove(predecessor.getPeerID());
            
            context.getChord().routeToPeer(predecessor.getPeerID(), context, true);
            
            context.getChord().showMessage("A non-responding first predecessor was removed.");
            
            context.getStateMachine().handleEvent(29);
        }
    }

    /**
     * Sends a Stabilize request.
     */
    protected void handleJoinTimeout(StateContext context)
    {
        // Runs on timeout event 1; stabilization itself is done by StabilizeSender with the shared
        // context.
        StabilizeSender.sendStabilize(context);
    }

    /**
     * Runs on timeout event 3. The routing table picks the finger to refresh, and a type-6 lookup
     * for that finger's start ID is sent to the remote peer the table returns for that ID. If no
     * peer is returned, nothing is sent. If the peer returned has the local peer's ID, a
     * RuntimeException is thrown instead of sending.
     */
    protected void handleFixFingersTimeout(StateContext context)
    {        
        ChordRoutingTable routingTable = context.getChord().getFingerTable();
        
        Finger finger = routingTable.getFinger(context);
        
        P2ppMessage lookup = new P2ppMessage(0, true, 6);
        PeerInfo localPeerInfo = ChordUtils.createLocalPeerInfo(context);
        lookup.peerInfos.addElement(localPeerInfo);
        
        // The lookup carries the finger's start ID and the overlay's hash length, so it searches
        // for the peer responsible for that point on the ring.
        lookup.pLookup = new PLookup(0,
                                    1,
                                    false,
                                    finger.getStart().getBytes(),
                                    null,
                                    context.getChord().getOverlayData().getHashAlgorithmLength());
        
        ChordUtils.ignoreMessage(context, lookup);
        
        Peer peer = routingTable.findRemotePeerResponsibleFor(finger.getStart(), context, 6);
        if (peer == null)
        {
            if (context.getLogger().getLevel() >= 4)
            {
                context.getLogger().notice("ChordStateActive.handleFixFingersTimeout( ): " +
                                      "Couldn't find the closest peer for ID " + 
                                      finger.getStart().toString() + ".");
            }
            
            return;
        }
        
        // The context's peer and sequence are already set when the self-send check below throws,
        // so a thrown exception leaves them pointing at the local peer.
        context.setPeer(peer);
        context.setSequence(0);
        
        if (peer.getPeerID().compareTo(context.getChord().getLocalPeer().getPeerID()) == 0)
        {
            throw new RuntimeException("ChordStateActive.handleFixFingersTimeout( ): " +
                                       "ERROR: The local peer is trying to send a PeerLookup " +
                                       "request to itself!");
        }
        
        SendResult sendResult = context.getChord().getTransport().send(lookup, peer, true);
        // The transaction ID from the send is paired with the finger index; for example,
        // transaction 42 sent for finger 5 is recorded as a pending lookup for index 5.
        routingTable.getFingerTable().addPendingLookup(sendResult.getTransactionID(), finger.getIndex());
    }

    /**
     * Restarts the maintenance measurements.
     * 
     * @param context
     */
    private void resetMaintenance(StateContext context)
    {
        // Runs on timeout event 8 and restarts measurements 0 and 1, in that order.
        context.getMeasurements().restart(context, (byte) 0);
        context.getMeasurements().restart(context, (byte) 1);
    }
    
    /**
     * RemoveObject processing is in the inherited processRemoveObject.
     */
    @Override
    public void handleRemoveObject(P2ppMessage request, StateContext context)
    {
        context.getLogger().log("Entering method ChordStateActive.receiveRemoveObject( )", 6);
        
        processRemoveObject(request, context);

        context.getLogger().log("Exiting method ChordStateActive.receiveRemoveObject( )", 6);        
    }
    
    /**
     * RemoveReplica processing is in the inherited processRemoveReplica.
     */
    @Override
    public void handleRemoveReplica(P2ppMessage request, StateContext context)
    {
        context.getLogger().log("Entering method ChordStateActive.receiveRemoveReplica( )", 6);
        
        processRemoveReplica(request, context);

        context.getLogger().log("Exiting method ChordStateActive.receiveRemoveReplica( )", 6);        
    }

    /**
     * With DNS-based bootstrap discovery enabled, receiving a Bootstrap turns on bootstrapMode in
     * the shared config before the inherited handling. From then on, sendPeriodicBootstrap stops
     * sending periodic Bootstraps.
     */
    @Override
    public void handleBootstrap(P2ppMessage request, StateContext context)
    {
        ConfigData config = context.getConfig();
        
        // With DNS based bootstrap peer discovery, the bootstrap mode is switched on.
        if (config.getBooleanProperty("dnsBasedBPDiscovery") &&
            !config.getBooleanProperty("bootstrapMode"))
        {
             context.getLogger().info("ChordStateActive.receiveBootstrap( ): " +
                                   "Setting the BOOTSTRAP_MODE flag to true.");
             config.setProperty("bootstrapMode", true);
        }
        
        super.handleBootstrap(request, context);
    }
    
    /**
     * Answers with a random stored record of the kind named in the RLookup: 200 with one resource
     * object when one exists, 404 when none does. A request without an RLookup gets no reply at
     * all, only an error log.
     */
    @Override
    public void handleBubbleStorm(P2ppMessage request, StateContext context)
    {
        Logger logger = context.getLogger();

        logger.enter("ChordStateActive.receiveBubbleStorm( ).");
        
        ChordData chord = context.getChord();
        
        RLookup lookupObject = request.getRLookup();
        
        if (lookupObject == null)
        {
            logger.error("ChordStateActive.receiveBubbleStorm( ): The received BubbleStorm " +
                    "request does not contain an RLookup object!");
            return;
        }
        
        ResourceRecord res = chord.getResourceRecordTable().getRandomElement(lookupObject.getKind());

        P2ppMessage response;
        if (res != null)
        {
            if (logger.getLevel() >= 5)
            {
                logger.info("ChordStateActive.receiveBubbleStorm( ): A resource record of kind '" + ResourceRecord.kindToStr(lookupObject.getKind()) + "' will be returned.");
            }
            
            // The object's kind is taken from the request's RLookup rather than the record, and
            // getRandomElement was asked for that same kind.
            ResourceObject ro = new ResourceObject(0,
                                                   true,
                                                   (short) lookupObject.getKind(),
                                                   res.getResourceID().getBytes(),
                                                   res.getBytes(),
                                                   20);
            
            response = ChordState.createOkResponse(request, context);
            response.resourceObjects.addElement(ro);
        }
        else
        {
            logger.info("ChordStateActive.receiveBubbleStorm( ): No resource record with kind '" +
                    ResourceRecord.kindToStr(lookupObject.getKind()) + "' was found.");
            
            response = ChordUtils.createResponse(request, 404, context);
        }
        
        sendMessage(response, context);
        
        logger.exit("ChordStateActive.receiveBubbleStorm( ).");
    }
    

    /**
     * Sends the prepared request to the peer already stored in the context, so callers must set
     * the context's peer first. A result of 1 moves the chord to state 8; anything else shows a
     * failure and resets maintenance through UserDeregistrationState.
     */
    @Override
    public void sendRemoveObject2(P2ppMessage request, StateContext context)
    {
        context.getLogger().log("Entering method ChordStateActive.sendRemoveObject( )", 6);
        
        SendResult sendResult = context.getChord().getTransport().send(request, context.getPeer(), true);

        if (sendResult.getResult() == 1)
        {
            context.getChord().setState(8);
        }
        else
        {
            context.getLogger().log("ChordStateActive.sendRemoveObject( ): Could not send a RemoveObject " +
                             "request, so skipping user deregistration.", 2);
            
            context.getChord().showMessage("User de-registration failed (send failed)");
            
            UserDeregistrationState.resetMaintenance(context);
        }
        
        context.getLogger().log("Exiting method ChordStateActive.sendRemoveObject( )", 6);        
    }

    /**
     * Reacts only to failed sends of type 3, by building a 496 response from the failed message
     * itself and sending it. Type 21 failures are ignored on purpose, and any other type is logged
     * at level 6 with its name.
     */
    @Override
    public void handleSendError(P2ppMessage message,
                                Peer badPeer,
                                StateContext context)
    {
        short requestType = message.commonHeader.requestType();
        
        switch (requestType)
        {
            case 3:
                context.getLogger().log("ChordStateActive.receiveSendError( ): Sending of a " +
                        "Join request failed.", 2);
                
                P2ppMessage response = ChordUtils.createResponse(message, 496, context);
                sendMessage(response, context);
                break;
            case 21:
                break;
            default:
                context.getLogger().log("ChordStateActive.receiveSendError( ): Implementation of " + 
                                      P2ppUtils.getMessageName(requestType) + " request send error " +
                                      "is missing.", 6);
                break;
        }
    }

    /**
     * Maps timer events to actions: 1 stabilize, 2 KeepAlive to the predecessor, 3 fix a finger, 8
     * restart measurements, 12 registration timeout through the message factory, 13 periodic
     * bootstrap. Events 11, 15 and 16 are ignored, and any other value is logged as an error.
     */
    @Override
    public void handleTimeout(int event, StateContext context)
    {
        switch (event)
        {
            case 1:
                handleJoinTimeout(context);
                break;
            case 2:
                usesIceOrTurn(context);
                break;
            case 3:
                handleFixFingersTimeout(context);
                break;
            case 8:
                resetMaintenance(context);
                break;
            case 11:
            case 15:
            case 16:
                break;
            case 12:
                context.getMessageFactory().handleRegistrationTimeout(context);
                break;
            case 13:
                sendPeriodicBootstrap(context);
                break;
            default:
                context.getLogger().error("ChordStateActive.receiveTimeout( ): " +
                                   "unknown timeout event type: " + event);
                break;
        }   
    }
    
    /** 
     * Sends a periodic Bootstrap request if the bootstrap mode is on.
     */
    private void sendPeriodicBootstrap(StateContext context)
    {
        // Runs on timeout event 13. It reads bootstrapMode on each call, so turning the mode on in
        // handleBootstrap takes effect at the next timeout.
        context.getLogger().enter("ChordStateActive.sendPeriodicBootstrap( )");
        ConfigData config = context.getConfig();
        
        boolean bootstrapMode = config.getBooleanProperty("bootstrapMode");
        // The periodic Bootstrap is sent to the configured p2pOverlay host on the local port
        // number, using the local transport protocol. Nothing is sent when bootstrap mode is on.
        if (!bootstrapMode)
        {
            ChordData chord = context.getChord();
            
            PeerInfo localPeerInfo = ChordUtils.createLocalPeerInfo(context);
            
            P2ppMessage bootstrap = new P2ppMessage(0, true, 2);
            bootstrap.peerInfos.addElement(localPeerInfo);
            
            IPEndpoint destinationEndPoint = new IPEndpoint(config.getProperty("p2pOverlay"),
                                                 config.getIntProperty("localPort"),
                                                 config.getProperty("transportProtocol"));
            
            // The receiver is built from the endpoint alone, with no peer ID, so the Bootstrap is
            // addressed only by host, port and transport.
            Peer receiver = new Peer(destinationEndPoint);
            
            if (context.getLogger().getLevel() >= 5)
            {
                context.getLogger().info("ChordStateActive.sendPeriodicBootstrap( ): Sending a " +
                                      "periodic Bootstrap message to " + destinationEndPoint.toString());
            }
            
            chord.getTransport().send(bootstrap, receiver, true);
        }
        else
        {
            context.getLogger().info("ChordStateActive.sendPeriodicBootstrap( ): " +
                                  "The local peer is the bootstrap peer, so not sending a periodic " +
                                  "Bootstrap request. BOOTSTRAP_MODE: " + bootstrapMode);
        }

        context.getLogger().exit("ChordStateActive.sendPeriodicBootstrap( )");        
    }
    
    @Override
    public void handleRedirResult(RedirResult redirResult, StateContext context)
    {
        // Only HandledRedirResult instances reach the handler; the short-circuit keeps other
        // result types from calling it. A true return fires DHT event 32.
        Logger logger = context.getLogger();
        
        logger.enter("ChordStateActive.receiveRedirResult( )");
        
        ChordData chord = context.getChord();
        
        if (redirResult instanceof HandledRedirResult && redirHandler.receiveRedirResult(context, redirResult))
        {
            chord.fireDhtEvent(new DHTEvent(32));
        }
        
        logger.exit("ChordStateActive.receiveRedirResult( )");
    }
    
    // Handles the received Tunnel request and sends a response to it.
    @Override
    public void handleTunnel(P2ppMessage message, StateContext context)
    {
        // The application listener builds the answer: the bytes it returns become a type-1
        // Payload, while null sends the 200 Ok with no payload. The response code is 200 in every
        // case.
        Logger logger = context.getLogger();
    	logger.enter("ChordStateActive.receiveTunnel( )");
    	
    	byte[] payloadBytes = context.getChord().getTransport().getApplicationListener().onTunnelRequest(message);
        P2ppMessage response = ChordState.createOkResponse(message, context);
        if (payloadBytes != null)
        {
        	Payload payload = new Payload(1, payloadBytes);
        	response.setPayload(payload);
        }
        
    	sendMessage(response, context);

        logger.exit("ChordStateActive.receiveTunnel( )");
    }

    /**
     * The name returned here, "Active", is also the label this class passes to showTextWithLevel,
     * showSecretText and showInfo.
     */
    @Override
    public String toString()
    {
        return "Active";
    }
}
