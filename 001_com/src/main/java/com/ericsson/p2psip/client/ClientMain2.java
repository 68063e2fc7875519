/*
 * Runs a client node of the overlay that builds one ChordData at construction and sends publish,
 * lookup and app-attach requests to the successor in its routing table, which acts as super peer.
 * Ping instead sends to the peer found responsible for its target. A request that sends
 * successfully is stored in pendingCallbacks under its transaction id. The response callbacks pass
 * that table to LookupUtils, which completes the pending entry. Incoming requests and responses,
 * join and leave starts, and ICE errors go to the ClientStateMachine. Send errors and timeouts go
 * to ClientErrorHandler. Publish, leave, both lookups and ping hold the ChordData lock while they
 * build and send.
 */
package com.ericsson.p2psip.client;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.IChordCallbackReceiver;
import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.UnhashedID;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.p2ppparser.RequestOptions;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.Expires;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.IRemoveResultReceiver;
import com.ericsson.p2psip.IPublishResultReceiver;
import com.ericsson.p2psip.ITunnelResultReceiver;
import com.ericsson.p2psip.IChordTimeoutReceiver;
import com.ericsson.p2psip.IPingResultReceiver;
import com.ericsson.p2psip.ILookupResultReceiver;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.PendingPublish;
import com.ericsson.p2psip.chord.PendingLookupTable;
import com.ericsson.p2psip.chord.PendingLookup;
import com.ericsson.p2psip.chord.LookupUtils;
import com.ericsson.p2psip.chord.PendingPing;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.ice.IICEErrorReceiver;
import com.ericsson.p2psip.ice.IIncomingAppAttachHandler;
import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.redir.RedirGetResult;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.redir.IPutGet;
import com.ericsson.p2psip.redir.IRedirCallbackReceiver;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.DataRecord;
import com.ericsson.p2psip.util.DatagramConnection;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;
import com.ericsson.p2psip.util.Sha1;

import java.io.IOException;
import java.util.Vector;

/**
 * Client-side overlay node that never routes for others and sends every request through the super
 * peer chosen by the routing tables. It acts as its own IICEErrorReceiver, IChordTimeoutReceiver, IPutGet and
 * IRedirCallbackReceiver, so the ChordData it builds calls back into this object.
 */
public class ClientMain2 extends DHTAlgorithm implements IICEErrorReceiver, IChordTimeoutReceiver, IPutGet, IRedirCallbackReceiver, ClientStateMachineOwner {
  /**
   * Holds the routing table, core, config, lock and overlay data that every request path reads; it
   * is set once in the constructor.
   */
  private ChordData chord;
  /**
   * State machine that receives incoming messages, join and leave starts, and ICE errors;
   * ClientErrorHandler also reaches it through getPeerManager.
   */
  private ClientStateMachine peerManager;
  private P2pSipLogger logger;
  /**
   * Keyed by transaction id. Entries are added by publish, sendLookupObject and ping, but only
   * after a successful send, and LookupUtils consumes them when the matching response arrives.
   */
  private PendingLookupTable pendingCallbacks = new PendingLookupTable();

  /**
   * The logger is initialised first so that later steps can log. The local Peer is built from the
   * configured local IP. Its peer id is paired with the given address in the initial contact
   * record. This object is passed to ChordData in four callback positions and to P2ppCore, so
   * timeouts, send errors and redirects come back here.
   */
  public ClientMain2(ConfigData config, String userName, OverlayData overlayConfig, IPEndpoint address, MeasurementData chunkSize, IChordCallbackReceiver queueDepth, IIncomingAppAttachHandler busyThreshold) {

    String logFileName = P2ppUtils.getShortUserName(userName);
    String outputPath = null;
    // A log file path is read only in simulation or when the datagram protocol version is 0;
    // otherwise null is passed as the path.
    if ((config.isSimulation()) || (DatagramConnection.getProtocolVersion() == 0)) {
      outputPath = config.getProperty("logFile");
    }
    Logger.getInstance().initialize(config.getIntProperty("logMode"), config.getBooleanProperty("writeToLogFile"), outputPath, logFileName, config.getIntProperty("consoleOutputLevel"));
    this.logger = P2pSipLogger.getInstance("Client");
    this.logger.logWithoutTimestamp("Client.<init>: Logger was initialized.", 0);
    this.peerManager = new ClientStateMachine(config);
    P2ppCore iceHandler = new P2ppCore(this);
    Peer firstVisit = new Peer(config.getLocalIP());
    Peer userData = new Peer(firstVisit.getPeerID(), address);
    ContactRecord contact = new ContactRecord(userName, userData, 0);
    this.chord = new ChordData(config.getBootstrapPeer(), firstVisit, contact, overlayConfig, iceHandler, config, queueDepth, this, chunkSize, busyThreshold, this, this, this);
  }

  /**
   * Queries are not handled here; callers always get an event of type -1.
   */
  @Override
  public DHTEvent query() {
    DHTEvent s = new DHTEvent();
    s.setType(-1);
    return (s);
  }

  @Override
  public DHTEvent join() {
    ChordStateContext ctx = new ChordStateContext(this.chord, this.logger);
    peerManager.applyStartJoin(ctx);
    DHTEvent s = new DHTEvent(15);
    return (s);
  }

  @Override
  public DHTEvent leave() {
    DHTEvent s;
    synchronized (this.chord.getLock()) {
      logger.enter("Client.leave( )");
      ChordStateContext ctx = new ChordStateContext(this.chord, this.logger);
      s = peerManager.applyStartLeave(ctx);
      logger.logWithoutTimestamp("Exiting method " + "Chord.leave( ).", 5);
    }
    return (s);
  }

  @Override
  public void publish(byte[] resourceID, byte[] value, int lifeTime, int kindID, String putID, IPublishResultReceiver callback) {
    synchronized (this.chord.getLock()) {
      ChordStateContext ctx = new ChordStateContext(this.chord, this.logger);
      ResourceObject resource = new ResourceObject(0, true, (short) kindID, resourceID, value, chord.getOverlayData().getHashAlgorithmLength());
      resource.add(new Expires(0, 600));
      // sendPublish can throw if there is no usable super peer; the exception leaves this method
      // without calling the callback, and the lock is released on exit.
      SendResult result = sendPublish(resource);
      // A failed send stores no id and is reported to the callback at once.
      if (!result.isSuccessful()) {
        callback.receivePublishResult(putID, 1, 496);
        return;
      }
      PendingPublish pending = new PendingPublish(putID, kindID, callback);
      this.pendingCallbacks.put(result.getTransactionID(), pending);
    }
  }

  /**
   * Builds a Publish carrying the local peer info with its address and the given resource, then
   * sends it to the routing table's successor. It throws a RuntimeException when the successor or
   * its IP endpoint is null. Failures of the send itself are only logged and returned to the
   * caller.
   */
  private SendResult sendPublish(ResourceObject resource) {
    P2ppMessage request = new P2ppMessage(0, false, P2ppConstants.PUBLISH);
    PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(this.chord.getLocalPeerData(), this.chord.getConfigData());
    request.peerInfos.addElement(peerInfo);
    request.requestOptions = new RequestOptions(0, false, false, false, false, false, false, false);
    request.resourceObjects.addElement(resource);
    Peer superPeer = this.chord.getRoutingTable().getSuccessor();
    RuntimeException up;
    if (superPeer == null) {
      up = new RuntimeException("Client.publish( ): WARNING: Super peer is null.");
      throw (up);
    }
    if (superPeer.getIpEndpoint() == null) {
      up = new RuntimeException("Client.publish( ): The routing table returned a peer with a null IP endpoint!");
      throw (up);
    }
    ChordStateContext ctx = new ChordStateContext(this.chord, this.logger);
    ctx.setDestination(superPeer);
    ctx.setMessageDirection(0);
    SendResult result = ctx.getChordData().getCore().sendRequest(request, superPeer, true);
    if (!result.isSuccessful()) {
      this.logger.error("Client.publish( ): Failed to send a " + "Publish request.");
    }
    return (result);
  }

  /**
   * Builds a kind-3 DataRecord with lifetime 600 and publishes it. The send result is discarded
   * and nothing goes into pendingCallbacks, so no caller is told how the Publish turned out.
   */
  public void publish(String name, byte[] bytes) {
    this.logger.logWithoutTimestamp("Client.publish( ): A Publish request " + "will be sent to insert a resource record " + "into the DHT. Resource name: " + name, 5);
    DataRecord record = new DataRecord(name, 3, 600, bytes);
    ResourceObject resource = new ResourceObject(0, true, (short) record.getKindID(), record.getResourceID().getBytes(), record.getBytes(), chord.getOverlayData().getHashAlgorithmLength());
    resource.add(new Expires(0, 600));
    sendPublish(resource);
  }

  @Override
  public void remove(String removeID, byte[] key, int kindID, IRemoveResultReceiver resultReceiver) {
  }

  @Override
  public LookupResult lookup(String searchStr, String lookupID, int kindID) {
    byte[] data;
    LookupResult res = new LookupResult();
    this.logger.debug("Client.lookup( ): Trying to obtain the lock.");
    synchronized (this.chord.getLock()) {
      this.logger.logWithoutTimestamp("Client.lookup( ): Got the lock. The " + "unhashed ID to be searched for is: '" + searchStr + "'", 4);
      data = searchStr.getBytes();
      // SHA-1 yields 20 bytes, which matches the id length of 20 that sendLookupObject gives its
      // ResourceObject.
      byte[] resourceId = new byte[20];
      Sha1.computeSha1(data, data.length, resourceId);
      PeerID resourceIDObj = new PeerID(resourceId);
      sendLookupObject(resourceIDObj, kindID, searchStr, res, lookupID);
      this.logger.logWithoutTimestamp("Exiting method " + "Chord.lookup( ).", 5);
    }
    res.setLookupID(lookupID);
    return (res);
  }

  /**
   * Sends a LookupObject (method 10) to the super peer. On a send failure it sets message code 8
   * and returns null. On success it sets message code 10 and registers a PendingLookup under the
   * transaction id.
   */
  private PendingLookup sendLookupObject(PeerID resourceID, int kindID, String searchStr, LookupResult lookupResult, String lookupID) {
    ChordStateContext ctx = new ChordStateContext(this.chord, this.logger);

    PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(ctx.getChordData().getLocalPeerData(), this.chord.getConfigData());

    P2ppMessage request = new P2ppMessage(0, false, P2ppConstants.LOOKUP_OBJECT);
    request.peerInfos.addElement(peerInfo);

    // Optionally carry the unhashed resource name along with the hashed ID.
    if (this.chord.getConfigData().getBooleanProperty("useResNameInLookups") == true) {
      byte[] data = searchStr.getBytes();
      UnhashedID unhashedId = new UnhashedID(1, data.length, data);
      PeerInfo resourceData = new PeerInfo(0, resourceID.getLength(), resourceID.getBytes(), (short) resourceID.getLength());
      resourceData.add(unhashedId);
      request.peerInfos.addElement(resourceData);
    }

    request.requestOptions = new RequestOptions(0, false, false, false, false, false, false, false);

    // A lookup sends no value, so the resource object carries null data with a 20-byte id length.
    ResourceObject obj = new ResourceObject(0, false, (short) kindID, resourceID.getBytes(), null, 20);
    request.resourceObjects.addElement(obj);

    Peer superPeer = chord.getRoutingTable().getSuccessor();
    SendResult result = chord.getCore().sendRequest(request, superPeer, true);
    // Result code 1 is taken as success; any other code marks the lookup as failed with status 8.
    if (result.getResult() != 1) {
      String warning = "Client.lookup( ): WARNING: Could not send " + "the LookupObject request.";
      this.logger.logWithoutTimestamp(warning, 2);
      this.chord.showText(warning);
      lookupResult.setStatus(8, false);
      return (null);
    }
    if (!this.chord.getConfigData().isSimulation()) {
      this.chord.showText("A LookupObject " + "request was sent for resource '" + searchStr + "'", "LOOKUP");
    }

    lookupResult.setStatus(10, true);
    PendingLookup pending = new PendingLookup(lookupID, kindID);
    // Wrapping in Long and unwrapping gives back the same long transaction id used as the table
    // key.
    this.pendingCallbacks.put(new Long(result.getTransactionID()).longValue(), pending);
    return (pending);
  }

  @Override
  public void lookup(byte[] resourceID, String lookupID, int kindID, ILookupResultReceiver resultReceiver) {
    LookupResult lookupResult = new LookupResult();
    lookupResult.setLookupID(lookupID);
    ChordStateContext ctx = new ChordStateContext(this.chord, this.logger);
    synchronized (this.chord.getLock()) {
      PendingLookup pending = sendLookupObject(new PeerID(resourceID), kindID, "unknown", lookupResult, lookupID);
      if (pending == null) {
        resultReceiver.receiveLookupResult(lookupResult);
      } else {
        pending.setLookupResultReceiver(resultReceiver);
      }
    }
  }

  @Override
  public OverlayData getOverlayData() {
    return (this.chord.getOverlayData());
  }

  @Override
  public void receiveRequest(P2ppMessage request, P2ppTransaction transaction, Peer sender, P2ppIPConnection conn) {
    this.logger.enter("Client.receiveRequest( )");
    ChordStateContext ctx = new ChordStateContext(this.chord, this.logger);
    String transactionKey = transaction.getTransactionKey();
    ctx.setMessageDirection(1);
    ctx.setTransactionKey(transactionKey);
    this.peerManager.apply(request, ctx);
    this.logger.exit("Client.receiveRequest( )");
  }

  @Override
  public void receiveResponse(P2ppMessage response, P2ppTransaction transaction, P2ppIPConnection conn) {
    // The context carries the transaction so the state machine can match the response to its
    // request.
    ChordStateContext ctx = new ChordStateContext(this.chord, this.logger, transaction);
    short messageType = response.commonHeader.getRequestType();
    this.logger.debug("Entering Client.receiveResponse( ): A " + P2ppUtils.getMessageName(messageType) + " response was received.");
    this.peerManager.apply(response, ctx);
    // State 1 after applying a response makes this call terminate, which currently does nothing.
    if (ctx.getChordData().getState() == 1) {
      terminate();
    }
    this.logger.logWithoutTimestamp("Exiting Client.receiveResponse( ).", 5);
  }

  @Override
  public boolean removePeer(PeerID peerID, boolean isFailure) {
    return true;
  }

  @Override
  public void timeoutSinceNoAck(int reqType, boolean locallyGenerated, String transKey, Peer remotePeer, P2ppMessage request) {
    this.logger.warning("Client.timeoutSinceNoAck( ): The super peer did not return an ACK.");
    ClientErrorHandler.handleWaitForAckTimeout(remotePeer, request, new ChordStateContext(this.chord, this.logger), this);
  }

  @Override
  public void transactionTimedOut(int reqType, boolean locallyGenerated, String transKey, Peer remotePeer, P2ppMessage request) {
    this.logger.enter("Client.transactionTimedOut");
    ClientErrorHandler.handleTransactionTimeout(remotePeer, request, new ChordStateContext(this.chord, this.logger), this);
    this.logger.exit("Client.transactionTimedOut");
  }

  @Override
  public void receiveSendError(P2ppMessage message, boolean locallyGenerated, String transKey, Peer remotePeer) {
    String messageName = P2ppUtils.getMessageName(message.getCommonHeader().getRequestType());
    ChordStateContext context = new ChordStateContext(this.chord, this.logger);
    if (message.isRequest()) {
      this.logger.warning("Client.receiveSendError( ): Could not send a " + messageName + " request.");
      ClientErrorHandler.handleSendError(message, context, this, remotePeer);
    } else {
      // For a response, the response code header field is logged as the status code.
      short statusCode = message.getCommonHeader().getResponseCode();
      this.logger.warning("Client.receiveSendError( ): Could not send a " + statusCode + " response to a " + messageName + " request.");
    }
  }

  @Override
  public void sendingOfRequestSucceeded(P2ppMessage message, boolean locallyGenerated, String transKey, Peer remotePeer) {
    String messageName = P2ppUtils.getMessageName(message.getCommonHeader().getRequestType());
    this.logger.debug("Client.sendOfRequestSucceeded( ): A " + messageName + " request was sent successfully.");
  }

  @Override
  public void lookupResponseReceived(P2ppMessage response) {
    LookupUtils.handleLookupResponse(response, new ChordStateContext(this.chord, this.logger), this.pendingCallbacks);
  }

  @Override
  public void terminate() {
  }

  @Override
  public ChordData getData() {
    return this.chord;
  }

  @Override
  public P2ppCore getCore() {
    return (this.chord.getCore());
  }

  @Override
  public ConfigData getConfigData() {
    return (this.chord.getConfigData());
  }

  @Override
  public void receiveTimeout(int t) {
  }

  @Override
  public void receiveIceError(ChordStateContext context) {
    this.peerManager.applyIceError(context);
  }

  @Override
  public Lock getLock() {
    return (this.chord.getLock());
  }

  public ClientStateMachine getStateMachine() {
    return this.peerManager;
  }

  @Override
  public Vector getStunServers() {
    Vector result;
    Peer successor;
    if (this.chord.getTurnServer() != null) {
      result = new Vector();
      return (result);
    }
    ChordStateContext context = new ChordStateContext(this.chord, this.logger);
    successor = this.chord.getRoutingTable().getSuccessor();
    // Without a usable super peer endpoint, ask the lookup service for candidates.
    if ((successor == null) || (successor.getIpEndpoint() == null)) {
      result = this.chord.getIceCore().getStunServers(context);
      return (result);
    }
    result = new Vector();
    result.addElement(successor.getIpEndpoint());
    return (result);
  }

  @Override
  public Peer getTurnServer() {
    return (this.chord.getTurnServer());
  }

  @Override
  public void bootstrapPeerSpecificProcedures() {
  }

  @Override
  public DHTEvent bootstrap(String userName, IPEndpoint contactIP) {
    this.logger.warning("Client.bootstrap( ): This method is not supported.");
    return (new DHTEvent(-1));
  }

  @Override
  public void printMeasurementData() {
  }

  @Override
  public void setupAppConnection(PeerID peerID, IAppAttachCallbackReceiver receiver, String key) throws IOException {
    ChordStateContext context = new ChordStateContext(this.chord, this.logger);
    Peer target = new Peer(peerID, null);
    Peer superPeer = this.chord.getRoutingTable().getSuccessor();
    this.chord.getIceCore().sendAppAttach(context, target, superPeer, receiver, key);
  }

  @Override
  public void registerUser(IPEndpoint sipIP, String userName) {
  }

  @Override
  public void storeServicePointers(int kind, double worstCaseDensity) {
  }

  @Override
  public DHTEvent join(String userName, IPEndpoint address) {
    setUserData(userName, address);
    return join();
  }

  /**
   * Replaces the contact record with one built from the local peer id and the new address. It also
   * renames the log module after the short user name and shows which name is used. A null user
   * name skips all of this.
   */
  private void setUserData(String userName, IPEndpoint address) {
    if (userName != null) {
      if (this.chord.getConfigData().getBooleanProperty("useUnhashedIdInPeerIds") == true) {
        this.chord.getLocalPeerData().setUnhashedID(userName);
      }
      Peer userData = new Peer(this.chord.getLocalPeerData().getPeerID(), address);
      this.logger.debug("Client.setUserData( ): Username is " + userName);
      ContactRecord contact = new ContactRecord(userName, userData, 0);

      this.chord.setUserData(contact);
      Logger.getInstance().setModuleName(P2ppUtils.getShortUserName(this.chord.getUserData().getUserName()));
      this.chord.showText("Username '" + userName + "' will be used.");
    }
  }

  @Override
  public void put(byte[] resourceID, byte[] dictionaryKey, byte[] value, String namespace, String putID) {
  }

  @Override
  public void get(byte[] resourceID, String getID, String namespace) {
  }

  @Override
  public void remove(byte[] resourceID, byte[] dictionaryKey, String namespace) {
  }

  @Override
  public void publishResponseReceived(P2ppMessage response) {
    this.logger.enter("Client.publishResponseReceived( )");
    LookupUtils.handlePublishResponse(response, new ChordStateContext(this.chord, this.logger), this.pendingCallbacks);
    this.logger.exit("Client.publishResponseReceived( )");
  }

  @Override
  public void onRedirDiscoveryResult(RedirGetResult result) {
  }

  @Override
  public void onRedirRegistrationResult(RedirResult result) {
  }

  @Override
  public void ping(byte[] targetID, String pingID, IPingResultReceiver callback) {
    if (targetID == null) {
      IllegalArgumentException e = new IllegalArgumentException("Chord.ping( ): Argument targetID is NULL!");
      throw (e);
    }
    synchronized (this.chord.getLock()) {
      ChordStateContext context = new ChordStateContext(this.chord, this.logger);
      PeerID target = new PeerID(targetID);
      Peer dest = this.chord.getRoutingTable().findRemotePeerResponsibleFor(target, context, P2ppConstants.MULTIHOP_PING);
      P2ppMessage request = new P2ppMessage(0, true, P2ppConstants.MULTIHOP_PING);
      PeerInfo self = ChordUtils.createPeerInfoWithAddress(context);
      request.peerInfos.addElement(self);
      // The target PeerInfo uses the raw byte array length both as its length and as its id
      // length.
      PeerInfo targetInfo = new PeerInfo(0, targetID.length, targetID, (short) targetID.length);
      request.peerInfos.addElement(targetInfo);
      ChordUtils.addSelfTuningData(context, request);
      context.setDestination(dest);
      context.setMessageDirection(0);
      SendResult result = this.chord.getCore().sendRequest(request, dest, true);
      if (result == null || !result.isSuccessful()) {
        callback.receivePingResult(pingID, 0);
      } else {
        PendingPing pending = new PendingPing(pingID, callback);
        this.pendingCallbacks.put(result.getTransactionID(), pending);
      }
    }
  }

  @Override
  public void tunnelResponseReceived(P2ppMessage response) {
    ChordStateContext context = new ChordStateContext(this.chord, this.logger);
    LookupUtils.handleTunnelResponse(response, this.pendingCallbacks, context);
  }

  @Override
  public long getTime() {
    return (TimerFacade.currentTime());
  }

  @Override
  public void tunnel(Vector destList, String tunnelID, ITunnelResultReceiver resultReceiver, byte[] tunneledData) {
    LookupUtils.sendTunneledData(destList, this.chord, this.logger, tunnelID, resultReceiver, this.pendingCallbacks, tunneledData);
  }

  @Override
  public void multihopPingResponseReceived(P2ppMessage response) {
    ChordStateContext ctx = new ChordStateContext(this.chord, this.logger);
    LookupUtils.handleMultihopPingResponse(response, this.pendingCallbacks, ctx);
  }

  @Override
  public byte[] tunneledDataReceived(P2ppMessage request) {
    return (LookupUtils.tunneledDataReceived(request, new ChordStateContext(this.chord, this.logger)));
  }

  @Override
  public void removeResponseReceived(P2ppMessage response) {
  }
}
