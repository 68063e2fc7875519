/*
 * Serves as the overlay routing layer between the application-facing interfaces it implements and
 * the message scheduler. Outgoing calls build P2ppMessage requests, pick a next hop from the
 * routing tables, and then either pass the message to ChordStateMachine with a fresh ChordContext
 * or send it through the scheduler. A pending entry keyed by the send ID is stored in
 * pendingLookups so that later response, timeout and error callbacks can find the caller. Incoming
 * requests are served locally, handed to a client, forked as BubbleStorm copies or forwarded with
 * a decremented TTL, and each refusal is answered with a numeric error response. Most entry points
 * share the ChordData node and synchronize on its lock.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.jiam.Reporter;
import com.ericsson.p2psip.P2pSipException;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.StackCallback;
import com.ericsson.p2psip.TransportLayer;
import com.ericsson.p2psip.IntListener;
import com.ericsson.p2psip.ResponseHandler;
import com.ericsson.p2psip.NotifyListener;
import com.ericsson.p2psip.ChunkListener;
import com.ericsson.p2psip.ChunkAckListener;
import com.ericsson.p2psip.PublishListener;
import com.ericsson.p2psip.ice.AttachHandler;
import com.ericsson.p2psip.ice.ConnectionCallback;
import com.ericsson.p2psip.ice.ProgressListener;
import com.ericsson.p2psip.redir.ExpiringEntry;
import com.ericsson.p2psip.redir.ProviderResult;
import com.ericsson.p2psip.redir.RedirStatus;
import com.ericsson.p2psip.redir.Store;
import com.ericsson.p2psip.redir.Visitor;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.crawler.DhtCrawler;
import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.message.AckData;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.RLookup;
import com.ericsson.p2psip.message.RequestOptions;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.message.UnhashedId;
import com.ericsson.p2psip.statemachine.Transaction;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.turn.ServiceDiscovery;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DataRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.DnsUtils;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MessageInfo;
import com.ericsson.p2psip.util.OverlayMessage;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.Placeholder;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.SendResult;
import com.ericsson.p2psip.util.Sha1;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.io.IOException;
import java.util.Vector;

/**
 * The class registers itself with ChordData three times, at the end of the ChordData constructor
 * call. Callbacks for attach handling, timer events, store results and visits therefore all come
 * back into this object and reach the same node and pendingLookups.
 */
public class Chord extends TransportLayer implements AttachHandler,
        IntListener, Store, Visitor {

    /**
     * Holds all per-node state: routing tables, scheduler, timers, statistics, configuration and
     * the lock. Every ChordContext built here wraps this object, so changes made by the state
     * machine are seen by the methods below.
     */
    private ChordData node;
    /**
     * Applies requests, responses, timeouts and ICE or redirection results to node state. Each
     * call gets a newly built ChordContext.
     */
    private ChordStateMachine messageHandler;
    private Log logger;
    /**
     * Maps the ID returned by a scheduler send to the caller waiting on it. Entries of several
     * endpoint types are mixed in one table, and LookupUtils reads and removes them when replies
     * or timeouts arrive.
     */
    private EndpointTable pendingLookups;

    /**
     * Leaves node, messageHandler, pendingLookups and logger unset, so only members that touch
     * none of them can run on such an instance.
     */
    protected Chord() {
    }

    /**
     * Sets only the logger; node, messageHandler and pendingLookups stay null.
     */
    public Chord(Log logger) {
        this.logger = logger;
    }

    public Chord(ConfigData configData, String moduleName,
            OverlayMessage overlayMessage, StackCallback stackCallback,
            IPEndpoint endpoint, NetworkConfig dhtCrawler,
            ProgressListener progressListener) {
        // The user part of moduleName gives the log context here, and the same value is later
        // passed to Logger.initialize as the module name.
        String userName = P2ppUtils.extractUser(moduleName);
        logger = Log.createWithContext("Chord", userName);
        pendingLookups = new EndpointTable();
        String prop = configData.getProperty("logFile");
        // The global Logger is configured before the first logMessage call below, so that message
        // already follows the configured mode, file and console level.
        Logger.getInstance().initialize(configData.getIntProperty("logMode"),
                configData.getBooleanProperty("writeToLogFile"), prop,
                userName, configData.getIntProperty("consoleOutputLevel"));
        logger.logMessage("Chord.<init>: Logger was initialized.", 0);
        Peer peerId;
        // With useHIP the peer identity comes from the configuration's parser and endpoint;
        // otherwise it is built from the configured endpoint alone. Only the peer ID of this
        // identity is kept, and it is paired with the endpoint argument on the next lines.
        if (configData.getBooleanProperty("useHIP")) {
            peerId = new Peer(configData.getParser(), configData.getEndpoint());
            logger.info("Chord.<init>: Setting the local Peer-ID based on a HIT: "
                    + configData.getParser().toString());
        } else {
            configData.isSimuTransport();
            peerId = new Peer(configData.getEndpoint());
        }
        // P2ppCore receives this object before node exists; the core is then handed to ChordData,
        // so the scheduler and this layer refer to each other.
        P2ppCore som = new P2ppCore(this);
        Peer peer = new Peer(peerId.getPeerId(), endpoint);
        ContactRecord localContact = new ContactRecord(moduleName, peer, 0);
        node = new ChordData(configData.getPeerData(), peerId, localContact,
                overlayMessage, som, configData, stackCallback, this,
                dhtCrawler, progressListener, this, this, this);
        messageHandler = new ChordStateMachine(configData);
        UserNameGenerator.setDeterministic(configData
                .getBooleanProperty("centralNameAssignment"));
        // These normal maintenance intervals are set first. start() may then overwrite three of
        // them with the fast-startup values.
        node.setTimerIntervals(configData.getIntProperty("stabilizeInterval"),
                configData.getIntProperty("fixFingersInterval"),
                configData.getIntProperty("checkPredInterval"),
                configData.getIntProperty("selfLookupInterval"));
        // start() runs last because it reads node and its configuration, which are assigned only
        // above.
        if (configData.getBooleanProperty("bootstrapMode")) {
            start();
        }
    }

    /**
     * Used for a bootstrap peer, either directly from the constructor or through the interface. It
     * needs no join exchange: it marks the node state 7, which isForwardingAllowed accepts, and
     * runs one maintenance round at once.
     */
    @Override
    public void start() {
        logger.logMethodEntry("Chord.bootstrapPeerSpecificProcedures()");

        // Start maintenance timers, using the fast startup values if enabled.
        ConfigData configData = node.getConfig();
        // Fast startup replaces the stabilize, fix-fingers and check-predecessor intervals with
        // their FS values. The self-lookup interval keeps its normal configured value.
        if (configData.getBooleanProperty("useFastStartUp")) {
            logger.logMessage(
                    "Chord.Chord( ): The local peer is the "
                            + "bootstrap peer, and fast startup is being used. "
                            + "Setting maintenance timers to fast "
                            + "startup values.",
                    5);
            node.setTimerIntervals(
                    configData.getIntProperty("FSStabilizeInterval"),
                    configData.getIntProperty("FSFixFingersInterval"),
                    configData.getIntProperty("FSCheckPredInterval"),
                    configData.getIntProperty("selfLookupInterval"));
        }
        // The start time is stamped before the state change, so statistics measured from it
        // include the maintenance round below.
        node.setStartTime(TimerFacade.currentTime());
        node.setState(7);
        node.getRouteCache().setUserData(node.getUserData());

        ChordContext ctx = new ChordContext(node, logger);
        // The integer returned when TURN discovery starts is stored as the node's pending peer,
        // for later use by the discovery result handling.
        if (configData.getBooleanProperty("useTURNServerDiscovery")) {
            int startTurnDiscovery = node.getLookupService().startTurnDiscovery(
                    ctx);
            node.setPendingPeer(startTurnDiscovery);
        }
        ShortInfo.maintain(ctx);

        if (configData.getBooleanProperty("useDhtCrawler")) {
            node.startDhtCrawlerTimer();
        }

        logger.logMethodExit("Chord.bootstrapPeerSpecificProcedures()");
    }

    /**
     * Sends a Join request towards the predecessor and returns the resulting
     * event.
     */
    @Override
    public ClientEvent getLocalHandle() {
        ClientEvent event = new ClientEvent();
        // The whole exchange runs under the node lock, so the state read after apply() reflects
        // only what this message did.
        synchronized (node.getLock()) {
            ChordContext ctx = new ChordContext(node, logger);

            PeerInfo attrib = ChordUtils.createPeerInfo(ctx.getChord().getNodeId(),
                    node.getConfig());

            // The request is message code 8, carrying the local PeerInfo built from the node ID,
            // and is addressed to the current predecessor. State code 0 marks it as locally
            // originated, unlike the 1 used in receiveLocalRequest.
            P2ppMessage message = new P2ppMessage(0, true, 8);
            message.attributes.addElement(attrib);

            Peer peer = node.getPredecessorId();
            ctx.setRemotePeer(peer);
            ctx.setStateCode(0);

            messageHandler.apply(message, ctx);

            // If the state machine has left the node in state 1 the caller gets event 16,
            // otherwise event 15. The same mapping is used in createHandleFor.
            if (node.getState() == 1) {
                event.setEventCode(16);
            } else {
                event.setEventCode(15);
            }
        }
        return event;
    }

    @Override
    public ClientEvent createHandleFor(String args, IPEndpoint endpoint) {
        ClientEvent event = new ClientEvent();
        synchronized (node.getLock()) {
            logger.logMessage("Entering method Chord.boostrap( ).", 6);

            // The username is registered before the PeerInfo is built because registration may set
            // the unhashed ID on the node ID. The Bootstrap message must carry that ID when
            // useUnhashedIdInPeerIds is enabled.
            registerUsername(args, endpoint);

            ChordContext ctx = new ChordContext(node, logger);

            PeerInfo attrib = ChordUtils.createPeerInfo(ctx.getChord()
                    .getNodeId(), ctx.getConfig());
            P2ppMessage message = new P2ppMessage(0, true, 2);
            message.attributes.addElement(attrib);

            ConfigData configData = node.getConfig();
            Peer peer;
            // The bootstrap peer's address is not known, so a Peer is built from an endpoint only.
            // With broadcast discovery the endpoint is the configured broadcast address and port
            // over UDP. Otherwise it is the p2pOverlay host, with the localPort setting as its
            // port and the configured transport.
            if (configData.getBooleanProperty("broadcastBPDiscovery")) {
                String remoteIPAddressStr = configData
                        .getProperty("broadcastIPAddress");
                int remotePort = configData.getIntProperty("broadcastPort");
                IPEndpoint remoteIPAddress = new IPEndpoint(remoteIPAddressStr,
                        remotePort, "udp");

                node.showDebugText("Broadcasting a P2PP Bootstrap message to address: "
                                + remoteIPAddress.toHostPortString(),
                        toString());

                peer = new Peer(remoteIPAddress);
            } else {
                String remoteIPAddressStr = configData
                        .getProperty("p2pOverlay");
                int remotePort = configData.getIntProperty("localPort");
                String p2ppTransport = configData
                        .getProperty("transportProtocol");
                IPEndpoint remoteIPAddress = new IPEndpoint(remoteIPAddressStr,
                        remotePort, p2ppTransport);

                node.showDebugText("Sending a P2PP Bootstrap message to unicast address: "
                                + remoteIPAddress.toHostPortString(),
                        toString());
                peer = new Peer(remoteIPAddress);
            }

            ctx.setRemotePeer(peer);
            ctx.setStateCode(0);

            // Message code 2 is given to the state machine as a locally originated request (state
            // code 0) toward the endpoint-only peer.
            messageHandler.apply(message, ctx);

            if (node.getState() == 1) {
                event.setEventCode(16);
            } else {
                event.setEventCode(15);
            }
            logger.logMessage("Exiting method Chord.boostrap( ).", 6);
        }
        return event;
    }

    /**
     * A null args leaves the node untouched. Otherwise a ContactRecord joins the given name to the
     * node's peer ID and the supplied endpoint, becomes the node's user data, and renames the
     * global logger module after the user part of that name.
     */
    private void registerUsername(String args, IPEndpoint endpoint) {
        if (args != null) {
            ConfigData configData = node.getConfig();
            if (configData.getBooleanProperty("useUnhashedIdInPeerIds")) {
                node.getNodeId().setUnhashedId(args);
            }
            Peer peer = new Peer(node.getNodeId().getPeerId(), endpoint);
            ContactRecord userData = new ContactRecord(args, peer, 0);
            node.setUserData(userData);
            Logger.getInstance().setModuleName(
                    P2ppUtils.extractUser(node.getUserData().getUserName()));
            node.logMessage("Username '" + args + "' will be used.");
        }
    }

    @Override
    public ClientEvent createHandle(String args, IPEndpoint endpoint) {
        // Unlike createHandleFor, the username is registered outside the node lock; only the
        // handshake in getLocalHandle runs synchronized.
        registerUsername(args, endpoint);
        return getRemoteHandle();
    }

    /**
     * This method should be called for a joining peer to start the joining
     * process.
     */
    @Override
    public ClientEvent getRemoteHandle() {
        logger.logMethodEntry("Chord.join( ).");
        // The entry is logged and the work is passed to getLocalHandle, which sends the code 8
        // request to the predecessor.
        return getLocalHandle();
    }

    /**
     * Forces execution of all maintenance procedures.
     */
    public void forceMaintenance() {
        // Sets state 7 and runs a maintenance round without taking the node lock, whatever the
        // node's current state is.
        node.setState(7);
        ShortInfo.maintain(new ChordContext(node, logger));
    }

    /**
     * Does nothing when there is no successor. A DNS update failure is only logged, so the code 2
     * request is still sent to the successor afterwards.
     */
    private void updateSuccessorToDns(ChordContext ctx) {
        Peer successor = node.getRoutingTables().getSuccessor();
        ConfigData configData = node.getConfig();
        if (successor != null) {
            try {
                node.logInfo("Updating DNS with successor's IP address.",
                        toString());
                DnsUtils.updateDns(successor.getEndpoint().getAddress(),
                        configData.getProperty("p2pOverlay"));
            } catch (P2pSipException e) {
                logger.error("Chord.updateSuccessorToDNS(): A P2PException was caught: "
                        + e.toString());
            }
            PeerInfo attrib = ChordUtils.createPeerInfo(ctx.getChord()
                    .getNodeId(), node.getConfig());
            P2ppMessage message = new P2ppMessage(0, true, 2);
            message.attributes.addElement(attrib);

            logger.info("Chord.updateSuccessorToDNS( ): Sending a Bootstrap request to "
                    + "local peer's successor so that the successor"
                    + "will know it's the bootstrap peer.");
            // Sent through the scheduler rather than the state machine, with no pending entry, so
            // no reply to this request is tracked here.
            node.getScheduler().sendRequest(message, successor, true);
        }
    }

    /**
     * Stops timers and asks persistence to crash while holding the node lock. Unlike shutdown,
     * only an IOException is caught, and it is written both to the error log and to the level-1
     * log.
     */
    public void crash() {
        synchronized (node.getLock()) {
            node.stopTimers();
            try {
                node.getPersistence().crash();
            } catch (IOException e) {
                String errorString = "Chord.crash( ): An IOException was caught: "
                        + e.toString();
                logger.error(errorString);
                logger.log(errorString, 1, "Chord");
            }
        }
    }

    /*
     * Leaves the overlay.
     */
    @Override
    public ClientEvent getSharedHandle() {
        // The DNS and successor update runs first, so a bootstrap peer that uses DNS discovery
        // hands off before the code 11 request leaves.
        synchronized (node.getLock()) {
            logger.logMessage("Entering method Chord.leave( ).", 5);

            ChordContext ctx = new ChordContext(node, logger);

            ConfigData configData = node.getConfig();
            boolean dnsBased = configData.getBooleanProperty("dnsBasedBPDiscovery");
            boolean bootstrap = configData.getBooleanProperty("bootstrapMode");

            if (dnsBased && bootstrap) {
                updateSuccessorToDns(ctx);
            }

            PeerInfo attrib = ChordUtils.createPeerInfo(ctx.getChord()
                    .getNodeId(), node.getConfig());
            // The code 11 request carries the local PeerInfo and a resource object with kind 0
            // whose ID is the user-data resource ID. determineTargetId routes code 11 by the first
            // resource, so intermediate peers forward it toward that ID.
            P2ppMessage message = new P2ppMessage(0, true, 11);
            message.attributes.addElement(attrib);

            PeerID userDataId = node.getUserData().getResourceId();
            ResourceObject resObj = new ResourceObject(0, false, (short) 0,
                    userDataId.getBytes(), null, 20);
            message.resources.addElement(resObj);

            Peer successor = node.getRoutingTables().findRemotePeerResponsibleFor(
                    userDataId, ctx, 11);

            // With no responsible peer the timers are stopped anyway and event 13 is returned, so
            // the node stops maintenance without a leave exchange.
            if (successor == null) {
                logger.logMessage(
                        "Chord.leave(): WARNING: Could "
                                + "not find the remote peer responsible for "
                                + "the local node's ID.",
                        2);
                node.stopTimers();
                node.showDebugText("Leave not done (could not find responsible peer).",
                        toString());
                return new ClientEvent(13);
            }
            ctx.setRemotePeer(successor);
            ctx.setStateCode(0);
            // Timestamp slot 0 is stamped just before apply, so the statistics can time the leave
            // exchange from the moment it was handed to the state machine.
            ctx.getStatistics().setTimestamp(0, TimerFacade.currentTime());
            messageHandler.apply(message, ctx);

            // Event 16 is returned when the state machine put the node in state 1, otherwise 14.
            // The exit message is logged only on the 14 path.
            if (ctx.getChord().getState() == 1) {
                return new ClientEvent(16);
            }
            logger.logMessage("Exiting method Chord.leave( ).", 5);
            return new ClientEvent(14);
        }
    }

    /**
     * Sends a PING request to the peer responsible for ID targetId.
     *
     * @param targetId The ID to be pinged as a byte[] array.
     */
    @Override
    public void sendTo(byte[] targetId, String id, NotifyListener listener) {
        // The null check runs before the lock is taken, so a bad argument never blocks other
        // threads.
        if (targetId == null) {
            throw new IllegalArgumentException(
                    "Chord.ping( ): Argument targetID is NULL!");
        }
        synchronized (node.getLock()) {
            ChordContext ctx = new ChordContext(node, logger);

            PeerID targetPeerId = new PeerID(targetId);

            // The next hop is chosen for code 32. The message built below puts the target PeerInfo
            // second, which is exactly what determineTargetId reads for code 32 at each forwarding
            // peer.
            Peer responsible = node.getRoutingTables().findRemotePeerResponsibleFor(
                    targetPeerId, ctx, 32);

            P2ppMessage message = new P2ppMessage(0, true, 32);
            PeerInfo info = ChordUtils.createLocalPeerInfo(ctx);
            message.attributes.addElement(info);

            // targetId.length is a byte count and is passed in both length positions of the target
            // PeerInfo; a 20-byte ID gives 20 in both.
            int idBitLength = targetId.length;
            PeerInfo target = new PeerInfo(0, idBitLength, targetId,
                    (short) idBitLength);
            message.attributes.addElement(target);
            ctx.setRemotePeer(responsible);
            ctx.setStateCode(0);

            SendResult result = node.getScheduler().sendRequest(message,
                    responsible, true);
            // A null send result is reported to the listener at once with status 0. Otherwise a
            // ServiceEndpoint holding the caller's id and listener waits in pendingLookups under
            // the send ID.
            if (result == null) {
                listener.onStatus(id, 0);
            } else {
                pendingLookups.put(result.getId(), new ServiceEndpoint(id,
                        listener));
            }
        }
    }

    @Override
    public void publishAll(Vector records, String tag, PublishListener listener,
            byte[] data) {
        // The whole publish, including any pendingLookups bookkeeping, is delegated to LookupUtils
        // with this node and table.
        LookupUtils.publishAll(records, node, logger, tag, listener,
                pendingLookups, data);
    }

    @Override
    public void sendData(byte[] identity, byte[] data, int to, int chunkId,
            String entryTag, ChunkListener listener) {
        synchronized (node.getLock()) {
            // A null publish result makes onChunk fire at once with status 0 and 200. Otherwise a
            // CodecEndpoint remembering entryTag and chunkId is stored for the eventual response.
            SendResult result = ShortInfo.publish(new ChordContext(node, logger),
                    new DataRecord(identity, data, to, chunkId), to);
            if (result == null) {
                listener.onChunk(entryTag, 0, 200);
            } else {
                pendingLookups.put(result.getId(), new CodecEndpoint(entryTag,
                        chunkId, listener));
            }
        }
    }

    /**
     * Registers the given user name at the given address and starts joining.
     */
    @Override
    public void registerAddress(IPEndpoint remotePeerAddress, String userName) {
        // The new ContactRecord pairs the node's own peer ID with the given remote address. It
        // replaces the user data before the join starts, and this path takes no lock.
        Peer peer = new Peer(node.getNodeId().getPeerId(), remotePeerAddress);
        ContactRecord recContact = new ContactRecord(userName, peer, 0);
        node.setUserData(recContact);
        ShortInfo.join(new ChordContext(node, logger));
    }

    /**
     * Sends a REMOVE request to the peer responsible for ID targetId.
     */
    @Override
    public void sendMessage(String id, byte[] targetId, int kind,
            ChunkAckListener listener) {
        logger.logMethodEntry("Chord.remove( )");
        PeerID targetPeerId = new PeerID(targetId);
        synchronized (node.getLock()) {
            // Same completion pattern as sendData: a null result calls onChunkAck immediately with
            // 0 and 200. Otherwise an EndpointDescriptor with id and kind is kept for
            // processOutgoing or a timeout to resolve.
            SendResult result = ChordUtils.remove(new ChordContext(node, logger),
                    targetPeerId, kind);
            if (result == null) {
                listener.onChunkAck(id, 0, 200);
            } else {
                pendingLookups.put(result.getId(),
                        new EndpointDescriptor(id, kind, listener));
            }
        }
        logger.logMethodExit("Chord.remove( )");
    }

    @Override
    public void sendBytes(PeerID identity, ConnectionCallback session,
            String entryTag) throws IOException {
        // Runs without the node lock, unlike most other send paths.
        ChordContext ctx = new ChordContext(node, logger);
        // The target Peer has no endpoint; only its ID matters to the route, and the next hop is
        // chosen for message code 10.
        Peer target = new Peer(identity, null);
        Peer responsible = node.getRoutingTables().findRemotePeerResponsibleFor(
                identity, ctx, 10);
        node.getLookupService().sendRoute(ctx, target, responsible, session,
                entryTag);
    }

    /**
     * Builds a code 10 lookup request. The initiator PeerInfo always comes first, and the resource
     * object carries kind and identity. determineTargetId later reads that resource's ID to route
     * the request hop by hop.
     */
    public static P2ppMessage buildLookupMessage(ChordContext ctx,
            PeerID identity, String id, int kind) {
        ChordData node = ctx.getChord();
        PeerInfo initiator = ChordUtils.createPeerInfo(ctx.getChord()
                .getNodeId(), node.getConfig());
        P2ppMessage message = new P2ppMessage(0, true, 10);
        message.attributes.addElement(initiator);

        // With useResNameInLookups a second PeerInfo carries the readable name (id in the platform
        // default charset) as an UnhashedId. Forwarding peers can then log the name, and id must
        // be non-null in this case.
        if (node.getConfig()
                .getBooleanProperty("useResNameInLookups")) {
            byte[] resourceDentifier = id.getBytes();

            UnhashedId resDent = new UnhashedId(1, resourceDentifier.length,
                    resourceDentifier);

            PeerInfo target = new PeerInfo(0,
                    identity.getBitLength(), identity.getBytes(),
                    (short) identity.getBitLength());
            target.setResource(resDent);
            message.attributes.addElement(target);
        }
        // All request options are false here; the routing options are set explicitly rather than
        // left to the message's defaults.
        RequestOptions ropts = new RequestOptions(0, false, false, false,
                false, false, false, false);
        message.routing = ropts;
        ResourceObject resObj = new ResourceObject(0, false,
                (short) kind, identity.getBytes(), null, 20);
        message.resources.addElement(resObj);
        return message;
    }

    /**
     * Looks up the resource with the given unhashed ID.
     */
    @Override
    public MessageInfo resolveAddress(String id, String entryTag, int kind) {
        MessageInfo result = new MessageInfo();
        // The context is built before the lock; the log line shows when a caller is waiting on the
        // lock.
        ChordContext ctx = new ChordContext(node, logger);
        logger.checkLevel("Chord.lookup( ):" + " Trying to obtain the lock.");
        synchronized (node.getLock()) {
            logger.logMessage(
                    "Chord.lookup( ): Got the lock. The "
                            + "unhashed ID to be searched for is: '" + id + "'",
                    4);
            // The name's bytes in the platform default charset are hashed with SHA-1 into a fixed
            // 20-byte digest. That digest is the target ID, so the same name maps to the same ID
            // on every peer that uses the same charset.
            byte[] idBytes = id.getBytes();
            byte[] digest = new byte[20];
            Sha1.computeSha1(idBytes, idBytes.length, digest);

            PeerID targetPeerId = new PeerID(digest);

            // A local hit fills the result synchronously; otherwise a request is sent and the
            // result only says whether the send worked.
            if (node.getRoutingTables().isResponsibleFor(targetPeerId, ctx)) {
                handleLocalLookup(ctx, targetPeerId, id, result, kind);
            } else {
                sendLookupRequest(ctx, targetPeerId, id, kind, result, entryTag);
            }
        }
        // The tag is set after the lookup. For a local contact hit this replaces the unhashed ID
        // that handleLocalLookup wrote with the caller's entryTag.
        result.setTag(entryTag);
        return result;
    }

    /**
     * Returns the pending handler, or null when the send failed. On failure the result gets type 8
     * and unreliable; on success it gets type 10 and reliable, and an EndpointLookup is filed
     * under the send ID.
     */
    private EndpointLookup sendLookupRequest(ChordContext ctx,
            PeerID targetPeerId, String id, int kind, MessageInfo result,
            String entryTag) {
        P2ppMessage message = buildLookupMessage(ctx, targetPeerId, id, kind);
        EndpointLookup ih = null;
        Peer responsible = node.getRoutingTables().findRemotePeerResponsibleFor(
                targetPeerId, ctx, 10);
        SendResult sr = node.getScheduler().sendRequest(message,
                responsible, true);
        if (sr.getStatus() != 1) {
            logger.logMessage("Chord.lookup( ): WARNING: Could "
                    + "not send the LookupObject request.", 2);
            node.logMessage("WARNING: LookupObject request could not be sent.");

            result.setTypeAndReliable(8, false);
        } else {
            if (!node.getConfig().isSimuTransport()) {
                node.logInfo("A LookupObject request was sent for resource '"
                                + id + "'", "LOOKUP");
            }
            // Type 10 here only means the request left the node; the answer arrives later through
            // the pending entry.
            result.setTypeAndReliable(10, true);
            ih = new EndpointLookup(entryTag, kind);
            pendingLookups.put(sr.getId(), ih);
        }
        logger.logMessage("Exiting method Chord.lookup( ).", 5);
        return ih;
    }

    @Override
    public void sendRequest(byte[] destination, String entryTag, int kind,
            ResponseHandler listener) {
        MessageInfo result = new MessageInfo();
        // The tag is set before the lookup, so a local contact hit overwrites it with the record's
        // unhashed ID, the reverse of resolveAddress.
        result.setTag(entryTag);
        ChordContext ctx = new ChordContext(node, logger);
        synchronized (node.getLock()) {
            PeerID targetPeerId = new PeerID(destination);
            // The literal "unknown" stands in as the readable name, because only the hashed
            // destination is available.
            if (node.getRoutingTables().isResponsibleFor(targetPeerId, ctx)) {
                handleLocalLookup(ctx, targetPeerId, "unknown", result, kind);
                listener.onResponse(result);
            } else {
                EndpointLookup handler = sendLookupRequest(
                        ctx, targetPeerId, "unknown", kind, result, entryTag);
                // A failed send and a local hit both call the listener before returning. After a
                // successful send the listener is attached to the pending EndpointLookup instead.
                if (handler == null) {
                    listener.onResponse(result);
                } else {
                    handler.setHandler(listener);
                }
            }
        }
    }

    /**
     * Reads the local route cache only. A missing record gives type 11 and unreliable. A
     * ContactRecord gives a copied endpoint, type 6 and reliable, and its unhashed ID as tag. Any
     * other record is returned as raw bytes in the footer, and this method does not set a type for
     * it.
     */
    private void handleLocalLookup(ChordContext ctx, PeerID targetPeerId,
            String id, MessageInfo result, int kind) {
        logger.logMessage("Chord.lookup( ): The local peer "
                + "is responsible for the resource "
                + "object with unhashed ID " + id, 4);
        ResourceRecord rec = node.getRouteCache().findRecord(
                targetPeerId, ctx, kind);
        if (rec == null) {
            logLookupMiss(id);
            result.setTypeAndReliable(11, false);
        } else {
            // The record text and endpoint are logged only at level 4 or above, because the
            // message includes the contact address.
            if (rec instanceof ContactRecord) {
                ContactRecord contact = (ContactRecord) rec;
                if (logger.getLevel() >= 4) {
                    logger.info("Chord.lookup( ): The "
                            + "resource record:\n" + rec.toString());
                    String msg = "Result of lookup '" + id + "' (local): "
                            + contact.getEndpoint().toHostPortString();
                    node.logSecret(msg, toString());
                }
                result.setEndpoint(new IPEndpoint(contact.getEndpoint()));
                result.setTypeAndReliable(6, true);
                // With useHIP the caller also gets the contact's identity bytes as payload.
                if (node.getConfig().getBooleanProperty("useHIP")) {
                    result.setPayload(contact.getPeerId().getIdentity().getBytes());
                }
                result.setTag(contact.getPeerId().getUnhashedId());
            } else {
                result.setFooter(rec.toBytes());
            }
        }
    }

    /**
     * Stays silent under simulated transport; otherwise a miss is logged as a warning and as a 404
     * info line.
     */
    private void logLookupMiss(String id) {
        if (node.getConfig().isSimuTransport()) {
            return;
        }
        logger.logMessage("Chord.lookup( ): "
                + "WARNING: No resource record with the specified "
                + "ID exists in the local peer's resource record "
                + "table, although this peer is responsible"
                + " for the ID.", 2);
        String msg = "Lookup result (local) for '" + id + "': 404 (user offline)";
        node.logInfo(msg, this.toString());
    }

    @Override
    public OverlayMessage getRelayInfo() {
        return node.getOverlayConfig();
    }

    /**
     * Chooses the ID a received request is routed toward, by message code. A missing required
     * object is logged and returns null. Codes with no case throw a RuntimeException, so every
     * forwardable code must be listed here.
     */
    public PeerID determineTargetId(P2ppMessage message) {
        logger.logMessage("Entering method Chord.determineTargetId( ).", 5);
        PeerID targetId;
        short messageCode = message.header.getCode();
        switch (messageCode) {
        // Code 3 is routed by the first PeerInfo.
        case 3: {
            if (message.attributes == null || message.attributes.isEmpty()) {
                logger.logMessage("Chord.determineTargetId( ): WARNING: The request "
                        + P2ppUtils.getMessageName(messageCode)
                        + " does not contain any"
                        + " Peer-Info objects although it should be forwarded "
                        + "based on the first Peer-Info.", 2);
                return null;
            }
            PeerInfo object = (PeerInfo) message.attributes.firstElement();
            targetId = object.getPeerIdValue();
            break;
        }
        // Codes 6 and 21 return the PLookup target directly, skipping the exit log.
        case 6:
        case 21: {
            if (message.lookup == null) {
                logger.logMessage("Chord.determineTargetId( ): WARNING: The request "
                        + P2ppUtils.getMessageName(messageCode)
                        + " does not contain a"
                        + " PLookup object although it should be forwarded "
                        + "based on that object.", 2);
                return null;
            }
            return message.lookup.getTarget();
        }
        // Codes 9, 10 and 11 are routed by the first resource's ID. buildLookupMessage,
        // getSharedHandle and storeValue all place their target resource first for this reason.
        case 9:
        case 10:
        case 11: {
            if (message.resources == null || message.resources.isEmpty()) {
                logger.logMessage("Chord.determineTargetId( ): WARNING: The request "
                        + P2ppUtils.getMessageName(messageCode)
                        + " does not contain any"
                        + " ResourceObject objects although it should be forwarded "
                        + "based on Resource-ID.", 2);
                return null;
            }
            ResourceObject object = (ResourceObject) message.resources.firstElement();
            return object.getResourceIdValue();
        }

        // Codes 14, 25, 29 and 32 use the second PeerInfo, because the first is the sender's own
        // PeerInfo. For example, sendTo's code 32 ping puts the target at index 1.
        case 14:
        case 25:
        case 29:
        case 32: {
            if (message.attributes == null || message.attributes.size() < 2) {
                logger.logMessage("Chord.determineTargetId( ): WARNING: The "
                        + P2ppUtils.getMessageName(messageCode)
                        + " request "
                        + "does not contain enough Peer-Info objects (it "
                        + "contains " + message.attributes.size()
                        + "). It should be forwarded based on the 2nd "
                        + "Peer-Info.", 2);
                return null;
            }
            PeerInfo object = (PeerInfo) message.attributes.elementAt(1);
            targetId = object.getPeerIdValue();
            break;
        }
        // BubbleStorm (26) has no routing target here; receiveBubbleStorm picks the peer to route
        // toward.
        case 26: {
            targetId = null;
            break;
        }
        default: {
            throw new RuntimeException(
                    "Chord.determineTargetId( ): Implementation missing for request type "
                            + messageCode);
        }
        }
        logger.logMessage("Exiting method Chord.determineTargetId( ).", 5);
        return targetId;
    }

    /**
     * Only states 0 to 4 and 8 to 12 refuse forwarding; any other value, including 7 set by
     * start() and forceMaintenance, allows it.
     */
    private boolean isForwardingAllowed(int state) {
        boolean forwardingAllowed;
        switch (state) {
        case 0:
            forwardingAllowed = false;
            break;
        case 1:
            forwardingAllowed = false;
            break;
        case 2:
            forwardingAllowed = false;
            break;
        case 3:
            forwardingAllowed = false;
            break;
        case 4:
            forwardingAllowed = false;
            break;
        case 8:
            forwardingAllowed = false;
            break;
        case 9:
            forwardingAllowed = false;
            break;
        case 10:
            forwardingAllowed = false;
            break;
        case 11:
            forwardingAllowed = false;
            break;
        case 12:
            forwardingAllowed = false;
            break;
        default:
            forwardingAllowed = true;
            break;
        }
        return forwardingAllowed;
    }

    @Override
    public void sendRequestTo(P2ppMessage message, Transaction transaction,
            Peer peer, P2ppIPConnection s) {
        String transactionKey = transaction.getKey();
        logger.logMessage("Chord.receiveRequest( ): A "
                + P2ppUtils.getMessageName(message.header.getCode())
                + " request was received.", 5);
        short messageCode = message.header.getCode();
        ChordContext ctx = new ChordContext(node, logger);
        ctx.setOverlayInfo(s);
        // Requests that isAllowedInState accepts are always handled locally and counted in
        // statistic 32; all others go through routing.
        if (P2ppUtils.isAllowedInState(messageCode, node.getConfig())) {
            logger.logMessage("Chord.receiveRequest( ): The "
                    + "request will not be forwarded (an always-locally-"
                    + "served request type).", 4);
            receiveLocalRequest(message, transactionKey);
            node.getStatistics().count(32);
        } else {
            routeReceivedRequest(message, ctx, transaction, peer);
        }
        logger.logMessage("Exiting Chord.receiveRequest( ).", 5);
    }

    /**
     * Checks run in a fixed order: loop detection, then the BubbleStorm branch, then client
     * delivery, and only then local handling or forwarding.
     */
    private void routeReceivedRequest(P2ppMessage message, ChordContext ctx,
            Transaction transaction, Peer peer) {
        logger.logMessage("Chord.receiveRequest( ): Not an "
                + "always-locally-served request type", 6);
        String transactionKey = transaction.getKey();
        short messageCode = message.header.getCode();
        // Code 21 is exempt; any other request whose sender equals the local node ID is answered
        // with 492 and counted in statistic 15, and is not processed.
        if (messageCode != 21
                && ChordUtils.getSender(message, ctx).compareTo(
                        node.getNodeId()) == 0) {
            int errorCode = 492;
            logger.logMessage("Chord.receiveRequest( ): WARNING: A "
                    + "loop was detected: the local peer received a request "
                    + "from itself. A " + errorCode
                    + " (" + P2ppUtils.getStatusText(errorCode) + ") error "
                    + "response will be returned. TTL of request: "
                    + message.header.getTtl(), 2);
            P2ppMessage errRsp = ChordUtils.createResponse(message,
                    errorCode, ctx);
            node.getScheduler().sendResponse(errRsp,
                    transactionKey);
            ChordUtils.recordContextLatency(errRsp, ctx);
            node.getStatistics().count(15);
            return;
        }

        // BubbleStorm requests leave here before determineTargetId, which returns null for code
        // 26.
        if (message.header.getCode() == 26) {
            receiveBubbleStorm(message, transaction, peer, ctx);
            return;
        }

        PeerID targetId = determineTargetId(message);

        // With enableClients, codes 29 and 14 addressed to a registered client are relayed to it
        // as-is. No TTL is decremented and no response is sent here.
        if ((messageCode == 29 || messageCode == 14)
                && node.getConfig().getBooleanProperty("enableClients")) {
            logger.checkLevel("Chord.receiveMultihopRequest( ): Checking if"
                    + " the " + message.getMethodName() + "request is targeted"
                    + " to " + "a client.");
            Peer clientPeer = node.getCounters().getClientPeer(targetId);
            if (clientPeer != null) {
                logger.checkLevel("Chord.receiveMultihopRequest( ): Forwarding"
                        + " a request to a client.");
                node.getScheduler().sendRequest(message, clientPeer, false);
                return;
            }
            logger.checkLevel("Chord.receiveMultihopRequest( ): The " + message.getMethodName()
                    + " is not targeted to a " + "client.");
        }
        // If this node owns the target ID the request is served locally and counted in statistic
        // 32, exactly as on the always-local path.
        if (node.getRoutingTables().isResponsibleFor(targetId, ctx)) {
            logger.logMessage("Chord.receiveRequest( ): The request will "
                    + "not be forwarded (local node responsible for"
                    + " the Peer-ID).", 4);
            receiveLocalRequest(message, transactionKey);
            node.getStatistics().count(32);
        } else {
            forwardRequest(message, transactionKey, ctx, targetId);
        }
    }

    /**
     * This method is called when a received BubbleStorm request should be
     * handled.
     *
     * @param message
     *            The incoming request.
     */
    public void receiveBubbleStorm(P2ppMessage message,
            Transaction transaction, Peer peer, ChordContext ctx) {
        // bubbleStormWeight is compared with the TTL below. It decides whether a bootstrap peer
        // serves a TTL-1 request or passes it on.
        int bsweight = node.getConfig()
                .getIntProperty("bubbleStormWeight");
        boolean bootstrapMode = node.getConfig()
                .getBooleanProperty("bootstrapMode");

        // A TTL of 1 normally ends the walk with local handling. The exception is a bootstrap peer
        // with weight 1: it fills a missing peer ID from the sender and continues to the checks
        // below.
        if (message.header.getTtl() == 1) {
            if (bootstrapMode && bsweight == 1) {
                if (peer.getPeerId() == null) {
                    peer.setPeerId(ChordUtils.getSender(message, ctx).getPeerId());
                }
                // Keep going
            } else {
                logger.checkLevel("Chord.receiveBubbleStorm( ): Received a "
                        + "BubbleStorm with TTL=1, so not forwarding it.");
                transaction.setFinished(1);
                receiveLocalRequest(message, transaction.getKey());
                ctx.getStatistics().count(32);
                return;
            }
        }

        // A bootstrap peer with an empty routing table answers with a kind-1 ContactRecord named
        // TURN-BP that points at its own node ID, since there is nobody to forward to.
        if (bootstrapMode && node.getRoutingTables().isEmpty()) {
            logger.info("Chord.receiveBubbleStorm( ): Local peer is BP and its "
                    + "RT is empty. Returning a pointer to the local peer.");

            ContactRecord rec = new ContactRecord("TURN-BP", node.getNodeId(), 1);
            ResourceObject info = new ResourceObject(0, true, (short) 1,
                    rec.getResourceId().getBytes(), rec.toBytes(), 20);

            P2ppMessage reply = ShortInfo.createOkResponse(message, ctx);
            reply.resources.addElement(info);
            transaction.setFinished(1);
            node.getScheduler().sendResponse(reply, transaction.getKey());

        } else if (bootstrapMode && message.header.getTtl() == bsweight) {
            // The TTL is raised first because forwardRequest lowers it again. With weight 4, a TTL
            // of 4 becomes 5 and leaves as 4, so the bootstrap peer does not use up a hop.
            message.header.incrementTtl();
            logger.info("Chord.receiveBubbleStorm( ): Local peer is BP and "
                    + "BS has max TTL so forwarding the BS req.");
            transaction.setFinished(1);
            if (peer.getPeerId() == null) {
                Peer sender = ChordUtils.getSender(message, ctx);
                forwardRequest(message, transaction.getKey(), ctx,
                        sender.getPeerId());
            } else {
                forwardRequest(message, transaction.getKey(), ctx,
                        peer.getPeerId());
            }

        } else {
            // Past the bootstrap cases an RLOOKUP object is required. Without one an explicit
            // NullPointerException is thrown.
            RLookup auth = message.getAuth();
            if (auth == null) {
                throw new NullPointerException("Chord.receiveBubbleStorm( ):"
                        + " The BubbleStorm request does not contain an RLOOKUP"
                        + " object!");
            }
            ResourceRecord rec = ctx.getChord().getRouteCache()
                    .findByKind(auth.getKindId());

            // The route cache is searched for any record of the requested kind. The first match is
            // returned in a 200-style OK response and the transaction is finished; with no match
            // the request is forked.
            if (rec != null) {
                if (logger.getLevel() >= 4) {
                    logger.info("Chord.receiveBubbleStorm( ): The local peer "
                            + "has service records for kind "
                            + auth.getKindId()
                            + ", so returning a service record: "
                            + rec.toString());
                }

                if (rec instanceof ContactRecord) {
                    ContactRecord r2 = (ContactRecord) rec;
                    if (logger.getLevel() >= 5) {
                        logger.checkLevel("Chord.receiveBubbleStorm( ): The record that "
                                + "will be returned: Peer-ID: "
                                + r2.getPeerId().toHexString() + ", IP endpoint: "
                                + r2.getEndpoint().toString());
                    }
                }

                P2ppMessage reply = ShortInfo.createOkResponse(message, ctx);
                ResourceObject info = new ResourceObject(0, true,
                        (short) rec.getKind(), rec.getResourceId().getBytes(),
                        rec.toBytes(), 20);
                reply.resources.addElement(info);
                transaction.setFinished(1);
                node.getScheduler().sendResponse(reply,
                        transaction.getKey());
            } else {
                // No local record: the request is multiplied toward the peer it arrived from.
                forkBubbleStorm(peer, message, transaction, ctx);
            }
        }
    }

    /**
     * Forwards copies of a BubbleStorm request, as many as the split factor.
     *
     * @param peerToTry
     *            The peer whose ID the copies are routed towards.
     * @param message
     *            The request to fork
     */
    public void forkBubbleStorm(Peer peerToTry, P2ppMessage message,
            Transaction transaction, ChordContext ctx) {
        int factor = node.getConfig()
                .getIntProperty("bubbleStormSplitFactor");
        logger.checkLevel("Chord.forkBubbleStormReq( ): The BS will be forked"
                + " (split factor: " + factor + ").");
        // Each copy first adds one pending count to the shared transaction, so it can track every
        // branch. A split factor of 3 adds 3 pending counts and forwards 3 copies toward the same
        // peer ID; a factor of 0 or less forwards nothing.
        for (int i = 0; i < factor; i++) {
            logger.checkLevel("Chord.forkBubbleStormReq( ): Sending BS "
                + (i + 1) + "/" + factor + ".");
            transaction.incrementPending();
            // Copies are forwarded because forwardRequest changes the message's TTL and completed
            // flag.
            P2ppMessage myCopy = new P2ppMessage(message);
            forwardRequest(myCopy, transaction.getKey(), ctx,
                    peerToTry.getPeerId());
        }
    }

    public void forwardRequest(P2ppMessage message, String transactionKey,
            ChordContext ctx, PeerID targetId) {
        // The completed flag is cleared so a message that was processed before can be sent again.
        if (message.isCompleted()) {
            message.setCompleted(false);
        }

        // In a state that refuses forwarding the request is answered with 493 at once. No route is
        // looked up and the TTL is left untouched.
        if (!isForwardingAllowed(node.getState())) {
            logger.logMessage("Chord.forwardRequest( ): Forwarding of requests "
                            + "is not allowed in state "
                            + PeerState.describe(node.getState())
                            + ", so a 406 'Request rejected' response will be sent.",
                    5);
            P2ppMessage errRsp;
            errRsp = ChordUtils.createResponse(message, 493,
                    node.getNodeId(), node.getConfig());
            node.getScheduler().sendResponse(errRsp,
                    transactionKey);
            ChordUtils.recordContextLatency(errRsp, ctx);
            return;
        }

        logger.logMessage("Chord.forwardRequest( ): The "
                + "request will be forwarded (proxied) "
                + "to the closest peer in the routing table.", 4);

        // The route is chosen by the message's own code, so routing-table policies that depend on
        // the request type still apply to forwarded traffic.
        Peer peer = node.getRoutingTables().findRemotePeerResponsibleFor(targetId,
                ctx, message.header.getCode());

        if (peer == null) {
            logger.logMessage("Chord.forwardRequest( ): Unable to "
                    + "route the request (findRemotePeerResponsibleFor( ) "
                    + "returned null) so a 495 'Request rejected routing' "
                    + "response will be sent.", 4);
            P2ppMessage errRsp;
            errRsp = ChordUtils.createResponse(message, 495, ctx);
            node.getScheduler().sendResponse(errRsp,
                    transactionKey);
            ChordUtils.recordLatency(errRsp, node.getStatistics());
            return;
        }

        // The TTL is lowered only after a next hop was found. A request arriving with TTL 1 drops
        // to 0, is answered with 410 and counted in statistic 34. With TTL 5 it leaves with 4.
        message.header.decrementTtl();
        message.getMethodCode();

        if (message.header.getTtl() <= 0) {
            logger.logMessage("Chord.forwardRequest( ): TTL is zero for "
                    + "a " + message.getMethodName() + " request. An error "
                    + "response will be sent.", 2);
            P2ppMessage errRsp;
            errRsp = ChordUtils.createResponse(message, 410, node.getNodeId(),
                    node.getConfig());
            node.getScheduler().sendResponse(errRsp,
                    transactionKey);
            ChordUtils.recordLatency(errRsp, node.getStatistics());
            node.getStatistics().count(34);
        } else {
            // Only lookups (code 10) get an info log line naming the target when forwarded.
            if (message.header.getCode() == 10) {
                logForwardedLookup(message);
            }
            node.getScheduler().sendRequest(message, peer, false);

            // The delay since the message's timestamp goes into time statistic 11, the same slot
            // used when responses are relayed back.
            long delaySoFar = TimerFacade.currentTime() - message.getTimestamp();
            node.getStatistics().recordTime(11, (int) delaySoFar);
            node.getStatistics().count(30);
        }
    }

    /**
     * Like logLookupMiss, this stays silent under simulated transport and logs only when lookups
     * carry readable names.
     */
    private void logForwardedLookup(P2ppMessage message) {
        if (node.getConfig().isSimuTransport()) {
            return;
        }
        if (node.getConfig()
                .getBooleanProperty("useResNameInLookups")) {
            node.logInfo("Forwarding a P2PP lookup for '"
                            + ChordUtils.getTargetPeerId(message) + "'",
                    "Chord");
        }
    }

    @Override
    public void sendResponse(P2ppMessage message, Transaction transaction,
            P2ppIPConnection s) {
        ChordContext ctx = new ChordContext(node, logger, transaction);
        ctx.setOverlayInfo(s);
        // The transaction's ack flag decides the path: acked responses are processed here, others
        // are relayed back on the server-side key of a forwarded request.
        boolean isResponseAck = transaction.isAcked();
        String transactionKey = transaction.getServerKey();
        short messageCode = message.header.getCode();

        logger.logMessage("Entering Chord.receiveResponse( ): A "
                + P2ppUtils.getMessageName(messageCode)
                + " response was received.", 5);

        if (isResponseAck) {
            logger.logMessage("Chord.receiveResponse( ): The response "
                    + "will be processed locally.", 5);
            messageHandler.apply(message, ctx);

            // If processing the response left the node in state 1, the node shuts down straight
            // away by stopping its timers and persistence.
            if (ctx.getChord().getState() == 1) {
                shutdown();
            }
        } else {
            logger.logMessage("Chord.receiveResponse( ): The "
                    + "response will be forwarded to the server side.", 5);
            // A relayed response loses one TTL on each hop back, like a forwarded request, and its
            // delay is recorded in the same statistic slot 11.
            message.header.decrementTtl();
            node.getScheduler().sendResponse(message,
                    transactionKey);

            long delaySoFar = TimerFacade.currentTime() - message.getTimestamp();
            node.getStatistics().recordTime(11, (int) delaySoFar);
            if (message.header.getCode() == 10) {
                logLookupResponse(message);
            }
        }

        logger.logMessage("Exiting Chord.receiveResponse( ).", 5);
    }

    private void logLookupResponse(P2ppMessage message) {
        if (node.getConfig().isSimuTransport()) {
            return;
        }
        if (node.getConfig()
                .getBooleanProperty("useResNameInLookups")) {
            node.logInfo("Forwarding a P2PP lookup response for '"
                            + ChordUtils.getTargetPeerId(message) + "'",
                    toString());
        }
    }

    /**
     * Removes the given peer from the local routing state.
     */
    @Override
    public boolean isConnected(PeerID connectedPeerId, boolean alwaysKeep) {
        logger.logMessage("Entering Chord.removePeer( ).", 5);
        ChordContext ctx = new ChordContext(node, logger);

        // Returns whatever node.routeRequest reports for the peer ID and alwaysKeep flag; this
        // method only logs around the call.
        boolean alreadyConnected = node.routeRequest(connectedPeerId, ctx,
                alwaysKeep);

        logger.logMessage("Exiting Chord.removePeer( ).", 5);
        return alreadyConnected;
    }

    /**
     * This method is called when a received request should be locally handled.
     *
     * @param message
     *            The incoming request.
     * @param transKey
     *            The key of the transaction used to send the request.
     */
    private void receiveLocalRequest(P2ppMessage message, String transKey) {
        logger.logMessage("Entering Chord.receiveLocalRequest( ).", 5);
        // A discardable request sets status 6 on the dispatcher's handlers before the state
        // machine sees it.
        if (message.isDiscardable()) {
            node.getDispatcher().getHandlers().setStatus(6);
        }

        ChordContext ctx = new ChordContext(node, logger);
        // State code 1 and the transaction key as description mark this as a request received from
        // the network. The state machine can then answer on that server transaction, unlike the
        // state code 0 used for locally started requests.
        ctx.setStateCode(1);
        ctx.setDescription(transKey);
        messageHandler.apply(message, ctx);

        logger.logMessage("Exiting Chord.receiveLocalRequest( ).", 5);
    }

    @Override
    public void onStatus(int status) {
        logger.logMessage("Entering method Chord.receiveTimeout( ).", 5);
        ChordContext ctx = new ChordContext(node, logger);
        // Timer expiries reach the state machine as a bare status code with a fresh context; no
        // lock is taken here.
        messageHandler.applyTimeout(status, ctx);
        logger.logMessage("Exiting method Chord.receiveTimeout( ).", 5);
    }

    @Override
    public void handleAttach(P2ppMessage message, boolean locallyGenerated,
            String transactionKey, Peer peer) {
        logger.logMessage("Entering method Chord.receiveSendError( ).", 6);
        short messageCode = message.header.getCode();
        ChordContext ctx = new ChordContext(node, logger);
        if (message.isRequest()) {
            logger.logMessage("Chord.receiveSendError( ): The "
                    + "sending of a " + P2ppUtils.getMessageName(messageCode)
                    + " request failed.", 4);
            // A failed send of a code 27 message is only logged, with the acknowledged request's
            // name and its trailer type, and no error handling follows.
            if (message.getHeader().getCode() == 27) {
                AckData trailer = message.getTrailer();
                logger.log("!!!ACK send error. Acked message: "
                        + P2ppUtils.getMessageName(message.getHeader().getRequestCode())
                        + " "
                        + trailer.getTypeName()
                        + "!!!",
                        1,
                        "Chord");
                return;
            }
            // For requests this node started, ErrorHandler deals with the failure. For relayed
            // requests a server-side key is required, and the original sender gets a 496 error
            // response on it.
            if (locallyGenerated) {
                ErrorHandler.handleSendError(message, peer, ctx, this, locallyGenerated);
            } else {
                if (transactionKey == null) {
                    throw new IllegalArgumentException(
                            "Chord.receiveSendError(): The argument serverSideTransKey is null! Message: "
                                    + message.getMethodName() + " "
                                    + message.getType());
                }
                logger.logMessage("Chord.receiveSendError( ): The"
                        + " transaction was not locally generated, so"
                        + " sending an error response on the server"
                        + " transaction.", 5);
                P2ppMessage errRsp = ChordUtils.createResponse(
                        message, 496, node.getNodeId(), node.getConfig());
                node.getScheduler().sendResponse(errRsp,
                        transactionKey);
                ChordUtils.recordLatency(errRsp, node.getStatistics());
            }
        } else {
            logger.logMessage("Chord.receiveSendError( ): The "
                    + "sending of a " + P2ppUtils.getMessageName(messageCode)
                    + " response failed.", 4);
            // A failed response send is handed to ErrorHandler with the peer that could not be
            // reached.
            ErrorHandler.handleResponseSendError(ctx, peer);
        }
        logger.logMessage("Exiting method Chord.receiveSendError( ).", 6);
    }

    @Override
    public void handleResponse(P2ppMessage stackData, boolean receivedAck,
            String transactionKey, Peer peer) {
        // Responses are ignored, and of requests only code 17 is acted on: it goes to the DHT
        // crawler together with the transaction key.
        if (!stackData.isRequest()) {
            return;
        }
        switch (stackData.header.getCode()) {
        case 17:
            DhtCrawler.handleBootstrapCrawler(stackData, new ChordContext(node,
                    logger), transactionKey);
            break;
        default:
            break;
        }
    }

    @Override
    public void notifyReceived(int code, boolean locallyGenerated, String key,
            Peer peer, P2ppMessage dataHolder) {
        logger.logMessage("Entering method Chord.timeoutSinceNoAck( ): A "
                + P2ppUtils.getMessageName(code)
                + " client transaction with" + " key '" + key
                + "' timed out. Locally " + "generated: " + locallyGenerated + ".",
                4);
        ChordContext ctx = new ChordContext(this.node, this.logger);
        // ErrorHandler runs for every ack timeout. A relayed request also gets a 418 error
        // response afterwards, so the null-key check fires only after the handler has already run.
        ErrorHandler.handleWaitForAckTimeout(code, locallyGenerated, peer,
                dataHolder, ctx, this);
        if (dataHolder.isRequest() && !locallyGenerated) {
            if (key == null) {
                throw new IllegalArgumentException("Chord.timeoutSinceNoAck( ):"
                        + " Argument serverSideTransKey is null! Message: "
                        + dataHolder.getMethodName() + " "
                        + dataHolder.getType());
            }
            logger.logMessage("Chord.timeoutSinceNoAck( ): The"
                    + " transaction was not locally generated, so"
                    + " sending an error response on the server"
                    + " transaction.", 5);
            P2ppMessage errRsp = ChordUtils.createResponse(dataHolder, 418, ctx);
            node.getScheduler().sendResponse(errRsp, key);
            ChordUtils.recordLatency(errRsp, node.getStatistics());
        }
        // Timeout statistics are kept for both local and relayed transactions, split by origin,
        // code and whether the message was discardable.
        node.getStatistics().recordTimeout(locallyGenerated, code,
                dataHolder.isDiscardable());
    }

    @Override
    public void notifyFailed(int code, boolean locallyGenerated,
            String serverSideTransKey, Peer peer, P2ppMessage dataHolder) {
        logger.logMessage("Entering method Chord.transactionTimedOut( ): A "
                + P2ppUtils.getMessageName(code)
                + " client transaction with" + " key '" + serverSideTransKey
                + "' timed out. Locally " + "generated: " + locallyGenerated + ".",
                4);

        ChordContext ctx = new ChordContext(this.node, this.logger);

        // Here the two cases exclude each other: local requests go to ErrorHandler, while relayed
        // ones only get the 418 response on the server key.
        if (locallyGenerated) {
            ErrorHandler.handleTransactionTimeout(code, peer, dataHolder, ctx, this);
        } else {
            logger.logMessage("Chord.transactionTimedOut( ): The"
                    + " transaction was not locally generated, so"
                    + " sending an error response on the server"
                    + " transaction.", 5);
            P2ppMessage errRsp = ChordUtils.createResponse(dataHolder, 418, ctx);
            node.getScheduler().sendResponse(errRsp,
                    serverSideTransKey);
            ChordUtils.recordLatency(errRsp, node.getStatistics());
        }
        node.getStatistics().recordTimeout(locallyGenerated, code,
                dataHolder.isDiscardable());
        logger.logMessage("Exiting method Chord.transactionTimedOut( ).", 5);
    }

    @Override
    public P2ppCore getSession() {
        // The "session" is the P2ppCore scheduler built in the constructor.
        return node.getScheduler();
    }

    @Override
    public void stop() {
        // Only logs the statistics report, at level 2; timers and persistence are stopped by
        // shutdown, not here.
        logger.logMessage(
                "Measurement data:\n---------------------------------------------------------------------\n"
                        + node.getStatistics().report(
                                node.getNodeId().getEndpoint(),
                                node)
                        + "--------------------------------------------------------------"
                        + "-------",
                2);
    }

    @Override
    public void onMessage(P2ppMessage message) {
        // The pendingLookups table is passed along so the handler can match the message to the
        // waiting caller.
        LookupUtils.handleMessage(message, new ChordContext(node, logger),
                pendingLookups);
    }

    /**
     * Returns the live table itself, so callers change the same entries the callbacks here use.
     */
    public EndpointTable getPendingLookups() {
        return pendingLookups;
    }

    @Override
    public void onTimeout(P2ppMessage message) {
        ChordContext ctx = new ChordContext(node, logger);
        // Lookup timeouts are matched against pendingLookups by LookupUtils, with no lock taken
        // here.
        LookupUtils.handleLookupObjectTimeoutPlaceholder(message, pendingLookups, ctx);
    }

    @Override
    public void processIncoming(P2ppMessage message) {
        ChordContext ctx = new ChordContext(node, logger);
        LookupUtils.handleLookupResponse(message, pendingLookups, ctx);
    }

    /**
     * Handles a publish response.
     *
     * @param message
     *            The response.
     */
    @Override
    public void onError(P2ppMessage message) {
        logger.logMethodEntry("Chord.publishResponseReceived( )");
        // Publish responses resolve the CodecEndpoint or other entries filed by sendData and
        // storeWithKeys.
        LookupUtils.handlePublishResponse(message, new ChordContext(node, logger),
                pendingLookups);
        logger.logMethodExit("Chord.publishResponseReceived( )");
    }

    /**
     * Handles a remove response.
     *
     * @param message
     *            The response.
     */
    @Override
    public void processOutgoing(P2ppMessage message) {
        logger.logMethodEntry("Chord.removeResponseReceived( )");
        // Remove responses resolve the EndpointDescriptor entries filed by sendMessage.
        LookupUtils.handleRemoveResponse(message, new ChordContext(node, logger),
                pendingLookups);
        logger.logMethodExit("Chord.removeResponseReceived( )");
    }

    public ChordData getNode() {
        return node;
    }

    public ChordStateMachine getMessageHandler() {
        return messageHandler;
    }

    public Log getLogger() {
        return logger;
    }

    /**
     * Stops all timers and terminates the persistence layer.
     */
    @Override
    public void shutdown() {
        logger.logMessage("Entering method Chord.terminate( ).", 5);
        // Timers are stopped before persistence ends, so no timer fires against a closed
        // persistence layer. Any exception from terminate is logged with its stack trace and not
        // rethrown, and no lock is taken.
        node.stopTimers();
        try {
            node.getPersistence().terminate();
        } catch (Exception e) {
            logger.logMessage(
                    "Chord.terminate( ): An exception was caught:", 2);
            e.printStackTrace();
        }
        logger.logMessage("Exiting method Chord.terminate( ).", 5);
    }

    /**
     * Removes a pending lookup.
     *
     * @param id
     *            The ID of the pending lookup to be removed.
     *
     * @return The tag of the entry.
     */
    public String removePendingLookup(Long id) {
        // The empty check comes before id.longValue(), so a null id returns null instead of
        // throwing while the table is empty.
        if (pendingLookups.isEmpty()) {
            return null;
        }
        Endpoint ih = pendingLookups.get(id.longValue());
        if (ih == null) {
            return null;
        }
        String result = ih.getName();
        // An entry whose name is null is not removed; null is returned and the entry stays in the
        // table.
        if (result == null) {
            return null;
        }
        // Only entries with a non-null name are removed, and the name is returned as the tag.
        pendingLookups.remove(id.longValue());
        logger.checkLevel("Chord.removePendingLookup( ): A pending lookup was"
                + " removed. Size of pending lookups table: "
                + pendingLookups.size());
        return result;
    }

    @Override
    public void setRate(int serviceKind, double rate) {
        // The rate and service kind are handed to ServiceDiscovery together with a fresh context.
        ServiceDiscovery.storeServicePointers(new ChordContext(node, logger),
                rate, serviceKind);
    }

    @Override
    public String toString() {
        return "Chord";
    }

    @Override
    public ConfigData getLocalAddress() {
        return node.getConfig();
    }

    @Override
    public Placeholder getLock() {
        // The same object guards every synchronized block in this class, so outside callers can
        // serialize with it.
        return node.getLock();
    }

    @Override
    public ChordData getStack() {
        return node;
    }

    @Override
    public Vector getPeers() {
        ChordContext ctx = new ChordContext(node, logger);
        // Neighbours come from the lookup service, evaluated against a fresh context.
        return node.getLookupService().getNeighbors(ctx);
    }

    @Override
    public Peer getSelf() {
        return node.getLocalPeer();
    }

    @Override
    public void sendAttach(ChordContext ctx) {
        // An ICE attach failure reaches the state machine as an ICE error with the caller's
        // context.
        messageHandler.applyIceError(ctx);
    }

    @Override
    public void storeWithKeys(byte[] identity, byte[] data, byte[] eventDelegator,
            String kindName, String key) {
        ChordContext ctx = new ChordContext(node, logger);
        // The kind is resolved from its name. The value 600000 serves as the entry lifetime, the
        // record lifetime and the publish argument alike. No lock is taken on this path.
        int kind = ResourceRecord.nameToKind(kindName);
        int recordingTimeout = 600000;
        ExpiringEntry entry = new ExpiringEntry(data, eventDelegator, recordingTimeout);
        SendResult result = ShortInfo.publish(ctx,
                new DictionaryRecord(identity, entry, recordingTimeout, kind),
                recordingTimeout);
        // Without a send result the dispatcher is told there is no result for the key. Otherwise a
        // CodecEndpoint with a null listener is filed and report 22 is raised.
        if (result == null) {
            node.getDispatcher().notifyNoResult(key);
        } else {
            pendingLookups.put(result.getId(), new CodecEndpoint(key, kind, null));
            Reporter.getInstance().report(22);
        }
    }

    @Override
    public void storeByName(byte[] identity, String key, String name) {
        ChordContext ctx = new ChordContext(node, logger);
        PeerID peerId = new PeerID(identity);
        int kind = ResourceRecord.nameToKind(name);
        // When this node owns the ID, the answer comes from the local route cache without any
        // network traffic.
        if (node.getRoutingTables().isResponsibleFor(peerId, ctx)) {
            MessageInfo result = new MessageInfo();
            handleLocalLookup(ctx, peerId, name, result, kind);
            // A reliable local result is turned into a DictionaryRecord with the 600000 lifetime,
            // and its entries go to the dispatcher as a local response.
            if (result.isReliable()) {
                DictionaryRecord recordingRecord = new DictionaryRecord(identity,
                        result.getFooter(), 600000, kind);
                node.getDispatcher().notifyResult(key, recordingRecord.getEntries(), "local response");
            } else {
                if (logger.getLevel() >= 5) {
                    logger.checkLevel("Chord.get( ): Local node responsible, but result not successful: " + result.toString());
                }
                // Type 11, set by handleLocalLookup for a missing record, maps to status 6; any
                // other unreliable outcome maps to status 3.
                int status;
                if (result.getType() == 11) {
                    status = 6;
                } else {
                    status = 3;
                }
                node.getDispatcher().notifyStatus(key, status, "empty");
            }
        } else {
            P2ppMessage message = buildLookupMessage(ctx, peerId, name, kind);
            message.setDiscardable(true);

            Peer responsible;
            // In state 16 the request goes to the predecessor instead of the routing-table choice,
            // before statistic 39 is counted.
            if (node.getState() == 16) {
                responsible = node.getPredecessorId();
            } else {
                responsible = node.getRoutingTables().findRemotePeerResponsibleFor(
                        peerId, ctx, 10);
            }
            node.getStatistics().count(39);
            SendResult sr = node.getScheduler().sendRequest(message, responsible, true);
            // A failed send reports status 2 to the dispatcher at once. Otherwise an
            // EndpointLookup for key and kind is filed under the send ID and report 24 is raised.
            if (sr.getStatus() != 1) {
                logger.warning("Chord.get( ): WARNING: Could not send the LookupObject request.");
                node.getDispatcher().notifyStatus(key, 2, "send error");
            } else {
                EndpointLookup handler = new EndpointLookup(key, kind);
                pendingLookups.put(sr.getId(), handler);
                Reporter.getInstance().report(24);
            }

            logger.logMethodExit("Chord.get( ).");
        }
    }

    @Override
    public void storeValue(byte[] identity, byte[] data, String key) {
        logger.logMethodEntry("Chord.remove( )");

        ChordContext ctx = new ChordContext(node, logger);

        PeerInfo attrib = ChordUtils.createPeerInfo(ctx.getChord()
                .getNodeId(), node.getConfig());
        // Builds a code 11 request marked discardable, with the local PeerInfo first, as in
        // getSharedHandle.
        P2ppMessage message = new P2ppMessage(0, true, 11);
        message.attributes.addElement(attrib);
        message.setDiscardable(true);

        PeerID key1 = new PeerID(identity);
        // The key goes first as a kind 4 resource, because determineTargetId routes code 11 by the
        // first resource ID.
        ResourceObject keyEntry = new ResourceObject(0, false,
                (short) 4, key1.getBytes(), null, 20);
        message.resources.addElement(keyEntry);

        // The second kind 4 resource carries the raw data bytes in its ID field.
        ResourceObject dataEntry = new ResourceObject(0, false,
                (short) 4, data, null, 20);
        message.resources.addElement(dataEntry);

        Peer responsible = node.getRoutingTables().findRemotePeerResponsibleFor(
                key1, ctx, 11);

        // If no responsible peer is found the method just returns after a warning, and the caller
        // is given no status.
        if (responsible == null) {
            logger.logMessage(
                    "Chord.remove(): WARNING: Could not find the remote peer "
                            + "responsible for the local node's ID.",
                    2);
            return;
        }

        ctx.setRemotePeer(responsible);
        ctx.setStateCode(0);
        // No pending entry is filed for this send, so any response arrives without a matching
        // caller here.
        ctx.getChord().getScheduler().sendRequest(message, responsible, true);
        logger.logMethodExit("Chord.remove( )");
    }

    @Override
    public void visit(ProviderResult result) {
        ChordContext ctx = new ChordContext(node, logger);
        // The state machine handles the provider result first; report 2 is raised only afterwards,
        // and only on success.
        messageHandler.applyProviderResult(result, ctx);
        if (result.isSuccess()) {
            Reporter.getInstance().report(2);
        }
    }

    @Override
    public void onMessage(RedirStatus status) {
        ChordContext ctx = new ChordContext(node, logger);
        // Any exception from the state machine is logged and changes the status to 7 before it is
        // reported.
        try {
            messageHandler.applyRedirStatus(status, ctx);
        } catch (Exception e) {
            String debugText = "Chord.onRedirRegistrationResult( ): An Exception was caught: "
                    + e.toString();
            logger.error(debugText);
            logger.log(debugText, 1);
            e.printStackTrace();
            status.setStatus(7);
        }
        // The status is reported whether or not an exception occurred, so the reporter always sees
        // the final value.
        Reporter.getInstance().report(status, 1);
    }

    @Override
    public long getTime() {
        return TimerFacade.currentTime();
    }

    @Override
    public byte[] encodeMessage(P2ppMessage message) {
        // The tunnelled payload is extracted by LookupUtils and returned as bytes, using a fresh
        // context.
        return LookupUtils.tunneledDataReceived(message, new ChordContext(
                node, logger));
    }
}
