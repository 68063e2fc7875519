package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.ice.ConnectBufferRecord;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.ice.PendingAttachTable;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.p2ppparser.AddressInfo;
import com.ericsson.p2psip.p2ppparser.ConnectInfo;
import com.ericsson.p2psip.p2ppparser.NeighborTable;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.UnhashedID;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * This class provides methods to Chord.
 */

public class ChordUtils {

    private ChordUtils() {}

    /**
     * Returns a PeerInfo object describing the local peer.
     * @param context the ChordStateContext
     * @return the PeerInfo
    */
    public static PeerInfo createPeerInfoWithAddress(ChordStateContext context) {
        ChordData data = context.getChordData();
        // Delegates to the two-argument overload with the local peer and config held by the
        // context's ChordData.
        return createPeerInfoWithAddress(data.getLocalPeerData(), data.getConfigData());
    }

    /**
     * Returns a PeerInfo object containing the PEER-ID and AddressInfo field.
    */
    public static PeerInfo createPeerInfoWithAddress(Peer localPeerData, ConfigData cfgData) {
        // PeerInfo: Create and fill
        PeerInfo pi = new PeerInfo(0, localPeerData.getPeerID().getLength(), localPeerData.getPeerID().getBytes(), (short) localPeerData.getPeerID().getLength());

        // AddressInfo, if needed
        if (cfgData.isTransportTCP()) {
            // Under HIP the advertised endpoint is the configured relay IP with the local port,
            // not the peer's own address.
            IPEndpoint ipe = getLocalIP(localPeerData, cfgData);
            // The textual IP is converted to raw bytes here because the AddressInfo field carries
            // the address in binary form.
            byte[] ipBytes = IPEndpoint.ipStrToBytes(ipe.getIpAddress());
            AddressInfo ai = IceUtils.createNonIceAddressInfo(ipBytes, ipe.getPort(), ipe.getVersion(), ipe.getTransport());
            pi.add(ai);
        }
        // The unhashed ID is appended after any AddressInfo, so a PeerInfo may carry zero, one or
        // both extra fields depending on the two settings.
        if (cfgData.getBooleanProperty("useUnhashedIdInPeerIds")) {
            byte[] peerIdBytes = localPeerData.getUnhashedID().getBytes();
            UnhashedID uhi = new UnhashedID(1, peerIdBytes.length, peerIdBytes);
            pi.add(uhi);
        }
        return pi;
    }

    /**
     * Returns the endpoint this peer should advertise. With HIP it is a new endpoint built from
     * the "hipRelayIP" property, the local port and the local transport; otherwise it is the
     * peer's own endpoint object itself.
     */
    public static IPEndpoint getLocalIP(Peer localPeerData, ConfigData cfgData) {
        String localIP = "";
        int localServerPort = -1;

        if (cfgData.getBooleanProperty("useHIP")) {
            localServerPort = localPeerData.getIpEndpoint().getPort();
            localIP = cfgData.getProperty("hipRelayIP");
            // The returned IP version is discarded; the constructor below is relied on to work out
            // the version itself.
            IPEndpoint.getIpVersion(localIP);
            return new IPEndpoint(localIP, localServerPort, localPeerData.getIpEndpoint().getTransport());
        } else {
            return localPeerData.getIpEndpoint();
        }
    }

    /**
     * Returns a textual representation of the timer type (passed through an integer).
     */
    public static String getTimeoutName(int timeoutType) {
        // Unmapped timer types fall through to "UNKNOWN". Types 6 to 11 have no name here.
        String name = "";
        switch (timeoutType) {
            case 1:
                name = "stabilize()";
                break;
            case 2:
                name = "check_predecessor()";
                break;
            case 3:
                name = "fix_fingers()";
                break;
            case 4:
                name = "leave";
                break;
            case 5:
                name = "remove object";
                break;
            case 12:
                name = "do self-lookup";
                break;
            case 13:
                name = "poll DNS timeout";
                break;
            default:
                name = "UNKNOWN";
                break;
        } // end switch
        return name;
    }

    /**
     * Returns the sender of the message: the contents of the first Peer-Info field.
     * Returns null if the message contains no Peer-Infos.
     */
    public static Peer getSender(P2ppMessage message, ChordStateContext context) {
        // By convention the sender's Peer-Info is the first element; later Peer-Infos, such as a
        // Connect's destination, are ignored here.
        Vector peerInfos = message.peerInfos;
        Peer sender = null;
        if (peerInfos == null || peerInfos.isEmpty()) {
            P2pSipLogger.getInstance().log("ChordUtils.getSender( ): WARNING: The " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " " + message.getReqOrRespString() + " does not contain any Peer-Infos!", 2);
            return sender;
        }
        // Get the first Peer-Info object in the message
        PeerInfo senderInfo = (PeerInfo) peerInfos.firstElement();
        sender = senderInfo.getPeerObject();

        // P2PP transport is unreliable? -> there is no direct socket connection
        // to associate from the Peer-ID of the sender, so at least the sender's
        // IP address should be filled based on the Peer-ID for responding
        if (context.getConfigData().isUnreliableTransport()) {
            // The routing table copy is preferred because it carries the sender's known IP
            // endpoint; the parsed Peer-Info may lack one.
            Peer temp = context.getChordData().getRoutingTable().getPeer(sender.getPeerID());
            if (temp != null) {
                sender = temp;
            } else {
                // The Peer parsed from the message is still returned, possibly without an IP
                // endpoint.
                context.getLogger().debug("ChordUtils.getSender( ): Could not find the sender from the routing table, so cannot fill the sender's IP address. Message: " + message.getRequestTypeAsStr() + " " + message.getReqOrRespString());
            } // end else
        } 
        return sender;
    }

    /**
     * Returns the Peer-ID within the first Peer-Info object.
     * Returns null if there is no Peer-Info in the message.
     */
    public static PeerID getSendersPeerID(P2ppMessage message) {
        // Unlike getSender(), no routing table lookup is made; the Peer-ID comes straight from the
        // first Peer-Info.
        Vector peerInfos = message.peerInfos;
        if (peerInfos == null || peerInfos.isEmpty()) {
            P2pSipLogger.getInstance().log("ChordUtils.getSendersPeerID( ): WARNING: The " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " " + message.getReqOrRespString() + " does not contain" + " any Peer-Infos!", 2);
            return null;
        }
        // Get the first Peer-Info object in the message
        PeerInfo senderInfo = (PeerInfo) peerInfos.firstElement();
        Peer sender = senderInfo.getPeerObject();
        return sender.getPeerID();
    }

    /**
     * Returns the textual representation of the sender's IP address (plus port number)
     * of the message, or an empty string if it is not known.
     */
    public static String getSendersIPAsString(P2ppMessage msg, ChordStateContext context) {
        // Find the sender Peer object
        Peer sender = ChordUtils.getSender(msg, context);
        // An empty string, not null, signals that the sender or its endpoint is unknown.
        String senderStr = "";
        if (sender != null) {
            IPEndpoint ipe = sender.getIpEndpoint();
            if (ipe != null) {
                senderStr = ipe.toStringWithoutTransport();
            }
        }
        return senderStr;
    }

    /**
     * Adds a Neighbor Table containing the predecessors of the local node to the message.
     */
    public static void addPredecessorTableToMessage(ChordStateContext context, P2ppMessage message, Peer predecessor) {
        // The predecessor argument is passed through to the routing table, which decides how the
        // table is built around it.
        Vector predecessors = context.getChordData().getRoutingTable().getPredecessors(predecessor, context);

        P2pSipLogger.getInstance().log("ChordUtils.addPredecessorTableToResponse( ): Size of predecessor table: " + predecessors.size(), 5);

        // Null entries are skipped during conversion, so the logged table size may exceed the
        // number of Peer-Infos added.
        Vector predecessorPeerInfos = convertPeerTableToPeerInfos(predecessors, context);
        NeighborTable nt = new NeighborTable(0, predecessorPeerInfos);
        message.neighborTables.addElement(nt);

        if (message.isResponse()) {
            P2pSipLogger.getInstance().log("ChordUtils.addPredecessorTableToMessage( ): " + predecessorPeerInfos.size() + " predecessors were added to a " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " response.", 5);
        } else {
            P2pSipLogger.getInstance().log("ChordUtils.addPredecessorTableToMessage( ): " + predecessorPeerInfos.size() + " predecessors were added to a " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " request.", 5);
        } // end else
    }

    /**
     * Adds a Neighbor Table containing only the first predecessor of the node to the response.
     */
    public static void addFirstPredecessorToResponse(ChordStateContext context, P2ppMessage response) {
        // Only one predecessor is sent here. The result is not null-checked before it goes into
        // the PeerInfo constructor.
        Peer predecessor = context.getChordData().getRoutingTable().getPredecessor();
        PeerInfo pi = new PeerInfo(predecessor, context.getConfigData());
        Vector peerInfos = new Vector();
        peerInfos.addElement(pi);
        NeighborTable nt = new NeighborTable(0, peerInfos);
        response.neighborTables.addElement(nt);
    }

    /**
     * Input parameter: a table containing peers.
     * Return value: a table containing PeerInfos, which contain a copy of the Peers in the input table.
     */
    public static Vector convertPeerTableToPeerInfos(Vector peerTable, ChordStateContext context) {
        // Null peers are dropped, so the result may be shorter than the input and indices need not
        // match.
        Vector peerInfos = new Vector();
        for (int i = 0; i < peerTable.size(); i++) {
            Peer peer = (Peer) peerTable.elementAt(i);
            if (peer != null) {
                PeerInfo pi = new PeerInfo(peer, context.getConfigData());
                peerInfos.addElement(pi);
            }
        } // end for
        return peerInfos;
    }

    /**
     * Extracts the peers from the received Peer-Info objects.
     * @param peerInfoTable the vector containing the PeerInfo objects found in the received request/response
     * @return the vector containing peers.
     * @throws IllegalArgumentException if the input parameter is null
     */
    public static Vector convertPeerInfoTableToPeers(Vector peerInfoTable) {
        if (peerInfoTable == null) {
            throw new IllegalArgumentException("ChordUtils.corvertPeerInfoTableToPeers( ): A null Vector provided as an argument!");
        }
        // Null PeerInfos are skipped, so the capacity is an upper bound on the returned size.
        Vector peers = new Vector(peerInfoTable.size());
        for (int i = 0; i < peerInfoTable.size(); i++) {
            PeerInfo pi = (PeerInfo) peerInfoTable.elementAt(i);
            if (pi != null) {
                Peer peer = pi.getPeerObject();
                peers.addElement(peer);
            }
        } // end for - all PeerInfos
        return peers;
    }

    /**
     * Finds the Peer object in input argument "vector" that matches the input argument "peer".
     * @param peer The Peer object to be found.
     * @param vector The vector of peers to search from.
     * @return the index of the requested Peer, or -1 if it was not found
     */
    public static int indexOfPeerInPeerVector(Peer peer, Vector vector) {
        // Matching uses compareTo(), not equals(); a null element in the vector would throw here,
        // unlike in peerArrayContains().
        int pos = -1;
        for (int i = 0; i < vector.size(); i++) {
            Peer current = (Peer) vector.elementAt(i);
            if (current.compareTo(peer) == 0) {
                pos = i;
                break;
            } // end if
        } // end for
        return pos;
    }

    /**
     * Traverses the vector of peers backwards beginning from position pos and returns
     * the first peer whose Peer-ID is within the range between startP and endP.
     *
     * @param pos the position where to start the traversal; a negative value means the last element
     * @return the peer found, or null if there is none
     */
    public static Peer getFirstPeerBetween(Vector vector, Peer startP, Peer endP, int pos) {
        // The range check is delegated to PeerID.isWithinRange(start, end), including how the ends
        // and ring wrap-around are treated.
        PeerID start = startP.getPeerID();
        PeerID end = endP.getPeerID();
        // Do a sanity check, simple anyway
        if (pos < 0) {
            // Any negative pos means "start from the last element". A pos at or beyond size() is
            // not clamped.
            pos = vector.size()-1;
        }
        // The vector is walked from high to low index, so the match with the highest index at or
        // below pos wins.
        for (int i = pos; i >= 0; i--) {
            Peer currentP = (Peer)vector.elementAt(i);
            PeerID current = currentP.getPeerID();
            if(current.isWithinRange(start, end)) {
                P2pSipLogger.getInstance().log("ChordUtils.getFirstPeerBetween( ): Returning peer at position " + i + ".", 5);
                return currentP;
            }
        }
        // Found no peer
        return null;
    }

    /**
     * Adds a Neighbor Table containing the successors of the local node to the message.
     */
    public static void addSuccessorTableToMessage(ChordStateContext context, P2ppMessage message) {
        // Null successors are filtered during conversion, so the count logged next may differ from
        // what is actually added.
        Vector successors = context.getChordData().getRoutingTable().getSuccessors(context);

        P2pSipLogger.getInstance().log("ChordUtils.addSuccessorTableToMessage(): Size of successor table: " + successors.size(), 5);

        Vector successorPeerInfos = convertPeerTableToPeerInfos(successors, context);
        message.neighborTables.addElement(new NeighborTable(0, successorPeerInfos));

        if (message.isResponse()) {
            P2pSipLogger.getInstance().log("ChordUtils.addSuccessorTableToMessage( ): " + successorPeerInfos.size() + " successors were added to a " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " response.", 5);
        } else {
            P2pSipLogger.getInstance().log("ChordUtils.addSuccessorTableToMessage( ): " + successorPeerInfos.size() + " successors were added to a " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " request.", 5);
        } // end else
    }

    /**
     * Creates an empty response to the input request.
     * Copies the "isRedirRelated" so that responses to redirected requests are handled like it should.
     * @param request the original request
     * @param respCode value of ResponseCode
     * @param context the ChordStateContext
     * @return the response message
     */
    public static P2ppMessage createResponse(P2ppMessage request, int respCode, ChordStateContext context) {
        // The context overload always marks the response as sent by the local peer.
        return createResponse(request, respCode, context.getChordData().getLocalPeerData(), context.getConfigData(), true);
    }

    public static P2ppMessage createResponse(P2ppMessage request, int respCode, Peer localPeerData, ConfigData configData) {
        return createResponse(request, respCode, localPeerData, configData, true);
    }

    /**
     * Generates a standard response containing the local peer's Peer-Info and the
     * timestamp of the request.
     */
    public static P2ppMessage createResponse(P2ppMessage request, int respCode, Peer localPeerData, ConfigData configData, boolean sentBy) {

        int reqType = request.commonHeader.requestType();
        P2pSipLogger.getInstance().log("ChordUtils.createResponse( ): Generating a response to a " + P2ppUtils.getMessageName(reqType) + " request.", 6);

        // The transaction ID is zeroed here; the real one is expected to be set when the response
        // is sent against the stored transaction key.
        P2ppMessage response = new P2ppMessage(2, sentBy, reqType, respCode);
        response.commonHeader.transactionId(0L);

        // Fill the PeerInfo
        PeerInfo peerInfo = createPeerInfoWithAddress(localPeerData, configData);
        // The local peer's Peer-Info is the first Peer-Info, which getSender() on the receiving
        // side treats as the sender.
        response.peerInfos.addElement(peerInfo);

        // This is for measuring the delay of each P2PP request as accurately as possible.
        // Note that request.getTimestamp() is legal only if the current program has recently received
        // the request from the network.
        response.setTimestamp(request.getTimestamp());
        // The response generated by the local node has been redirected if the request has
        if (request.getIsRedirRelated()) {
            // The flag is only ever set, never cleared, because a fresh message already starts
            // with its default value.
            response.setIsRedirRelated(true);
        }
        return response;
    }

    /**
     * Sends through the core using the context's transaction key, then records the answer delay.
     */
    public static void sendResponse(P2ppMessage response, ChordStateContext context) {
        context.getChordData().getCore().sendResponse(response, context.getTransactionKey());

        // ****** Statistics handling ********
        long respSendTime = MyTimer.getTime();
        // The delay is the time from the request's receipt timestamp, copied in createResponse(),
        // to now. For example, 1250 - 1200 gives 50 in MyTimer units.
        long delay = respSendTime - response.getTimestamp();
        // The long delay is narrowed to int, which assumes delays fit in 32 bits.
        context.getMeasurementData().updateAnswerDelayOfLocallyAnsweredRequests((int) delay, response.commonHeader.responseCode(), response.commonHeader.requestType());
        // ************************************
    }

    // *** STATISTICS HANDLING ***
    /**
     * This method should be called whenever the local peer just sent a response.
     * Updates the answer delay statistics using the timestamp of the request received by the local peer.
     */
    public static void incrementAnswerTimeStatistics(P2ppMessage response, ChordStateContext context) {
        ChordUtils.incrementAnswerTimeStatistics(response, context.getMeasurementData());
    }
    
    /**
     * Uses the same delay calculation as sendResponse() but does not send anything. Calling both
     * for one response would count the delay twice.
     */
    public static void incrementAnswerTimeStatistics(P2ppMessage response, MeasurementData md) {
        long respSendTime = MyTimer.getTime();
        long delay = respSendTime - response.getTimestamp();
        md.updateAnswerDelayOfLocallyAnsweredRequests((int) delay, response.commonHeader.responseCode(), response.commonHeader.requestType());
    }

    /**
     * Creates a Connect request; does not send the request to the destination.
     * @return The Connect request.
     */
    public static P2ppMessage createConnectRequest(ChordStateContext context, Peer target, int peerType) {
        // *** Create a Connect request with mandatory fields ***
        P2ppMessage connect = new P2ppMessage(0, true, P2ppConstants.CONNECT);

        // *** Add a PeerInfo containing the local peers address information ***
        PeerInfo sourcePi = createPeerInfoWithAddress(context);
        // The order matters: the source Peer-Info must come first so the receiver's getSender()
        // finds the local peer, and the destination comes second.
        connect.peerInfos.addElement(sourcePi);

        // *** Add a PeerInfo containing the destination peer ***
        PeerInfo destPi = new PeerInfo(target, context.getConfigData());
        connect.peerInfos.addElement(destPi);
        connect.setConnectInfo(new ConnectInfo(1, peerType));

        return connect;
    }

    /**
     * Queries from the ConnectionManager if a connection to target exists. In this case,
     * sets the target's IP endpoint to the remote endpoint of that connection.
     */
    public static void getIPOfExistingConn(ChordStateContext context, Peer target) {
        // Looks up the live connection to the target and, if one is found, copies its remote
        // endpoint into the target. Nothing changes when there is no connection or no endpoint.
        P2pSipLogger logger = context.getLogger();

        ConnectionManager cm = context.getConnectionManager();
        P2ppIPConnection conn = cm.getConnection(target);

        // No connection for that Peer-ID found?
        if (conn == null) {
            if (!context.getConfigData().isSimulation()) {
                logger.warning("ChordUtils.getIPOfExistingConn( ): Could not find a connection to target peer " + target.toHexString());
            }
            return;
        }

        // Get IP address and port number from the socket
        SocketIO io = conn.getSocketIO();
        IPEndpoint connIP = io.getRemoteIPEndpoint();
        if (connIP == null) {
            if (!context.getConfigData().isSimulation()) {
                String msg = "ChordUtils.getIPOfExistConn( ): The IP from SocketIO: empty. " +
                        "Dest peer: " + target.getPeerID().toShortHexString() + ". Not sending" +
                        " Connect";
                context.getLogger().warning(msg);
            }
            return;
        }

        // Use the connection's remote endpoint for the target
        target.setIpEndpoint(connIP);
    }

    /**
     * If there is a PendingPeer entry in the ongoing-ATTACH table, buffers the Connect within
     * the PendingPeer record, otherwise directly sends a Connect.
     */
    private static void storeOrSendConnect(ChordStateContext context, Peer target, int peerType, String neighborType) {
        P2pSipLogger logger = context.getLogger();
        // The level check avoids building the log string when level-4 logging is off.
        if (logger.checkLevel() >= 4) { 
            context.getLogger().info("ChordUtils.storeOrSendConnect( ): Not sending an Attach, but a Connect since a connection to the target peer already exists. Peer: " + target.getPeerID().toShortHexString());
        }
        
        // Get the IP address from the existing connection if for whatever reason it is not known
        if (target.getIpEndpoint() == null) {
            // This may leave the endpoint null if no connection exists; sendConnect() then throws
            // under HIP.
            getIPOfExistingConn(context, target);
        }

        // The lookup is by Peer-ID. An existing entry means no second Connect is sent, to avoid
        // duplicate in-flight requests for the same peer.
        PendingPeer temp = context.getIceCore().getPendingAttachTable().get(target.getPeerID());
        // There is already an entry for that Peer-ID
        if (temp != null) {
            // An ICE negotiation is ongoing with the peer
            if (temp.getPendingMethod() == 0) {
                logger.info("ChordUtils.storeOrSendConnect( ): The Connect will be buffered since there is an ICE negotiation ongoing with the peer.");
                // The Connect is stored for later sending once the ongoing ICE negotiation
                // (pending method 0) finishes.
                temp.storeConnect( new ConnectBufferRecord(target, peerType) );
            } else {
                logger.warning("ChordUtils.storeOrSendConnect( ): The Connect will be neither " + "sent nor buffered.");
            }
            return;
        } // Fall through to the CONNECT sending case

        // It is wanted to send the Connect now
        logger.debug("ChordUtils.storeOrSendConnect( ): Sending a Connect.");
        SendResult sr = sendConnect(context, target, neighborType, peerType);
        // The new entry records the Connect's transaction ID so later checks for this peer see it
        // as pending. With a pending-table entry now present, further calls buffer or drop rather
        // than resend.
        PendingPeer pp = new PendingPeer(target, null, peerType, sr.getTransactionID(), 0, 1, context.getChordData().getState());
        context.getIceCore().getPendingAttachTable().put(pp);
    }

    /**
     * Sends the desired request (Connect or Attach) to the new peer.
     * @param target the new peer to be connected
     * @param neighborType textual expression of the type of the new neighbor, e.g. "successor"
     */
    public static void sendConnectOrAttach(ChordStateContext context, Peer target, String neighborType, int peerType) {
        ConfigData cfg = context.getConfigData();
        IceUtils ice = context.getChordData().getIceCore();

        // Unreliable P2PP transport: an Attach is sent unless a connection or a pending
        // Attach entry for the peer already exists; otherwise the Connect is sent or buffered.
        if (cfg.isUnreliableTransport()) {
            ConnectionManager cm = context.getConnectionManager();

            // Check if there is an entry in
            // a) the connection manager table
            // b) the PendingPeer list
            if (!cm.connectionExists(target) && ice.getPendingAttachTable().get(target.getPeerID()) == null) {
                ChordRoutingTable chordRT = context.getChordData().getRoutingTable();
                // The Attach is routed through the remote peer responsible for the target's ID,
                // which acts as the next hop.
                Peer nextHop = chordRT.findRemotePeerResponsibleFor(target.getPeerID(), context, P2ppConstants.ATTACH);

                ice.sendAttach(context, target, nextHop, false, peerType);
            } else {
                storeOrSendConnect(context, target, peerType, neighborType);
            }
            return;
        } // end if
        // End datagram - unreliable transport related handling
        
        // ===========================================================================
        // Reliable transport handling
        // ===========================================================================
        
        SendResult sr = sendConnect(context, target, neighborType, peerType);

        // Generate a PendingPeer table entry for the Connect
        PendingPeer pp = new PendingPeer(target, null, peerType, sr.getTransactionID(), 0, 1, context.getChordData().getState());
        // On reliable transport the Connect is always sent. Its entry overwrites or adds to the
        // pending table without the duplicate check used above.
        context.getIceCore().getPendingAttachTable().put(pp);
    }

    /**
     * Sends a Connect to the new peer.
     */
    public static SendResult sendConnect(ChordStateContext context, Peer target, String neighborType, int peerType) {
        ConfigData cfgData = context.getConfigData();

        if (cfgData.getBooleanProperty("useHIP")) {
            // Get the HIT of the remote peer
            Hit remoteHit = target.getPeerID().peerIDToHit();

            // This check runs after getPeerID() has already been dereferenced one line above.
            if (target.getPeerID() == null) {
                throw new NullPointerException("ChordUtils.sendConnect( ): target.peerID is NULL!");
            }
            if (target.getIpEndpoint() == null) {
                throw new NullPointerException("ChordUtils.sendConnect( ): target.ipEndpoint is NULL!");
            }
            if (remoteHit == null) {
                throw new NullPointerException("ChordUtils.sendConnect( ): remoteHit is NULL! Target peer: " + target.toString());
            }

            // Set the resolver entry
            context.getLogger().debug("ChordUtils.sendConnect( ): Setting a HIP resolver entry: " + remoteHit.toString() + " -> " + target.getIpEndpoint().toStringWithoutTransport());
            Hip.getInstance().setResolverEntry(remoteHit, target.getIpEndpoint());
        } // end HIP usage handling

        P2ppMessage connect = createConnectRequest(context, target, peerType);
        // The destination and direction are stored on the shared context for use when the request
        // is sent.
        context.setDestination(target);
        context.setMessageDirection(0);

        // *** Hand the created Connect over for the P2PP module to send ***
        P2ppCore core = context.getChordData().getCore();
        
        SendResult result = null;
        if (core != null) {
            result = core.sendRequest(connect, target, true);
        } // end if
        // If the core is null, result stays null and this line throws a NullPointerException.
        if (result.getResult() != 1) {
            P2pSipLogger.getInstance().log("ChordUtils.sendConnect( ): WARNING: Could not send a Connect request.", 2);
            context.getChordData().showText(
            "Sending of Connect to new " + neighborType + " failed.", "ChordUtils");
        } else {
            P2pSipLogger logger = P2pSipLogger.getInstance();
            if (logger.checkLevel() >= 5) {
                logger.debug( "ChordUtils.sendConnect( ): A Connect request was sent to the new neighbor " + target.getPeerID().toString(2));
            }
            context.getChordData().showText(
            "Connect request was sent to the " + "new " + neighborType + ".", "ChordUtils");
        } // end else
        return result;

    } // end sendConnect( )

    /**
     * Takes the time instance when the peer leaves the pool and calculates the current uptime
     * from the end of the fast startup phase, or from the join time if that phase has not finished.
     * The value is stored in the measurement data.
     */
    public static void calculateUptime(ChordData data) {
        long leaveTime = MyTimer.getTime();
        // A negative finishing time means the fast startup phase never finished, so uptime falls
        // back to the time since joining.
        long fastStartFinishedTime = data.getFastStartupFinishingTime();
        long uptime;
        if (fastStartFinishedTime >= 0) {
            // Subtract the fast startup finishing time from the current time
            uptime = leaveTime - fastStartFinishedTime;
        } else {
            // Subtract the initial joining time from the current time
            uptime = leaveTime - data.getJoinTime();
        }
        // Uptime is narrowed to int before it is stored.
        data.getMeasurementData().setUptime((int) uptime);
    }

    /**
     * Decides whether to send a Join or Attach to the admitting peer, or to do TURN server discovery.
     * @param bootstrapPeer
     */
    public static void sendJoinOrAttachToAPOrDoTurnServerDiscovery(ChordStateContext context, Peer bootstrapPeer) {
        ConfigData cfgData = context.getConfigData(); 
        // TURN discovery runs only when it is enabled and not skipped; otherwise the choice
        // between Attach and Join depends on the transport.
        if (cfgData.getBooleanProperty("useTURNServerDiscovery") && !cfgData.getBooleanProperty("skipTURNSrvrDiscovery")) {
            doTURNServerDiscovery(context, bootstrapPeer);
        } // end if
        // *** No TURN server discovery ***
        else {
            // Unreliable transport -> Attach to the admitting peer.
            if (context.getConfigData().isUnreliableTransport()) {
                sendAttachToAdmittingPeer(context, bootstrapPeer);
            } else { // Reliable transport -> Join
                sendJoin(context, bootstrapPeer);
            }
        } // end else
    }

    /**
     * Initiates a search for a TURN server for the purpose of bootstrapping.
     */
    public static void doTURNServerDiscovery(ChordStateContext context, Peer bootstrapPeer) {

        ChordData data = context.getChordData();
        data.infoMessageToApplication("Doing TURN server discovery.");
        P2pSipLogger logger = context.getLogger();
        logger.enter("ChordUtils.doTURNServerDiscovery( )");
        // The state is set before the lookups so that their replies arrive in the discovery state.
        // State 1 is restored only on failure.
        data.setState(16);
        try {
            // This determines the number of parallel tries
            int requestsToSend = context.getConfigData().getIntProperty("bubbleStormParallel");
            // This property determines the maximum number of lookups
            int lookupsRequired = context.getConfigData().getIntProperty("bubbleStormMaxLookups");
            // The lower value is chosen
            if (requestsToSend > lookupsRequired) {
                // Takes the smaller of the two values; for example, parallel 5 with max 3 sends 3
                // lookups. A value of zero or less sends none.
                requestsToSend = lookupsRequired;
            }

            logger.debug( "ChordUtils.doTURNServerDiscovery( ): Doing " + requestsToSend + " parallel TURN server lookups." );
            
            for (int i = 0; i < requestsToSend; i++) {
                // Calls IceUtils methods
                data.getIceCore().findTURNServer(context, bootstrapPeer);
            } // end for
        } catch (Exception e) {
            logger.error( "ChordUtils.doTURNServerDiscovery( ): An exception was caught: " + e.toString());
            e.printStackTrace();
            //   Application should be notified
            data.informApplication(30);
            // FSM state -> IDLE
            data.setState(1);
            data.showText("TURN server discovery failed.");
            // Statistics
            data.getMeasurementData().setJoinResult(5);
        } // end catch
        logger.exit("ChordUtils.doTURNServerDiscovery( )");
    }

    /**
     * Sends an Attach to the admitting peer.
     */
    public static void sendAttachToAdmittingPeer(ChordStateContext context, Peer bootstrapPeer) {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ChordUtils.sendAttachToAdmittingPeer( )");
        // The local peer is passed as the target because the local node is asking the admitting
        // peer to attach to itself.
        Peer target = context.getChordData().getLocalPeerData();
        ChordData data = context.getChordData();
        data.infoMessageToApplication("Sending an Attach to the admitting peer");        
        // The state is set before sending so that the Attach response is handled in that state.
        data.setState(15);

        IceUtils ice = context.getChordData().getIceCore();
        // The flag true and type 1 distinguish this Attach from the neighbor Attaches sent by
        // sendConnectOrAttach(), which pass false.
        ice.sendAttach(context, target, bootstrapPeer, true, 1);
        logger.exit("ChordUtils.sendAttachToAdmittingPeer( )");

    }

    private static P2ppMessage createJoinRequest(ChordStateContext context, Peer target) {
        // Create and fill request options
        RequestOptions ro = new RequestOptions(0, true, false, false, false, false, false, false);

        // *** Create and fill the JOIN message ***
        P2ppMessage join = new P2ppMessage(0, true, P2ppConstants.JOIN);
        // Of the request-option flags, only the first boolean is set.
        join.requestOptions = ro;
        // Fill the Peer-Info
        PeerInfo pi = createPeerInfoWithAddress(context);
        join.peerInfos.addElement(pi);
        
        // Creating the Join also records the destination on the shared context as a side effect.
        context.setDestination(target);
        context.setMessageDirection(0);

        return join;
    }
    
    /**
     * Creates and sends a JOIN request again, to the successor over unreliable transport
     * and to the bootstrap peer otherwise.
     */
    public static void resendJoin(ChordStateContext context) {
        ChordData data = context.getChordData();
        Peer target = null;
        if (context.getConfigData().isUnreliableTransport()) {
            // Over unreliable transport the Join goes to the successor, which the earlier Attach
            // should have made reachable; otherwise it goes to the bootstrap peer.
            target = data.getRoutingTable().getSuccessor();
        } else {
            target = data.getBootstrapPeer();
        }
        sendJoin(context, target);
    }

    /**
     * Creates and sends a Join request and updates the state of the FSM according to the result.
     * @param target the admitting peer
     * @return the SendResult returned by the P2PP core's sendRequest().
     */
    public static SendResult sendJoin(ChordStateContext context, Peer target) {
        P2pSipLogger.getInstance().log("Entering method ChordUtils.sendJoin( ).", 5);

        ChordData data = context.getChordData();
        data.infoMessageToApplication("Sending a Join request.");
        P2ppMessage join = createJoinRequest(context, target);
        
        SendResult result = context.getChordData().getCore().sendRequest(join, target, true);
        // On a send failure the FSM returns to state 1 and the join is recorded as failed. On
        // success it moves to state 4 to wait for the response.
        if (result.getResult() != 1) {
            data.informApplication(18);
            data.setState(1);

            context.getMeasurementData().setJoinResult(5);
        } else {
            data.setState(4);
        } // end else
        
        P2pSipLogger.getInstance().log("Exiting method ChordUtils.sendJoin( ).", 5);
        return result;
    }

    /**
     * Rejoins the overlay: outside the bootstrap mode via the bootstrap peer, in the
     * bootstrap mode via the remote peer responsible for the local Peer-ID, if one is found.
     */                                                                     
    public static void reJoin(ChordStateContext context) {
        P2pSipLogger.getInstance().log("Entering method ChordUtils.reJoin( ).", 6);

        ChordRoutingTable crt = context.getChordData().getRoutingTable();
        // The returned lists are not used; the calls are kept only for any effect they have inside
        // the routing table.
        crt.getSuccessorList();
        crt.getPredecessorList();

        // Search for own address
        Peer target = crt.findRemotePeerResponsibleFor(context.getChordData().getLocalPeerData().getPeerID(), context, P2ppConstants.JOIN);

        if (!context.getConfigData().getBooleanProperty("bootstrapMode")) {
            Peer bp = context.getChordData().getBootstrapPeer();
            sendJoinOrAttachToAPOrDoTurnServerDiscovery(context, bp);
        } else {
            if (target != null) {
                sendJoinOrAttachToAPOrDoTurnServerDiscovery(context, target);
            }
        }
        P2pSipLogger.getInstance().log("Exiting method ChordUtils.reJoin( ).", 6);
    }

    /**
     * Closes the connection with the bootstrap peer unless the peer is pending,
     * a neighbor or a finger of the local peer.
     */
    public static void removeConnWithBootstrapPeerIfNecessary(ChordStateContext context) {
        // Get the Peer object
        Peer bootstrapPeer = context.getChordData().getBootstrapPeer();

        if (bootstrapPeer == null) {
            P2pSipLogger.getInstance().log("ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): WARNING: " + "Bootstrap peer is NULL!", 2);
            return;
        }
        if (bootstrapPeer.getPeerID() == null) {
            P2pSipLogger.getInstance().log("ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): WARNING: " + "Bootstrap peer's Peer-ID is NULL!", 2);
            return;
        }

        // Keep the connection if the BS peer is in the pending table
        PendingAttachTable pat = context.getIceCore().getPendingAttachTable();

        // A pending entry means an Attach or Connect is in flight, and closing the connection now
        // would break it.
        if (pat.indexOf(bootstrapPeer.getPeerID()) >= 0) {
            return;
        }

        // Check if BS peer is one of the local node's neighbors or fingers
        ChordRoutingTable crt = context.getChordData().getRoutingTable();
        // The bootstrap connection is reused when the peer also belongs to the routing state.
        if (crt.isNeighbor(bootstrapPeer) || crt.isFinger(bootstrapPeer, context)) {
            P2pSipLogger.getInstance().log("ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): The connection to the bootstrap peer will be kept.", 6);
            return;
        }

        // Close the connection
        P2pSipLogger.getInstance().log("ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): Closing " + "the connection to the bootstrap peer.", 6);
        ConnectionManager cm = context.getConnectionManager();
        boolean result = cm.removeConnection(bootstrapPeer.getPeerID());
        if (!result) {
            P2pSipLogger.getInstance().log("ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): " + "WARNING: Failed to remove the connection " + "with the bootstrap peer.", 2);
        }
        return;
    }
    
    /**
     * Goes through the peers in the Vector argument and checks if any of them
     * matches the peer. If yes, returns true.
     */
    public static boolean peerArrayContains(Vector array, Peer peer) {

        for (int i = 0; i < array.size(); i++) {
            Peer current = (Peer) array.elementAt(i);
            // Null elements are skipped, so they never match.
            if (current != null && current.compareTo(peer) == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether each element of the first vector exists in the second vector. If not, it
     * is added to the array to be returned. Peers that are neighbors of the local node are
     * always kept.
     * @param peerArray the array from which the peers are removed
     * @param peersToBeRemoved these will be removed from peerArray
     * @return the peers that remained in the peerArray
     */
    public static Vector removePeersFromPeerArray(Vector peerArray, Vector peersToBeRemoved, ChordStateContext context) {
        P2pSipLogger.getInstance().log("Entering method ChordUtils.removePeerFromPeerArray( ).", 5);
        ChordRoutingTable crt = context.getChordData().getRoutingTable();
        Vector result = new Vector();

        // Loop through the Peer array
        for (int i = 0; i < peerArray.size(); i++) {
            Peer peer = (Peer) peerArray.elementAt(i);
            // Does the vector of peers to be removed NOT contain the current element of the peerArray?
            if (!ChordUtils.peerArrayContains(peersToBeRemoved, peer)) {
                // Yes: peer in peerArray is not recorded in the peersToBeRemoved, so add it to the result table
                result.addElement(peer);
            }
            // No --> check if should still be kept --> is a neighbor
            else if (crt.isNeighbor(peer)) {
                result.addElement(peer);
            } // end else
        } // end for
        P2pSipLogger.getInstance().debug("Exiting method ChordUtils.removePeerFromPeerArray( ): " + (peerArray.size() - result.size()) + " peers were removed (" + peersToBeRemoved.size() + " were supposed to be removed)." );
        
        
        return result;
    }
    
    public static String getUnhashedResIDFromLookupObj(P2ppMessage lookupObject) {
        // Copy the resource-ID directly from the request
        if (lookupObject.peerInfos.size() > 1) {
            PeerInfo resIDpi = (PeerInfo)lookupObject.peerInfos.elementAt(1);
            // The String is built with the platform default charset.
            return new String(resIDpi.getUnhashedID().getValue());
        }
        return "UNKNOWN";
    }
    
    /**
     * Does nothing.
     */
    public static void addSelfTuningData(ChordStateContext context, P2ppMessage message) {
    }
    
    /**
     * Sends a remove object request for the supplied kindID, or removes the object locally
     * if the local peer is responsible for the key (returning null in that case).
     */
    public static SendResult sendRemoveObject(ChordStateContext context, PeerID key, int kindID) {
        P2pSipLogger logger = context.getLogger();
        ChordData data = context.getChordData();
        ChordRoutingTable routingTable = context.getChordData().getRoutingTable();

        // Is local node responsible for the key or should a RemoveObject request be sent?
        if (routingTable.isLocalNodeResponsibleFor(key, context)) {
            logger.debug("ChordUtils.sendRemoveObject( ): Remove is done locally (local peer " + "responsible for the key)");
            data.getResourceObjectTable().removeObject(key, data.getMeasurementData(), kindID);
            return null;
        } // end - local peer was responsible
        logger.debug("ChordUtils.sendRemoveObject( ): RemoveObject request will be sent.");

        // Generate Peer-Info
        PeerInfo pi = ChordUtils.createPeerInfoWithAddress(data.getLocalPeerData(), data.getConfigData());

        // Generate remove object and add peer info
        P2ppMessage removeObj = new P2ppMessage(0, true, P2ppConstants.REMOVE_OBJECT);
        removeObj.peerInfos.addElement(pi);
        
        // *** Add resource object ***
        ResourceObject resObj = new ResourceObject(0, false, (short) kindID, key.getBytes(), null, 20);
        removeObj.resourceObjects.addElement(resObj);

        // Try to find the peer responsible for this Peer-Id
        Peer target = data.getRoutingTable().findRemotePeerResponsibleFor(key, context, P2ppConstants.REMOVE_OBJECT);
        if (target == null) {
            logger.log("ChordUtils.sendRemoveObject(): WARNING: Could not find the remote " + "peer responsible for the local node's ID.", 2);
            // This failure is reported as result code 2 with transaction ID -1, not null, so it
            // can be told apart from a local removal.
            return new SendResult(2, -1l);
        }

        context.setDestination(target);
        context.setMessageDirection(0);

        // *** Finally hand over the Remove object message to the P2PP core
        return data.getCore().sendRequest(removeObj, target, true);
    } // end sendRemoveObject( )
}
