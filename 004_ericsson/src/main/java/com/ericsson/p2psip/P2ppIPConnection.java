package com.ericsson.p2psip;

import com.ericsson.p2psip.task.ReceiveTask;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.io.P2pSipIOException;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.statemachine.P2ppTransaction;
import com.ericsson.p2psip.log.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.P2ppParser;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.FlashPolicyChecker;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * Base class for one socket-level link to a remote peer. Incoming bytes are parsed here and handed
 * on as ReceiveTasks; sends go through send(), and close() always forces STATE_CLOSED and closes
 * the socket.
 */
public abstract class P2ppIPConnection {
  /** The connection has not yet been used for sending/receiving anything. */
  public static final int STATE_WAITING_FOR_INITIAL_REQ = 0;
  /**
   * Set only for an accepted connection whose first message had a TTL below 32, so it was not an
   * initial request.
   */
  public static final int STATE_STILL_WAITING_FOR_INITIAL_REQ = 1;
  /** The connection has been used in the client or server role. */
  public static final int STATE_ACTIVE = 2;
  /** This connection should not be used at this time. */
  public static final int STATE_CLOSED = 3;
  private String localIpAddress = null;
  protected boolean localServerConn;
  protected boolean receiverStopping;
  protected P2ppCore manager;
  private Thread receiverThread;
  /**
   * The key used by the connection manager to identify this connection in the list of connections.
   */
  PeerID connectionKey;
  /**
   * Starts as STATE_ACTIVE for an accepted connection and STATE_WAITING_FOR_INITIAL_REQ otherwise;
   * any successful send moves it to STATE_ACTIVE.
   */
  private int state;
  /** The 'delayed close' Scheduled Task */
  private ScheduledTask delayedCloseTimer;
  protected Logger logger;
  /** The number of timers used to delay the closing of this connection. */
  int delayedCloseCount;
  private int counter;
  /**
   * Clock time of the last received or sent message, or -1 until the first one.
   */
  private long timestamp;
  FlashPolicyChecker flashPolicyChecker;
  PeerID remotePeerID;

  protected abstract String getTransport2();

  /**
   * @return the socket of this connection
   */
  public abstract SocketIO getSocket();

  /**
   * The constructor of the P2ppIPConnection.
   * 
   * @param iHaveAcceptedThisConnection Use true if the connection was accepted by this peer.
   */
  public P2ppIPConnection(P2ppCore core, PeerID remotePeerID,
          boolean iHaveAcceptedThisConnection, PeerID connectionKey) {
    // The field is still null here, because field initialisers ran before this line and none is
    // given for logger.
    if (logger == null) {
      logger = Logger.getInstance("P2ppIPConn");
    }
    this.manager = core;
    this.remotePeerID = remotePeerID;
    localServerConn = iHaveAcceptedThisConnection;
    if (remotePeerID == null) {
      logger.log("Constructor of P2ppIPConnection: remote peer ID is null.", Logger.L5_DEBUG);
    }
    this.connectionKey = connectionKey;
    if (!iHaveAcceptedThisConnection) {
      state = STATE_WAITING_FOR_INITIAL_REQ;
    } else {
      state = STATE_ACTIVE;
    }
    delayedCloseTimer = null;
    delayedCloseCount = 0;
    timestamp = -1;
    flashPolicyChecker = new FlashPolicyChecker();
  }

  /**
   * Looks up transactions by remotePeerID, so any transaction with that peer counts as using this
   * connection, even one running on another connection to the same peer.
   */
  public boolean hasActiveTransactions() {
    P2ppTransaction clientTransaction = manager.getClientTransactions().lookup(remotePeerID);
    P2ppTransaction serverTransaction = manager.getServerTransactions().lookup(remotePeerID);
    // Check if there are client transactions using the connection
    if (clientTransaction != null) {
      logger.log("P2ppIPConnection.hasActiveTransactions(): An active "
              + P2ppUtils.getMessageName(clientTransaction.getRequestType())
              + " client transaction was found.", Logger.L5_DEBUG);
      return true;
    }
    // Check if there are server transactions using the connection
    if (serverTransaction != null) {
      logger.log("P2ppIPConnection.hasActiveTransactions(): An active "
              + P2ppUtils.getMessageName(serverTransaction.getRequestType())
              + " server transaction was found.", Logger.L5_DEBUG);
      return true;
    }
    return false;
  }

  /**
   * Each loop repeats until lookup returns null, which relies on close(7) taking the transaction
   * out of the table; if it does not, the loop never ends.
   */
  public void cancelActiveTransactions() {
    boolean hasActiveTransactions = true;
    if (remotePeerID == null) {
      logger.warn("P2ppIPConnection.cancelActiveTransactions( ): Remote Peer-ID is null!");
      return;
    }
    // Cancel client transactions using the connection
    while (hasActiveTransactions) {
      P2ppTransaction clientTransaction = manager.getClientTransactions().lookup(remotePeerID);
      if (clientTransaction != null) {
        clientTransaction.close(7);
      } else {
        hasActiveTransactions = false;
      }
    }
    // Cancel server transactions using the connection
    hasActiveTransactions = true;
    while (hasActiveTransactions) {
      P2ppTransaction serverTransaction = manager.getServerTransactions().lookup(remotePeerID);
      if (serverTransaction != null) {
        serverTransaction.close(7);
      } else {
        hasActiveTransactions = false;
      }
    }
  }

  /**
   * Starts a timer for delaying the actual closing of the connection.
   */
  public void startDelayedCloseTimer() {
    // Replaces any earlier timer reference without cancelling it. The delay is one sixth of
    // p2ppTimerT3, so a T3 of 6000 ms gives 1000 ms.
    delayedCloseTimer = new DelayedCloseTimer(this);
    int timerT3 = manager.getConfig().getIntProperty("p2ppTimerT3");
    int time = (timerT3 / 6);
    new Clock().schedule2(delayedCloseTimer, time);
    logger.log("P2ppIPConnection.startTimer( ): The 'delayed close' timer (" + time
            + "ms) was started.", Logger.L5_DEBUG);
  }

  /**
   * The address is found once, from a throwaway datagram socket, and then cached for the life of
   * the object.
   */
  public String getLocalIpAddress() throws IOException {
    if (localIpAddress == null) {
      Logger.getInstance().log(
              "P2ppIPConnection.getLocalIPAddress(): "
                      + "Creating a datagram socket to figure out local IP address.",
              Logger.L5_DEBUG);
      MyDatagramSocket socket = new MyDatagramSocket();
      localIpAddress = socket.getLocalAddress();
      socket.close();
    }
    return localIpAddress;
  }

  /**
   * Starts at most one receiver thread. close() clears receiverThread, so a later call after
   * closing starts a new thread.
   */
  public void startReceiver() {
    if (receiverThread == null) {
      try {
        logger.debug("P2ppIPConnection.startReceiver( ): Starting to receive on port "
                + getSocket().getLocalPort());
      } catch (IOException e) {
        logger.error("P2ppIPConnection.startReceiver( ): An IOException was caught: "
                + e.toString());
        e.printStackTrace();
      }
      // Must be reset before the thread starts, or a thread that was stopped earlier would ignore
      // IOExceptions as if it were shutting down.
      receiverStopping = false;
      receiverThread = new ConnectionReceiver(this);
      receiverThread.start();
    }
  }

  /**
   * Checks the sourcePeerID in the received initial request and updates the state of this
   * connection accordingly. A message whose ttl field is below 32 is not an initial request. If
   * the remote Peer-ID is not yet known, it is taken from the source Peer ID field in the
   * received message.
   * 
   * @param message The received message.
   * @return The source Peer ID, or null for a close message or on a closed connection.
   */
  private PeerID setIdsWhenReceivingInitialMsg(P2ppMessage message) {
    // return value
    PeerID sourcePeerID = null;
    // A close message (type 30) is not used to set the IDs.
    if (message.requestType() == 30) {
      // Returns null for a close message, and the state is left unchanged.
      return sourcePeerID;
    }
    // Get the sourcePeerID
    sourcePeerID = ChordUtils.getSendersPeerID(message);
    // The sender ID is checked before the state, so a message with no sender ID throws even on a
    // closed connection.
    if (sourcePeerID == null) {
      throw new NullPointerException(
              "P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): sourcePeerID in the message is NULL!");
    }
    if (state == STATE_CLOSED) {
      return null;
    }
    if (state == STATE_ACTIVE) {
      // An accepted connection may be active while the remote ID is still unknown. Only a
      // connection this side opened must already know the remote ID.
      if ((remotePeerID == null) && (localServerConn == false)) {
        throw new RuntimeException(
                "P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): State is ACTIVE but remotePeerID is NULL! Message: "
                        + message.getRequestTypeAsStr() + " " + message.getRequestTypeAsStr());
      }
      return sourcePeerID;
    }
    short msgType = message.commonHeader.requestType();
    short ttl = message.commonHeader.ttl();
    // Process incoming message
    if (ttl < 32) {
      String s = "P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): "
              + "WARNING: An initial request was expected, but a message that has traversed multiple hops was received: "
              + P2ppUtils.getMessageName(msgType) + " " + message.getReqOrRespString() + ", TTL: "
              + ttl + ", " + "state: " + state + ", local server conn: " + localServerConn;
      // If this is not a local server connection, it is an error
      if (!localServerConn) {
        logger.log(s, Logger.L2_WARN);
        throw new RuntimeException(s);
      }
      // This is a local server connection
      state = STATE_STILL_WAITING_FOR_INITIAL_REQ;
    } else {
      // Only a message with a TTL of 32 or more, arriving while the remote ID is unknown, sets the
      // ID and makes the connection active.
      if (remotePeerID == null) {
        remotePeerID = sourcePeerID;
        if (logger.getLevel() >= Logger.L5_DEBUG) {
          logger
                  .log(
                          "P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): remotePeerID was set to: "
                                  + remotePeerID.toString(2),
                          Logger.L5_DEBUG);
        }
        state = STATE_ACTIVE;
      } else {
        logger
                .log(
                        "P2ppIPConnection.setIDsWhenSendingInitialRequest( ): "
                                + "WARNING: remotePeerID is non-NULL although state is not ACTIVE.",
                        Logger.L2_WARN);
      }
    }
    return sourcePeerID;
  }
  
  private String getRemotePeerIdString(){
    String remotePeerIdStr="n/a";
    if(remotePeerID != null){
      remotePeerIdStr=remotePeerID.toShortHexString();
    }
    return remotePeerIdStr;
  }

  /**
   * Processes an incoming message that has already been parsed.
   * 
   * @param msg The received P2pp message.
   * @throws Exception
   */
  public void processIncomingMessage(P2ppMessage msg) throws Exception {
    // Handles one message that is already parsed, and passes it to manager.processTask rather than
    // to the session manager queue used by receive().
    SocketIO sock = getSocket();
    // Set the time stamp for the received message.
    timestamp = Clock.now();
    long msgTimestamp = timestamp;
    // Set framing and transport for response
    if (localServerConn == true) {
      msg.setSendOnServerPort(true);
    }
    if (logger.getLevel() >= Logger.L5_DEBUG) {
      logger.debug("Receiver.run( ): Received a parsed message. " + msg.getRequestTypeAsStr()
              + " " + msg.getReqOrRespString() + " (" + msg.getCommonHeader().transactionId() + ")");
    }
    // The return value is ignored here. The call is made for its side effects on state and
    // remotePeerID, and it may throw for an unexpected TTL.
    setIdsWhenReceivingInitialMsg(msg);
    // Attempt to set a wake-up point in time for the message.
    msg.setTimestamp(msgTimestamp);
    // Resolve the origin endpoint
    IPEndpoint originEndpoint = new IPEndpoint(sock.getRemoteAddress(), sock.getRemotePort(),
            getTransport2());
    if (originEndpoint.getIpAddress() == null) {
      logger.warn("P2ppIPConnection.processIncomingMsg( ): "
              + "WARNING: source IP address of the received message is NULL!");
    }
    // Log the received message.
    logReceivedMessage(sock, msg, 1, 1);
    // Attempt to resolve the remote Peer-ID
    PeerID sourcePeerID = resolveRemotePeerID(msg);
    // This check comes after ID handling and logging, so a message that arrives on a closed
    // connection is still logged before it is dropped.
    if (state == STATE_CLOSED) {
      logger.warn("P2ppIPConnection.processIncomingMsg( ): "
              + "State is CLOSED, so ignoring a received " + msg.getRequestTypeAsStr() + " "
              + msg.getReqOrRespString());
      return;
    }
    // A close message (type 30) from the remote peer
    if (msg.requestType() == 30) {
      // Only a connection this side opened reacts to a close message. An accepted connection
      // ignores it here and relies on the remote side closing the socket.
      if (isLocalServerConn() == false) {
        // This is local client connection.
        synchronized (this) {
          this.cancelActiveTransactions();
          // The close is not a normal close, so no close message is sent back.
          this.close(true, false, false, false);
        }
      }
      return;
    }
    ReceiveTask receiveTask = new ReceiveTask(msg, originEndpoint, sourcePeerID, this);
    manager.processTask(receiveTask);
    }

  /**
   * Logs a P2pp message received from the input stream.
   * 
   * @param socket The socket of this connection.
   * @param msg The received P2pp message.
   * @throws Exception
   */
  private void logReceivedMessage(SocketIO socket, P2ppMessage msg, int currentMsg, int totalCount)
          throws Exception {
    if (logger.getLevel() >= Logger.L4_INFO) {
      String s = "\n" + logger.getLogPrefix() + " Receiver.run( ): A " + msg.toShortString() + " ("
              + currentMsg + " out of " + totalCount + ") was received: " + "["
              + socket.getLocalAddress() + ":" + socket.getLocalPort() + "]<--"
              + this
              + "--[" + socket.getRemoteAddress() + ":" + socket.getRemotePort()
              + "], remote Peer-ID: " +getRemotePeerIdString();
      logger.logVerbose(s, Logger.L4_INFO);
      if (logger.getLevel() >= Logger.L5_DEBUG) {
        logger.logVerbose(msg.toString(), Logger.L5_DEBUG);
        logger.logAt(s, Logger.L5_DEBUG);
      } else {
        logger.logVerbose(msg.toShortString() + ", trans-ID: "
                + msg.commonHeader.transactionId() + "\n", Logger.L4_INFO);
      }
    }
  }

  /**
   * Resolves the remote Peer ID based on the given received P2ppMessage
   * 
   * @param msg The received P2ppMessage.
   * @return The remote PeerID based on the given received P2ppMessage
   */
  private PeerID resolveRemotePeerID(P2ppMessage msg) {
    // Uses the local copy of the stored ID, which shadows the field, so resolving an ID here never
    // changes the field.
    PeerID remotePeerID = this.remotePeerID;
    // An ID is read from the message only in four cases. Otherwise the stored ID is returned, and
    // it may be null.
    if ((remotePeerID == null) && (localServerConn == true) && msg.isRequest()
            && (P2ppUtils.isAlwaysLocallyServedRequestType(msg.getCommonHeader().requestType(),
                    manager.getConfig()))) {
      // Get the P-SIP Peer-ID from the message
      remotePeerID = ChordUtils.getSendersPeerID(msg);
    } else if ((remotePeerID == null) && (msg.getCommonHeader().ttl() == 32)) {
      // Get the P-SIP Peer-ID from the message
      remotePeerID = ChordUtils.getSendersPeerID(msg);
    } else if ((manager.getConfig().getBooleanProperty("bootstrapMode"))
            && (localServerConn == true) && (msg.requestType() == 26)) {
      // Get the P-SIP Peer-ID from the message
      remotePeerID = ChordUtils.getSendersPeerID(msg);
    } else if ((localServerConn == true) && (msg.requestType() == 26)
            && (msg.getCommonHeader().ttl() == (manager.getConfig()
                    .getIntProperty("bubbleStormWeight")))) {
      // Get the P-SIP Peer-ID from the message
      remotePeerID = ChordUtils.getSendersPeerID(msg);
    }
    return remotePeerID;
  }

  /**
   * Receives a series of one or more P2pp messages in a byte array.
   * 
   * @param input
   * @throws Exception
   */
  public void receive(byte[] input) throws Exception {
    // One input buffer can hold several framed messages. All of them share one arrival timestamp.
    SocketIO sock = getSocket();
    // Set the time stamp for the received message.
    timestamp = Clock.now();
    long msgTimestamp = timestamp;
    logger.debug("Receiver.run( ): Received " + input.length + " bytes.");
    // Parse this message
    P2ppParser parser = new P2ppParser(manager.getCrypto().getHashAlgorithmLength());
    Vector messages = new Vector();
    int number_of_msg = parser.parse(input, messages, getTransport2());
    // Proceed with the list of messages
    for (int i = 0; i < number_of_msg; i++) {
      P2ppMessage msg = (P2ppMessage) messages.elementAt(i);
      setIdsWhenReceivingInitialMsg(msg);
      // Attempt to set a wake-up point in time for the message.
      msg.setTimestamp(msgTimestamp);
      // Set framing and transport for response
      if (localServerConn == true) {
        msg.setSendOnServerPort(true);
      }
      // Resolve the origin endpoint
      IPEndpoint originEndpoint = new IPEndpoint(sock.getRemoteAddress(), sock.getRemotePort(),
              getTransport2());
      if (originEndpoint.getIpAddress() == null) {
        logger.warn("P2ppIPConnection.receiver.run( ): "
                + "WARNING: source IP address of the received message is NULL!");
      }
      // Log the received message.
      logReceivedMessage(sock, msg, i, number_of_msg);
      if (state == STATE_CLOSED) {
        logger.warn("P2ppIPConnection.processIncomingMsg( ): "
                + "State is CLOSED, so ignoring a received " + msg.getRequestTypeAsStr() + " "
                + msg.getReqOrRespString());
        // Returns instead of skipping, so once the connection closes, the rest of the messages in
        // the buffer are dropped.
        return;
      }
      // A close message (type 30) from the remote peer
      if (msg.requestType() == 30) {
        // Unlike processIncomingMessage(), this branch does not take the lock on this connection.
        if (isLocalServerConn() == false) {
          // this is local client connection.
          this.cancelActiveTransactions();
          this.close(true, false, false, false);
        }
        // A close message may name the sender in its first PeerInfo, and that peer is removed from
        // the peer table.
        if (msg.peerInfos != null && !msg.peerInfos.isEmpty() && this.remotePeerID != null) {
          PeerID uninviterIDToRemove = ((PeerInfo) msg.peerInfos.firstElement()).getPeerIDObject();
          // Only the remote peer of this connection can remove itself from the peer table
          if (this.remotePeerID.equals(uninviterIDToRemove)) {
            manager.getStack().getOverlay().getPeerTable().removePeer(uninviterIDToRemove);
          } else {
            logger.warn("P2ppIPConnection.receive( ): Ignoring a close message carrying a Peer-ID "
                    + "that does not match the remote peer of this connection.");
          }
        }
        // Any messages that follow a close message in the same buffer are not processed.
        return;
      }
      // Attempt to resolve the remote Peer-ID
      PeerID remotePeerID = resolveRemotePeerID(msg);
      SessionManager sm = manager.getSessionManager();
      ReceiveTask task = new ReceiveTask(msg, originEndpoint, remotePeerID, this);
      // Give the message to the SessionManager
      sm.enqueue(task);
    } // for i
  }

  /**
   * Handles an Exception received while receiving in the connection.
   */
  private void handleReceiveException(Exception ex) {
    // An error has occurred so close the connection and log the error.
    if (ex instanceof P2pSipIOException) {
      SocketIO sock = getSocket();
      try {
        String s = "Receiver.run( ): A P2pSipIOException was caught: " + ex.toString()
                + ", local addr: " + sock.getLocalAddress() + ":" 
                + sock.getLocalPort() + ", remote addr: " + sock.getRemoteAddress() 
                + ":" + sock.getRemotePort() + ", remote peer-ID: " + getRemotePeerIdString();
        logger.error(s);
        logger.logWithTag(s,Logger.L3_ERROR,"IPConn");
      } catch (IOException ex2) {
        // Nothing to do
      }
      // Closes under the manager lock so it does not interleave with the manager's own changes to
      // the connection list.
      synchronized (manager.getLock()) {
        try {
          close(true, false, true, false);
        } catch (IOException ex3) {
          // The original exception is printed, not the one thrown by close.
          ex.printStackTrace();
        }
      }
    } else if (ex instanceof InterruptedIOException) {
      logger
              .log(
                      "Receiver.run( ), an InterruptedIOException was caught, remote Peer-ID: "
                              + getRemotePeerIdString()+":\n"
                              + ex.toString(),
                      Logger.L2_WARN);
      manager.getStatistics().recordError(36);
      try {
        synchronized (manager.getLock()) {
          close(true, false, true, false);
        }
      } catch (Exception ex3) {
        logger.log(
                "Receiver.run( ), an exception was caught while closing the connection:\n"
                        + ex3.toString(),
                Logger.L2_WARN);
      }
    } else if (ex instanceof IOException) {
      // Once close() sets receiverStopping, the IOException from closing the socket is expected
      // and is not counted as an error.
      if (!receiverStopping) {
        logger.log(
                "Receiver.run( ), an IOException was caught, remote peer-ID: " +getRemotePeerIdString()+"\n"
                        + ex.toString(), 
                Logger.L2_WARN);
        manager.getStatistics().recordError(27);
        try {
          synchronized (manager.getLock()) {
            close(true, false, true, false);
          }
        } catch (Exception ex3) {
          logger.log(
                  "Receiver.run( ), an exception was caught while closing the connection:\n"
                          + ex3.toString(),
                  Logger.L2_WARN);
        }
      } else {
        // The receiver task is stopping. Ignore the exception.
        logger.debug("P2ppIPConnection.Receiver is stopping: " + ex.getMessage());
      }
    } else {
      logger.log(
              "Receiver.run( ), WARNING: an Exception was caught, remote peer-ID: " + getRemotePeerIdString()+": " + ex.toString(),
              Logger.L2_WARN);
      ex.printStackTrace();
      manager.getStatistics().recordError(35);
    }
  }

  /**
   * Answers a Flash policy request by writing the policy text straight to the socket, bypassing
   * P2pp encoding and the state check.
   */
  final void sendFlashPolicyResponse() throws IOException {
    SocketIO socket = getSocket();
    IPEndpoint destEndPoint = socket.getRemoteIPEndpoint();
    String remoteEndpoint = "null";
    if (destEndPoint != null) {
      remoteEndpoint = destEndPoint.toString();
    }
    String s = flashPolicyChecker.getPolicyResponse();
    String msg = "P2ppIPConnection.Receiver.run(): "
            + "The received message is a Flash policy request. " + "Sending a response to "
            + remoteEndpoint + ":\n" + s;
    logger.debug(msg);
    logger.logAt(msg, Logger.L5_DEBUG);
    // getBytes() uses the platform's default charset.
    socket.send(s.getBytes(), socket.getRemoteIPEndpoint());
  }

  /**
   * Checks the input arguments to the send( ) method.
   * 
   * @param message
   * @param destination
   */
  protected void checkMessage(P2ppMessage message, Peer destination) {
    logger.enter("P2ppIPConnection.checkMessage( )");
    if (message == null) {
      String s = "P2ppIPConnection.send( ): ERROR: Message is NULL!";
      logger.error(s);
      throw new NullPointerException(s);
    }
    if (destination == null) {
      String s = "P2ppIPConnection.send( ): ERROR: destination is NULL!";
      logger.error(s);
      throw new NullPointerException(s);
    }
    if (destination.getIpEndpoint() == null) {
      String s = "P2ppIPConnection.send( ): ERROR: destination.getIpEndpoint() is NULL!";
      logger.error(s);
      throw new NullPointerException(s);
    }
    logger.exit("P2ppIPConnection.checkMessage( )");
  }

  /**
   * In case HIP is used, this method returns a modified destination IP endpoint in which the IP
   * address is converted to a HIT address. Otherwise the given destination IP endpoint is returned
   * as is.
   * 
   * @param destination The message destination.
   * @return The destination IP endpoint.
   */
  protected IPEndpoint resolveDestination(Peer destination) {
    IPEndpoint destinationEndPoint;
    if (manager.getConfig().getBooleanProperty("useHIP")) {
      Hit hit = destination.getPeerID().peerIDToHit();
      IPEndpoint endPoint = destination.getIpEndpoint();
      destinationEndPoint = new IPEndpoint(hit.toString(), endPoint.getPort(), endPoint
              .getTransport());
      logger.debug("P2ppIPConnection.send( ): Sending to a HIT: " + hit.toString() + ", port: "
              + endPoint.getPort() + " (" + endPoint.getTransport() + ")");
    } else {
      destinationEndPoint = destination.getIpEndpoint();
    }
    return destinationEndPoint;
  }

  protected void logSentMessage(SocketIO socket, IPEndpoint actualDestination, P2ppMessage msg,
          int datagramLength) throws IOException {
    // The connected remote address is preferred. An unconnected socket gives null, and then the
    // send destination is used instead.
    int remotePort = socket.getRemotePort();
    String remoteAddress = socket.getRemoteAddress();
    // Any successful send marks the connection active, even one that was closed or still waiting.
    if (state != STATE_ACTIVE) {
      state = STATE_ACTIVE;
    }
    if (remoteAddress == null) {
      remoteAddress = actualDestination.getIpAddress();
      remotePort = actualDestination.getPort();
    }
    if (logger.getLevel() >= Logger.L5_DEBUG) {
      String remotePeerStr="NULL";
      if(remotePeerID!=null){
        remotePeerStr=remotePeerID.toShortHexString();
      }
      logger.info("P2ppIPConnection.send( ): A message was sent ("
              + datagramLength + " bytes): " + logger.getLogPrefix() + " [" + socket
              .getLocalAddress() + ":" + socket.getLocalPort() + "]--"
              + toString()
              + "-->[" + remoteAddress + ":"
              + remotePort + "], remote peer-ID: " + remotePeerStr+"\n");
      // Always true inside the outer check, so the else branch never runs.
      if (logger.getLevel() >= Logger.L5_DEBUG) {
        logger.logVerbose(msg.toString(), Logger.L5_DEBUG);
      } else {
        logger.info(msg.toShortString() + ", trans-ID: " + msg.commonHeader.transactionId() + "\n");
      }
    }
    // Update the statistics for the sent request/response
    if (msg.isRequest()) {
      manager.getStatistics().recordRequest(datagramLength, msg.commonHeader.requestType(),
              msg.responseCode());
    } else {
      manager.getStatistics().recordResponse(datagramLength, msg.commonHeader.requestType());
    }
  }

  /**
   * Sends the specified message to the specified destination. If HIP is used, the destination IP
   * address is converted to a HIT address.
   * 
   * @param message The P2pp request message.
   * @param destination The destination Peer.
   * @throws IOException
   */
  protected void send(P2ppMessage message, Peer destination) throws IOException {
    logger.enter("P2ppIPConnection.send( )");
    // Sending on a closed connection is only logged. The message is still sent if the socket
    // allows it.
    if (state == STATE_CLOSED) {
      logger.logWithTag("P2ppIPConnection.send( ): Peer <"
              + manager.getStack().getOverlay().getLocalPeer().toHexString()
              + "> is trying to send on a closed connection to a peer ", Logger.L2_WARN, "IPConn");
    }
    if ((delayedCloseTimer != null) && (logger.getLevel() >= Logger.L2_WARN)) {
      logger
      .log("P2ppIPConnection.send( )"
              + " <"
              + manager.getStack().getOverlay().getLocalPeer().toHexString()
              + "> is trying to send although delayed close is ongoing: "
              + destination.toHexString()
              + ", message: "
              + message.getRequestTypeAsStr()
              + " "
              + message.getReqOrRespString(), Logger.L2_WARN);
    }
    // Check input
    checkMessage(message, destination);
    IPEndpoint actualDestination = resolveDestination(destination);
    // Encode message
    byte[] encoded_msg = message.encode();
    SocketIO socket = getSocket();
    // The timestamp is set before the send, so it moves forward even if socket.send throws.
    timestamp = Clock.now();
    socket.send(encoded_msg, actualDestination);
    // Log sent message
    logSentMessage(socket, actualDestination, message, encoded_msg.length);
    logger.exit("P2ppIPConnection.send( )");
  }

  /**
   * Best effort. It returns quietly if the remote ID or remote endpoint is unknown, and it catches
   * every exception so close() always goes on.
   */
  private void sendCloseMessage(boolean sendPeerInfo) {
    PeerID destinationPeer = this.remotePeerID;
    if (destinationPeer == null) {
      return;
    }
    SocketIO socket = getSocket();
    IPEndpoint destinationEndPoint = socket.getRemoteIPEndpoint();
    if (destinationEndPoint == null) {
      return;
    }
    try {
      // Close message (type 30)
      P2ppMessage uninviteMsg = new P2ppMessage(0, true, 30);
      if (sendPeerInfo) {
        Peer localPeer = manager.getStack().getOverlay().getLocalPeer();
        PeerInfo peerInfo = new PeerInfo((short) 0, localPeer.getPeerID().getLength(), localPeer
                .getPeerID().getId().getBytes(), (short) localPeer.getPeerID().getLength());
        // Sent only when requested. The receiving side uses this PeerInfo to remove the sender
        // from its peer table.
        uninviteMsg.peerInfos.addElement(peerInfo);
      }
      Peer destinationPeerObj2 = new Peer(this.remotePeerID, destinationEndPoint);
      send(uninviteMsg, destinationPeerObj2);
    } catch (Exception ex2) {
      logger.error("P2ppIPConnection.sendCloseMessage( ): An exception was caught: "
              + ex2.toString());
      if (!manager.getConfig().isSimulation()) {
        ex2.printStackTrace();
      }
    }
  }

  /**
   * Closes this connection, i.e., closes its socket and notifies its Connection Manager about the
   * closing.
   * 
   * @param notifyManager true => the Connection Manager is notified by calling its
   *            connectionClosed( ) method.
   * @param isNormalClose Use true for a normal close; use false in case the connection closes
   *            because of an error.
   */
  protected void close(boolean notifyManager, boolean isNormalClose, boolean countResetForLongDuration, boolean sendPeerInfo)
          throws IOException {
    // A close message is sent only on a normal close over a non-TCP transport, while the state
    // still allows sending. Over TCP, closing the socket itself tells the other side.
    if (isNormalClose && !getTransport2().equalsIgnoreCase("tcp")) {
      // On a non-TCP transport, send a close message to the remote peer before closing.
      sendCloseMessage(sendPeerInfo);
    }
    // Force the state to closed so that it is not possible to transmit
    // anything on this connection
    state = STATE_CLOSED;
    // Notify the manager
    if (notifyManager == true) {
      manager.connectionClosed(this.remotePeerID, countResetForLongDuration);
    }
    manager.getSessionManager().removeConnection(this);
    // Mark the receiver as stopping.
    receiverStopping = true;
    receiverThread = null;
    // Close the socket
    getSocket().close();
    if (logger.getLevel() >= Logger.L5_DEBUG) {
      logger.log("Closed " + this + ", remote Peer-ID: "+getRemotePeerIdString()+", connection key: " + connectionKey, Logger.L5_DEBUG);
    }
  }

  public boolean isLocalServerConn() {
    return localServerConn;
  }

  public int getState() {
    return state;
  }

  public String getStateAsString() {
    String s;
    switch (state) {
      case P2ppIPConnection.STATE_WAITING_FOR_INITIAL_REQ:
        s = "waitForInitialReq";
        break;
      case P2ppIPConnection.STATE_STILL_WAITING_FOR_INITIAL_REQ:
        s = "stillWaitingForInitialReq";
        break;
      case P2ppIPConnection.STATE_ACTIVE:
        s = "active";
        break;
      case P2ppIPConnection.STATE_CLOSED:
        s = "closed";
        break;
      default:
        s = "unknown";
    }
    return s;
  }

  /**
   * @return the remotePeerID
   */
  public PeerID getRemotePeerID() {
    return remotePeerID;
  }

  /**
   * @param remotePeerID the remotePeerID to set
   */
  public void setRemotePeerID(PeerID remotePeerID) {
    this.remotePeerID = remotePeerID;
  }

  /**
   * @return the connectionKey
   */
  public PeerID getConnectionKey() {
    return connectionKey;
  }

  /**
   * @param connectionKey the connectionKey to set
   */
  public void setConnectionKey(PeerID connectionKey) {
    this.connectionKey = connectionKey;
  }

  /**
   * Increments the delayedCloseCount
   */
  public void incrementDelayedCloseCount() {
    this.delayedCloseCount += 1;

  }

  /**
   * @param state the state to set
   */
  public void setState(int state) {
    this.state = state;
  }

  /**
   * @return the manager
   */
  public P2ppCore getManager() {
    return manager;
  }

  /**
   * @return the counter
   */
  public int getCounter() {
    return counter;
  }

  /**
   * Increment the counter
   * @return The updated counter value 
   */
  public int incrementCounter() {
    this.counter++;
    return this.counter;
  }

  /**
   * Reinitialize the counter to 0
   */
  public void resetCounter() {
    this.counter = 0;
  }
  
  /**
   * Check if the connection has a delayCloseTimer set
   * @return a boolean, true if yes
   */
  public boolean hasDelayedCloseTimer(){
      // True once a timer has been started. The reference is never cleared, so this stays true
      // after the timer fires.
      if(delayedCloseTimer==null){
          return false;
      }else{
          return true;
      }
  }

  /**
   * @param timestamp the time of the last received or sent message
   */
  public void setTimestamp(long timestamp) {
     this.timestamp = timestamp;
  }

  /**
   * @return the time of the last received or sent message
   */
  public long getTimestamp() {
     return this.timestamp;
  }
}
