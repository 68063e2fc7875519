package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.hip.HostIdentityTag;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.P2ppParser;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.statemachine.Transaction;
import com.ericsson.p2psip.tasks.MessageTask;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.transport.PeerIO;
import com.ericsson.p2psip.transport.TransportException;
import com.ericsson.p2psip.util.DatagramConnection;
import com.ericsson.p2psip.util.FlashPolicyProvider;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * Abstract superclass of the IP connections used by the stack.
 */
public abstract class P2ppIPConnection {
    /**
     * Connection states, kept as int codes so getStateName() can switch on them; only the
     * constructor, setState(), setIdsFromInitialMsg(), logSentMessage() and closeConnection() move
     * between them.
     */
    public static final int WAIT_FOR_INITIAL_REQ = 0;
    public static final int STILL_WAITING_FOR_INITIAL_REQ = 1;
    public static final int ACTIVE = 2;
    public static final int CLOSED = 3;

    private String localIpAddress = null;
    protected boolean localServerConn;
    protected boolean receiverStopping;
    protected P2ppCore stack;
    private Thread receiverThread;
    PeerID connectionKey;
    private int state;
    private ScheduledTask delayedCloseTask;
    protected Log logger;
    int delayedCloseAttempts;
    private int counter;
    private long lastReceivedTime;
    /**
     * One FlashPolicyProvider per connection; sendFlashPolicy() reads its response text each time
     * it is called.
     */
    FlashPolicyProvider flashPolicyProvider;
    /*
     * Peer ID of the remote peer of the connection. In server-side connections, the remote peer's id is not necessarily known before receiving the initial
     * request.
     */
    PeerID remotePeerId;

    protected abstract String getTransportName();

    public abstract PeerIO getNetworkIO();

    /**
     * Constructor
     *
     * @param stack
     *            stack that this connection is associated with
     * @param remotePeerID
     *            peer ID of the remote peer (on the other side of the connection)
     * @param localServerConn
     *            true if this is a local server connection (on the server side)
     * @param connectionKey
     *            key that is used to store and retrieve this connection object in the connection table of the stack
     */
    public P2ppIPConnection(P2ppCore stack, PeerID remotePeerID, boolean localServerConn, PeerID connectionKey) {
        // The logger field is always null here, so every connection gets its own "P2ppIPConn"
        // logger.
        if (logger == null) {
            this.logger = Log.create("P2ppIPConn");
        }
        this.stack = stack;
        this.remotePeerId = remotePeerID;
        this.localServerConn = localServerConn;
        // A null remote peer ID is only logged, not rejected, because a server-side connection
        // learns it from the first request it receives.
        if (remotePeerID == null) {
            logger.logMessage("Constructor of P2ppIPConnection: remote peer ID is null.", 5);
        }
        this.connectionKey = connectionKey;

        // A client-side connection waits for an initial request before becoming ACTIVE; a local
        // server connection starts ACTIVE.
        if (localServerConn == false) {
            this.state = WAIT_FOR_INITIAL_REQ;
        } else {
            this.state = ACTIVE;
        }
        this.delayedCloseTask = null;
        this.delayedCloseAttempts = 0;
        // A value of -1 means nothing has been received or sent yet.
        this.lastReceivedTime = -1;
        this.flashPolicyProvider = new FlashPolicyProvider();
    }

    /**
     * Check if the connection has any active client or server transactions that are associated with it.
     * 
     * @return true if there is such a transaction, false otherwise.
     */
    public boolean hasActiveTransactions() {
        // Both lookups happen before either is checked; a client transaction is reported first
        // when both exist.
        Transaction clientTrans = stack.getClientTransactions().findByPeer(remotePeerId);
        Transaction serverTrans = stack.getServerTransactions().findByPeer(remotePeerId);

        if (clientTrans != null) {
            logger.logMessage("P2ppIPConnection.hasActiveTransactions(): An active " + P2ppUtils.getMessageName(clientTrans.getCseq())
                    + " client transaction was found.", 5);
            return true;
        } else if (serverTrans != null) {
            logger.logMessage(
                    "P2ppIPConnection.hasActiveTransactions(): An active " + P2ppUtils.getMessageName(serverTrans.getCseq()) + " server transaction was found.",
                    5);
            return true;
        }
        return false;
    }

    /**
     * Cancel all active client and server transactions.
     */
    public void cancelActiveTransactions() {
        boolean moreTransactions = true;
        Transaction clientTrans;
        Transaction serverTrans;

        // Without a remote peer ID there is nothing to look transactions up by, so cancelling is
        // skipped rather than matching on null.
        if (remotePeerId == null) {
            logger.warning("P2ppIPConnection.cancelActiveTransactions( ): Remote Peer-ID is null!");
            return;
        }
        // The loop relies on terminate() removing the transaction from the table; otherwise
        // findByPeer() keeps returning the same one and this never ends.
        while (moreTransactions) {
            clientTrans = stack.getClientTransactions().findByPeer(remotePeerId);
            if (clientTrans == null) {
                moreTransactions = false;
            } else {
                clientTrans.terminate(7);
            }
        }
        moreTransactions = true;
        while (moreTransactions) {
            serverTrans = stack.getServerTransactions().findByPeer(remotePeerId);
            if (serverTrans == null) {
                moreTransactions = false;
            } else {
                serverTrans.terminate(7);
            }
        }
    }

    /**
     * Start a timer for delayed close. The delay is a sixth of the p2ppTimerT3 value.
     */
    public void startDelayedCloseTimer() {
        delayedCloseTask = new DelayedCloseTask(this);
        // A sixth of T3 in integer arithmetic, e.g. a T3 of 30000 gives a 5000 ms delay.
        int delay = (int) (stack.getTransportInfo().getInt("p2ppTimerT3") / 6);
        TimerFacade timer = new TimerFacade();
        timer.schedule(delayedCloseTask, delay);
        logger.logMessage("P2ppIPConnection.startTimer( ): The 'delayed close' timer (" + delay + "ms) was started.", 5);
    }

    /**
     * Get the IP address of the network interface that should be used for making the connection.
     */
    public String getLocalIpAddress() throws IOException {
        // The local address is looked up once per connection and cached; a failure throws
        // IOException and leaves the cache null so the next call retries.
        if (localIpAddress == null) {
            Log log = Log.createDefault();
            log.logMessage("P2ppIPConnection.getLocalIPAddress(): Creating a datagram socket to figure out local IP address.", 5);
            DatagramConnection datagram = new DatagramConnection();
            localIpAddress = datagram.getLocalHostAddress();
            datagram.close();
        }
        return localIpAddress;
    }

    public void startReceiver() {
        // Only one receiver thread is started per connection; closeConnection() clears the
        // reference so a later call can start a new one.
        if (this.receiverThread == null) {
            try {
                logger.debug("P2ppIPConnection.startReceiver( ): Starting to receive on port " + getNetworkIO().getLocalPort());
            } catch (IOException e) {
                logger.error("P2ppIPConnection.startReceiver( ): An IOException was caught: " + e.toString());
                e.printStackTrace();

            }
            // The flag is reset before the thread starts so the new receiver does not treat its
            // first IOException as a deliberate stop.
            this.receiverStopping = false;
            this.receiverThread = new Receiver(this);
            this.receiverThread.start();
        }
    }

    /**
     * Set the state of the connection depending on the method code and TTL value in the message.
     *
     * @param message
     *            received P2ppMessage
     * @return the PeerID of the sender of the message
     */
    private PeerID setIdsFromInitialMsg(P2ppMessage message) {
        // Method code 30 is the close message; it never sets IDs or state, and
        // processIncomingMessage() handles it separately.
        if (message.getMethodCode() == 30) {
            return null;
        }
        PeerID sourcePeerId = ChordUtils.getSenderPeerId(message);
        // A message without a sender peer ID cannot be matched to a peer, so it is rejected with
        // an exception instead of being processed.
        if (sourcePeerId == null) {
            throw new NullPointerException("P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): sourcePeerID in the message is NULL!");
        }
        if (state == CLOSED) {
            // the connection was closed already, so there is nothing more to do here...
            return null;
        }
        // A local server connection may be ACTIVE with no remote peer ID, because it starts ACTIVE
        // before any message names the peer.
        if (state == ACTIVE) {
            if (remotePeerId == null && !isLocalServerConn()) {
                throw new RuntimeException(
                        "P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): State is ACTIVE but remotePeerID is NULL! Message: " + message.getMethodName()
                                + " " + message.getMethodName());
            } else {
                // all is good
                return sourcePeerId;
            }
        }
        short method = message.header.getMethod();
        short ttl = message.header.getTtl();
        // A TTL below 32 means the message has already been forwarded at least once, so it cannot
        // be the peer's first direct request.
        if (ttl < 32) {
            String errMsg = "P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): WARNING: An initial request was expected, but "
                    + "a message that has traversed multiple hops was received: " + P2ppUtils.getMessageName(method) + " " + message.getType()
                    + ", TTL: " + ttl + ", state: " + state + ", local server conn: " + localServerConn;
            // A client-side connection treats a multi-hop first message as an error; a server
            // connection just keeps waiting for the real initial request.
            if (isLocalServerConn() == false) {
                logger.logMessage(errMsg, 2);
                throw new RuntimeException(errMsg);
            } else {
                // local server connection: keep waiting for the initial request
                state = STILL_WAITING_FOR_INITIAL_REQ;
            }
            return sourcePeerId;
        } else {
            // this is the first message from the remote peer
            if (remotePeerId == null) {
                // The remote peer ID is taken from the first direct message only when no ID was
                // known yet, and that moves the connection to ACTIVE.
                remotePeerId = sourcePeerId;
                if (logger.getLevel() >= 5) {
                    logger.logMessage("P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): remotePeerID was set to: " + remotePeerId.toStringAt(2), 5);
                }
                state = ACTIVE;
            } else {
                logger.logMessage("P2ppIPConnection.setIDsWhenSendingInitialRequest( ): WARNING: remotePeerID is non-NULL although state is not ACTIVE.", 2);
            }
        }
        return sourcePeerId;
    }

    private String describeRemotePeer() {
        String remotePeerStr = "n/a";
        if (remotePeerId != null) {
            remotePeerStr = remotePeerId.toHexString();
        }
        return remotePeerStr;
    }

    /**
     * Process one received, already parsed message.
     */
    public void processIncomingMessage(P2ppMessage msg) throws Exception {
        PeerIO io = getNetworkIO();
        // Received time is stamped before the message is handled, so it also updates for messages
        // that are later dropped because the connection is CLOSED.
        lastReceivedTime = TimerFacade.currentTime();
        long currTime = lastReceivedTime;
        if (localServerConn) {
            msg.setCompleted(true);
        }

        if (logger.getLevel() >= 5) {
            logger.debug("Receiver.run( ): Received a parsed message. " + msg.getMethodName() + " " + msg.getType() + " (" + msg.getHeader().getTransactionId() + ")");
        }
        // IDs and state are set before the CLOSED check below, so a message can still change state
        // just before being dropped.
        setIdsFromInitialMsg(msg);
        // set time stamp
        msg.setTimestamp(currTime);
        // check source IPEndpoint of the received message
        IPEndpoint remoteIPEndpoint = new IPEndpoint(io.getRemoteAddress(), io.getRemotePort(), getTransportName());
        // A null source address is only logged; the message is still passed on.
        if (remoteIPEndpoint.getAddress() == null) {
            logger.warning("P2ppIPConnection.processIncomingMsg( ): WARNING: source IP address of the received message is NULL!");
        }

        logReceivedMessage(io, msg, 1, 1);

        //resolve proper source id value
        PeerID senderId = resolveRemotePeerId(msg);

        // if the serverConnection is closed, just drop all requests received on them
        if (state == CLOSED) {
            logger.warning("P2ppIPConnection.processIncomingMsg( ): State is CLOSED, so ignoring a received " + msg.getMethodName() + " " + msg.getType());
            return;
        }

        // the remote peer is closing the connection
        if (msg.getMethodCode() == 30) {
            if (!isLocalServerConn()) {
                synchronized (this) {
                    cancelActiveTransactions();
                    closeConnection(true, false, false, false);
                }
            }
        } else {
            // Here the task goes through stack.execute(); processIncomingBytes() queues through
            // the status monitor instead.
            stack.execute(new MessageTask(msg, remoteIPEndpoint, senderId, this));
        }
    }

    /**
     * Log the fact that a message was received.
     */
    private void logReceivedMessage(PeerIO io, P2ppMessage msg, int index, int numMsg) throws Exception {
        // Level 4 logs a one-line summary; level 5 also logs the full message text.
        if (logger.getLevel() >= 4) {
            String rcvdMsgText = "\n" + logger.getTimeStamp() + " Receiver.run( ): A " + msg.toLogString() + " (" + index + " out of " + numMsg
                    + ") was received: " + "[" + io.getLocalAddress() + ":" + io.getLocalPort() + "]<--" + this + "--[" + io.getRemoteAddress() + ":"
                    + io.getRemotePort() + "], remote Peer-ID: " + describeRemotePeer();
            logger.logRaw(rcvdMsgText, 4);

            if (logger.getLevel() >= 5) {
                logger.logRaw(msg.toString(), 5);
                logger.log(rcvdMsgText, 5);
            } else {
                logger.logRaw(msg.toLogString() + ", " + "trans-ID: " + msg.header.getTransactionId() + "\n", 4);
            }
        }
    }

    private PeerID resolveRemotePeerId(P2ppMessage msg) {
        PeerID senderId = remotePeerId;
        // A server connection takes the sender ID from a request only if that method is allowed in
        // the current state.
        if (senderId == null && localServerConn && msg.isRequest()
                && P2ppUtils.isAllowedInState(msg.getHeader().getMethod(), stack.getTransportInfo())) {
            senderId = ChordUtils.getSenderPeerId(msg);
        } else if (senderId == null && msg.getHeader().getTtl() == 32) {
            senderId = ChordUtils.getSenderPeerId(msg);
        } else if (stack.getTransportInfo().getBoolean("bootstrapMode") && localServerConn && msg.getMethodCode() == 26) {
            senderId = ChordUtils.getSenderPeerId(msg);
        } else if (localServerConn && msg.getMethodCode() == 26 && msg.getHeader().getTtl() == stack.getTransportInfo().getInt("bubbleStormWeight")) {
            senderId = ChordUtils.getSenderPeerId(msg);
        }
        // May return null if no rule applies and no remote peer ID is known yet.
        return senderId;
    }

    /**
     * Parse and process a block of received bytes.
     */
    public void processIncomingBytes(byte[] buffer) throws Exception {
        PeerID senderId;
        PeerIO io = getNetworkIO();

        lastReceivedTime = TimerFacade.currentTime();
        long currTime = lastReceivedTime;

        logger.debug("Receiver.run( ): Received " + buffer.length + " bytes.");

        // parse all received data
        P2ppParser parser = new P2ppParser(stack.getConfig().getIdLength());
        Vector messages = new Vector();
        // One buffer can hold several messages; numMsg is how many parseAll() put into the vector.
        int numMsg = parser.parseAll(buffer, messages, getTransportName());

        // enqueue all messages for processing
        for (int i = 0; i < numMsg; i++) {
            P2ppMessage msg = (P2ppMessage) messages.elementAt(i);
            setIdsFromInitialMsg(msg);
            // set time stamp
            msg.setTimestamp(currTime);
            if (localServerConn) {
                msg.setCompleted(true);
            }

            // check source IPEndpoint of the received message
            IPEndpoint remoteIPEndpoint = new IPEndpoint(io.getRemoteAddress(), io.getRemotePort(), getTransportName());
            if (remoteIPEndpoint.getAddress() == null) {
                logger.warning("P2ppIPConnection.receiver.run( ): WARNING: source IP address of the received message is NULL!");
            }

            logReceivedMessage(io, msg, i, numMsg);

            // if the serverConnection is closed, just drop all requests received on them
            if (state == CLOSED) {
                logger.warning("P2ppIPConnection.processIncomingMsg( ): State is CLOSED, so ignoring a received " + msg.getMethodName() + " " + msg.getType());
                // Returning here also drops every later message in the same buffer.
                return;
            }

            // peer quits.
            if (msg.getMethodCode() == 30) {
                if (!isLocalServerConn()) {
                    // Unlike processIncomingMessage(), this close is not done under the
                    // connection's lock.
                    cancelActiveTransactions();
                    closeConnection(true, false, false, false);
                }
                // pass the Peer-ID of the closing peer on to the peer table
                if (msg.attributes != null && !msg.attributes.isEmpty()) {
                    PeerInfo peerInfo = (PeerInfo) msg.attributes.firstElement();
                    PeerID disconnectedPeer = peerInfo.getPeerIdValue();
                    stack.getStack().getPeerInfo().getPeerTable().addPeer(disconnectedPeer);
                }
                return;
            }

            //resolve source id value
            senderId = resolveRemotePeerId(msg);

            // enqueue the message for processing
            stack.getStatusMonitor().enqueue(new MessageTask(msg, remoteIPEndpoint, senderId, this));
        }
    }

    /**
     * Every transport or I/O failure closes the connection and removes its registration, except an
     * IOException that happens while the receiver is being stopped on purpose.
     */
    private void handleReceiveException(Exception e) {
        if (e instanceof TransportException) {
            PeerIO io = getNetworkIO();
            try {
                String errEventText = "Receiver.run( ): A P2pSipIOException was caught: " + e.toString() + ", local addr: " + io.getLocalAddress() + ":"
                        + io.getLocalPort() + ", remote addr: " + io.getRemoteAddress() + ":" + io.getRemotePort() + ", remote peer-ID: " + describeRemotePeer();
                logger.error(errEventText);
                logger.logWithContext(errEventText, 3, "IPConn");
            } catch (IOException e2) {
            }
            // The close is done under the stack's queue lock, so it does not run while that queue
            // is being worked on.
            synchronized (stack.getQueue()) {
                try {
                    closeConnection(true, false, true, false);
                } catch (IOException e3) {
                    e.printStackTrace();
                }
            }
        } else if (e instanceof InterruptedIOException) {
            logger.logMessage("Receiver.run( ), an InterruptedIOException was caught, remote Peer-ID: " + describeRemotePeer() + ":\n" + e.toString(),
                    2);
            stack.getStatistics().recordError(36);
            try {
                synchronized (stack.getQueue()) {
                    closeConnection(true, false, true, false);
                }
            } catch (Exception e2) {
                logger.logMessage("Receiver.run( ), an exception was caught while closing the connection:\n" + e2.toString(), 2);
            }
        } else if (e instanceof IOException) {
            // After closeConnection() sets receiverStopping, the IOException from the closed
            // socket is expected and is not counted as an error.
            if (!receiverStopping) {
                logger.logMessage("Receiver.run( ), an IOException was caught, remote peer-ID: " + describeRemotePeer() + "\n" + e.toString(), 2);
                stack.getStatistics().recordError(27);
                try {
                    synchronized (stack.getQueue()) {
                        closeConnection(true, false, true, false);
                    }
                } catch (Exception e2) {
                    logger.logMessage("Receiver.run( ), an exception was caught while closing the connection:\n" + e2.toString(), 2);
                }
            } else {
                logger.debug("P2ppIPConnection.Receiver is stopping: " + e.getMessage());
            }
        } else {
            logger.logMessage("Receiver.run( ), WARNING: an Exception was caught, remote peer-ID: " + describeRemotePeer() + ": " + e.toString(), 2);
            e.printStackTrace();
            stack.getStatistics().recordError(35);
        }
    }

    final void sendFlashPolicy() throws IOException {
        PeerIO io = getNetworkIO();
        IPEndpoint endpoint = io.getRemoteIPEndpoint();
        String from = "null";
        if (endpoint != null) {
            from = endpoint.toString();
        }
        final String policy = flashPolicyProvider.getPolicyResponse();
        String msg = "P2ppIPConnection.Receiver.run(): The received message is a Flash policy " + "request. Sending a response to " + from + ":"
                + "\n" + policy;
        logger.debug(msg);
        logger.log(msg, 5);
        // The response is sent as raw bytes from getBytes(), not as a P2PP message, and it goes to
        // the remote endpoint the IO currently reports.
        io.send(policy.getBytes(), io.getRemoteIPEndpoint());
    }

    /**
     * Check that you can obtain message and its destination peer ID. This method should be used by the methods that implement the send method.
     *
     * @param message
     *            Message that should be sent
     * @param destination
     *            Peer object containing the destination peer ID and the destination address (IPEndpoint)
     * @throws NullPointerException
     *             if message or destination is NULL, or destination.ipEndpoint is NULL
     */
    protected void checkMessage(P2ppMessage message, Peer destination) {
        logger.logMethodEntry("P2ppIPConnection.checkMessage( )");
        // The message is checked first, so a null message throws even when the destination is also
        // null.
        if (message != null) {
            if (destination == null) {
                String errText = "P2ppIPConnection.send( ): ERROR: destination is NULL!";
                logger.error(errText);
                throw new NullPointerException(errText);
            }
            if (destination.getEndpoint() == null) {
                String errText = "P2ppIPConnection.send( ): ERROR: destination.getIpEndpoint() is NULL!";
                logger.error(errText);
                throw new NullPointerException(errText);
            }
        } else // message == null
        {
            String errText = "P2ppIPConnection.send( ): ERROR: Message is NULL!";
            logger.error(errText);
            throw new NullPointerException(errText);
        }
        logger.logMethodExit("P2ppIPConnection.checkMessage( )");
    }

    /**
     * Check if HIP is used and if so, convert the IPEndpoint of the destination to a HIT string and the same port number as in the original IPEndpoint +
     * protocol name.
     *
     * @param destination
     *            peer destination, containing the IPEndpoint
     * @return IPEndpoint that can be used to send the message, OR the original destination.getIpEndpoint() object if HIP is not supported
     */
    protected IPEndpoint resolveDestinationAddress(Peer destination) {
        IPEndpoint ipEndpoint = null;
        // With HIP on, the HIT string is used as the address, while the original port and label
        // are kept.
        if (stack.getTransportInfo().getBoolean("useHIP") == true) {
            HostIdentityTag hit = destination.getPeerId().toPacketData();
            IPEndpoint originalIpEndpoint = destination.getEndpoint();
            ipEndpoint = new IPEndpoint(hit.toString(), originalIpEndpoint.getPort(), originalIpEndpoint.getLabel());
            logger.debug("P2ppIPConnection.send( ): Sending to a HIT: " + hit.toString() + ", port: " + originalIpEndpoint.getPort() + " ("
                    + originalIpEndpoint.getLabel() + ")");
        } else {
            ipEndpoint = destination.getEndpoint();
        }
        return ipEndpoint;
    }

    /**
     * Update the stats and log about a sent message.
     *
     * @param io
     *            PeerIO object of the sent data
     * @param endpoint
     *            IPEndpoint that was used as the destination of the message
     * @param message
     *            message that was sent
     * @param bytes
     *            number of bytes that were sent
     */
    protected void logSentMessage(PeerIO io, IPEndpoint endpoint, P2ppMessage message, int bytes) throws IOException {
        int remotePort = io.getRemotePort();
        String remoteAddress = io.getRemoteAddress();
        // if the state is still WAIT_FOR_INITIAL_REQ or STILL_WAITING_FOR_INITIAL_REQ,
        // change it to ACTIVE
        if (state != ACTIVE) {
            state = ACTIVE;
        }
        // Unconnected transports have no fixed remote address, so the address and port the message
        // was sent to are logged instead.
        if (remoteAddress == null) {
            remoteAddress = endpoint.getAddress();
            remotePort = endpoint.getPort();
        }
        if (logger.getLevel() >= 5) {
            String remotePeerId = "NULL";
            if (this.remotePeerId != null) {
                remotePeerId = this.remotePeerId.toHexString();
            }
            String infoMsg = "P2ppIPConnection.send( ): A message was sent (" + bytes + " bytes): " + logger.getTimeStamp() + " [" + io.getLocalAddress()
                    + ":" + io.getLocalPort() + "]--" + this + "-->[" + remoteAddress + ":" + remotePort + "], remote peer-ID: " + remotePeerId + "\n";
            logger.info(infoMsg);

            // This check is always true inside the level-5 block, so the else branch never runs.
            if (logger.getLevel() >= 5) {
                logger.logRaw(message.toString(), 5);
            } else {
                logger.info(message.toLogString() + ", " + "trans-ID: " + message.header.getTransactionId() + "\n");
            }
        }

        // Requests are counted together with their sequence number; responses are counted only by
        // method.
        if (message.isRequest()) {
            stack.getStatistics().recordSent(bytes, message.header.getMethod(), message.getSequence());
        } else {
            stack.getStatistics().recordSent(bytes, message.header.getMethod());
        }
    }

    /**
     * Send a P2PP message over an end-to-end connection.
     *
     * @param message
     *            Message that should be sent
     * @param destination
     *            Peer object containing the destination peer ID and the destination address (IPEndpoint)
     * @throws IOException
     *             if something goes wrong
     * @throws NullPointerException
     *             if message or destination is NULL, or destination.ipEndpoint is NULL
     */
    protected void sendMessage(P2ppMessage message, Peer destination) throws IOException {
        byte[] bytes;
        PeerIO io;
        IPEndpoint endpoint;

        logger.logMethodEntry("P2ppIPConnection.send( )");
        // Sending on a CLOSED connection or during a delayed close is only logged; the send is
        // still tried.
        if (this.state == CLOSED) {
            logger.logWithContext("P2ppIPConnection.send( ): Peer <" + stack.getStack().getPeerInfo().getLocalPeer().toHexString() + "> is trying to send on a closed connection to a peer ", 2,
                    "IPConn");
        }
        if (delayedCloseTask != null && logger.getLevel() >= 2) {
            logger.logMessage("P2ppIPConnection.send( ) <" + stack.getStack().getPeerInfo().getLocalPeer().toHexString() + "> is trying to send although delayed close is ongoing: "
                    + destination.toHexString() + ", message: " + message.getMethodName() + " " + message.getType(), 2);
        }

        checkMessage(message, destination);
        // if HIP is used, the destination's HIT replaces its IP address
        endpoint = resolveDestinationAddress(destination);

        // send it!
        bytes = message.toBytes();
        io = this.getNetworkIO();
        // Sending also updates lastReceivedTime, so it works as a last-activity time for both
        // directions.
        lastReceivedTime = TimerFacade.currentTime();
        io.send(bytes, endpoint);
        logSentMessage(io, endpoint, message, bytes.length);

        logger.logMethodExit("P2ppIPConnection.send( )");
    }

    /**
     * Send a P2ppClose message.
     *
     * @param includePeerInfo
     *            true if local Peer should be added as an attribute
     */
    private void sendCloseMessage(boolean includePeerInfo) {
        // A close message needs both the remote peer ID and a remote endpoint; if either is
        // missing, it is skipped quietly.
        if (remotePeerId == null) {
            return;
        }
        IPEndpoint endpoint = getNetworkIO().getRemoteIPEndpoint();
        if (endpoint == null) {
            return;
        }
        try {
            P2ppMessage msg = new P2ppMessage(0, true, 30);
            if (includePeerInfo) {
                Peer localPeer = stack.getStack().getPeerInfo().getLocalPeer();
                // The PeerInfo carries the local peer ID bytes, with the ID's bit length used both
                // as the pad value and as the short length field.
                int pad = localPeer.getPeerId().getBitLength();
                PeerInfo peerInfo = new PeerInfo(0, pad, localPeer.getPeerId().getKey().getBytes(), (short) pad);
                msg.attributes.addElement(peerInfo);
            }
            sendMessage(msg, new Peer(remotePeerId, endpoint));
        } catch (Exception e) {
            logger.error("P2ppIPConnection.sendCloseMessage( ): An exception was caught: " + e.toString());
            if (!stack.getTransportInfo().isDebugEnabled()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Close the connection.
     */
    protected void closeConnection(boolean removeFromStackTable, boolean sendClose, boolean removeRegistration, boolean includePeerInfo) throws IOException {
        // No close message is sent over TCP.
        if (sendClose && !getTransportName().equalsIgnoreCase("tcp")) {
            sendCloseMessage(includePeerInfo);
        }
        // State becomes CLOSED before the stack table is updated and the IO is closed, so incoming
        // messages seen after this point are dropped.
        state = CLOSED;
        if (removeFromStackTable) {
            stack.connectionClosed(remotePeerId, removeRegistration);
        }
        stack.getStatusMonitor().removeConnection(this);
        // Setting this flag before closing the IO makes the receiver treat the resulting
        // IOException as an expected stop.
        this.receiverStopping = true;
        receiverThread = null;
        getNetworkIO().close();
        if (logger.getLevel() >= 5) {
            logger.logMessage("Closed " + this + ", remote Peer-ID: " + describeRemotePeer() + ", connection key: " + connectionKey, 5);
        }
    }

    public boolean isLocalServerConn() {
        return localServerConn;
    }

    public int getState() {
        return state;
    }

    public String getStateName() {
        String stateName;

        switch (state) {
            case 0:
                stateName = "waitForInitialReq";
                break;
            case 1:
                stateName = "stillWaitingForInitialReq";
                break;
            case 2:
                stateName = "active";
                break;
            case 3:
                stateName = "closed";
                break;
            default:
                stateName = "unknown";
        }
        return stateName;
    }

    public PeerID getRemotePeerId() {
        return remotePeerId;
    }

    public void setRemotePeerId(PeerID peerId) {
        this.remotePeerId = peerId;
    }

    public PeerID getConnectionKey() {
        return connectionKey;
    }

    public void setConnectionKey(PeerID connectionKey) {
        this.connectionKey = connectionKey;
    }

    public void incrementDelayedCloseAttempts() {
        this.delayedCloseAttempts++;
    }

    public void setState(int state) {
        this.state = state;
    }

    public P2ppCore getStack() {
        return stack;
    }

    public int getCounter() {
        return counter;
    }

    public int incrementCounter() {
        this.counter++;
        return this.counter;
    }

    public void resetCounter() {
        this.counter = 0;
    }

    /**
     * Stays true once a delayed close timer has started, because nothing shown sets the task back
     * to null.
     */
    public boolean isDelayedCloseOngoing() {
        if (delayedCloseTask == null) {
            return false;
        }
        return true;
    }

    public void setLastReceivedTime(long time) {
        this.lastReceivedTime = time;
    }

    /**
     * Return the time when the last message was received or sent over the connection.
     */
    public long getLastReceivedTime() {
        return lastReceivedTime;
    }
}
