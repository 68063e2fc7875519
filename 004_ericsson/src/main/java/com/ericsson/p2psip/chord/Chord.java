/*
 * Runs one peer of a Chord-style overlay. It turns application calls into P2PP requests, routes
 * incoming requests, relays responses and reacts to send failures and timeouts. All peer state
 * sits in one shared ChordData object, and each call wraps it in a fresh StateContext before
 * handing work to the ChordStateMachine or to helpers such as ChordUtils, ChordState and
 * ChordResponses. Locally started requests store their transaction ID with a pending entry in
 * pendingTransactions, and the matching handle*Response method later hands that table to
 * ChordResponses to find the caller's listener. Incoming requests are served locally when the type
 * is always local or the local peer is responsible for the target ID. Otherwise they are forwarded
 * with a decremented TTL, and BubbleStorm requests (type 26) take their own search and fork path.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.jiam.ErrorReporter;
import com.ericsson.p2psip.ApplicationListener;
import com.ericsson.p2psip.ChordListener;
import com.ericsson.p2psip.DnsException;
import com.ericsson.p2psip.LookupResultListener;
import com.ericsson.p2psip.OverlayService;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.PingResultListener;
import com.ericsson.p2psip.PublishResultListener;
import com.ericsson.p2psip.RemoveResultListener;
import com.ericsson.p2psip.chord.ResponseListener;
import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.crawler.DhtCrawler;
import com.ericsson.p2psip.dictionary.DictionaryEntry;
import com.ericsson.p2psip.dictionary.DictionaryService;
import com.ericsson.p2psip.dictionary.RedirResult;
import com.ericsson.p2psip.dictionary.RegistrationResult;
import com.ericsson.p2psip.dictionary.TimeSource;
import com.ericsson.p2psip.ice.AttachHandler;
import com.ericsson.p2psip.ice.IncomingAttachListener;
import com.ericsson.p2psip.ice.PeerAddress;
import com.ericsson.p2psip.logging.LogManager;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.metrics.MetricsCollector;
import com.ericsson.p2psip.p2ppparser.AckData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RLookup;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.UnhashedID;
import com.ericsson.p2psip.statemachine.P2ppTransaction;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.DataRecord;
import com.ericsson.p2psip.util.DictionaryRecord;
import com.ericsson.p2psip.util.DnsUtils;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import com.ericsson.p2psip.util.SecureHashAlgorithm;
import com.ericsson.p2psip.util.SendResult;
import com.ericsson.p2psip.util.UserNameGenerator;

import java.io.IOException;
import java.util.Vector;

public class Chord extends OverlayService implements AttachHandler, ChordListener, DictionaryService, TimeSource {

    /**
     * Shared peer state: finger table, transport, timers, config, records and the lock. Every
     * StateContext built in this class wraps this one object, so changes the state machine makes
     * are seen by all later calls.
     */
    private ChordData node;

    /**
     * Created once per instance from the config. Requests, responses, timeouts, ICE errors and
     * registration results are all applied to this state machine.
     */
    private ChordStateMachine messageHandler;

    /** Logger utility for this process.*/
    private Logger logger;

    /** Pending transactions keyed by transaction ID. */
    private PendingTaskTable pendingTransactions;

    protected Chord() {
    }

    /**
     * Sets only the logger. node, messageHandler and pendingTransactions stay null, so methods
     * that use them cannot run on an instance built this way.
     */
    public Chord(Logger logger2) {
        this.logger = logger2;
    }

    public Chord(ConfigData config, String userName, OverlayData data, ApplicationListener listener, IPEndpoint endpoint, CrawlerListener crawlListener,
            IncomingAttachListener incomingAttachListener) {
        // The shortened user name labels both this class's logger and the global LogManager
        // output.
        String shortUserName = P2ppUtils.getShortUserName(userName);
        logger = Logger.create("Chord", shortUserName);
        pendingTransactions = new PendingTaskTable();
        String logFileName = config.getProperty("logFile");
        // Logging is configured from the config before any other setup, so later constructor steps
        // already log to the chosen file and console levels.
        LogManager.getInstance().configure(config.getIntProperty("logMode"), config.getBooleanProperty("writeToLogFile"), logFileName,
                shortUserName, config.getIntProperty("consoleOutputLevel"));
        logger.log( "Chord.<init>: Logger was initialized.", 0);

        Peer local;
        // With HIP the local Peer-ID comes from the configured HIT. Otherwise Peer derives it from
        // the local IP alone.
        if (config.getBooleanProperty("useHIP")) {
            local = new Peer(config.getLocalHIT(), config.getLocalIP());
            logger.debug("Chord.<init>: Setting the local Peer-ID based on a HIT: " + config.getLocalHIT().toString());
        } else {
            config.isSimulation();
            local = new Peer(config.getLocalIP());
        }

        P2ppCore transport = new P2ppCore(this);
        // Keeps the Peer-ID computed above but swaps the address for the given endpoint, so the
        // contact record advertises that endpoint rather than the configured local IP.
        Peer localPeer = new Peer(local.getPeerID(), endpoint);
        ContactRecord contactRecord = new ContactRecord(userName, localPeer, 0);
        // This instance is passed in three listener roles as well as the owner, so ChordData calls
        // back into this class.
        this.node = new ChordData(config.getBootstrapPeer(), local, contactRecord,
                data, transport, config, listener, this, crawlListener, incomingAttachListener,
                this, this, this);

        messageHandler = new ChordStateMachine(config);

        UserNameGenerator.setCentralizedUserNameAssignment(config.getBooleanProperty("centralNameAssignment"));

        // Normal maintenance intervals. start() may replace the first three with the fast-startup
        // values.
        this.node.setIntervals(config.getIntProperty("stabilizeInterval"), config.getIntProperty("fixFingersInterval"),
                config.getIntProperty("checkPredInterval"), config.getIntProperty("selfLookupInterval"));

        // In bootstrap mode start() runs from inside the constructor. node, messageHandler and the
        // intervals must already be set above it, because start() reads all of them.
        if (config.getBooleanProperty("bootstrapMode")) {
            start();
        }
    }

    /**
     * Bootstrap-peer specific start-up: sets the maintenance intervals, adds the local contact record to the local table and
     * starts the maintenance timers.
     */
    @Override
    public void start() {
        logger.enter("Chord.bootstrapPeerSpecificProcedures()");

        // Reads the config from node rather than a parameter, so it only works after the
        // constructor has built node.
        ConfigData config = this.node.getConfigData();
        // When using the "fast startup" mode, the bootstrap peer starts the
        // neighbor/finger maintenance process with shorter intervals.
        if (config.getBooleanProperty("useFastStartUp")) {
            logger.log("Chord.Chord( ): The local peer is the bootstrap peer, and fast startup is being used. Setting maintenance timers to fast "
                    + "startup values.", 5);
            // Only the stabilize, fix-fingers and check-predecessor intervals change. The
            // self-lookup interval reads the same key as in the constructor.
            this.node.setIntervals(config.getIntProperty("FSStabilizeInterval"), config.getIntProperty("FSFixFingersInterval"),
                    config.getIntProperty("FSCheckPredInterval"), config.getIntProperty("selfLookupInterval"));
        }

        this.node.setStartTime(Clock.now());

        // The state is set before the timers start, so the first timer events reach a state
        // machine already in state 7. In that state isForwardingAllowed returns true.
        this.node.setState(7);

        // Add local peers' own contact record to the local contact record table:
        this.node.getResourceRecordTable().addElement(this.node.getContactRecord());

        StateContext context = new StateContext(this.node, this.logger);

        if (config.getBooleanProperty("useTURNServerDiscovery")) {
            // The timer ID returned by TURN discovery is stored as the join timeout ID, so it can
            // be found again through that field.
            int turnTimerId = this.node.getDataHandler().startTurnDiscovery(context);
            this.node.setJoinTimeoutId(turnTimerId);
        }

        ChordState.startTimers(context);
        if (config.getBooleanProperty("useDhtCrawler")) {
            this.node.startDhtCrawlerTimer();
        }

        logger.exit("Chord.bootstrapPeerSpecificProcedures()");
    }

    @Override
    public DHTEvent pollEvent() {
        // Builds a type-8 request carrying the local Peer-Info, aims it at the current predecessor
        // and runs it through the state machine under the node lock.
        DHTEvent event = new DHTEvent();

        synchronized (this.node.getLock()) {
            StateContext ctx = new StateContext(this.node, this.logger);
            PeerInfo peerInfo = ChordUtils.createPeerInfo(ctx.getChord().getLocalPeer(), this.node.getConfigData());

            P2ppMessage req = new P2ppMessage(0, true, 8);
            req.peerInfos.addElement(peerInfo);

            ctx.setPeer(this.node.getPredecessor());
            // Sequence 0 is used for locally originated messages. handleLocalRequest uses 1 for
            // requests received from the network.
            ctx.setSequence(0);
            messageHandler.apply(req, ctx);

            // The event is chosen after apply(), so it shows the state the message left behind: 16
            // if the node ended in state 1, else 15.
            if (node.getState() == 1) {
                event.setType(16);
            } else {
                event.setType(15);
            }

        }

        return event;
    }

    @Override
    public DHTEvent createJoinEvent(String username, IPEndpoint contactIP) {
        DHTEvent event = new DHTEvent();

        synchronized (this.node.getLock()) {
            logger.log("Entering method Chord.boostrap( ).", 6);

            // Username and contact address are updated before the request is built, so the
            // Peer-Info sent below already carries the new name.
            setLocalUserName(username, contactIP);

            StateContext ctx = new StateContext(this.node, this.logger);
            PeerInfo peerInfo = ChordUtils.createPeerInfo(ctx.getChord().getLocalPeer(), ctx.getConfig());

            // A type-2 request with the local Peer-Info, sent either to a broadcast address or to
            // the overlay address, depending on config.
            P2ppMessage reqObj = new P2ppMessage(0, true, 2);
            reqObj.peerInfos.addElement(peerInfo);

            ConfigData config = this.node.getConfigData();

            IPEndpoint bpAddress;
            if (config.getBooleanProperty("broadcastBPDiscovery")) {
                // Broadcast the P2PP Bootstrap message on the overlay of the local
                // peer.
                String broadcastAddress = config.getProperty("broadcastIPAddress");
                int broadcastPort = config.getIntProperty("broadcastPort");
                // The broadcast always goes over "udp", whatever transportProtocol says. The
                // unicast branch below uses the configured protocol.
                bpAddress = new IPEndpoint(broadcastAddress, broadcastPort, "udp");
                node.showStatus("Broadcasting a P2PP Bootstrap message to address: " + bpAddress.toStringWithoutTransport(), toString());
            } else {
                // Send the P2PP Bootstrap to the overlay's unicast address.
                String backboneAddress = config.getProperty("p2pOverlay");
                int backbonePort = config.getIntProperty("localPort");
                String protocol = config.getProperty("transportProtocol");
                // The unicast target pairs the overlay host name with the local port number, so
                // the remote peer is expected to listen on the same port as this one.
                bpAddress = new IPEndpoint(backboneAddress, backbonePort, protocol);
                node.showStatus("Sending a P2PP Bootstrap message to unicast address: " + bpAddress.toStringWithoutTransport(), toString());
            }

            // The target Peer has an address but no Peer-ID, since the receiver is not known yet.
            Peer peer = new Peer(bpAddress);
            ctx.setPeer(peer);
            ctx.setSequence(0);

            messageHandler.apply(reqObj, ctx);

            if (node.getState() == 1) {
                event.setType(16);
            } else {
                event.setType(15);
            }

            logger.log("Exiting method Chord.boostrap( ).", 6);
        }

        return event;
    }

    private void setLocalUserName(String username, IPEndpoint contactIP) {
        // A null username leaves the Peer-ID, contact record and log name unchanged.
        if (username != null) {
            // With this option the unhashed username is attached to the local Peer and later
            // travels in every Peer-Info built from it.
            if (this.node.getConfigData().getBooleanProperty("useUnhashedIdInPeerIds")) {
                this.node.getLocalPeer().setUnhashedID(username);
            }

            // The new contact record keeps the local Peer-ID but uses contactIP as its address,
            // and it replaces the one set up by the constructor.
            Peer localPeer = new Peer(this.node.getLocalPeer().getPeerID(), contactIP);
            ContactRecord contactRecord = new ContactRecord(username, localPeer, 0);
            this.node.setContactRecord(contactRecord);
            LogManager.getInstance().setShortUserName(P2ppUtils.getShortUserName(this.node.getContactRecord().getUserName()));
            this.node.showMessage("Username '" + username + "' will be used.");
        }
    }

    @Override
    public DHTEvent sendToEndpoint(String username, IPEndpoint contactIP) {

        // After the name is set, the call chain is peekEvent() then pollEvent(), so the result is
        // the same type-8 exchange with the predecessor.
        setLocalUserName(username, contactIP);

        return peekEvent();
    }

    @Override
    public DHTEvent peekEvent() {
        logger.enter("Chord.join( ).");

        // Adds only an enter log and then hands over to pollEvent(), which does all the work.
        DHTEvent event = pollEvent();

        return event;
    }

    /**
     * Restarts the neighbor discovery and the maintenance timers.
     */
    public void refreshFingers() {
        // Resets to state 7 and restarts the maintenance timers without holding the node lock,
        // unlike the message-sending entry points.
        this.node.setState(7);
        StateContext ctx = new StateContext(this.node, this.logger);
        ChordState.startTimers(ctx);
    }

    /**
     * Update successor to DNS.
     *
     * @param ctx the state machine context
     */
    private void updateSuccessorToDns(StateContext ctx) {
        // With no successor in the finger table, neither the DNS update nor the bootstrap notice
        // happens.
        Peer successor = this.node.getFingerTable().getSuccessor();
        ConfigData config = this.node.getConfigData();
        if (successor != null) {
            try {
                this.node.showInfo("Updating DNS with successor's IP address.", this.toString());
                DnsUtils.updateDns(successor.getIpEndpoint().getIpAddress(), config.getProperty("p2pOverlay"));
            } catch (DnsException p2pDnsException) {
                logger.error("Chord.updateSuccessorToDNS(): A P2PException was caught: " + p2pDnsException.toString());
            }
            // Send a Bootstrap request to the successor so that it knows
            // the local peer is the bootstrap peer.
            PeerInfo peerInfo = ChordUtils.createPeerInfo(ctx.getChord().getLocalPeer(), this.node.getConfigData());
            P2ppMessage bootstrapInfo = new P2ppMessage(0, true, 2);
            bootstrapInfo.peerInfos.addElement(peerInfo);
            logger
                    .debug("Chord.updateSuccessorToDNS( ): Sending a Bootstrap request to local peer's successor so that the successor"
                            + "will know it's the bootstrap peer.");
            // Sent with the true flag, as other locally built requests are. Forwarded requests and
            // client relays in this class pass false.
            this.node.getTransport().sendRequest(bootstrapInfo, successor, true);
        }
    }

    /**
     * Simulates a crash of the local peer: stops the timers and crashes the user store.
     */
    public void crash() {

        synchronized (this.node.getLock()) {

            // Stop all local peers' timers.
            this.node.stopTimers();
            try {
                this.node.getUserStore().crash();
            } catch (IOException p2pIOException) {
                String errorMessage = "Chord.crash( ): An IOException was caught: " + p2pIOException.toString();
                logger.error(errorMessage);
                logger.logAt(errorMessage, 1, "Chord");
            }
        }
    }

    @Override
    public DHTEvent getLastEvent() {

        synchronized (this.node.getLock()) {
            logger.log("Entering method Chord.leave( ).", 5);

            StateContext ctx = new StateContext(this.node, this.logger);
            ConfigData config = this.node.getConfigData();
            // The successor is written to DNS only when both DNS bootstrap discovery and bootstrap
            // mode are on.
            if (config.getBooleanProperty("dnsBasedBPDiscovery") && config.getBooleanProperty("bootstrapMode")) {
                // update peer successor IP address to DNS
                updateSuccessorToDns(ctx);
            }

            PeerInfo peerInfo = ChordUtils.createPeerInfo(ctx.getChord().getLocalPeer(), this.node.getConfigData());

            // Type-11 request carrying the local Peer-Info and one resource object of kind 0,
            // whose ID is the local contact record's resource ID.
            P2ppMessage reqObj = new P2ppMessage(0, true, 11);
            reqObj.peerInfos.addElement(peerInfo);

            PeerID peerID = this.node.getContactRecord().getResourceID();
            ResourceObject resourceObj = new ResourceObject(0, false, (short) 0, peerID.getBytes(), null, 20);
            reqObj.resourceObjects.addElement(resourceObj);

            // Routing uses that same resource ID. If no remote peer is responsible, the timers
            // stop and event 13 is returned with nothing sent.
            Peer peer = this.node.getFingerTable().findRemotePeerResponsibleFor(peerID, ctx, 11);
            if (peer == null) {
                // No peer responsible found.
                logger
                        .log( "Chord.leave(): WARNING: Could not find the remote peer responsible for the local node's ID.", 2);

                // Stop all the timers and exit.
                this.node.stopTimers();
                this.node.showStatus("Leave not done (could not find responsible peer).", toString());
                return new DHTEvent(13);
            }

            ctx.setPeer(peer);
            ctx.setSequence(0);

            // Timer 0 is started before the request is applied, so it is already running when the
            // state machine handles the request.
            ctx.getStateMachine().startTimer(0, Clock.now());

            messageHandler.apply(reqObj, ctx);
            // State 1 after the state machine has run gives event 16. Any other state gives event
            // 14.
            if (ctx.getChord().getState() == 1) {
                return new DHTEvent(16);
            }

            logger.log("Exiting method Chord.leave( ).", 5);

            return new DHTEvent(14);
        }
    }

    @Override
    public void ping(byte[] peerIdByteArray, String reportingID, PingResultListener pinger) {
        // The check runs before the lock is taken, so a null ID fails without blocking on other
        // users of the node.
        if (peerIdByteArray == null) {
            throw new IllegalArgumentException("Chord.ping( ): Argument targetID is NULL!");
        }

        synchronized (this.node.getLock()) {
            StateContext ctx = new StateContext(this.node, this.logger);

            PeerID targetID = new PeerID(peerIdByteArray);
            // Routing here also uses type 32. determineTargetId treats type 32 as routed on the
            // second Peer-Info, which is the target Peer-Info added below.
            Peer peer = this.node.getFingerTable().findRemotePeerResponsibleFor(targetID, ctx, 32);

            P2ppMessage reqObj = new P2ppMessage(0, true, 32);
            PeerInfo srcPeerInfo = ChordUtils.createLocalPeerInfo(ctx);

            reqObj.peerInfos.addElement(srcPeerInfo);

            int length = peerIdByteArray.length;
            // The second Peer-Info holds the raw target ID bytes. Forwarding peers read their
            // routing ID from it at every hop.
            PeerInfo targetPeerInfo = new PeerInfo(0, length, peerIdByteArray, (short) length);
            reqObj.peerInfos.addElement(targetPeerInfo);

            ctx.setPeer(peer);
            ctx.setSequence(0);

            SendResult sentResult = this.node.getTransport().sendRequest(reqObj, peer, true);
            // A null or unsuccessful send result means nothing is pending. The listener is told at
            // once with result 0, and no transaction is stored.
            if (sentResult == null || !sentResult.isSuccessful()) {
                pinger.receivePingResult(reportingID, 0);
            } else {
                PendingPing pendingTransaction = new PendingPing(reportingID, pinger);
                // The entry is keyed by the transport's transaction ID. handleMultihopPingResponse
                // later gets this same table to find the reportingID and listener.
                pendingTransactions.put(sentResult.getTransactionID(), pendingTransaction);
            }
        }
    }

    @Override
    public void publishToPeers(Vector destList, String tunnelID, ResponseListener listener, byte[] tunneledData) {
        // All sending and bookkeeping happen in ChordResponses. It gets pendingTransactions, so
        // handleTunnelResponse can later match the replies.
        ChordResponses.sendTunnel(destList, this.node, this.logger, tunnelID, listener, pendingTransactions,
                tunneledData);
    }

    @Override
    public void publish(byte[] key, byte[] value, int ttl, int p2ppKind, String reportingID, PublishResultListener listener) {
        synchronized (this.node.getLock()) {

            StateContext ctx = new StateContext(this.node, this.logger);

            DataRecord dataRecord = new DataRecord(key, value, ttl, p2ppKind);

            // publishResource gives back null when nothing is left waiting on a response. In that
            // case the listener is called at once with 0 and 200 instead of a pending entry being
            // stored.
            SendResult sentResult = ChordState.publishResource(ctx, dataRecord, ttl);

            if (sentResult == null) {
                listener.receivePublishResult(reportingID, 0, 200);
            } else {
                // The kind is kept with the entry so the later publish response can be reported
                // for the right kind.
                PendingPublish pendingTransaction = new PendingPublish(reportingID, p2ppKind, listener);
                pendingTransactions.put(sentResult.getTransactionID(), pendingTransaction);
            }
        }
    }

    @Override
    public void updateContactRecord(IPEndpoint endpoint, String username) {
        // Rebuilds the contact record with the new endpoint and name, then republishes it. No node
        // lock is taken here.
        Peer localPeer = new Peer(this.node.getLocalPeer().getPeerID(), endpoint);
        ContactRecord contactRecord = new ContactRecord(username, localPeer, 0);
        this.node.setContactRecord(contactRecord);
        ChordState.publishContactRecord(new StateContext(this.node, this.logger));
    }

    @Override
    public void removeResource(String reportingID, byte[] resourceId, int kind, RemoveResultListener listener) {
        logger.enter("Chord.remove( )");
        PeerID peerId = new PeerID(resourceId);
        synchronized (this.node.getLock()) {
            // A null result means no response is pending. The listener then gets 0 and 200 at
            // once, as in publish().
            SendResult sentResult = ChordUtils.sendRemoveRequest(new StateContext(this.node, this.logger), peerId, kind);
            if (sentResult == null) {
                listener.receiveRemoveResult(reportingID, 0, 200);
            } else {
                PendingRemove pendingTransaction = new PendingRemove(reportingID, kind, listener);
                pendingTransactions.put(sentResult.getTransactionID(), pendingTransaction);
            }
        }
        logger.exit("Chord.remove( )");
    }

    @Override
    public void connectToPeer(PeerID peerId, PeerAddress receiver, String reportingID) throws IOException {
        StateContext ctx = new StateContext(this.node, this.logger);

        // The target has only an ID and no address. The responsible peer, found with type-10
        // routing, is the node the data handler uses to reach it.
        Peer target = new Peer(peerId,null);
        Peer responsible = this.node.getFingerTable().findRemotePeerResponsibleFor(peerId, ctx, 10);

        this.node.getDataHandler().connect(ctx, target, responsible, receiver, reportingID);
    }

    /**
     * Static builder shared by lookup, lookupByPeerId and get. Its only state comes from the
     * context.
     */
    public static P2ppMessage createLookupRequest(StateContext ctx, PeerID peerId, String lookupString, int kind) {
        ChordData node = ctx.getChord();

        // The request includes the sender's peer-info.
        PeerInfo peerInfo = ChordUtils.createPeerInfo(ctx.getChord().getLocalPeer(), node.getConfigData());

        P2ppMessage reqObj = new P2ppMessage(0, true, 10);
        reqObj.peerInfos.addElement(peerInfo);

        // If enabled, include the resource name in the request.
        if (node.getConfigData().getBooleanProperty("useResNameInLookups")) {
            byte[] uriBytes = lookupString.getBytes();
            UnhashedID ui = new UnhashedID(1, uriBytes.length, uriBytes);
            PeerInfo resPeerInfo = new PeerInfo(0,peerId.getLength(), peerId.getBytes(), (short) peerId.getLength());
            resPeerInfo.add(ui);
            reqObj.peerInfos.addElement(resPeerInfo);
        }

        // All request option flags are false.
        reqObj.requestOptions = new RequestOptions(0, false, false, false, false, false, false, false);

        // The target ID travels as the first resource object. determineTargetId reads this object
        // to route type-10 requests at each hop.
        ResourceObject resourceObject = new ResourceObject(0, false, (short)kind, peerId.getBytes(), null, 20);
        reqObj.resourceObjects.addElement(resourceObject);

        return reqObj;
    }

    @Override
    public LookupResult lookup(String lookupString, String reportingID, int kind) {
        LookupResult lookupResult = new LookupResult();

        // The context is built before the lock is taken. Only the hashing and the local-or-remote
        // decision run inside it.
        StateContext ctx = new StateContext(this.node, this.logger);

        logger.trace("Chord.lookup( ): Trying to obtain the lock.");
        synchronized (this.node.getLock()) {
            logger.log("Chord.lookup( ): Got the lock. The unhashed ID to be searched for is: \'" + lookupString + "\'", 4);

            byte[] user = lookupString.getBytes();
            byte[] hashed = new byte[20];
            // The lookup string's bytes are digested into a 20-byte ID. A lookup of "alice"
            // therefore routes on the digest of its five bytes, never on the text itself.
            SecureHashAlgorithm.computeMessageDigest(user, user.length, hashed);
            PeerID peerId = new PeerID(hashed);

            // A locally held ID is answered at once inside lookupResult. Otherwise the result only
            // reports that a request was sent, and the answer arrives later through
            // handleLookupResponse.
            if (node.getFingerTable().isLocallyResponsible(peerId, ctx)) {
                resolveLocalLookup(ctx, peerId, lookupString, lookupResult, kind);
            } else {
                sendLookupRequest(ctx, peerId, lookupString, kind, lookupResult, reportingID);
            }
        }

        // The lookup ID is set on every path, including failed sends, so the caller can always
        // match the result.
        lookupResult.setLookupID(reportingID);

        return lookupResult;
    }

    /**
     * Returns the stored transaction, or null when the send failed. lookupByPeerId uses that null
     * to call its listener right away.
     */
    private LookupTransaction sendLookupRequest(StateContext ctx, PeerID peerId, String lookupString, int kind,
            LookupResult lookupResult, String reportingId) {
        P2ppMessage reqObj = createLookupRequest(ctx, peerId, lookupString, kind);

        LookupTransaction transaction = null;

        Peer peer = this.node.getFingerTable().findRemotePeerResponsibleFor(peerId, ctx, 10);

        SendResult sentResult = this.node.getTransport().sendRequest(reqObj, peer, true);
        // Only result code 1 counts as sent. On any other code the status becomes 8 and false, and
        // nothing is added to pendingTransactions.
        if (sentResult.getResult() != 1) {
            // Sending the request failed.
            logger.log("Chord.lookup( ): WARNING: Could not send the LookupObject request.", 2);
            this.node.showMessage("WARNING: LookupObject request could not be sent.");
            lookupResult.setStatus(8, false);
        } else {
            if (!this.node.getConfigData().isSimulation()) {
                this.node.showInfo("A LookupObject request was sent for resource '" + lookupString + "'", "LOOKUP");
            }
            // The LookupObject request was sent OK.
            lookupResult.setStatus(10, true);
            transaction = new LookupTransaction(reportingId, kind);
            // Store the reportingId for later use (when the the result is received):
            pendingTransactions.put(sentResult.getTransactionID(), transaction);
        }

        logger.log("Exiting method Chord.lookup( ).", 5);

        return transaction;
    }

    @Override
    public void lookupByPeerId(byte[] peerIdBytes, String reportingId, int kind, LookupResultListener listener) {
        LookupResult lookupResult = new LookupResult();
        lookupResult.setLookupID(reportingId);
        StateContext ctx = new StateContext(this.node, this.logger);

        synchronized (this.node.getLock()) {
            // The given bytes are used as the ID directly, without the hashing lookup() applies.
            // Log messages use "unknown" as the name.
            PeerID peerId = new PeerID(peerIdBytes);

            if (node.getFingerTable().isLocallyResponsible(peerId, ctx)) {
                // Need to send the result with the given callback if the local peer is responsible
                resolveLocalLookup(ctx, peerId, "unknown", lookupResult, kind);
                // A local answer is complete here, so the listener is called inside the lock with
                // the filled-in result.
                listener.receiveLookupResult(lookupResult);
            } else {
                LookupTransaction transaction = sendLookupRequest(ctx, peerId, "unknown", kind, lookupResult, reportingId);
                // Lookup went wrong so we need to call listener now and not use pendingTransaction
                if (transaction == null) {
                    listener.receiveLookupResult(lookupResult);
                } else {
                    // The listener is attached after the transaction has already been stored in
                    // pendingTransactions, so the response handler can reach it through the stored
                    // entry.
                    transaction.setListener(listener);
                }
            }
        }
    }

    private void resolveLocalLookup(StateContext ctx, PeerID peerId, String lookupString, LookupResult lookupResult, int kind) {
        logger.log("Chord.lookup( ): The local peer is responsible for the resource object with unhashed ID " + lookupString,
                4);

        // Three outcomes. No record gives status 11 and false. A ContactRecord gives its endpoint,
        // status 6 and true, and its Peer-ID. Any other record type only sets its raw bytes as
        // data and leaves the status unchanged.
        ResourceRecord responsibleRecord = this.node.getResourceRecordTable().getObject(peerId, ctx, kind);

        if (responsibleRecord == null) {
            reportLocalLookupMiss(lookupString);
            lookupResult.setStatus(11, false);
        } else if (responsibleRecord instanceof ContactRecord) {
            ContactRecord resource = (ContactRecord) responsibleRecord;
            // The local-result notice is shown only when the log level is 4 or more, together with
            // the record dump.
            if (logger.getLevel() >= 4) {
                logger.debug("Chord.lookup( ): The resource record:\n" + responsibleRecord.toString());

                this.node.showNotice("Result of lookup '" + lookupString + "' (local): "
                        + resource.getIpEndpoint().toStringWithoutTransport(), this.toString());
            }
            // A new IPEndpoint is built from the record's endpoint, so the result does not share
            // the record's endpoint object.
            lookupResult.setIpEndpoint(new IPEndpoint(resource.getIpEndpoint()));
            lookupResult.setStatus(6, true);
            if (this.node.getConfigData().getBooleanProperty("useHIP")) {
                // Store the HIT of the found peer so it can
                // be returned to the local peer.
                lookupResult.setHit(resource.getPeerID().peerIDToHit().getBytes());
            }
            lookupResult.setFetchedPeerID(resource.getPeerID().getBytes());
        } else {
            lookupResult.setData(responsibleRecord.getBytes());
        }
    }

    private void reportLocalLookupMiss(String lookupString) {
        // In simulation the miss is silent. Only the caller's status 11 reports it.
        if (node.getConfigData().isSimulation()) {
            return;
        }
        logger
                .log(
                        "Chord.lookup( ): WARNING: No resource record with the specified ID exists in the local peer\'s resource record table, "
                                + "although this peer is responsible for the ID.", 2);

        this.node.showInfo("Lookup result (local) for '" + lookupString + "': 404 (user offline)", this.toString());
    }

    @Override
    public OverlayData getOverlayData() {
        return this.node.getOverlayData();
    }

    /**
     * Determines the target Peer-ID of the given request, i.e. the ID based on which the request is routed. Returns null if the
     * request lacks the object the ID is taken from, and for BubbleStorm requests.
     *
     * @param reqObj the request object to use
     * @return the target Peer-ID, or null if the target Peer-ID could not be extracted
     */
    public PeerID determineTargetId(P2ppMessage reqObj) {
        logger.log( "Entering method Chord.determineTargetId( ).", 5);

        PeerID peerID = null;

        // The request type chooses where the routing ID comes from. Types 6 and 21 and the error
        // cases return early, so they skip the exit log.
        short reqType = reqObj.commonHeader.requestType();

        // First, find out whether the request should be forwarded based on the Peer-Infos or
        // Resource-IDs, and get the associated Peer-ID:
        switch (reqType) {
        case 3:
            if (reqObj.peerInfos == null || reqObj.peerInfos.isEmpty()) {
                logger.log( "Chord.determineTargetId( ): WARNING: The request " + P2ppUtils.getMessageName(reqType)
                        + " does not contain any Peer-Info objects although" + " it should be forwarded based on the first "
                        + "Peer-Info.", 2);
                return null;
            }
            // Type 3 routes on the first Peer-Info.
            peerID = ((PeerInfo) reqObj.peerInfos.firstElement()).getPeerIDObject();
            break;
        case 6:
        case 21:
            if (reqObj.pLookup == null) {
                logger.log("Chord.determineTargetId( ): WARNING: The request " + P2ppUtils.getMessageName(reqType)
                        + " does not contain a PLookup object although it " + "should be forwarded based on that object.", 2);
                return null;
            }
            // Types 6 and 21 route on the first Peer-ID inside the PLookup object.
            return reqObj.pLookup.getFirstPeerIDObj();
        case 9:
        case 10:
        case 11:
            if (reqObj.resourceObjects != null && !reqObj.resourceObjects.isEmpty()) {
                ResourceObject resObj = (ResourceObject) reqObj.resourceObjects.firstElement();
                // Types 9, 10 and 11 route on the first resource object's ID, which is where
                // createLookupRequest, getLastEvent and remove put their target.
                return resObj.getResourceIDAsPeerID();
            }
            logger.log("Chord.determineTargetId( ): WARNING: The request " + P2ppUtils.getMessageName(reqType)
                    + " does not contain any ResourceObject objects " + "although it should be forwarded based on "
                    + "Resource-ID.", 2);
            return null;
        case 14:
        case 25:
        case 29:
        case 32:
            if (reqObj.peerInfos == null || reqObj.peerInfos.size() < 2) {
                logger.log( "Chord.determineTargetId( ): WARNING: The " + P2ppUtils.getMessageName(reqType) + " request " + "does not "
                        + "contain enough Peer-Info objects (it " + "contains " + reqObj.peerInfos.size()
                        + "). It should be forwarded based on the 2nd " + "Peer-Info.", 2);
                return null;
            }
            // Types 14, 25, 29 and 32 route on the second Peer-Info. The first one is the
            // sender's, as ping() builds it.
            peerID = ((PeerInfo) reqObj.peerInfos.elementAt(1)).getPeerIDObject();
            break;

        case 26: {
            // Return null as this method cannot be used for
            // determining the Peer-ID for BubbleStorm requests.
            peerID = null;
            break;
        }

        default:
            // Unknown types throw rather than return null, so a new request type needs a case here
            // before it can be routed.
            throw new RuntimeException("Chord.determineTargetId( ): Implementation missing for request type " + reqType);
        }

        logger.log("Exiting method Chord.determineTargetId( ).", 5);

        return peerID;
    }

    /**
     * Returns true if forwarding of requests is allowed in the given state, false otherwise.
     *
     * @param state the current DHT state
     */
    private boolean isForwardingAllowed(int state) {
        // Forwarding is allowed by default. Only states 0 to 4 and 8 to 12 refuse it: state 7, set
        // by start(), allows it, and state 1 does not.
        boolean isAllowed = true;

        switch (state) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            // Forwarding is not allowed in these states.
            isAllowed = false;
            break;
        }

        return isAllowed;
    }

    @Override
    public void receiveRequest(P2ppMessage reqObj, P2ppTransaction serverTrans, Peer from, P2ppIPConnection connection) {
        String serverTransKey = serverTrans.getKey();

        logger.log("Chord.receiveRequest( ): A " + P2ppUtils.getMessageName(reqObj.commonHeader.requestType()) + " request was received.",
                5);

        short reqType = reqObj.commonHeader.requestType();
        // Each request gets its own context, and the incoming connection is stored in it before
        // any handling.
        StateContext ctx = new StateContext(this.node, this.logger);

        // Store the connection in the context.
        ctx.setPeerContext(connection);

        // Always-local types skip the loop check and routing entirely and go straight to the state
        // machine.
        if (P2ppUtils.isAlwaysLocallyServedRequestType(reqType, this.node.getConfigData())) {
            logger.log("Chord.receiveRequest( ): The request will not be " + "forwarded (an always-locally-served request type).",
                    4);
            handleLocalRequest(reqObj, serverTransKey);
            node.getMeasurements().recordEvent(32);
        } else {
            routeRequest(reqObj, ctx, serverTrans, from);
        }

        logger.log("Exiting Chord.receiveRequest( ).", 5);
    }

    private void routeRequest(P2ppMessage reqObj, StateContext ctx, P2ppTransaction serverTrans, Peer from) {

        logger.log("Chord.receiveRequest( ): Not an always-locally-served request type", 6);

        String serverTransKey = serverTrans.getKey();

        short reqType = reqObj.commonHeader.requestType();

        // Loop check: the request was sent by the local peer itself.
        if ((reqType != 21) && (ChordUtils.getSender(reqObj, ctx).compareTo(this.node.getLocalPeer()) == 0)) {
            int code = 492;

            logger.log( "Chord.receiveRequest( ): WARNING: A loop was detected: the local peer "
                    + "received a request from itself. A " + code + " (" + P2ppUtils.getRespReasonPhrase(code) + ") error "
                            + "response will be returned. TTL of request: " + reqObj.commonHeader.ttl(), 2);

            P2ppMessage errorResponse = ChordUtils.createResponse(reqObj, code, ctx);

            this.node.getTransport().sendResponse(errorResponse, serverTransKey);
            ChordUtils.reportResponse(errorResponse, ctx);

            node.getMeasurements().recordEvent(15);
            return;
        }

        // BubbleStorm requests are sent to their own path before determineTargetId, which would
        // return no target for them.
        if (reqObj.commonHeader.requestType() == 26) {
            receiveBubbleStorm(reqObj, serverTrans, from, ctx);
            return;
        }
        PeerID targetID = determineTargetId(reqObj);
        // For types 29 and 14 with clients enabled, a request whose target ID is in the client
        // table is relayed to that client as-is and gets no local answer.
        if ((reqType == 29 || reqType == 14) && this.node.getConfigData().getBooleanProperty("enableClients")) {
            logger.trace( "Chord.receiveMultihopRequest( ): Checking if the " + reqObj.getRequestTypeAsStr()
                    + "request is targeted to a client.");
            Peer clientPeer = null;
            if ((clientPeer = node.getClientTable().getClient(targetID)) != null) {
                logger.trace("Chord.receiveMultihopRequest( ): Forwarding a request to a client.");
                this.node.getTransport().sendRequest(reqObj, clientPeer, false);
                return;
            }
            logger.trace("Chord.receiveMultihopRequest( ): The " + reqObj.getRequestTypeAsStr() + " is not targeted to a "
                    + "client.");
        }

        // The local peer serves requests whose target ID it is responsible for. All others are
        // proxied to the next hop.
        if (this.node.getFingerTable().isLocallyResponsible(targetID, ctx)) {
            // The request will not be forwarded, but handled locally.
            logger.log( "Chord.receiveRequest( ): The request will not be forwarded "
                    + "(local node responsible for the Peer-ID).", 4);
            handleLocalRequest(reqObj, serverTransKey);
            node.getMeasurements().recordEvent(32);

        } else {
            // The local Node is not responsible for the request, so it is forwarded.
            forwardRequest(reqObj, serverTransKey, ctx, targetID);
        }
    }

    public void receiveBubbleStorm(P2ppMessage reqObj, P2ppTransaction serverTrans, Peer from, StateContext ctx) {

        // The weight is compared with the request's TTL below, and the bootstrap flag decides
        // whether this peer relays instead of answering.
        int bubbleStormWeight = this.node.getConfigData().getIntProperty("bubbleStormWeight");
        boolean onBootstrapMode = this.node.getConfigData().getBooleanProperty("bootstrapMode");

        // At TTL 1 a non-bootstrap peer, or a bootstrap peer whose weight is not 1, serves the
        // request locally and stops. A bootstrap peer with weight 1 only fills in the sender's
        // Peer-ID and carries on.
        if (reqObj.commonHeader.ttl() == 1) {
            if (onBootstrapMode && bubbleStormWeight == 1) {
                // If local peer is BP and its weight is 1 the request is not
                // answered but forwarded; set the sender's Peer-ID if unknown.
                if (from.getPeerID() == null) {
                    PeerID sender = ChordUtils.getSender(reqObj, ctx).getPeerID();
                    from.setPeerID(sender);
                }
            } else {
                logger.trace("Chord.receiveBubbleStorm( ): Received a BubbleStorm with TTL=1, so not forwarding it.");
                // The reference count on the server transaction is set to 1 before a single local
                // answer is produced.
                serverTrans.setReferenceCount(1);
                handleLocalRequest(reqObj, serverTrans.getKey());
                ctx.getStateMachine().recordTimeout(32);
                return;
            }
        }


        // A bootstrap peer with an empty routing table answers with a kind-1 contact record named
        // "TURN-BP" that points to itself.
        if (onBootstrapMode && this.node.getFingerTable().isEmpty()) {
            // Return the local peer as the TURN bootstrap peer.
            logger.debug("Chord.receiveBubbleStorm( ): Local peer is BP and its RT is empty. Returning a pointer to the local peer.");
            ContactRecord cr = new ContactRecord("TURN-BP", node.getLocalPeer(), 1);
            ResourceObject resourceObject = new ResourceObject(0, true, (short) 1, cr.getResourceID()
                    .getBytes(), cr.getBytes(), 20);
            P2ppMessage response = ChordState.createOkResponse(reqObj, ctx);
            response.resourceObjects.addElement(resourceObject);

            serverTrans.setReferenceCount(1);
            this.node.getTransport().sendResponse(response, serverTrans.getKey());

            return;
        }
        if (onBootstrapMode && reqObj.commonHeader.ttl() == bubbleStormWeight) {
            // The TTL is raised before forwarding, and forwardRequest lowers it again, so it
            // leaves unchanged. With weight 3, a TTL of 3 becomes 4 and goes out as 3.
            reqObj.commonHeader.incrementTtl();
            logger.debug("Chord.receiveBubbleStorm( ): Local peer is BP and BS has max TTL so forwarding the BS req.");
            serverTrans.setReferenceCount(1);
            if (from.getPeerID() == null) {
                // The Peer-ID of the sender is unknown, so take it from the request.
                Peer sender = ChordUtils.getSender(reqObj, ctx);
                this.forwardRequest(reqObj, serverTrans.getKey(), ctx, sender.getPeerID());
            } else {
                this.forwardRequest(reqObj, serverTrans.getKey(), ctx, from.getPeerID());
            }
            return;
        }

        // Get the RLOOKUP object from the BubbleStorm request
        RLookup rLookup = reqObj.getRLookup();
        if (rLookup == null) {
            // A BubbleStorm request that reached this point with no RLOOKUP object raises an
            // exception instead of an error response.
            throw new NullPointerException("Chord.receiveBubbleStorm( ): The BubbleStorm request does not contain an RLOOKUP object!");
        }

        // Find local service records
        ResourceRecord sr = ctx.getChord().getResourceRecordTable().getRandomElement(rLookup.getKind());

        // If local records are found
        if (sr != null) {
            if (logger.getLevel() >= 4) {
                logger.debug("Chord.receiveBubbleStorm( ): The local peer has service records for kind " + rLookup.getKind()
                        + ", so returning a service record: " + sr.toString());
            }

            if (sr instanceof ContactRecord) {
                ContactRecord cr = (ContactRecord) sr;
                if (logger.getLevel() >= 5) {
                    logger.trace("Chord.receiveBubbleStorm( ): The record that will be returned: Peer-ID: " + cr.getPeerID().toHexString()
                            + ", IP endpoint: " + cr.getIpEndpoint().toString());
                }
            }

            P2ppMessage response = ChordState.createOkResponse(reqObj, ctx);

            ResourceObject resourceObject = new ResourceObject(0, true, (short)sr.getKindID(), sr.getResourceID().getBytes(), sr.getBytes(),
                    20);
            response.resourceObjects.addElement(resourceObject);

            // As with the other single answers, the reference count is set to 1 before the
            // response goes out.
            serverTrans.setReferenceCount(1);
            this.node.getTransport().sendResponse(response, serverTrans.getKey());

        } else {
            forkBubbleStorm(from, reqObj, serverTrans, ctx);
        }
    }

    public void forkBubbleStorm(Peer from, P2ppMessage reqObj, P2ppTransaction serverTrans, StateContext ctx) {

        // The split factor is the number of copies sent on. With a factor of 3 the server
        // transaction's reference count rises by 3, one for each copy.
        int splitFactor = this.node.getConfigData().getIntProperty("bubbleStormSplitFactor");
        logger.trace("Chord.forkBubbleStormReq( ): The BS will be forked (split factor: " + splitFactor + ").");

        // No matching service record found, so send more bubbles:
        for (int i = 0; i < splitFactor; i++) {
            logger.trace("Chord.forkBubbleStormReq( ): Sending BS " + (i + 1) + "/" + splitFactor + ".");
            serverTrans.incrementReferenceCount();
            // Create a new clone of the BUBBLE STORM request
            P2ppMessage bubbleBubble = new P2ppMessage(reqObj);
            this.forwardRequest(bubbleBubble, serverTrans.getKey(), ctx, from.getPeerID());
        }

    }

    public void forwardRequest(P2ppMessage reqObj, String serverTransactionId, StateContext ctx, PeerID routingPeerID) {
        // A forwarded request never goes out on the server port, whatever the incoming request
        // used.
        if (reqObj.getUseServerPort()) {
            // The forwarded request is not sent on the server port.
            reqObj.setSendOnServerPort(false);
        }

        // States that forbid forwarding get error 493 at once, before any routing or TTL change.
        if (!isForwardingAllowed(this.node.getState())) {
            logger.log("Chord.forwardRequest( ): Forwarding of requests is not allowed in state " + StateNames.getName(this.node.getState())
                    + ", so a 406 \'Request rejected\' response will be sent.", 5);
            P2ppMessage errorResponse = ChordUtils.createResponse(reqObj, 493, this.node.getLocalPeer(),
                    this.node.getConfigData());
            this.node.getTransport().sendResponse(errorResponse, serverTransactionId);
            ChordUtils.reportResponse(errorResponse, ctx);
            return;
        }

        logger.log("Chord.forwardRequest( ): The request will be forwarded (proxied) to the closest peer in the routing table.",
                4);

        // Despite the variable name, this is the remote next hop, chosen by routing ID and request
        // type.
        Peer localPeer = this.node.getFingerTable().findRemotePeerResponsibleFor(routingPeerID, ctx,
                reqObj.commonHeader.requestType());
        // With no next hop the answer is error 495. Only its statistics are recorded, while the
        // 493 path also reports the response through ChordUtils.reportResponse.
        if (localPeer == null) {
            logger.log("Chord.forwardRequest( ): Unable to route the request (findRemotePeerResponsibleFor( ) returned null) so "
                    + "a 495 \'Request rejected routing\' response will be sent.",
                    4);
            P2ppMessage errorResponse = ChordUtils.createResponse(reqObj, 495, ctx);
            this.node.getTransport().sendResponse(errorResponse, serverTransactionId);
            ChordUtils.recordResponseStats(errorResponse, this.node.getMeasurements());
            return;
        }
        // Decrement TTL and forward request.
        reqObj.commonHeader.decrementTtl();
        reqObj.requestType();
        // If the TTL has run out, an error response is sent instead.
        if (reqObj.commonHeader.ttl() <= 0) {
            logger.log("Chord.forwardRequest( ): TTL is zero for a " + reqObj.getRequestTypeAsStr() + " request. An error "
                    + "response will be sent.", 2);
            P2ppMessage errorResponse = ChordUtils.createResponse(reqObj, 410, this.node.getLocalPeer(),
                    this.node.getConfigData());
            this.node.getTransport().sendResponse(errorResponse, serverTransactionId);
            ChordUtils.recordResponseStats(errorResponse, this.node.getMeasurements());

            node.getMeasurements().recordEvent(34);
        } else {
            if (reqObj.commonHeader.requestType() == 10) {
                // if enabled, log the lookup that is being forwarded
                logForwardedLookup(reqObj);
            }

            this.node.getTransport().sendRequest(reqObj, localPeer, false);
            // The time since the message's timestamp is recorded as duration 11 for each request
            // actually forwarded.
            long upTime = Clock.now() - reqObj.getTimestamp();
            this.node.getMeasurements().recordDuration(11, (int) upTime);

            this.node.getMeasurements().recordEvent(30);
        }
    }

    private void logForwardedLookup(P2ppMessage reqObj) {

        if (node.getConfigData().isSimulation()) {
            return;
        }
        if (node.getConfigData().getBooleanProperty("useResNameInLookups")) {
            this.node.showInfo("Forwarding a P2PP lookup for '" + ChordUtils.getUnhashedIdString(reqObj) + "'", "Chord");
        }
    }

    @Override
    public void receiveResponse(P2ppMessage resObj, P2ppTransaction transaction, P2ppIPConnection conn) {
        // This context also carries the client transaction, unlike those built for requests.
        StateContext ctx = new StateContext(this.node, this.logger, transaction);

        // Save the information contained in the transaction:
        ctx.setPeerContext(conn);

        // A stateful transaction means the response belongs to a request this peer started. Others
        // are relayed back toward the original requester.
        boolean isLocalResponse = transaction.isStateful();
        String targetPeerId = transaction.getRemotePeerIdString();

        short reqType = resObj.commonHeader.requestType();

        logger.log("Entering Chord.receiveResponse( ): A " + P2ppUtils.getMessageName(reqType) + " response was received.", 5);

        if (isLocalResponse) {
            // Process response locally:
            logger.log("Chord.receiveResponse( ): The response will be processed locally.", 5);
            messageHandler.apply(resObj, ctx);
            // If processing the response left the node in state 1, the peer shuts down at once,
            // stopping its timers and the user store.
            if (ctx.getChord().getState() == 1) {
                shutdown();
            }
        } else {
            logger.log("Chord.receiveResponse( ): The response will be forwarded to the server side.", 5);
            // The response is to be forwarded from the server side:
            resObj.commonHeader.decrementTtl();
            this.node.getTransport().sendResponse(resObj, targetPeerId);

            long upTime = Clock.now() - resObj.getTimestamp();
            this.node.getMeasurements().recordDuration(11, (int) upTime);

            if (resObj.commonHeader.requestType() == 10) {
                // if enabled, log the lookup response that is being forwarded
                logForwardedLookupResponse(resObj);
            }
        }

        logger.log("Exiting Chord.receiveResponse( ).", 5);
    }

    private void logForwardedLookupResponse(P2ppMessage resObj) {
        if (node.getConfigData().isSimulation()) {
            return;
        }
        if (node.getConfigData().getBooleanProperty("useResNameInLookups")) {
            this.node.showInfo("Forwarding a P2PP lookup response for '" + ChordUtils.getUnhashedIdString(resObj) + "'", toString());
        }
    }

    @Override
    public boolean removePeer(PeerID peerID, boolean isFailure) {
        logger.log( "Entering Chord.removePeer( ).", 5);

        StateContext ctx = new StateContext(this.node, this.logger);

        // All the work happens in ChordData.routeToPeer. The return value is whatever it reports.
        boolean sent = this.node.routeToPeer(peerID, ctx, isFailure);

        logger.log( "Exiting Chord.removePeer( ).", 5);

        return sent;

    }

    /**
     * Handles the given request which is to be handled on the Node's local peer (in the finite-state machine). Returns when the request
     * is processed.
     *
     * @param reqObj the request object to process
     * @param serverTransKey the server transaction ID
     */
    private void handleLocalRequest(P2ppMessage reqObj, String serverTransKey) {
        logger.log("Entering Chord.receiveLocalRequest( ).", 5);

        // A redirect-related request first sets the redirect handler to state 6, so it is in that
        // state when the state machine runs.
        if (reqObj.getIsRedirRelated()) {
            this.node.getMessageSender().getRedirectHandler().setState(6);
        }

        StateContext ctx = new StateContext(this.node, this.logger);
        // Sequence 1 marks a request received from the network. The server transaction key travels
        // in the context's status text field, which is how it reaches the state machine from here.
        ctx.setSequence(1);
        ctx.setStatusText(serverTransKey);

        messageHandler.apply(reqObj, ctx);

        logger.log("Exiting Chord.receiveLocalRequest( ).", 5);
    }

    /**
     * Attempts to move the Node's state machine into a new state based on the given timeout.
     *
     * @param sequenceNumber the Id of the timeout message received
     */
    @Override
    public void receiveTimeout(int sequenceNumber) {
        logger.log( "Entering method Chord.receiveTimeout( ).", 5);

        StateContext ctx = new StateContext(this.node, this.logger);
        // Apply timeout to the state machine:
        messageHandler.applyTimeout(sequenceNumber, ctx);

        logger.log( "Exiting method Chord.receiveTimeout( ).", 5);
    }

    @Override
    public void onAttachMessage(P2ppMessage reqObj, boolean isLocalTrans, String serverTransKey, Peer peer) {
        logger.log("Entering method Chord.receiveSendError( ).", 6);

        short reqType = reqObj.commonHeader.requestType();

        StateContext ctx = new StateContext(this.node, this.logger);
        if (reqObj.isRequest()) {
            logger.log("Chord.receiveSendError( ): The sending of a " + P2ppUtils.getMessageName(reqType) + " request failed.", 4);
            AckData ackData;
            // A failed ACK (type 27) is only logged. No error handling or error response follows.
            if (reqObj.getCommonHeader().requestType() == 27) {
                ackData = reqObj.getAckData();
                logger.logAt("!!!ACK send error. Acked message: " + P2ppUtils.getMessageName(reqObj.getCommonHeader().responseCode()) + " "
                        + ackData.getReqOrRespAsString() + "!!!", 1, "Chord");
                return;
            } else if (isLocalTrans) {
                // A send failure on a transaction this peer started goes to ErrorHandler. One on a
                // forwarded request produces error 496 on the server transaction instead.
                ErrorHandler.handleSendError(reqObj, peer, ctx, this, isLocalTrans);
            } else {
                // The transaction was not initiated on the Node's client-side, so an error response is sent on the server transaction.
                if (serverTransKey == null) {
                    // A forwarded request must have a server transaction to answer on, so a null
                    // key throws instead of dropping the error.
                    throw new IllegalArgumentException("Chord.receiveSendError(): The argument serverSideTransKey is null! Message: "
                            + reqObj.getRequestTypeAsStr() + " " + reqObj.getReqOrRespString());
                }

                logger
                        .log( "Chord.receiveSendError( ): The transaction was not locally generated, so sending an error response on "
                                + "the server transaction.", 5);
                P2ppMessage errorResponse = ChordUtils.createResponse(reqObj, 496, this.node
                        .getLocalPeer(), this.node.getConfigData());
                this.node.getTransport().sendResponse(errorResponse, serverTransKey);
                ChordUtils.recordResponseStats(errorResponse, this.node.getMeasurements());
            }
        } else {
            logger.log("Chord.receiveSendError( ): The sending of a " + P2ppUtils.getMessageName(reqType) + " response failed.", 4);
            // A failed response send is handled only as a problem with the peer. No other message
            // is sent.
            ErrorHandler.handleResponseSendErrorPeer(ctx, peer);
        }

        logger.log("Exiting method Chord.receiveSendError( ).", 6);
    }

    @Override
    public void handleForwardedMessage(P2ppMessage reqObj, boolean isLocalTrans, String serverTransKey, Peer peer) {
        // Responses are ignored. Among requests, only type 17 gets any handling: the crawler's
        // timeout policy check.
        if (!reqObj.isRequest()) {
            // We only want to handle requests
            return;
        }

        short reqType = reqObj.commonHeader.requestType();

        switch (reqType) {
        case 17:
            DhtCrawler.checkTimeoutPolicy(reqObj, new StateContext(this.node, this.logger), serverTransKey);
            break;

        default:
            break;
        }
    }

    @Override
    public void handleTimeoutSinceNoAck(int reqType, boolean isLocalTrans, String serverTransKey, Peer peer, P2ppMessage reqObj) {
        logger.log( "Entering method Chord.timeoutSinceNoAck( ): A " + P2ppUtils.getMessageName(reqType) + " client transaction with"
                + " key '" + serverTransKey + "' timed out. Locally " + "generated: " + isLocalTrans + ".", 4);

        StateContext ctx = new StateContext(this.node, this.logger);
        // ErrorHandler runs on every ACK timeout, whoever started the transaction. A forwarded
        // request also gets error 418 on its server transaction afterwards.
        ErrorHandler.handleWaitForAckTimeout(reqType, isLocalTrans, peer, reqObj, ctx, this);
        // Send an error response if the transaction was not locally generated.
        if (reqObj.isRequest() && !isLocalTrans) {
            // As in onAttachMessage, answering a forwarded request needs its server transaction
            // key, so null throws here.
            if (serverTransKey == null) {
                throw new IllegalArgumentException("Chord.timeoutSinceNoAck( ): Argument serverSideTransKey is null! Message: "
                        + reqObj.getRequestTypeAsStr() + " " + reqObj.getReqOrRespString());
            }

            logger
                    .log( "Chord.timeoutSinceNoAck( ): The transaction was not locally generated, so sending an error response on "
                            + "the server transaction.", 5);

            P2ppMessage errorResponse = ChordUtils.createResponse(reqObj, 418, ctx);
            this.node.getTransport().sendResponse(errorResponse, serverTransKey);
            ChordUtils.recordResponseStats(errorResponse, this.node.getMeasurements());

        }

        // Measurements:
        this.node.getMeasurements().recordTimeout(isLocalTrans, reqType, reqObj.getIsRedirRelated());
    }

    @Override
    public void handleTransactionTimeout(int reqType, boolean isLocalTrans, String serverTransKey, Peer peer, P2ppMessage reqObj) {
        logger.log("Entering method Chord.transactionTimedOut( ): A " + P2ppUtils.getMessageName(reqType) + " client transaction with"
                + " key '" + serverTransKey + "' timed out. Locally " + "generated: " + isLocalTrans + ".", 4);
        StateContext ctx = new StateContext(this.node, this.logger);

        // Unlike the ACK timeout path, ErrorHandler runs only for transactions this peer started.
        // Forwarded ones only get error 418.
        if (isLocalTrans) {
            ErrorHandler.handleTransactionTimeout(reqType, peer, reqObj, ctx, this);
        } else {
            // The transaction was not locally generated, so an error response
            // is sent on the server transaction.
            logger
                    .log( "Chord.transactionTimedOut( ): The transaction was not locally generated, so sending an error response on "
                            + "the server transaction.", 5);

            P2ppMessage errorResponse = ChordUtils.createResponse(reqObj, 418, ctx);
            this.node.getTransport().sendResponse(errorResponse, serverTransKey);
            ChordUtils.recordResponseStats(errorResponse, this.node.getMeasurements());
        }
        this.node.getMeasurements().recordTimeout(isLocalTrans, reqType, reqObj.getIsRedirRelated());
        logger.log("Exiting method Chord.transactionTimedOut( ).", 5);
    }

    @Override
    public P2ppCore getServerContext() {
        return this.node.getTransport();
    }

    @Override
    public void stop() {
        // Log overall statistics:
        logger.log(
                "Measurement data:\n---------------------------------------------------------------------\n"
                        + this.node.getMeasurements().report(this.node.getLocalPeer().getIpEndpoint(), this.node)
                        + "--------------------------------------------------------------" + "-------", 2);
    }

    @Override
    public void handleLookupResponse(P2ppMessage resObj) {
        // Every response handler below passes the same pendingTransactions table that the request
        // methods filled, so replies find their callers.
        ChordResponses.handleLookupResponse(resObj, new StateContext(this.node, this.logger), pendingTransactions);
    }

    public PendingTaskTable getPendingTransactions() {
        return pendingTransactions;
    }

    @Override
    public void handleMultihopPingResponse(P2ppMessage resObj) {
        StateContext ctx = new StateContext(this.node, this.logger);

        ChordResponses.handleMultihopPingResponse(resObj, pendingTransactions, ctx);
    }

    @Override
    public void handleTunnelResponse(P2ppMessage resObj) {
        StateContext ctx = new StateContext(this.node, this.logger);

        ChordResponses.handleTunnelResponse(resObj, pendingTransactions, ctx);
    }

    @Override
    public void handlePublishResponse(P2ppMessage resObj) {
        logger.enter("Chord.publishResponseReceived( )");

        StateContext ctx = new StateContext(this.node, this.logger);
        ChordResponses.handlePublishResponse(resObj, ctx, pendingTransactions);

        logger.exit("Chord.publishResponseReceived( )");
    }

    @Override
    public void handleRemoveResponse(P2ppMessage resObj) {
        logger.enter("Chord.removeResponseReceived( )");

        StateContext ctx = new StateContext(this.node, this.logger);
        ChordResponses.handleRemoveResponse(resObj, ctx, pendingTransactions);

        logger.exit("Chord.removeResponseReceived( )");
    }

    public ChordData getNodeState() {
        return this.node;
    }

    public ChordStateMachine getMessageHandler() {
        return this.messageHandler;
    }

    public Logger getLogger2() {
        return this.logger;
    }

    @Override
    public void shutdown() {
        logger.log("Entering method Chord.terminate( ).", 5);

        // Timers stop before the user store shuts down. Any exception from the store is logged and
        // printed, not thrown.
        this.node.stopTimers();
        try {
            this.node.getUserStore().shutdown();
        } catch (Exception e) {
            logger.log( "Chord.terminate( ): An exception was caught:", 2);
            e.printStackTrace();
        }

        logger.log( "Exiting method Chord.terminate( ).", 5);
    }

    public String removePendingLookup(Long lookupID) {
        // Returns null, and removes nothing, when the table is empty, when no entry exists, or
        // when the entry has no name. Only a named entry is removed, and its name is returned.
        if (pendingTransactions.isEmpty()) {
            return null;
        }

        PendingTask pendingTask = pendingTransactions.get(lookupID.longValue());
        if (pendingTask == null) {
            return null;
        }

        String apiLookupID = pendingTask.getName();
        if (apiLookupID == null) {
            return null;
        }

        // Everything OK, remove from the pending lookup table:
        pendingTransactions.remove(lookupID.longValue());

        logger.trace("Chord.removePendingLookup( ): A pending lookup was removed. Size of pending lookups table: "
                + pendingTransactions.size());
        return apiLookupID;
    }

    @Override
    public void reportMetric(int kind, double worstCaseDensity) {
        MetricsCollector.report(new StateContext(this.node, this.logger), worstCaseDensity, kind);
    }

    @Override
    public String toString() {
        return "Chord";
    }

    @Override
    public ConfigData getConfigData() {
        return this.node.getConfigData();
    }

    @Override
    public Lock getLock() {
        return this.node.getLock();
    }

    /**
     * Despite its name, this returns the shared ChordData node. getLogger2 returns the actual
     * logger.
     */
    @Override
    public ChordData getLogger() {
        return this.node;
    }

    @Override
    public Vector getVectorOfPeers() {
        StateContext ctx = new StateContext(this.node, this.logger);
        return this.node.getDataHandler().getPeers(ctx);
    }

    @Override
    public Peer getLocalPeer() {
        // Returns ChordData's saved peer, not the Peer that getLocalPeer() on node gives.
        return this.node.getSavedPeer();
    }

    @Override
    public void onAttach(StateContext ctx) {
        // ICE attach errors go to the state machine through its own entry point, with the caller's
        // context.
        this.messageHandler.applyIceError(ctx);
    }

    @Override
    public void store(byte[] key, byte[] value, byte[] salt, String lookupKindName, String reportingID) {
        StateContext ctx = new StateContext(this.node, this.logger);
        int kind = ResourceRecord.strToKind(lookupKindName);
        // The same TTL of 600000 is used for the dictionary entry and for the record that wraps
        // it. get() uses this value again when it rebuilds records.
        int ttl = 600000;

        DictionaryEntry entry = new DictionaryEntry(value, salt, ttl);

        DictionaryRecord dataRecord = new DictionaryRecord(key, entry, ttl, kind);

        SendResult sentResult = ChordState.publishResource(ctx, dataRecord, ttl);

        if (sentResult == null) {
            // A null send result is reported as a store failure through the message sender, since
            // there is no listener to call.
            this.node.getMessageSender().receiveStoreFailure(reportingID);
        } else {
            // The pending entry has no listener. Its reportingID and kind let the publish response
            // be matched later.
            PendingPublish pendingTransaction = new PendingPublish(reportingID, kind, null);
            pendingTransactions.put(sentResult.getTransactionID(), pendingTransaction);
            ErrorReporter.getInstance().report(22);
        }
    }

    @Override
    public void get(byte[] key, String reportingID, String lookupKindName) {
        StateContext ctx = new StateContext(this.node, this.logger);
        PeerID keyAsPeerId = new PeerID(key);
        int kind = ResourceRecord.strToKind(lookupKindName);

        // A local hit sends the record's entries to the caller at once. A local miss reports code
        // 6 when no record exists (status 11), and code 3 for any other failure.
        if (node.getFingerTable().isLocallyResponsible(keyAsPeerId, ctx)) {
            LookupResult lookupResult = new LookupResult();
            resolveLocalLookup(ctx, keyAsPeerId, lookupKindName, lookupResult, kind);
            if (lookupResult.isSuccessful()) {
                DictionaryRecord dictionaryRecord = new DictionaryRecord(key, lookupResult.getData(), 600000, kind);
                this.node.getMessageSender().sendValues(reportingID, dictionaryRecord.getEntries(), "local response");
            } else {
                if (logger.getLevel() >= 5) {
                    logger.trace("Chord.get( ): Local node responsible, but result not successful: " + lookupResult.toString());
                }
                int resultCode;
                if (lookupResult.getStatus() == 11) {
                    resultCode = 6;
                } else {
                    resultCode = 3;
                }
                this.node.getMessageSender().sendStatus(reportingID, resultCode, "empty");
            }
        } else {
            P2ppMessage reqObj = createLookupRequest(ctx, keyAsPeerId, lookupKindName, kind);
            // The request is marked as redirect-related, which handleLocalRequest and the timeout
            // measurements check.
            reqObj.setIsRedirRelated(true);
            Peer peer = null;

            // In state 16 the request goes straight to the predecessor instead of being routed by
            // the key.
            if (this.node.getState() == 16) {
                // In state 16 the values are fetched from the predecessor:
                peer = this.node.getPredecessor();
            } else {
                // Otherwise the values are fetched as normal lookups:
                peer = this.node.getFingerTable().findRemotePeerResponsibleFor(keyAsPeerId, ctx, 10);
            }
            this.node.getMeasurements().recordEvent(39);

            SendResult sentResult = this.node.getTransport().sendRequest(reqObj, peer, true);
            // As in sendLookupRequest, only result 1 counts as sent. Otherwise the caller gets
            // status 2 and nothing is stored in pendingTransactions.
            if (sentResult.getResult() != 1) {
                // Sending the request failed.
                logger.warn("Chord.get( ): WARNING: Could not send the LookupObject request.");
                this.node.getMessageSender().sendStatus(reportingID, 2, "send error");
            } else {
                LookupTransaction transaction = new LookupTransaction(reportingID, kind);
                pendingTransactions.put(sentResult.getTransactionID(), transaction);
                ErrorReporter.getInstance().report(24);
            }
            logger.exit("Chord.get( ).");
        }
    }

    @Override
    public void remove(byte[] resourceId, byte[] peerId, String reportingID) {
        logger.enter("Chord.remove( )");
        StateContext ctx = new StateContext(this.node, this.logger);

        PeerInfo peerInfo = ChordUtils.createPeerInfo(ctx.getChord().getLocalPeer(), node.getConfigData());

        P2ppMessage removeMsg = new P2ppMessage(0, true, 11);
        removeMsg.peerInfos.addElement(peerInfo);
        removeMsg.setIsRedirRelated(true);

        PeerID recordID = new PeerID(resourceId);
        // Two kind-4 resource objects are added. The first holds the record ID, which
        // determineTargetId uses for routing. The second holds the given peerId bytes.
        ResourceObject rs = new ResourceObject(0, false, (short) 4, recordID.getBytes(), null, 20);
        removeMsg.resourceObjects.addElement(rs);

        ResourceObject rs2 = new ResourceObject(0, false, (short) 4, peerId, null, 20);
        removeMsg.resourceObjects.addElement(rs2);

        Peer peer = this.node.getFingerTable().findRemotePeerResponsibleFor(recordID, ctx, 11);
        // With no responsible peer the method returns without sending, and the caller gets no
        // report.
        if (peer == null) {
            // No peer responsible found.
            logger.log("Chord.remove(): WARNING: Could not find the remote peer responsible for the local node's ID.", 2);
            return;
        }

        ctx.setPeer(peer);
        ctx.setSequence(0);

        // No pending entry is stored, so this remove has no listener to notify when its response
        // arrives.
        ctx.getChord().getTransport().sendRequest(removeMsg, peer, true);
        logger.exit("Chord.remove( )");
    }

    @Override
    public void onRegistrationResult(RegistrationResult result) {
        StateContext ctx = new StateContext(this.node, this.logger);
        // The result goes to the state machine first. Only successful registrations are then
        // reported, with code 2.
        messageHandler.applyRegistrationResult(result, ctx);
        if (result.isSuccessful()) {
            ErrorReporter.getInstance().report(2);
        }
    }

    @Override
    public void onRedirRegistrationResult(RedirResult result) {
        StateContext ctx = new StateContext(this.node, this.logger);
        try {
            // If the state machine throws, the exception is logged and printed and the result's
            // status is set to 7. The result is then reported in every case.
            messageHandler.applyRedirResult(result, ctx);
        } catch (Exception e) {
            String msg = "Chord.onRedirRegistrationResult( ): An Exception was caught: " + e.toString();
            logger.error(msg);
            logger.logAt(msg, 1);
            e.printStackTrace();
            result.setStatus(7);
        }
        ErrorReporter.getInstance().report(result, 1);
    }

    @Override
    public long getCurrentTime() {
        // Gives the dictionary layer the same clock the timers and measurements here use.
        return Clock.now();
    }

    @Override
    public byte[] encodeMessage(P2ppMessage message) {
        // Tunneled data in the message goes to ChordResponses with a fresh context, and its return
        // value is handed back unchanged.
        return ChordResponses.handleTunneledData(message, new StateContext(this.node, this.logger));
    }

}
