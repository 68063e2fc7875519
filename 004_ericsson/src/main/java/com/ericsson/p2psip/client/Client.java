/*
 * Runs the client side of a Chord-style overlay. The constructor configures logging, creates a
 * ClientStateMachine and builds a ChordData that holds the transport, local peer, contact record
 * and lock, with this object passed in as several of its listeners. Outgoing Publish and
 * LookupObject requests go to the finger table's super peer, while MultihopPing goes to the next
 * hop the finger table picks. Each successful send stores a pending task in the shared
 * PendingTaskTable, keyed by the transport's transaction ID, and the ChordResponses handlers match
 * later responses against that table. Other requests and responses go to the state machine, and
 * timeouts and send errors go to ErrorHandler; publish, lookup, lookupAsync and ping synchronize
 * on chord's lock.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.ApplicationListener;
import com.ericsson.p2psip.LookupResultListener;
import com.ericsson.p2psip.OverlayListener;
import com.ericsson.p2psip.OverlayService;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.PeerPublishListener;
import com.ericsson.p2psip.PingResultListener;
import com.ericsson.p2psip.PublishResultListener;
import com.ericsson.p2psip.RemoveResultListener;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordResponses;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.LookupTransaction;
import com.ericsson.p2psip.chord.PendingPing;
import com.ericsson.p2psip.chord.PendingPublish;
import com.ericsson.p2psip.chord.PendingTaskTable;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.logging.LogManager;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.ice.AttachHandler;
import com.ericsson.p2psip.ice.IncomingAttachListener;
import com.ericsson.p2psip.ice.PeerAddress;
import com.ericsson.p2psip.events.ClientEvent;
import com.ericsson.p2psip.events.LookupListener;
import com.ericsson.p2psip.events.RecordListener;
import com.ericsson.p2psip.events.RedirResult;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.UnhashedID;
import com.ericsson.p2psip.statemachine.P2ppTransaction;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.DataRecord;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.MyDatagramSocket;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SecureHashAlgorithm;
import com.ericsson.p2psip.util.SendResult;

import java.io.IOException;
import java.util.Vector;

/**
 * Overlay service for a client peer.
 * This class contains state specific to the client functionality.
 */
public class Client extends OverlayService implements AttachHandler,
        OverlayListener, RecordListener, LookupListener {

    /**
     * Shared overlay state: transport, finger table, config, local and saved peers, contact
     * record, data handler and the lock that the synchronized methods use.
     */
    private ChordData chord;

    /**
     * State machine that incoming messages, ICE errors and the removal start are applied to.
     */
    private ClientStateMachine state;

    private Logger logger;

    /**
     * Pending publishes, lookups and pings keyed by transaction ID. The ChordResponses handlers
     * receive this same table so they can match each response to the listener that is waiting for
     * it.
     */
    private PendingTaskTable transactions = new PendingTaskTable();

    /**
     * Class constructor
     *
     * @param configData
     *            Contains configuration data
     * @param userName
     *            The user's name
     * @param overlayData
     *            Contains overlay related data
     * @param ipEndpoint
     *            The IP endpoint used by this client
     * @param listener
     *            Crawler listener used in crawling the network
     * @param appListener
     *            Application listener, used to give events to the application
     * @param attachListener
     *            Attach listener used to react to application attach messages
     */
    public Client(ConfigData configData, String userName,
            OverlayData overlayData, IPEndpoint ipEndpoint,
            CrawlerListener listener, ApplicationListener appListener,
            IncomingAttachListener attachListener) {

        // The short user name becomes the name given to LogManager for this process's log output.
        String shortUserName = P2ppUtils.getShortUserName(userName);
        String logFileName = null;
        // A log file name is passed only in simulation or when MyDatagramSocket reports Java
        // version 0; otherwise LogManager gets null.
        if (configData.isSimulation() || MyDatagramSocket.getJavaVersion() == 0) {
            logFileName = configData.getProperty("logFile");
        }
        // Configured before the Logger is fetched, so the logger below and its first log line run
        // under these settings.
        LogManager.getInstance().configure(
                configData.getIntProperty("logMode"),
                configData.getBooleanProperty("writeToLogFile"), logFileName,
                shortUserName,
                configData.getIntProperty("consoleOutputLevel"));
        logger = Logger.getLogger("Client");
        logger.log("Client.<init>: Logger was initialized.", 0);

        state = new ClientStateMachine(configData);

        // The transport receives this Client as its callback target for incoming messages and send
        // events.
        P2ppCore transport = new P2ppCore(this);

        // The local peer is built from the configured local IP. The saved peer reuses that peer ID
        // but carries the endpoint the caller passed in, and the contact record wraps the saved
        // peer under the full user name.
        Peer localPeer = new Peer(configData.getLocalIP());
        Peer savedPeer = new Peer(localPeer.getPeerID(), ipEndpoint);
        ContactRecord contact = new ContactRecord(userName, savedPeer, 0);

        // This Client is passed in four of ChordData's listener parameters, so callbacks from the
        // overlay core come back into the methods of this class.
        chord = new ChordData(configData.getBootstrapPeer(), localPeer,
                contact, overlayData, transport, configData, appListener, this,
                listener, attachListener, this, this, this);
    }

    /**
     * Returns an event of type -1.
     *
     * @see OverlayService#pollEvent()
     * @return A new event of type -1
     */
    @Override
    public DHTEvent pollEvent() {
        // Always a fresh event of type -1; nothing is queued or consumed.
        DHTEvent event = new DHTEvent();
        event.setType(-1);
        return event;
    }

    /**
     * Hands a new state context to the state machine and returns an event of
     * type 15.
     *
     * @return A new event of type 15
     * @see OverlayService#peekEvent()
     */
    @Override
    public DHTEvent peekEvent() {
        // A new StateContext wraps chord and the logger for startRemoval. The returned event is
        // fixed at type 15 whatever the state machine did.
        StateContext context = new StateContext(chord, logger);
        state.startRemoval(context);
        return new DHTEvent(15);
    }

    /**
     * Leaves the overlay and returns the event given by the state machine.
     *
     * @return The event given by the state machine
     * @see OverlayService#getLastEvent()
     */
    @Override
    public DHTEvent getLastEvent() {
        // Holding chord's lock keeps this state machine query from running at the same time as
        // publish, lookup or ping, which take the same lock.
        synchronized (chord.getLock()) {
            logger.logEntry("Client.leave( )");
            StateContext context = new StateContext(chord, logger);
            DHTEvent event = state.getDhtEvent(context);
            logger.log("Exiting method Chord.leave( ).", 5);
            return event;
        }
    }

    /**
     * Initiates the writing of a resource to the DHT. This object is written
     * under its hashed ID in the DHT.
     *
     *
     * @param resourceID
     *            The hashed ID of the resource
     * @param value
     *            The data stored in the resource object
     * @param kindID
     *            The kind-ID of the resource
     * @param putID
     *            Text kept with the pending publish
     * @param listener
     *            A callback for when a PublishResponse is received.
     */
    @Override
    public void publish(byte[] resourceID, byte[] value, int lifeTime, int kindID,
            String putID, PublishResultListener listener) {
        synchronized (chord.getLock()) {
            new StateContext(chord, logger);
            // Built as a stored object (flag true) of the given kind, with the overlay's
            // hash-algorithm length. A fixed Expires entry is added before sending, the same one
            // publishRecord uses.
            ResourceObject object = new ResourceObject(0, true, (short) kindID,
                    resourceID, value, chord.getOverlayData()
                            .getHashAlgorithmLength());
            object.add(new Expires(0, 600));
            SendResult result = sendPublish(object);
            // A failed send registers no entry and is reported to the listener at once.
            if (!result.isSuccessful()) {
                listener.receivePublishResult(putID, 1, 496);
                return;
            }
            // Only a successful send is tracked: the pending publish keeps putID, kind and
            // listener under the transaction ID, so handlePublishResponse can report back later.
            PendingPublish pending = new PendingPublish(putID, kindID, listener);
            transactions.add(result.getTransactionID(), pending);
        }
    }

    /**
     * Builds a Publish request (type 9) with this peer's info and default request options, sends
     * it to the super peer and returns the transport's result; each caller decides how to report a
     * failure.
     */
    private SendResult sendPublish(ResourceObject publish) {
        P2ppMessage msg = new P2ppMessage(0, false, 9);
        // Add this peer to the request
        PeerInfo localInfo = ChordUtils.createPeerInfo(chord.getLocalPeer(),
                chord.getConfigData());
        msg.peerInfos.addElement(localInfo);
        // All request option flags are off, the same as for lookups.
        RequestOptions requestOptions = new RequestOptions(0, false, false,
                false, false, false, false, false);
        msg.requestOptions = requestOptions;
        msg.resourceObjects.addElement(publish);
        Peer sp = chord.getFingerTable().getSuperPeer();
        // A missing super peer, or one without an endpoint, throws RuntimeException instead of
        // returning a failed result. The exception reaches the caller of publish or publishRecord,
        // and in publish the lock is released as it unwinds.
        if (sp == null) {
            throw new RuntimeException("Client.publish( ): WARNING: "
                    + "Super peer is null.");
        }
        if (sp.getIpEndpoint() == null) {
            throw new RuntimeException("Client.publish( ): The routing table "
                    + "returned a peer with a null IP endpoint!");
        }
        StateContext context = new StateContext(chord, logger);
        context.setPeer(sp);
        context.setSequence(0);
        SendResult result = context.getChord().getTransport()
                .sendRequest(msg, sp, true);
        // A failed send is only logged here; publish reports it to the listener.
        if (!result.isSuccessful()) {
            logger.logError("Client.publish( ): "
                    + "Failed to send a Publish request.");

        }
        return result;
    }

    /**
     * Sends a Publish to store a generic data record.
     *
     * @param resource
     *            The name of the resource
     * @param payload
     *            The data record in binary format
     */
    public void publishRecord(String resource, byte[] payload) {
        logger.log("Client.publish( ): "
                + "A Publish request will be sent to insert a resource record "
                + "into the DHT. Resource name: " + resource, 5);
        // The record is built with kind 3 and the same fixed expiry value as publish. Its own kind
        // ID, resource ID bytes and encoded bytes then fill the resource object.
        DataRecord record = new DataRecord(resource, 3, 600, payload);
        ResourceObject ro = new ResourceObject(0, true, (short) record.getKindID(),
                record.getResourceID().getBytes(), record.getBytes(), chord
                        .getOverlayData().getHashAlgorithmLength());
        ro.add(new Expires(0, 600));
        // No lock is taken and the send result is not kept, so no pending task is registered and
        // no listener hears of the outcome.
        sendPublish(ro);
    }

    @Override
    public void storeRecord(String removeID, byte[] resourceId, int kindID,
            RemoveResultListener listener) {

    }

    /**
     * Does a lookup for a resource using the resource name by sending a
     * LookupObject request to the super peer.
     *
     * @param resourceName
     *            The name of the resource
     * @param lookupID
     *            A tag assigned to this lookup
     * @param kind
     *            The kind-ID of the resource.
     * @return A wrapper object that contains the result of the lookup
     * @see OverlayService#lookup(String, String, int)
     */
    @Override
    public LookupResult lookup(String resourceName, String lookupID, int kind) {
        LookupResult result = new LookupResult();
        logger.logDebug("Client.lookup( ): Trying to obtain the lock.");
        synchronized (chord.getLock()) {
            logger.log("Client.lookup( ): "
                    + "Got the lock. The unhashed ID to be searched for is: '"
                    + resourceName + "'", 4);
            // The name is hashed with SecureHashAlgorithm into a 20-byte digest, which becomes the
            // resource ID. getBytes uses the platform default charset, so the digest depends on it
            // for non-ASCII names.
            byte[] resourceNameAsBinary = resourceName.getBytes();
            byte[] hashOutput = new byte[20];
            SecureHashAlgorithm.computeMessageDigest(resourceNameAsBinary,
                    resourceNameAsBinary.length, hashOutput);
            PeerID resourceID = new PeerID(hashOutput);
            // The transaction returned by sendLookup is not kept here; result only records whether
            // the send worked (status 8 and false on failure, 10 and true once sent), not the
            // outcome of the lookup.
            sendLookup(resourceID, kind, resourceName, result, lookupID);
            logger.log("Exiting method Chord.lookup( ).", 5);
            result.setLookupID(lookupID);
            return result;
        }
    }

    /**
     * Sends a LookupObject request (type 10) to the super peer. On success it registers a
     * LookupTransaction under the transaction ID and returns it; on failure it sets status 8 on
     * result and returns null.
     */
    private LookupTransaction sendLookup(PeerID resourceID, int kind,
            String resource, LookupResult result, String lookupID) {
        PeerInfo localPeerInfo = ChordUtils.createPeerInfo(
                new StateContext(chord, logger).getChord().getLocalPeer(),
                chord.getConfigData());
        P2ppMessage lookup = new P2ppMessage(0, false, 10);

        lookup.peerInfos.addElement(localPeerInfo);
        // When useResNameInLookups is set, a second PeerInfo carries the resource ID and the plain
        // name as an UnhashedID, so the request holds the readable name alongside the hashed ID.
        if (chord.getConfigData().getBooleanProperty("useResNameInLookups")) {
            byte[] nameAsBinary = resource.getBytes();
            UnhashedID id = new UnhashedID(1, nameAsBinary.length, nameAsBinary);
            PeerInfo peerInfo = new PeerInfo(0, resourceID.getLength(),
                    resourceID.getBytes(), (short) resourceID.getLength());
            peerInfo.add(id);
            lookup.peerInfos.addElement(peerInfo);
        }
        RequestOptions requestOptions = new RequestOptions(0, false, false,
                false, false, false, false, false);
        lookup.requestOptions = requestOptions;
        // No value is attached to a lookup object, and its length is fixed at 20, the digest size
        // that lookup produces.
        ResourceObject res = new ResourceObject(0, false, (short) kind, resourceID
                .getBytes(), null, 20);
        lookup.resourceObjects.addElement(res);
        Peer sp = chord.getFingerTable().getSuperPeer();
        SendResult sendResult = chord.getTransport().sendRequest(lookup, sp,
                true);
        // Only result code 1 counts as sent here, whereas publish and ping test isSuccessful.
        if (sendResult.getResult() != 1) {
            String msg = "Client.lookup( ): WARNING: "
                    + "Could not send the LookupObject request.";
            logger.log(msg, 2);
            chord.showMessage(msg);
            result.setStatus(8, false);
            return null;
        }
        // The info pop-up is skipped in simulation runs.
        if (!chord.getConfigData().isSimulation()) {
            chord.showInfo("A LookupObject request was sent for resource '"
                    + resource + "'", "LOOKUP");
        }
        result.setStatus(10, true);
        LookupTransaction trans = new LookupTransaction(lookupID, kind);
        // Register the transaction so that the lookup response can be matched
        // to it.
        transactions.add((long) sendResult.getTransactionID(), trans);
        return trans;
    }

    /**
     * Does a lookup for a resource using its hashed ID and passes the result
     * to the listener.
     *
     * @see OverlayService#lookupAsync(byte[], String, int,
     *      LookupResultListener)
     */
    @Override
    public void lookupAsync(byte[] resourceID, String lookupID, int kind,
            LookupResultListener listener) {
        // The lookup ID is set before sending, so a listener that is called at once on failure
        // already sees it.
        LookupResult result = new LookupResult();
        result.setLookupID(lookupID);
        new StateContext(chord, logger);
        synchronized (chord.getLock()) {
            // The readable name is not known for a hashed-ID lookup, so the literal "unknown" is
            // what goes into the UnhashedID when useResNameInLookups is on.
            LookupTransaction trans = sendLookup(new PeerID(resourceID), kind,
                    "unknown", result, lookupID);
            // A null transaction means the send failed, so the listener gets the result (status 8)
            // right away. Otherwise the listener is attached to the transaction and called later,
            // when the response is matched.
            if (trans == null) {
                listener.receiveLookupResult(result);
            } else {
                trans.setListener(listener);
            }
        }
    }

    @Override
    public OverlayData getOverlayData() {
        return chord.getOverlayData();
    }

    /**
     * Handles an incoming request message from the overlay layer
     *
     * @param message
     *            The parsed P2P-PP message
     */
    @Override
    public void receiveRequest(P2ppMessage message,
            P2ppTransaction transaction, Peer peer, P2ppIPConnection connection) {
        final String METHOD = "Client.receiveRequest( )";
        logger.logEntry(METHOD);
        StateContext context = new StateContext(chord, logger);
        // The transaction key reaches the state machine as the context's status text, with
        // sequence 1.
        String key = transaction.getKey();
        context.setSequence(1);
        context.setStatusText(key);
        state.applyMessage(message, context);
        logger.logExit(METHOD);
    }

    /**
     * Handles an incoming response message from the overlay layer
     *
     * @param message
     *            The parsed P2P-PP message
     */
    @Override
    public void receiveResponse(P2ppMessage message,
            P2ppTransaction transaction, P2ppIPConnection connection) {
        // Unlike requests, the context for a response is built with the transaction itself.
        StateContext context = new StateContext(chord, logger, transaction);
        short messageType = message.commonHeader.requestType();
        String msg = "Entering Client.receiveResponse( ): A "
                + P2ppUtils.getMessageName(messageType) + " response was "
                + "received.";
        logger.logDebug(msg);

        state.applyMessage(message, context);

        // Checked after the state machine has run: if the message moved chord into state 1,
        // shutdown is called.
        if (context.getChord().getState() == 1) {
            shutdown();
        }
        logger.log("Exiting Client.receiveResponse( ).", 5);
    }

    @Override
    public boolean allowPeer(PeerID peerId, boolean isFailure) {
        // Every peer is allowed, whether or not isFailure is set.
        return true;
    }

    @Override
    public void timeoutSinceNoAck(int reqType, boolean locallyGenerated,
            String transKey, Peer remotePeer, P2ppMessage request) {
        logger.logWarning("Client.timeoutSinceNoAck( ): "
                + "The super peer did not return an ACK.");
        // ErrorHandler ignores responses that were not acknowledged and treats unacknowledged
        // requests as transaction timeouts.
        ErrorHandler.handleWaitForAckTimeout(remotePeer, request,
                new StateContext(chord, logger), this);
    }

    @Override
    public void transactionTimedOut(int reqType, boolean locallyGenerated,
            String transKey, Peer remotePeer, P2ppMessage request) {
        String METHOD = "Client.transactionTimedOut";
        logger.logEntry(METHOD);
        ErrorHandler.handleTransactionTimeout(remotePeer, request, new StateContext(
                chord, logger), this);
        logger.logExit(METHOD);
    }

    /**
     * Called when a message could not be sent.
     */
    @Override
    public void onAttachMessage(P2ppMessage message, boolean locallyGenerated,
            String transKey, Peer remotePeer) {
        String reqName = P2ppUtils.getMessageName(message.getCommonHeader()
                .getRequestType());
        StateContext context = new StateContext(chord, logger);
        // A request that failed to send goes to ErrorHandler, which reports it by request type. A
        // response that failed to send is only logged with its response code.
        if (message.isRequest()) {
            logger.logWarning("Client.receiveSendError( ): "
                    + "Could not send a " + reqName + " request.");
            ErrorHandler.handleSendError(message, context, this, remotePeer);
        } else {
            short errorCode = message.getCommonHeader().getResponseCode();
            logger
                    .logWarning("Client.receiveSendError( ): Could not send a "
                            + errorCode + " response to a " + reqName
                            + " request.");
        }
    }

    @Override
    public void sendOfRequestSucceeded(P2ppMessage message, boolean locallyGenerated,
            String transKey, Peer remotePeer) {
        String requestString = P2ppUtils.getMessageName(message
                .getCommonHeader().getRequestType());
        logger.logDebug("Client.sendOfRequestSucceeded( ): A " + requestString
                + " request was sent successfully.");
    }

    @Override
    public void processMessage(P2ppMessage message) {
        StateContext context = new StateContext(chord, logger);
        // Lookup responses are matched against the LookupTransactions that sendLookup registered
        // in the pending table.
        ChordResponses.handleLookupResponse(message, context, transactions);
    }

    @Override
    public void shutdown() {

    }

    @Override
    public ChordData getLogger() {
        // Returns the shared ChordData object.
        return chord;
    }

    @Override
    public P2ppCore getServerContext() {
        return chord.getTransport();
    }

    @Override
    public ConfigData getConfigData() {
        return chord.getConfigData();
    }

    @Override
    public void onState(int state) {

    }

    /**
     * Passes an ICE error to the state machine.
     *
     * @param context
     *            The chord context
     */
    @Override
    public void onAttach(StateContext context) {
        // Forwarded to the state machine; the client keeps no ICE state of its own.
        state.applyIceError(context);
    }

    @Override
    public Lock getLock() {
        return chord.getLock();
    }

    public ClientStateMachine getState() {
        return state;
    }

    @Override
    public Vector getVectorOfPeers() {
        // Returns an empty vector whenever a saved peer exists. Otherwise it returns the super
        // peer's endpoint alone, or, if no super peer with an endpoint is known, the data
        // handler's peer list.
        if (chord.getSavedPeer() != null) {
            return new Vector();
        }
        StateContext context = new StateContext(chord, logger);
        Peer sp = chord.getFingerTable().getSuperPeer();
        if (sp == null || sp.getIpEndpoint() == null) {
            return chord.getDataHandler().getPeers(context);
        }
        Vector list = new Vector();
        list.addElement(sp.getIpEndpoint());
        return list;
    }

    /**
     * Gets the saved local peer data set by the application.
     *
     * @return Returns a peer object containing the local IP endpoint specified
     *         by the application
     */
    @Override
    public Peer getLocalPeer() {
        return chord.getSavedPeer();
    }

    /**
     * Does nothing.
     */
    @Override
    public void start() {

    }

    /**
     * Does nothing.
     */
    @Override
    public void stop() {

    }

    /**
     * The client can not bootstrap. Always returns an event of type -1.
     */
    @Override
    public DHTEvent createJoinEvent(String userName, IPEndpoint contactIP) {
        logger.logWarning("Client.bootstrap( ): This method is not supported.");
        return new DHTEvent(-1);
    }

    @Override
    public void connectToPeer(PeerID targetId, PeerAddress receiver,
            String key) throws IOException {
        StateContext context = new StateContext(chord, logger);
        // The target is created with only its ID and no endpoint. The data handler connects to it
        // through the current super peer, passing the receiver address and key.
        Peer target = new Peer(targetId, null);
        Peer sp = chord.getFingerTable().getSuperPeer();
        chord.getDataHandler().connect(context, target, sp, receiver,
                key);
    }

    @Override
    public void sendToEndpoint(IPEndpoint sipIP, String userName) {

    }

    @Override
    public void reportMetric(int kind, double worstCaseDensity) {

    }

    @Override
    public DHTEvent createEvent(String userName, IPEndpoint contactIP) {
        // Applies the new user data first, then returns peekEvent's result, which starts removal
        // on the state machine and yields an event of type 15.
        setUserData(userName, contactIP);
        return peekEvent();
    }

    private void setUserData(String userName, IPEndpoint contactIP) {
        // A null user name leaves the contact record and the log name unchanged.
        if (userName == null) {
            return;
        }
        // The local peer takes the user name as its unhashed ID only when useUnhashedIdInPeerIds
        // is set.
        if (chord.getConfigData().getBooleanProperty("useUnhashedIdInPeerIds")) {
            chord.getLocalPeer().setUnhashedID(userName);
        }

        // The new contact keeps the local peer ID but takes the caller's contact endpoint, and it
        // replaces the record set up in the constructor.
        Peer newPeer = new Peer(chord.getLocalPeer().getPeerID(), contactIP);
        logger.logDebug("Client.setUserData( ): Username is " + userName);
        ContactRecord newRecord = new ContactRecord(userName, newPeer, 0);
        chord.setContactRecord(newRecord);
        // The log name is rebuilt from the stored record, so later log lines use the new short
        // name.
        LogManager.getInstance().setUserName(
                P2ppUtils.getShortUserName(chord.getContactRecord()
                        .getUserName()));
        chord
                .showMessage("Username '" + userName + "' will be used.");
    }

    @Override
    public void onRecordStored(byte[] resourceID, byte[] resource,
            byte[] payload, String error, String response) {

    }

    @Override
    public void onRecordFound(byte[] resourceID, String response, String errorText) {

    }

    @Override
    public void onRecordRemoved(byte[] b, byte[] rec, String errorText) {

    }

    @Override
    public void publishResponseReceived(P2ppMessage publishResponse) {
        final String METHOD = "Client.publishResponseReceived( )";
        logger.logEntry(METHOD);
        StateContext context = new StateContext(chord, logger);
        // Publish responses are matched against the pending publishes that publish registered.
        ChordResponses.handlePublishResponse(publishResponse, context,
                transactions);
        logger.logExit(METHOD);
    }

    @Override
    public void onMessageEvent(ClientEvent event) {

    }

    @Override
    public void onNotification(RedirResult result) {

    }

    @Override
    public void ping(byte[] targetID, String pingID,
            PingResultListener listener) {
        // A null target is rejected before the lock is taken.
        if (targetID == null) {
            throw new IllegalArgumentException("Chord.ping( ): "
                    + "Argument targetID is NULL!");
        }

        synchronized (chord.getLock()) {
            StateContext context = new StateContext(chord, logger);
            PeerID peerId = new PeerID(targetID);
            // The next hop comes from a finger-table lookup toward the target ID (with 32 passed
            // along), not from the super peer as in publish and lookup.
            Peer next = chord.getFingerTable().lookupPeer(peerId, context, 32);

            // The MultihopPing request (type 32) carries this peer's info and then a PeerInfo
            // whose ID is the raw target bytes.
            P2ppMessage request = new P2ppMessage(0, true, 32);

            PeerInfo peerInfo = ChordUtils.createLocalPeerInfo(context);
            request.peerInfos.addElement(peerInfo);
            int idLength = targetID.length;
            PeerInfo target = new PeerInfo(0, idLength, targetID, (short) idLength);
            request.peerInfos.addElement(target);

            ChordUtils.ignoreMessage(context, request);

            context.setPeer(next);
            context.setSequence(0);

            // Sends a MultihopPing request.
            SendResult r = chord.getTransport().sendRequest(request, next, true);
            // A null or unsuccessful send result is reported to the listener with code 0; otherwise
            // the pending ping waits for the MultihopPing response.
            if (r == null || !r.isSuccessful()) {
                listener.onFailure(pingID, 0);
            } else {
                PendingPing pending = new PendingPing(pingID, listener);
                transactions.add(r.getTransactionID(), pending);
            }
        }
    }

    @Override
    public void handleRequest2(P2ppMessage request) {
    }

    @Override
    public void handleResponse(P2ppMessage response) {
        StateContext context = new StateContext(chord, logger);
        // MultihopPing responses resolve the pending pings that ping registered.
        ChordResponses.handleMultihopPingResponse(response, transactions,
                context);
    }

    @Override
    public long currentTime() {
        return Clock.now();
    }

    @Override
    public void publishToPeers(Vector destList, String tunnelID,
            PeerPublishListener listener, byte[] tunneledData) {
        // The tunnel sender gets chord, the logger and the pending table, so tunnel responses can
        // later be matched in handleRequest.
        ChordResponses.sendTunnel(destList, chord, logger, tunnelID, listener,
                transactions, tunneledData);
    }

    @Override
    public void handleRequest(P2ppMessage response) {
        StateContext context = new StateContext(chord, logger);
        // Tunnel responses are matched against the entries that publishToPeers placed in the
        // pending table.
        ChordResponses.handleTunnelResponse(response, transactions, context);
    }

    @Override
    public byte[] encodeMessage(P2ppMessage msg) {
        StateContext context = new StateContext(chord, logger);

        // Returns whatever ChordResponses.handleTunneledData produces for the message in a fresh
        // context.
        return ChordResponses.handleTunneledData(msg, context);
    }

}
