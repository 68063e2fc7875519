/*
 * Runs the request, response and timer handling of a Chord peer that has joined the overlay.
 * processMessage sorts each received response by request type and passes it to a handler in this
 * class, the superclass, the ICE core, PNS, strong stabilization or the DHT core. The receiveX
 * methods answer incoming requests, and receiveTimeout turns numbered timer events into stabilize,
 * fix-fingers, check-predecessor, self-lookup, bootstrap and crawler actions. All shared state is
 * reached through the ChordStateContext argument. Outgoing requests first set the context's
 * destination and direction, then call the core's sendRequest. A recursive Join follows a fixed
 * order: respond, send tables, adopt the joiner as predecessor, then hand over the resources it
 * now owns.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.Payload;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RLookup;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.RoutingTable;
import com.ericsson.p2psip.redir.RedirGetResult;
import com.ericsson.p2psip.redir.RedirResult;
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
 * This class houses the front-end methods which were left
 * unimplemented in the superclass.
 *
 */
public class ChordStateActive extends ChordState
{
    
    /**
     * Helper consulted by receiveRedirResult to decide whether a REDIR get result should be
     * reported to the application; created once per state instance in the constructor.
     */
    private SrvDscUtils srvDscUtils;
    int fixFingerPendCount = 0;
   
    /**
     * Creates this instance's own SrvDscUtils, so receiveRedirResult never finds the helper null.
     */
    public ChordStateActive () {
       srvDscUtils = new SrvDscUtils();
    }
    
    /**
     * Entry point for responses received in the Active state. The type in the common header picks
     * the handler. Responses that need no action (Update, Replicate, crawler error, probe,
     * Transfer_FH) are only logged or ignored. A type with no matching branch produces a level-2
     * warning rather than an exception.
     */
    public void processMessage (P2ppMessage p2ppMessage, ChordStateContext stateContext)
    {
        P2pSipLogger logger = stateContext.getLogger();

        // Requests are not handled here. Any message that is neither a response nor a response
        // acknowledgement is logged and dropped, and nothing is sent back.
        if (!p2ppMessage.isResponse() && !p2ppMessage.isResponseAck()) {
            stateContext.getLogger().warning("ChordStateActive.processMessage( ): The message is neither response or responseACK. Message: " +  p2ppMessage.getRequestTypeAsStr() + " " + p2ppMessage.getReqOrRespString());
            return;
        }
        
        // The chained if/else compares this type against each request constant in turn, so the
        // first matching branch is the only one that runs.
        short reqType = p2ppMessage.commonHeader.requestType();
        
        if (reqType == P2ppConstants.TRANSFER) {
            handleTransferRespReception (p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.UPDATE) {
            stateContext.getLogger().log("ChordStateActive.processMessage( ): An Update response was received. Nothing is done.", 6);
        } else if (reqType == P2ppConstants.EXCHANGE_TABLE) {
            handleExchangeTableRespReception(p2ppMessage, stateContext);
            // The routing table is turned into a string only when the log level is 6 or higher, so
            // building that text costs nothing at lower levels.
            if (stateContext.getLogger().checkLevel() >= 6)
                stateContext.getLogger().dev("ChordStateActive.processMessage( ): Chord routing table:\n" + stateContext.getChordData().getRoutingTable().toString());
        } else if (reqType == P2ppConstants.CONNECT) {
            stateContext.getLogger().log("ChordStateActive.processMessage( ): A Connect response was received.", 6);
            // Connect responses are handled in the superclass's receiveConnectResponse, not by the
            // ICE core, unlike Attach and AppAttach below.
            receiveConnectResponse (p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.ATTACH) {
            stateContext.getLogger().log("ChordStateActive.processMessage( ): An Attach response was received.", 6);
            stateContext.getIceCore().receiveAttachResponse(p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.APP_ATTACH) {
            stateContext.getLogger().log("ChordStateActive.processMessage( ): An AppAttach response was received.", 6);
            stateContext.getIceCore().receiveAppAttachResponse(p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.LOOKUP_PEER) {
            handleLookupPeerRespReception (p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.SELF_LOOKUP) {
            // SelfLookup responses belong to strong stabilization, which also issues the self
            // lookups when receiveTimeout gets timer type 12.
            stateContext.getStrongStab().processSelfLookupResponse(p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.GET_PREDECESSOR) {
            handleGetPredecessorRespReception (p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.LOOKUP_OBJECT) {
            stateContext.getLogger().log("ChordStateActive.processMessage( ): A LookupObject response was received. Informing upper layers.", 6);
            // LookupObject results are passed up through the core so the layer that issued the
            // lookup can complete it.
            stateContext.getChordData().getCore().lookupResponseReceived(p2ppMessage);
        } else if (reqType == P2ppConstants.KEEP_ALIVE) {
            handleKeepAliveRespReception (p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.REPLICATE) {
            stateContext.getLogger().log("ChordStateActive.processMessage( ): A Replicate response was received. Nothing is done.", 6);
        } else if (reqType == P2ppConstants.PING) {
            // Ping and CheckFinger responses both feed the PNS component.
            stateContext.getPNS().handlePingRespReception(p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.CHECK_FINGER) {
            stateContext.getPNS().handleCheckFingerRespReception(p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.BOOTSTRAP) {
            // Bootstrap responses include those to the periodic requests sent by
            // sendPeriodicBootstrap.
            handleBootstrapResponseReception (p2ppMessage, stateContext);
        } else if (reqType == P2ppConstants.CRAWLER_ERROR || reqType == P2ppConstants.PROBE || reqType == P2ppConstants.TRANSFER_FH) {
            // Nothing is done for these responses
        } else if (reqType == P2ppConstants.PUBLISH) {
            stateContext.getLogger().debug("ChordStateActive.processMessage( ): A Publish response was received. Informing Chord.");
            // Publish, MultihopPing, Tunnel and RemoveObject responses are all passed on to the
            // DHT object held by the core.
            stateContext.getChordData().getCore().getDHT().publishResponseReceived(p2ppMessage);
        } else if (reqType == P2ppConstants.MULTIHOP_PING) {
            stateContext.getChordData().getCore().getDHT().multihopPingResponseReceived (p2ppMessage);
        } else if (reqType == P2ppConstants.TUNNEL) {
            logger.debug("ChordStateActive.processMessage( ): A Tunnel response was received.");             
            stateContext.getChordData().getCore().getDHT().tunnelResponseReceived (p2ppMessage);
        } else if (reqType == P2ppConstants.REMOVE_OBJECT) {
            stateContext.getLogger().log("ChordStateActive.processMessage( ): A RemoveObject response was received. Informing upper layers.", 6);
            stateContext.getChordData().getCore().getDHT().removeResponseReceived(p2ppMessage);
        } else {
            // Level-2 warning for any response type not covered above; the message is otherwise
            // dropped.
            stateContext.getLogger().log("ChordStateActive.processMessage( ): WARNING: No processing implemented for a " + p2ppMessage.commonHeader.requestType() + " response.", 2);
        }
    }
    
    /**
     * Creates the response to a received Join request.
     */
    private P2ppMessage createJoinResponse (P2ppMessage join, ChordStateContext stateContext, Peer jp)
    {
        // The Join response is the generic success response built by the inherited createResponse;
        // nothing Join-specific is added to it here.
        P2ppMessage response = this.createResponse (join, stateContext);
        
        return response;
    }
    
    /**
     * Creates the P2P++ Update request sent after a Join request. It contains
     * the routing table, predecessor table and successor table of the local peer.
     * 
     * @param externalContact 
     *         The joining peer, used for the predecessor table.
     */
    private P2ppMessage createExchangeTableOnJoin(Peer externalContact, ChordStateContext stateContext) 
    {
        // The table exchange sent after a Join uses the UPDATE request type. The joiner's response
        // to it reaches processMessage's UPDATE branch, where it is only logged.
        P2ppMessage exchangeTable = new P2ppMessage(0, true, P2ppConstants.UPDATE);
        
        // Add our own address information
        PeerInfo pi = ChordUtils.createPeerInfoWithAddress(stateContext);
        // The local PeerInfo goes in first, so the receiver learns the sender's own address before
        // reading the tables.
        exchangeTable.peerInfos.addElement(pi);
        
        // Fingers can contain null slots. The loop below copies only non-null entries. For
        // example, with five slots of which two are null, the RoutingTable carries three PeerInfo
        // entries.
        Vector fingers = stateContext.getChordData().getRoutingTable().getFingers(stateContext);
        
        Vector peerInfos = new Vector();
        
        // Create the routing table for the Update request
        for (int i = 0 ; i < fingers.size() ; i++)
        {
            Peer peer = (Peer)fingers.elementAt(i);
            
            if (peer != null)
                peerInfos.addElement(new PeerInfo(peer, stateContext.getConfigData()));
        }
        
        // The finger list is wrapped into the message's routing table. The predecessor and
        // successor tables are then appended by ChordUtils, and the externalContact argument is
        // passed to the predecessor-table helper.
        exchangeTable.routingTable = new RoutingTable (0, peerInfos);
        
        stateContext.getLogger().log("ChordStateActive.createExchangeTableOnJoin( ): " + peerInfos.size() + " fingers were added to the Exchange" +
                                     "Table request.", 6);
        
        // Add the predecessor table entry
        ChordUtils.addPredecessorTableToMessage(stateContext, exchangeTable, externalContact);

        // Add the successor table list
        ChordUtils.addSuccessorTableToMessage(stateContext, exchangeTable);

        // Returns the request unsent; sendUpdateToJP addresses and sends it.
        return exchangeTable;
    }
    
    /**
     * Creates and sends the P2P++ Update request which is sent after receiving a Join request from
     * a JP. 
     * 
     * @param stateContext
     * @param query The Join request which was received from the JP.
     * @param jp
     */
    private void sendUpdateToJP (ChordStateContext stateContext, P2ppMessage query, Peer jp)
    {
        // Set the Hit resolver entry used with HIP
        if (stateContext.getConfigData().getBooleanProperty("useHIP") && stateContext.getConfigData().isTransportTCP())
        {
            // Runs only when HIP is enabled and the transport is TCP. It maps the sender's HIT,
            // derived from its peer ID, to its IP endpoint, and this happens before the Update is
            // sent to that peer.
            Peer sender = ChordUtils.getSender (query, stateContext);
        
            Hit sendersHit = sender.getPeerID().peerIDToHit();            
            stateContext.getLogger().info("ChordStateActive.receiveJoin( ): Setting a HIP resolver entry: " + sendersHit.toString() + " -> " + sender.getIpEndpoint().toStringWithoutTransport());
            Hip.getInstance().setResolverEntry(sendersHit, sender.getIpEndpoint());
        }
        
        stateContext.getLogger().log("ChordStateActive.receiveJoin( ): An Update request will be sent to the joining peer.", 4);
        // Create the Update to send
        P2ppMessage update = createExchangeTableOnJoin (jp, stateContext);
        // The destination and direction are stored on the shared context before sendRequest, as
        // every other outgoing request in this class does.
        stateContext.setDestination(jp);
        stateContext.setMessageDirection(0);        
        // The Update goes straight to the joining peer, not through routing.
        stateContext.getChordData().getCore().sendRequest (update, jp, true);        
    }
    
    /**
     * Handles a non-recursive Join (P bit clear). The sender is answered and recorded in the
     * client table but is not placed in the ring: predecessors, successors and resources are left
     * unchanged.
     */
    private void receiveJoinFromClient (P2ppMessage join, ChordStateContext stateContext)
    {
        P2pSipLogger logger = stateContext.getLogger();
        logger.enter("ChordStateActive.receiveJoinFromClient( )");

        ChordData data = stateContext.getChordData();
        Peer client = ChordUtils.getSender (join, stateContext);
        // The transport comes from the transportProtocol property and is compared to "tcp" without
        // regard to case. Any other value counts as non-TCP and triggers the pending-attach
        // address lookup below.
        String clientTransport = data.getConfigData().getProperty("transportProtocol");
        boolean isTCP = clientTransport.equalsIgnoreCase("tcp");
        // Make sure that the client address is known when TCP is not used
        if (!isTCP)
            stateContext.getIceCore().getAddressFromPendingAttachTable(client, stateContext, join, 1);
        
        // The response is sent before the client is added to the table, so a failed or slow send
        // does not stop the client from being recorded.
        P2ppMessage response = createJoinResponse (join, stateContext, client);
        
        sendResponse (response, stateContext);

        if (logger.checkLevel() >= 5)
            logger.debug ("Received a Join from " + client.toStringWithoutPeerID() + ".");
        
        // The client is appended without checking for duplicates, so a client that joins twice
        // appears twice.
        data.getClientTable().addElement (client);
        
        logger.exit("ChordStateActive.receiveJoinFromClient( )");
    }
    
    /**
     * Join for Chord.
     */
    public void receiveJoin (P2ppMessage request, ChordStateContext stateContext) 
    {
        // Handles a Join. A Join without the P bit goes to receiveJoinFromClient. Otherwise the
        // sender is checked, answered, sent the local tables, made the first predecessor, and
        // given the resource records in its new range.
        P2pSipLogger logger = stateContext.getLogger();
        logger.log ("Entering method ChordStateActive.receiveJoin( ).", 6);
        ConfigData cfgData = stateContext.getConfigData();        
        ChordData data = stateContext.getChordData();
        
        // Check if the received Join is recursive or not
        if (request.getCommonHeader().getPBit() == false) {
            // Client Joins end here; none of the ring-update steps below apply to them.
            receiveJoinFromClient (request, stateContext);
            return;
        }
        
        // Get a pointer to the local peer's routing table
        ChordRoutingTable crt = data.getRoutingTable();
        
        // Determine the address of the sender
        Peer newPredecessor = ChordUtils.getSender (request, stateContext);
        
        // Make sure that the address is known (for ICE). In case the Join was received
        // through a reliable transport, this is not necessary.
        PendingPeer pendPeer = stateContext.getIceCore().getAddressFromPendingAttachTable(newPredecessor, stateContext, request, 1);
        // On an unreliable transport, the sender must already be in the ICE pending attach table.
        // If it is not, the Join is dropped without any response.
        if (cfgData.isUnreliableTransport() && pendPeer == null) {
            logger.warning("ChordStateActive.receiveJoin( ): The sender of the Join was not found from the pending attach table!");
            return;
        }
        
        // The previous predecessor is read before setFirstPredecessor replaces it. It becomes the
        // lower bound of the resource range handed to the joining peer.
        Peer oldPredecessor = crt.getPredecessor();
        
            // Without ICE, the Join must carry the sender's IP endpoint. If it is missing, a
            // BAD_REQUEST response is returned and the ring is left unchanged.
            if (!cfgData.getBooleanProperty("useICE") && newPredecessor.getIpEndpoint() == null)
            {
                stateContext.getLogger().log("ChordStateActive.receiveJoin( ): WARNING: The predecessor's address was not included in the Join request.", 2);
                P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.BAD_REQUEST, stateContext);
                sendResponse (response, stateContext);
                return;
            }
        
        // Show the table for debugging
        if (stateContext.getLogger().checkLevel() >= 6)
            stateContext.getLogger().log("ChordStateActive.receiveJoin( ): Chord routing table:\n" + crt.toString(), 6);

        // Create and send a P2P++ Join response

        P2ppMessage response = createJoinResponse (request, stateContext, newPredecessor);

        // The Join response goes out before the Update, the predecessor change and the Transfer,
        // so the joiner hears its Join accepted first.
        sendResponse (response, stateContext);
            
        if (logger.checkLevel() >= 4)
            data.showText("Received a Join from " + newPredecessor.toStringWithoutPeerID() + ".",
                    4, toString());

        // Send an P2P++ Update request to the JP with information about this peer
        sendUpdateToJP (stateContext, request, newPredecessor);
        
        // Both neighbours being null means the local peer was alone in the overlay. The joiner
        // then becomes successor as well as predecessor, closing a two-peer ring.
        if (crt.getPredecessor() == null && crt.getSuccessor() == null)
        {
            stateContext.getLogger().log("ChordStateActive.receiveJoin( ): The local peer was the first peer in the overlay, so the JP becomes its predecessor and successor.", 4);

            // The successor is set before the predecessor, so the one-peer case is detected from
            // the table state before the joiner is added.
            crt.setFirstSuccessor(newPredecessor, stateContext);
        }
        
        // The JP becomes the new first predecessor
        crt.setFirstPredecessor(newPredecessor, stateContext);

        // Do the resource transfer
        transferResourcesToJoiningPeer (stateContext, newPredecessor, oldPredecessor);
        
        // Transfer ID failure history to JP if applicable
        transferFailureHistoryToJP (stateContext, newPredecessor);
        
        // Exit trace at log level 6.
        logger.log ("Exiting method ChordStateActive.receiveJoin( ).", 6);
    }

    /**
     * Intended to transfer ID/address failure history to the joining peer; currently does nothing.
     */
    private void transferFailureHistoryToJP (ChordStateContext stateContext, Peer joiningPeer)
    {
    }
    
    /**
     * 
     * Transfer a subset of this Chord peer's resource records to the JP.
     * 
     * @param stateContext
     * @param joiningPeer
     * @param oldPredecessor
     */
    private void transferResourcesToJoiningPeer (ChordStateContext stateContext, Peer joiningPeer, Peer oldPredecessor)
    {
        // Builds and sends one Transfer request to the joining peer. It carries copies of the
        // records the joiner is now responsible for, and each copied record is queued for later
        // removal from the local table.
        P2pSipLogger logger = stateContext.getLogger();
        logger.enter("ChordStateActive.transferResourcesToJoiningPeer( )");

        ChordData data = stateContext.getChordData();
        
        // Now, transfer all resource records with an ID larger than the old predecessor
        // and <= the new predecessor's ID

        P2ppMessage transfer = new P2ppMessage(0, 
                                               true, 
                                               P2ppConstants.TRANSFER);
        
            // Add our own address information
            PeerInfo pi = ChordUtils.createPeerInfoWithAddress(stateContext);
            transfer.peerInfos.addElement(pi);
        
                // Now, add the resources...
        Vector resourceObjects;
        // The local ID is used only when there is no old predecessor, as the upper bound of the
        // range that is excluded.
        PeerID myID = data.getLocalPeerData().getPeerID();
        // If the old predecessor is not null, use its ID as the starting point when
                // determining which resources to return
                if (oldPredecessor != null)
                    resourceObjects = data.getResourceObjectTable().getRecordsWithinRange(oldPredecessor.getPeerID(),
                                                                                          joiningPeer.getPeerID());
                else
                {
                    // Otherwise transfer the records that are not within the range between
                    // the joining peer and the local peer.
                    stateContext.getLogger().log("ChordStateActive.receiveJoin( ): WARNING: The predecessor is NULL, so transferring all resource records that are not within the range between the new predecessor and the local peer.", 2);

                    // With no old predecessor there is no lower bound. Every record outside the
                    // range between the joiner's ID and the local ID is transferred, which is what
                    // a previously lone peer must hand over.
                    resourceObjects = data.getResourceObjectTable().getRecordsNotWithinRange(joiningPeer.getPeerID(),
                                                                                             myID,
                                                                                             stateContext);
                }
                // An empty result is only logged; a Transfer with no resource objects is still
                // sent, so the joiner always gets the request.
                if (resourceObjects.isEmpty())
                {
                    stateContext.getLogger().log("ChordStateActive.receiveJoin( ): No resource objects to return to the joining peer.", 6);
                }
                // Each candidate record becomes one ResourceObject, carrying its kind, its
                // resource ID bytes and its value bytes.
                for (int i = 0 ; i < resourceObjects.size() ; i++)
                {
                    ResourceRecord rr = (ResourceRecord)resourceObjects.elementAt(i);

                    ResourceObject ro = new ResourceObject(0,
                                                                                                       true, 
                                                                                                       (short)rr.getKindID(), 
                                                                                                       rr.getResourceID().getBytes(), 
                                                                                                       rr.getBytes(),
                                                                                                       20);
                    // Records with an expiry time of zero or less are sent without an Expires
                    // element. Records that do expire carry their remaining lifetime instead of
                    // the original one.
                    if (rr.getExpiryTime() > 0) {
                        // For example, a remaining lifetime of 0 skips the record, while 300 adds
                        // Expires(0, 300) to it. Skipped records are neither sent nor queued for
                        // removal.
                        int remainingLifeTime = rr.getRemainingLifeTime();
                        
                        // If the record has expired, then skip adding it to the transfer message.
                        if (remainingLifeTime <= 0)
                            continue;
                        
                        ro.add(new Expires(0, remainingLifeTime));
                    }
                    transfer.resourceObjects.addElement(ro);
                    // Records are not deleted right away. Each transferred record is queued by
                    // resource ID, joiner ID and kind through addRecordToBeRemoved.
                    data.getResourceObjectTable().addRecordToBeRemoved (rr.getResourceID(), joiningPeer.getPeerID(), rr.getKindID());
                }

        // This count is resourceObjects.size(), which includes any records skipped as expired, so
        // it can be higher than the number actually placed in the message.
        logger.log ("ChordStateActive.receiveJoin( ): Sending a Transfer request with " + resourceObjects.size() + " resource records.", 4);
        data.showText("Transferring " + resourceObjects.size() + " records.");                    
        
        stateContext.setDestination (joiningPeer);
        stateContext.setMessageDirection(0);
        
        // Sent directly to the joiner, after the destination and direction are stored on the
        // context.
        stateContext.getChordData().getCore().sendRequest (transfer, joiningPeer, true);
        
        logger.exit("ChordStateActive.transferResourcesToJoiningPeer( )");
    }
    
    /**
     * Received Transfer requests share their storage logic with Replicate through
     * handleTransferOrReplicateReception; this method adds only tracing and a status line.
     */
    public void receiveTransfer (P2ppMessage transfer, ChordStateContext stateContext)
    {
        // The null check guards only the log line; the shared handler still receives the message.
        if (transfer.resourceObjects != null) {
            stateContext.getLogger().log("Entering method ChordStateActive.receiveTransfer( ): " +
                                         "The Transfer request contains " + transfer.resourceObjects.size() + " resource records.", 6);
        }
        
        handleTransferOrReplicateReception (transfer, stateContext);
        
        stateContext.getChordData().showText("Transfer done");
        
        stateContext.getLogger().log("Exiting method ChordStateActive.receiveTransfer( ).", 6);
    }

    /**
     * Replicate goes through the same handler as Transfer but, unlike receiveTransfer, shows no
     * status text.
     */
    public void receiveReplicate (P2ppMessage replicate, ChordStateContext stateContext)
    {
        stateContext.getLogger().log("Entering method ChordStateActive.receiveReplicate( ): " +
                                "The Replicate request contains " + replicate.resourceObjects.size() + " resource records.", 6);
        
        handleTransferOrReplicateReception(replicate, stateContext);
        stateContext.getLogger().log("Exiting method ChordStateActive.receiveReplicate( ).", 6);
    }

    /**
     * Leave handling is inherited; this wrapper adds entry and exit logging with the number of
     * records carried.
     */
    public void receiveLeave (P2ppMessage leave, ChordStateContext stateContext)
    {
        stateContext.getLogger().log("Entering method ChordStateActive.receiveLeave( ): " +
                                "The Leave request contains " + leave.resourceObjects.size() + " resource records.", 6);
        
        handleLeaveReception(leave, stateContext);
        stateContext.getLogger().log("Exiting method ChordStateActive.receiveLeave( ).", 6);
    }

    /**
     * PeerLookup and SelfLookup requests go to the same inherited handler, so both are answered
     * the same way in this state.
     */
    public void receiveLookupPeer (P2ppMessage lookupPeer, ChordStateContext stateContext)
    {
        stateContext.getLogger().log("Entering method ChordStateActive.receiveLookupPeer( ).", 6);
        
        handleLookupPeerOrSelfLookupReception (lookupPeer, stateContext);
        
        stateContext.getLogger().log("Exiting method ChordStateActive.receiveLookupPeer( ).", 6);
    }
    
    public void receiveSelfLookup (P2ppMessage selfLookup, ChordStateContext stateContext)
    {
        stateContext.getLogger().log("Entering method ChordStateActive.receiveSelfLookup( ).", 6);
                
        handleLookupPeerOrSelfLookupReception(selfLookup, stateContext);
        
        stateContext.getLogger().log("Exiting method ChordStateActive.receiveSelfLookup( ).", 6);
    }
    
    /**
     * Thin wrapper around the inherited GetPredecessor handler.
     */
    public void receiveGetPredecessor (P2ppMessage getPredecessor, ChordStateContext stateContext)
    {
        stateContext.getLogger().log("Entering method ChordStateActive.receiveGetPredecessor( ).", 6);
        handleGetPredecessorReception (getPredecessor, stateContext);
        stateContext.getLogger().log("Exiting method ChordStateActive.receiveGetPredecessor( ).", 6);
    }
    
    /**
     * Thin wrapper around the inherited ExchangeTable handler.
     */
    public void receiveExchangeTable (P2ppMessage exchangeTable, ChordStateContext stateContext)
    {
        stateContext.getLogger().log("Entering method ChordStateActive.receiveExchangeTable( ).", 6);
        handleExchangeTableReception (exchangeTable, stateContext);
        stateContext.getLogger().log("Exiting method ChordStateActive.receiveExchangeTable( ).", 6);
    }

    /**
     * Thin wrapper around the inherited Publish handler.
     */
    public void receivePublish (P2ppMessage publish, ChordStateContext stateContext) 
    {
        stateContext.getLogger().log("Entering method ChordStateActive.receivePublish( ).", 6);
        handlePublishReception (publish, stateContext);
        stateContext.getLogger().log("Exiting method ChordStateActive.receivePublish( ).", 6);
    }
    
    public void receiveLookupObject (P2ppMessage lookupObject, ChordStateContext stateContext)
    {
        // Answers a LookupObject request with exactly one response. It returns 400 when no
        // resource object is given, 404 when no local record matches, and otherwise a success
        // response carrying the record.
        P2pSipLogger logger = stateContext.getLogger();
        logger.log("Entering method ChordStateActive.receiveLookupObject( ).", 6);
        ResourceObject p2ppResourceObj;
        
        ResourceRecord rr;
        P2ppMessage response;
        // The useResNameInLookups property decides at the end whether the unhashed name is echoed
        // back and shown, or a plain status line is shown.
        boolean useResIDsInLookups = stateContext.getConfigData().getBooleanProperty("useResNameInLookups");
        
        //** Safety check!!!
        if (lookupObject.resourceObjects == null || lookupObject.resourceObjects.isEmpty()) {
            stateContext.getLogger().log("ChordStateActive.receiveLookupObject( ): WARNING: A LookupObject request with no resource objects was received! A 400 response will be returned.", 2);
                        int respCode = 400;
            response = ChordUtils.createResponse (lookupObject, respCode, stateContext);            
        } else // The message is not malformed...
        {        
                // Only the first resource object is used; any further objects in the request are
                // ignored.
                p2ppResourceObj = (ResourceObject)(lookupObject.resourceObjects.elementAt(0));

                PeerID resourceID = p2ppResourceObj.getResourceIDAsPeerID();

                // The record is looked up by resource ID and by the content type of the requested
                // object, so a matching ID with a different kind still gives 404.
                rr = stateContext.getChordData().getResourceObjectTable().getObject(resourceID, stateContext, p2ppResourceObj.getContentType());
                // Generate an error if no such resource record exists...
                if (rr == null)
                {
                    logger.log("ChordStateActive.receiveLookupObject( ): WARNING: No resource record with the ID specified in the LookupObject request was found. A 404 response will be returned.", 2);
                    
                    // The whole resource table is dumped only at log level 5 or higher, to help
                    // find why a lookup missed.
                    if (logger.checkLevel() >= 5) {
                        String temp = stateContext.getChordData().getResourceObjectTable().toString();
                        logger.debug("ChordStateActive.receiveLookupObject( ): Contents of the" +
                                               " resource record table:\n" + temp);
                    }
                                        int respCode = 404;
                    response = ChordUtils.createResponse (lookupObject, respCode, stateContext);
                } else // A resource record with the specified ID was found...
                {
                    // Increment the REDIR statistics counter if this is an alias resource record
                    if (rr.getKindID() == 4) {
                        // Records of kind 4 increment REDIR statistics counter 3 before the
                        // response is built.
                        stateContext.getChordData().getRedir().getStats().incrementCounter(3);
                    }
                
                    // The success response comes from the inherited createResponse; the record is
                    // then appended to its resource object list.
                    response = this.createResponse (lookupObject, stateContext);
                    if (logger.checkLevel() >= 6) {
                        logger.dev("ChordStateActive.receiveLookupObject( ): A resource record with the specified ID was found:\n." + rr.toString());
                        logger.dev("ChordStateActive.receiveLookupObject( ): A 200 Ok response will be returned.");
                    }
                    
                    //Create the resource object message
                    ResourceObject ro = new ResourceObject (0,
                                                                                                                    true,
                                                                                                                    (short)rr.getKindID(), 
                                                                                                                    rr.getResourceID().getBytes(), 
                                                                                                                    rr.getBytes(),
                                                                                                                    20);
                                        int respCode = 200;
                    // The response carries a fresh ResourceObject built from the stored record's
                    // kind, ID and value bytes.
                    response.resourceObjects.addElement(ro);  
                }
            }

        // Note: The proper way of testing for IDs used in responses is to check
        // for a parameter that indicates support of just that, since not all RELOAD
        // operations will support or need text-based IDs. However, since we are using
        // this for a specific purpose, the useResNameInLookups parameter check will work.
        // In case we need to introduce this in a wider context, we should introduce a
        // new property for ConfigData which accomplishes the same and use that here.
        if (useResIDsInLookups) {
            // Done after the response has been chosen, so the 400, 404 and success branches all
            // get the unhashed name added and shown.
            addUnhashedIDToLookupResponse (lookupObject, response, stateContext);
        } else if (!stateContext.getConfigData().isSimulation()) {
            stateContext.getChordData().showText("Generated an answer to a P2PP LookupObject request.");
        }
        
        // Exactly one response is sent whichever branch was taken.
        sendResponse (response, stateContext);
        
        stateContext.getLogger().dev("Exiting method ChordStateActive.receiveLookupObject( ).");        
    }
    
    
    /**
     * Copies the request's second PeerInfo, at index 1, into the response when the request has
     * more than one. The code that sends the request is expected to put the unhashed name there.
     * Display styling depends on the response code.
     */
    private void addUnhashedIDToLookupResponse (P2ppMessage lookupObject, P2ppMessage response, ChordStateContext stateContext) {
        int respCode = response.commonHeader.responseCode();
        
        if (lookupObject.peerInfos.size() > 1) {
            response.peerInfos.addElement (lookupObject.peerInfos.elementAt(1));
        }
        
        // OK responses are shown highlighted; others, such as the 400 or 404 built in
        // receiveLookupObject, are shown as plain text.
        if (respCode == P2ppConstants.OK) {
            stateContext.getChordData().showHighlightedText ("Sent a " + respCode + " response to a P2PP lookup for '" + 
                    ChordUtils.getUnhashedResIDFromLookupObj(lookupObject) + "'", this.toString());                
        } else {
            stateContext.getChordData().showText("Sent a " + respCode + " response " + 
                    "to a P2PP lookup for '" + ChordUtils.getUnhashedResIDFromLookupObj(lookupObject) + "'", this.toString());
        }        
    }
    
    public void receiveConnect (P2ppMessage connect, ChordStateContext stateContext)
    {
        handleConnectReception (connect, stateContext);
    }
    
    public void receiveAttach (P2ppMessage attach, ChordStateContext stateContext)
    {
        // Attach and AppAttach requests are fully handled by the ICE core, which also gets their
        // responses in processMessage.
        stateContext.getIceCore().receiveAttachRequest(attach, stateContext);
    }
    
    public void receiveAppAttach (P2ppMessage appAttach, ChordStateContext stateContext)
    {
        stateContext.getIceCore().receiveAppAttachRequest(appAttach, stateContext);
    }
    
    public void receiveKeepAlive (P2ppMessage keepAlive, ChordStateContext stateContext)
    {
        // KeepAlive requests from the successor side are handled in the superclass.
        handleKeepAliveReception (keepAlive, stateContext);
    }
    
    public void receiveCheckFinger (P2ppMessage checkFinger, ChordStateContext stateContext)
    {
        handleCheckFingerReception (checkFinger, stateContext);
    }
    
    /**
     * Sends a P2P++ KeepAlive request to this peer's predecessor if the predecessor is not null.
     * 
     */
    protected void handleCheckPredecessorTimeout (ChordStateContext stateContext)
    {
        // Run on timer type 2. Sends a KeepAlive to the first predecessor and, if the send fails,
        // drops that predecessor at once. There is no retry.
        Peer predecessor = stateContext.getChordData().getRoutingTable().getPredecessor();
        
        // With no predecessor this cycle does nothing; the timer itself is not changed here.
        if (predecessor == null)
        {
            stateContext.getLogger().log("ChordStateActive.handleCheckPredecessorTimeout( ): Predecessor is NULL, " +
                                    "so this check_predecessor cycle will be cancelled.", 4);
            return;
        }
        
        // Create the P2P++ KeepAlive request
        P2ppMessage keepAlive = new P2ppMessage(0, 
                                                                                        true,
                                                                                        P2ppConstants.KEEP_ALIVE);
            // Add our own address information
            PeerInfo pi = ChordUtils.createPeerInfoWithAddress(stateContext);
            keepAlive.peerInfos.addElement(pi);
            // Update the expires encoding
            Expires exp = new Expires (0, 
                                                                           stateContext.getChordData().getCheckPredecessorInterval());
            // The KeepAlive carries the local check-predecessor interval as its Expires value.
            keepAlive.expires = exp;
            
            // The successor table is attached only when ChordConstants boolean properties 3 and 4
            // are both true.
            if (ChordConstants.getInstance().getBooleanProperty (3) &&
                ChordConstants.getInstance().getBooleanProperty (4)) {
                ChordUtils.addSuccessorTableToMessage(stateContext, keepAlive);
            }
            
                // Adding the SelfTuningRequest object
            ChordUtils.addSelfTuningData (stateContext, keepAlive);
            // Self-tuning data, plus any self-tuning requests received earlier for this
            // predecessor, ride on the KeepAlive.
            stateContext.getChordData().getSelfTuner().addReceivedSTRsToMessage(keepAlive, predecessor);            
            
            // Send it and check if the send failed
            stateContext.setDestination (predecessor);
            stateContext.setMessageDirection(0);
            // A result code of 1 means the send succeeded; any other value is treated as a failed
            // predecessor.
            SendResult result = stateContext.getChordData().getCore().sendRequest (keepAlive, predecessor, true);

        if (result.getResult() != 1)
        {
            stateContext.getLogger().log("ChordStateActive.handleCheckPredecessorTimeout( ): Sending of KeepAlive request failed.", 2);
            stateContext.getChordData().showText("Sending of KeepAlive to predecessor failed!");
            
            // The connection is removed before the peer is removed from the Chord data, so no open
            // connection remains to a peer that is no longer in the tables.
            ConnectionManager cm = stateContext.getConnectionManager();
            cm.removeConnection (predecessor.getPeerID());
          
            stateContext.getChordData().removePeer(predecessor.getPeerID(), stateContext, true);                        
            stateContext.getChordData().showText("A non-responding first predecessor was removed.");
            
            // Measurement counter 29 counts predecessors removed this way.
            stateContext.getMeasurementData().incrementCounter(29);
        }
    }    
    
    /**
     * Handles the event of a stabilize timeout.
     */
    protected void handleStabilizeTimeout (ChordStateContext stateContext)
    {
        // Run on timer type 1; all stabilize work is done by WeakStabilization.
        WeakStabilization.initiateWeakStabilization (stateContext);
    }

    /**
     * Handles the event of a fix fingers timeout.
     */
    protected void handleFixFingersTimeout (ChordStateContext stateContext)
    {
        // Run on timer type 3. Refreshes one finger per call: the lookup is sent to the closest
        // known remote peer for the finger's start ID, and the reply is matched back through a
        // transaction-ID mapping.
        ChordRoutingTable crt = stateContext.getChordData().getRoutingTable();
                
        // Send a PeerLookup request with the next finger to fix as target to the closest preceding successor to this key
        Finger fingerToFix = crt.getNextFingerToFix(stateContext);

            // Create the PeerLookup request
            P2ppMessage lookupPeer = new P2ppMessage(0, 
                                                                                             true, 
                                                                                             P2ppConstants.LOOKUP_PEER);
                
            // Add our own address information
            PeerInfo pi = ChordUtils.createPeerInfoWithAddress(stateContext);
            // The sender's address is included so the remote peer can reply directly, because the
            // lookup is iterative.
            lookupPeer.peerInfos.addElement(pi);
                
                // Add the pLookup encoding
            lookupPeer.pLookup = new PLookup (0, 
                                                                                  1, 
                                                                              false, 
                                                                                  fingerToFix.getStart().getBytes(), 
                                                                              null,
                                                                              stateContext.getChordData().getOverlayData().getHashAlgorithmLength());
                
            // Adding the SelfTuningRequest object
            ChordUtils.addSelfTuningData (stateContext, lookupPeer);            
                
            // Identify the peer to forward the request to (the closest successor for this ID/key)
            // Note: This is an iterative lookup!
            Peer bestMatch = crt.findRemotePeerResponsibleFor (fingerToFix.getStart(), stateContext, P2ppConstants.LOOKUP_PEER);
            // When no remote peer is found the round is skipped silently except for an info log at
            // level 4 or higher; the finger is retried on a later timeout.
            if (bestMatch == null)
            {
                if (stateContext.getLogger().checkLevel() >= 4)
                    stateContext.getLogger().info("ChordStateActive.handleFixFingersTimeout( ): Couldn't find the closest peer for ID " + fingerToFix.getStart().toString() + ".");
                return;
            }
            
            // Send it
            stateContext.setDestination (bestMatch);
            stateContext.setMessageDirection(0);
            
            // Guard against sending a PeerLookup request to the local peer
            if (bestMatch.getPeerID().compareTo(stateContext.getChordData().getLocalPeerData().getPeerID()) == 0) {
                // Sending the lookup to itself is treated as an internal error. The exception is
                // not caught here and reaches whoever called receiveTimeout.
                throw new RuntimeException("ChordStateActive.handleFixFingersTimeout( ): ERROR: The local peer is trying to send a PeerLookup request to itself!");
            }
            
            // The transaction ID from this SendResult is then mapped to the finger's ID in the
            // finger table. The mapping is added after the send, so the ID exists by the time the
            // response is handled.
            SendResult sr = stateContext.getChordData().getCore().sendRequest (lookupPeer, bestMatch, true);
            
            // Add mapping entry between transaction ID and finger ID so that the response to 
            // this request can be associated with the correct finger.
            crt.getFingerTable().addTransIDToFingerIDMapping (sr.getTransactionID(), fingerToFix.getId());              
    }
    
    /**
     * Sends both kinds of DHT crawlers.
     */
    private void handleDhtCrawlerTimeout(ChordStateContext stateContext) {
        // Run on timer type 8; both crawler kinds, 0 and 1, are sent on each timeout.
        stateContext.getCrawlerHandler().sendCrawler(stateContext, (byte) 0);
        stateContext.getCrawlerHandler().sendCrawler(stateContext, (byte) 1);
    }
    
    public void receiveRemoveObject (P2ppMessage removeObject, ChordStateContext stateContext)
    {
        // Removal handling is inherited; this wrapper only traces entry and exit.
        stateContext.getLogger().log("Entering method ChordStateActive.receiveRemoveObject( )", 6);
        
        handleRemoveObjectReception (removeObject, stateContext);
        
        stateContext.getLogger().log("Exiting method ChordStateActive.receiveRemoveObject( )", 6);
    }
    
    public void receiveRemoveReplica (P2ppMessage removeReplica, ChordStateContext stateContext)
    {
        stateContext.getLogger().log("Entering method ChordStateActive.receiveRemoveReplica( )", 6);
        
        // Replica removal is likewise inherited.
        this.handleRemoveReplicaReception (removeReplica, stateContext);
        
        stateContext.getLogger().log("Exiting method ChordStateActive.receiveRemoveReplica( )", 6);
    }
    
    /**
     * When we receive a Bootstrap request in the Active state, we must set the BOOTSTRAP_MODE flag since we have discovered
     * that this peer is the Bootstrap peer. 
     */
    public void receiveBootstrap (P2ppMessage request, ChordStateContext stateContext)
    {        
        //If dnsBasedBPDiscovery is true, and the BOOTSTRAP_MODE flag is false, set the BOOTSTRAP_MODE flag to TRUE as we know that we are the BP
        ConfigData cfg = stateContext.getConfigData();        
        // Only with DNS-based bootstrap discovery: receiving a Bootstrap shows the local peer is
        // the bootstrap peer, so bootstrapMode is switched on. sendPeriodicBootstrap then stops
        // sending its periodic requests.
        if (cfg.getBooleanProperty("dnsBasedBPDiscovery") && cfg.getBooleanProperty("bootstrapMode") == false)
        {
            stateContext.getLogger().debug("ChordStateActive.receiveBootstrap( ): Setting the BOOTSTRAP_MODE flag to true.");
            cfg.setProperty("bootstrapMode", true);
        }
        
        // The superclass handles the request normally once the flag has been updated.
        super.receiveBootstrap (request, stateContext);
    }
    
    public void receiveBubbleStorm (P2ppMessage request, ChordStateContext stateContext) 
    {
        // Answers a BubbleStorm request with a random local record of the kind named in its
        // RLookup, or with 404 when the store holds none of that kind.
        P2pSipLogger logger = stateContext.getLogger();
        logger.enter("ChordStateActive.receiveBubbleStorm( ).");
        
        ChordData data = stateContext.getChordData();
        
        // Get the RLookup object from the request
        RLookup rLookup = request.getRLookup();
        
        // A request without an RLookup is logged as an error and gets no response at all.
        if (rLookup == null) {
            logger.error("ChordStateActive.receiveBubbleStorm( ): The received BubbleStorm request does not contain an RLookup object!");
            return;
        }
        
        // See if a resource record of the kind specified in the RLookup object can be found locally
        ResourceRecord rr = data.getResourceObjectTable().getRandomElement (rLookup.getKind());
        P2ppMessage response;
        // Return the resource record to the client
        if (rr != null) {
            if (logger.checkLevel() >= 5) {
                logger.debug("ChordStateActive.receiveBubbleStorm( ): A resource record of " +
                             "kind '" + ResourceRecord.kindToStr(rLookup.getKind()) + "' will be returned.");
            }
            // The kind in the returned object is taken from the RLookup rather than from the
            // record.
            ResourceObject ro = new ResourceObject (0,
                                                                                                       true, 
                                                                                                       (short)rLookup.getKind(), 
                                                                                                       rr.getResourceID().getBytes(),
                                                                                                       rr.getBytes(),
                                                                                                       20);  
            response = ChordState.createResponse(request, stateContext);
            response.resourceObjects.addElement(ro);
         // No such resource record was found...
        } else {
            logger.debug("ChordStateActive.receiveBubbleStorm( ): No resource record with kind " + 
                         "'" + ResourceRecord.kindToStr(rLookup.getKind()) + "' was found.");
            int respCode = 404;
            response = ChordUtils.createResponse(request, respCode, stateContext);
        }
        
        // One response, success or 404, is sent per valid request.
        sendResponse (response, stateContext);
        
        logger.exit("ChordStateActive.receiveBubbleStorm( ).");

    }
    
    public void sendRemoveObject (P2ppMessage removeObj, ChordStateContext stateContext)
    {
        stateContext.getLogger().log("Entering method ChordStateActive.sendRemoveObject( )", 6);
        
        // The request goes to the destination already stored on the context, so the caller must
        // set it first.
        SendResult result = stateContext.getChordData().getCore().sendRequest (removeObj, stateContext.getDestination(), true);
        if (result.getResult() == 1)
        {
            // On success the peer moves to state 8 and waits for the removal result there.
            stateContext.getChordData().setState(8);
        } 
        else
        {
            stateContext.getLogger().log("ChordStateActive.sendRemoveObject( ): Could not send a RemoveObject request, so skipping user deregistration.", 2);
            stateContext.getChordData().showText("User de-registration failed (send failed)");
            // On a send failure, user deregistration is skipped and the leave procedure starts
            // directly.
            ChordStateUserDeregistration.startLeaveProcedure(stateContext);
        }
        stateContext.getLogger().log("Exiting method ChordStateActive.sendRemoveObject( )", 6);
    }
    
    public void receiveSendError (P2ppMessage request, Peer destination, ChordStateContext stateContext)
    {
        // Reacts to a failure to forward a request. Only Join gets an answer to its originator;
        // SelfLookup is ignored, and other types are logged at level 6.
        int reqType = request.commonHeader.requestType();
        
        switch (reqType)
        {
            case P2ppConstants.JOIN:
            {
                stateContext.getLogger().log("ChordStateActive.receiveSendError( ): Sending of a Join request failed.", 2);
                
                // Create and send the error response
                P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_SEND_ERR, stateContext);
                // The original Join is answered with RESPONSE_CODE_REJECTED_SEND_ERR, so the
                // joiner learns the forward failed.
                sendResponse (response, stateContext);
                break;
            }

            case P2ppConstants.SELF_LOOKUP:
            {
                // Nothing is done for a failed SelfLookup request
                break;
            }
            
            default:
            {
                stateContext.getLogger().log("ChordStateActive.receiveSendError( ): Implementation of " +
                                        P2ppUtils.getMessageName(reqType) + " request send error is missing.", 6);
            }
        }
    }
    
    public void receiveTimeout (int timeoutType, ChordStateContext stateContext)
    {
        // Maps numbered timer events to handlers. Types 11, 15 and 16 are accepted and ignored.
        // Any other unlisted type is logged as an error rather than thrown.
        switch (timeoutType)
        {
            case 1:
            {
                handleStabilizeTimeout (stateContext);
                break;
            }

            case 3:
            {
                handleFixFingersTimeout (stateContext);
                break;
            }
            
            case 2:
            {
                handleCheckPredecessorTimeout (stateContext);
                break;
            }
            
            case 12:
            {
                // Timer type 12 lets strong stabilization send its self lookup; the reply returns
                // through processMessage's SELF_LOOKUP branch.
                stateContext.getStrongStab().doSelfLookup(stateContext);
                break;
            }
            case 13:
            {
                // Timer type 13 drives sendPeriodicBootstrap.
                sendPeriodicBootstrap (stateContext);
                break;
            }            
            case 8:
            {
                handleDhtCrawlerTimeout (stateContext);
                break;
            }
            case 11:
            case 15:
            case 16:
                break;
            default:
            {
                stateContext.getLogger().error("ChordStateActive.receiveTimeout( ): unknown timeout event type: " + timeoutType);
            }
        }
    }
    
    /**
     * Sends a periodic Bootstrap request.
     * 
     * @param stateContext
     */
    private void sendPeriodicBootstrap (ChordStateContext stateContext)
    {
        // Run on timer type 13. The Peer target is built from an endpoint alone, with no peer ID,
        // and the response is handled by handleBootstrapResponseReception in processMessage.
        stateContext.getLogger().enter("ChordStateActive.sendPeriodicBootstrap( )");
        
                ConfigData cfgData = stateContext.getConfigData();              
                // Read on every call, so a change made by receiveBootstrap takes effect at the
                // next timeout.
                boolean isBP = cfgData.getBooleanProperty("bootstrapMode");
                // The periodic Bootstrap is sent only when not in bootstrap mode. The target address is
                // built from p2pOverlay, localPort and transportProtocol.
                if (!isBP)
                {
        
                    ChordData data = stateContext.getChordData();
                    
                    // Add our own address information to the message
                    PeerInfo pi = ChordUtils.createPeerInfoWithAddress (stateContext);
                    
                    P2ppMessage bootstrap = new P2ppMessage (0, true, P2ppConstants.BOOTSTRAP);
                    bootstrap.peerInfos.addElement (pi);
                
                    // localPort serves as the port on the p2pOverlay host, so the bootstrap peer
                    // is assumed to listen on the same port number as the local peer.
                    IPEndpoint bootstrapAddr = new IPEndpoint(cfgData.getProperty("p2pOverlay"), cfgData.getIntProperty("localPort"), cfgData.getProperty("transportProtocol"));
                    Peer temp = new Peer (bootstrapAddr);
                    
                    if (stateContext.getLogger().checkLevel() >= 5) {
                        stateContext.getLogger().debug("ChordStateActive.sendPeriodicBootstrap( ): Sending a periodic Bootstrap message to " + bootstrapAddr.toString());
                    }
            
                    
                    // The send result is not examined; a failed periodic Bootstrap is simply
                    // retried at the next timeout.
                    data.getCore().sendRequest (bootstrap, temp, true);
                    
                } else {
                    // This branch runs when bootstrap mode is on.
                    stateContext.getLogger().debug("ChordStateActive.sendPeriodicBootstrap( ): The local peer is the bootstrap peer, so not sending a periodic Bootstrap request. BOOTSTRAP_MODE: " + isBP);
                }
        
        stateContext.getLogger().exit("ChordStateActive.sendPeriodicBootstrap( )");
    }

    public void receiveRedirResult (RedirResult result, ChordStateContext stateContext)
    {
        P2pSipLogger logger = stateContext.getLogger();
        logger.enter ("ChordStateActive.receiveRedirResult( )");
        
        ChordData data = stateContext.getChordData();
        
        // Only RedirGetResult is handled; other RedirResult subclasses pass through with only
        // entry and exit logging.
        if (result instanceof RedirGetResult) {
            boolean okToInformApp = this.srvDscUtils.handleRedirResult (stateContext, result);
            if (okToInformApp) {
                // DHTEvent 32 is raised only when SrvDscUtils reports that the application should
                // be told.
                data.informApplication(new DHTEvent(32));
            }
        }
        
        logger.exit ("ChordStateActive.receiveRedirResult( )");
    }
    
    public void receiveTunnel (P2ppMessage request, ChordStateContext stateContext)
    {
        P2pSipLogger logger = stateContext.getLogger();
        logger.enter ("ChordStateActive.receiveTunnel( )");
        // The tunneled request goes to the DHT core, and the bytes it returns become the response
        // payload.
        byte[] respData = stateContext.getChordData().getCore().getDHT().tunneledDataReceived (request);
        
        P2ppMessage response = this.createResponse(request, stateContext);
        // A null return still gets a success response, just with no payload; otherwise the payload
        // is created with type 1.
        if (respData != null) {
            response.setPayload (new Payload(1, respData));
        }
        sendResponse (response, stateContext);
        
        logger.exit ("ChordStateActive.receiveTunnel( )");
    }
    
    /**
     * Used as the source label passed to showText and showHighlightedText in this class.
     */
    public String toString() { return "Active"; }
}
