/*
 * Runs the STUN and TURN client side of an ICE connection over one socket, and can also act as a
 * relay for other peers. Setup creates the socket, the relay, the shared tables and a
 * ReceiveThread that loops in receiveDatagrams. An outgoing request is stored in
 * pendingTransactions under the decimal string of its transaction ID, and the calling thread waits
 * on a per-transaction lock. The receive thread then routes each datagram: a matching response
 * fills in the transaction and wakes the caller, non-STUN data goes into a bounded queue that
 * receive() drains, and Binding requests may be handed to the IceAgent set by initialize(IceAgent,
 * String). The relayed flag and serverAddress from the last successful connect decide how send()
 * routes data.
 */
package com.selrivex.ice;

import com.ericsson.p2psip.log.Log;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * STUN client used by Agent to set up and control STUN Binding and Allocate transactions,
 * receive incoming and send outgoing messages over relay, if needed.
 *
 */
public class StunClient {

    /**
     * Limit on datagrams waiting in receivedQueue; when 10 are already queued, a new one is
     * dropped and only counted in droppedDatagrams.
     */
    private static final int MAX_QUEUED_DATAGRAMS = 10;
    private StunIO socket;
    private IceAgent iceAgent;
    private TurnServer relay;
    /**
     * After connectToTurn succeeds, this table holds one client, because any older entries are
     * cleared first; dispatchDatagram looks Refresh responses up here by server address.
     */
    private Hashtable turnConnections; // List of TURN clients, each used to communicate with a TURN server
                                       // (key is TURN server address)
    private Hashtable pendingTransactions; // List of ongoing transactions
                                           // (key is transaction ID)
    private Vector receivedQueue; // incoming data messages (buffered)
    private Log log = Log.createDefault();
    // Server of the last successful connection. With TURN relay, outgoing data is wrapped in
    // Send Indications and sent to this server address.
    private Address serverAddress;
    /**
     * Holds the keepalive Binding Indication transactions started after each successful connect,
     * so that stopTransactions() and close() can stop them.
     */
    private Vector activeTransactions; // List of active STUN Indications
    /**
     * Binding Requests that carry PRIORITY and arrived before the agent had peer candidates, each
     * tagged with its arrival context for later replay.
     */
    private Vector postponedRequests; // queued Binding Requests waiting for peer candidates
    /**
     * Set only by close(); the receive loop and receive() check it, and it silences logging of the
     * exceptions that closing causes.
     */
    private boolean closed;
    /**
     * Gates which incoming messages go to the relay: Allocate and Refresh requests and Send
     * Indications are only logged while this is false.
     */
    private boolean relayEnabled; // boolean value whether TURN Server is enabled
    private boolean relayed; // boolean value whether this client is sending via TURN server
    /**
     * Stays empty until initialize(IceAgent, String) sets it; it is used only as a log prefix and
     * passed to transactions and TURN clients via setIceID.
     */
    private String connectionId;
    private int droppedDatagrams = 0;

    /**
     * Construct/initalize client at 'hostAddress' and a random port
     */
    public StunClient(String hostAddress) throws Exception {
        // Delegates with port 0 to the private initialize, which also starts the receive thread.
        initialize(hostAddress, 0);
    }

    /**
     * Same setup as above but on the given port; the receive thread is already running when the
     * constructor returns.
     */
    public StunClient(String hostAddress, int port) throws Exception {
        initialize(hostAddress, port);
    }

    /**
     * Send a Binding Request to a STUN(or TURN) server
     * 
     * @param stunServerAddr (host:port)
     * @return response with the reflexive address, or null if the transaction is not active
     * @throws Exception
     */
    public Response connectToStun(Address stunServerAddr) throws Exception {
        // Binding Request
        StunMessage request = new StunMessage(StunMessage.BINDING_METHOD,
                                              StunMessage.REQUEST,
                                              StunMessage.createTransactionID());
        // The request goes straight to the server, so the destination and server address are both
        // the STUN server.
        StunTransaction transaction = new StunTransaction(socket, request, stunServerAddr, stunServerAddr, false);
        transaction.setIceID(connectionId);
        log.logMessage("STUN" + connectionId + ": Connects to STUN server " + stunServerAddr + "...",
                5);

        // Send request and wait for response
        awaitBindingResponse(transaction);
        // awaitBindingResponse returns without an exception only on a response or on canceled
        // retransmissions, so reaching here without a response means the transaction was canceled.
        if (!transaction.getResponseReceived()) {
            return null;
        }

        // Send keepalives (Binding Indications) to the server
        StunTransaction indicationTransaction = new StunTransaction(socket,
                                                                    new StunMessage(StunMessage.BINDING_METHOD,
                                                                                    StunMessage.INDICATION,
                                                                                    StunMessage.createTransactionID()),
                                                                    stunServerAddr,
                                                                    stunServerAddr,
                                                                    false);
        // Keepalives start only after a successful response and are registered so they can be
        // stopped later.
        indicationTransaction.scheduleKeepAlives();
        synchronized (activeTransactions) {
            activeTransactions.addElement(indicationTransaction);
        }

        // Later send() calls go directly to the peer, since relayed is cleared.
        this.serverAddress = stunServerAddr;
        relayed = false;

        return transaction.getResponse();
    }

    /**
     * Send an Allocate Request to a TURN server.
     * 
     * @param turnServerAddr (host:port)
     * @return Candidate pair, i.e. mapped and relayed addresses (host:port)
     * @throws Exception
     */
    public Response connectToTurn(Address turnServerAddr) throws Exception {
        // Allocate Request
        StunMessage request = new StunMessage(StunMessage.ALLOCATE_METHOD,
                                              StunMessage.REQUEST,
                                              StunMessage.createTransactionID());
        // Only the Allocate request gets these extra attributes; the keepalive below is a plain
        // Binding Indication.
        request.addAllocateRequestAttributes();
        StunTransaction transaction = new StunTransaction(socket, request, turnServerAddr, turnServerAddr, false);
        transaction.setIceID(connectionId);

        // Remove any previous TURN client
        synchronized (turnConnections) {
            // Checked before anything changes, so a duplicate leaves the existing client and table
            // untouched.
            if (turnConnections.containsKey(turnServerAddr.toString())) {
                // This should never happen...
                String errMsg = "STUN" + connectionId + ": Connection to Turn server "
                        + turnServerAddr + " already exists";
                log.logMessage(errMsg, 5);
                throw new Exception(errMsg);
            }
            // Each older TURN client gets a time to expiry of 0 and is then dropped, so only the
            // new server remains in the table.
            if (!turnConnections.isEmpty()) {
                Enumeration elements = turnConnections.elements();
                while (elements.hasMoreElements()) {
                    ((TurnClient) elements.nextElement()).setNewTimeToExpiry(0L);
                }
                turnConnections.clear();
            }
        }

        TurnClient turnClient = new TurnClient(socket);
        turnClient.setIceID(connectionId);
        turnClient.setTurnServerAddress(turnServerAddr);
        // The client must be in the table before the request is sent: handleResponse looks it up
        // by the transaction's server address to store the allocation lifetime, and a missing
        // entry would throw there.
        turnConnections.put(turnServerAddr.toString(), turnClient);

        log.logMessage("STUN" + connectionId + ": Connects to TURN server " + turnServerAddr + "...",
                5);
        // On any failure the new entry is removed, so a retry to the same server does not hit the
        // "already exists" exception above.
        try {
            sendAndAwait(transaction);
        } catch (Exception e) {
            turnConnections.remove(turnServerAddr.toString());
            throw e;
        }
        // No response here means retransmissions were canceled; the client is dropped just as on
        // failure.
        if (!transaction.getResponseReceived()) {
            turnConnections.remove(turnServerAddr.toString());
            return null;
        }

        // The response was already checked to carry a relayed address, since handleResponse
        // accepts an Allocate response only with one.
        log.logMessage("STUN" + connectionId + ": Receives Allocate Response to " + getLocalAddress() + " from "
                + turnServerAddr + "\n"
                + "------------ Transaction ID: "
                + BytesUtil.bytesToDecimalString(request.getStunHeader().getTransactionID()) + "\n"
                + "------------ Reflexive address is " + transaction.getResponse().getReflexiveAddress() + "\n"
                + "------------ "
                + "Relayed address is " + transaction.getResponse().getRelayedAddress(),
                5);

        // Send keepalives (Binding Indications) to the server
        StunTransaction indicationTransaction = new StunTransaction(socket,
                                                                    new StunMessage(StunMessage.BINDING_METHOD,
                                                                                    StunMessage.INDICATION,
                                                                                    StunMessage.createTransactionID()),
                                                                    turnServerAddr,
                                                                    turnServerAddr,
                                                                    false);
        // Keepalives go to the TURN server itself, like the Binding keepalives in connectToStun.
        indicationTransaction.scheduleKeepAlives();
        synchronized (activeTransactions) {
            activeTransactions.addElement(indicationTransaction);
        }

        // From now on send() passes relayed = true and this server address to the socket, so data
        // goes out through the TURN server.
        this.serverAddress = turnServerAddr;
        relayed = true;
        // handleResponse stored the lifetime from the Allocate response in this client before
        // waking this thread, so the refresh can use it.
        turnClient.refreshAllocation();

        return transaction.getResponse();
    }

    /**
     * @return Local STUN client address (host:port)
     */
    public Address getLocalAddress() {
        return socket.getHostAddress();
    }

    /**
     * Cancels STUN indications
     */
    public void stopTransactions() {
        // Each keepalive transaction is stopped while the list is locked; afterwards the list is
        // emptied so close() won't touch them again.
        synchronized (activeTransactions) {
            for (int i = 0; i < activeTransactions.size(); i++) {
                ((StunTransaction) activeTransactions.elementAt(i)).stopBindingIndications();
            }
        }

        activeTransactions.removeAllElements();
    }

    /**
     * Enables or disables the TURN server function.
     * 
     * @param enabled controls server function
     */
    public void setRelayEnabled(boolean enabled) {
        // Only the flag changes; allocations already made by the relay are left as they are.
        log.logMessage("STUN" + connectionId + ": TURN Server " + getLocalAddress() + " enabled: " + enabled,
                5);
        relayEnabled = enabled;
    }

    /**
     * Stops keepalives to all TURN servers.
     */
    public void stopTurnRefreshes() {
        log.logMessage("STUN" + connectionId + ": Stops refreshes to TURN server(s).", 5);

        // Each client gets a time to expiry of 0 before the table is cleared; later Refresh
        // responses then match no client and are only logged by logNonRequest.
        Enumeration elements = turnConnections.elements();
        while (elements.hasMoreElements()) {
            ((TurnClient) elements.nextElement()).setNewTimeToExpiry(0L);
        }
        turnConnections.clear();
    }

    /**
     * Get received (but not processed) data (blocking)
     * 
     * @return Received IO message or null if closed or interrupted
     */
    public DataMessage receive() {
        // FIFO consumer of the queue filled by enqueueDatagram; the loop re-checks emptiness after
        // every wake-up.
        synchronized (receivedQueue) {
            while (receivedQueue.isEmpty()) {
                // closed is tested only while the queue is empty, so datagrams queued before
                // close() are still handed out first.
                if (closed) {
                    return null;
                }

                try {
                    receivedQueue.wait();
                } catch (InterruptedException e) {
                    log.logMessage("Stun.receive()" + connectionId + ": " + "InterruptedException.",
                            1);
                    // An interrupt ends the wait with null, the same result as a closed client, so
                    // callers can't tell the two apart.
                    return null;
                }
            }

            // Oldest datagram first: elements are appended at the end and taken from index 0.
            DataMessage msg = (DataMessage) receivedQueue.firstElement();
            receivedQueue.removeElementAt(0);
            return msg;
        }
    }

    /**
     * Send data to remote peer, directly or through the TURN server when relayed
     * 
     * @param address destination Address (host:port)
     * @param data    data to be sent
     */
    public void send(Address address, byte[] data) throws Exception {
        // Uses the routing of the last successful connect; before any connect relayed is false and
        // serverAddress is null.
        sendDatagram(address, data, relayed, serverAddress);
    }

    /**
     * Close the connection
     */
    public void close() throws Exception {
        log.logMessage("STUN" + connectionId + ": Starts closing connection " + getLocalAddress() + "...",
                5);

        // Set first, so the receive loop and any waiting sender treat the exceptions caused by the
        // steps below as expected and skip logging them.
        closed = true;

        synchronized (activeTransactions) {
            for (int i = 0; i < activeTransactions.size(); i++) {
                ((StunTransaction) activeTransactions.elementAt(i)).setConnectionClosed();
            }
        }

        // Emptied so a later stopTransactions() finds nothing to stop.
        activeTransactions.removeAllElements();

        // Both the local relay and every outgoing TURN client learn that the connection is closed,
        // and the client table is emptied.
        relay.setConnectionClosed();
        synchronized (turnConnections) {
            Enumeration elements = turnConnections.elements();
            while (elements.hasMoreElements()) {
                ((TurnClient) elements.nextElement()).setConnectionClosed();
            }
            turnConnections.clear();
        }

        // Unblock receive()
        synchronized (receivedQueue) {
            // Wakes a thread blocked in receive(); with closed set and the queue empty, that call
            // returns null.
            receivedQueue.notify();
        }

        // If this makes the receive thread's blocked socket receive throw, closed is already true,
        // so receiveDatagrams returns without logging an error.
        socket.close();

        log.logMessage("STUN" + connectionId + ": Connection closed",
                5);
    }

    /**
     * Until this is called iceAgent is null, so incoming Binding Requests are answered but never
     * passed on for ICE processing.
     */
    protected void initialize(IceAgent iceAgent, String connectionId) {
        this.iceAgent = iceAgent;
        this.connectionId = connectionId;
    }

    /**
     * Logs only when a real response arrived; a canceled transaction returns quietly and a missing
     * response surfaces as the exception from sendAndAwait.
     */
    protected void awaitBindingResponse(StunTransaction transaction) throws Exception {
        // Send request and wait for response
        sendAndAwait(transaction);
        if (!transaction.getResponseReceived()) {
            return;
        }

        log.logMessage("STUN" + connectionId + ": Receives Binding Response from "
                + transaction.getDestinationAddress() + " to " + getLocalAddress() + "\n"
                + "------------ Transaction ID: "
                + BytesUtil.bytesToDecimalString(transaction.getTransactionID()) + "\n"
                + "------------ Reflexive address is " +
                transaction.getResponse().getReflexiveAddress(),
                5);
    }

    protected void sendDatagram(Address address, byte[] data, boolean relayed, Address serverAddress)
            throws Exception {
        // Both STUN responses and application data pass through here with the routing chosen by
        // the caller.
        socket.send(address, data, relayed, serverAddress);
    }

    /**
     * @return UDP connection used by this client
     */
    protected StunIO getSocket() {
        return socket;
    }

    /**
     * Replays each stored request with the source address, server address and relayed flag saved
     * by setAdditionalInformation; holding the list's lock keeps processBindingRequest from adding
     * to it meanwhile.
     */
    protected void processPostponedRequests() {
        synchronized (postponedRequests) {
            if (postponedRequests.isEmpty()) {
                // No postponed queues to handle
                return;
            }

            log.logMessage("STUN" + connectionId + ": Finishes processing of postponed requests\n"
                    + "------------ Number of requests to process: "
                    + postponedRequests.size(),
                    5);

            for (int i = 0; i < postponedRequests.size(); i++) {
                StunMessage request = (StunMessage) postponedRequests.get(i);
                handleCandidateRequest(request, request.getSourceAddress(),
                        request.getServerAddress(),
                        request.getSendEncapsulated());
            }
        }
    }

    protected boolean isClosed() {
        return closed;
    }

    /**
     * The socket is created first because the relay and the receive thread both use it; the thread
     * starts last, after every table exists, because it may dispatch a datagram at once.
     */
    private void initialize(String hostAddress, int port) throws Exception {
        socket = new StunIO(hostAddress, port);
        relay = new TurnServer(socket);
        activeTransactions = new Vector();
        iceAgent = null;
        turnConnections = new Hashtable();
        pendingTransactions = new Hashtable();
        receivedQueue = new Vector();
        postponedRequests = new Vector();
        relayed = false;
        relayEnabled = false;
        closed = false;
        connectionId = ""; // Used in logging
        new ReceiveThread(this).start();
    }

    /**
     * Each call gets a fresh lock object, so a notify only ever wakes the thread waiting on this
     * transaction.
     */
    private void sendAndAwait(StunTransaction transaction) throws Exception {
        Object transactionWaitLock = new Object();
        transaction.setLock(transactionWaitLock);
        synchronized (pendingTransactions) {
            // Registered before sending, so even a very fast response finds the transaction in
            // handleResponse.
            pendingTransactions.put(BytesUtil.bytesToDecimalString(transaction.getTransactionID()),
                    transaction);
        }
        // Sending while holding the lock's monitor means a notify on that monitor can't happen
        // before wait() starts and releases it.
        synchronized (transactionWaitLock) {
            // Send request and wait for response
            try {
                transaction.sendStunMessage();
                // wait() has no timeout, so this thread stays blocked until the lock is notified;
                // handleResponse does so for a matching response.
                transactionWaitLock.wait();
            } catch (InterruptedException e) {
                if (!closed) {
                    log.logMessage("Stun.connectToServer()" + connectionId + ": "
                            + "InterruptedException.", 1);
                }
                throw e;
            }
        }

        // Check response
        synchronized (pendingTransactions) {
            // Success needs a response or canceled retransmissions; in every other case the entry
            // is removed and the call fails with an exception naming the missing response type.
            if (transaction.getResponseReceived() || transaction.areRetransmissionsCanceled()) {
                return;
            }

            String errMsg = "STUN" + connectionId + ": No ";
            // Method 1 is Binding
            if (transaction.getStunMessage().getStunHeader().getMethod() == StunMessage.BINDING_METHOD) {
                errMsg += "Binding Response";
            } else {
                errMsg += "Allocate Response";
            }
            errMsg += " from " + transaction.getDestinationAddress() + " to " + getLocalAddress() + "\n"
                    + "------------ Transaction ID: "
                    + BytesUtil.bytesToDecimalString(transaction.getTransactionID());
            pendingTransactions.remove(BytesUtil.bytesToDecimalString(transaction.getTransactionID()));

            log.logMessage(errMsg, 5);
            throw new Exception(errMsg);
        }
    }

    private void enqueueDatagram(DataMessage message) {

        synchronized (receivedQueue) {
            // Example: with 10 datagrams waiting, an eleventh is dropped and droppedDatagrams goes
            // from 0 to 1; below the limit, the add is followed by notify to wake one receive()
            // caller.
            if (receivedQueue.size() < MAX_QUEUED_DATAGRAMS) {
                receivedQueue.addElement(message);
                receivedQueue.notify();
            } else {
                droppedDatagrams++;
                System.out.println("Data buffer full. All: " + droppedDatagrams);
            }
        }
    }

    /**
     * Body of ReceiveThread: a socket error ends the loop at once, while a RuntimeException while
     * handling a datagram only discards that datagram.
     */
    final void receiveDatagrams() {
        log.logMessage("STUN" + connectionId + ": Starts receiving datagrams on "
                + getLocalAddress() + "...", 5);

        DataMessage rawData = null;
        while (!closed) {
            try {
                rawData = socket.receive();
            } catch (Exception e) {
                if (!closed) {
                    log.logMessage("Stun.receiveDatagrams()" + connectionId + ": "
                            + e.toString(), 1);
                }
                // Returning here also skips the "Stops receiving" log below.
                return;
            }

            // Not encapsulated in TURN Send Indication. Remote/source address is obvious
            try {
                // For a datagram read from the socket the sender itself is the server address, so
                // a Refresh response is matched to the TURN client of the server that sent it.
                dispatchDatagram(rawData, false, StunMessage.parseAddress(rawData));
            } catch (RuntimeException e) {
                log.logMessage("STUN" + connectionId + ": Message discarded (Malformed message: "
                        + e.toString() + ")", 1);
            }
        }

        log.logMessage("STUN" + connectionId + ": Stops receiving datagrams on "
                + getLocalAddress(), 5);
    }

    /**
     * Routes by method and class: responses complete pending transactions, requests and Send
     * Indications go to the relay or the ICE logic, and Data Indications are unwrapped and
     * dispatched again; anything else is logged.
     */
    private void dispatchDatagram(DataMessage rawData, boolean relayed, Address serverAddress) {
        if (!StunMessage.isStunMessage(rawData)) {
            // Not a STUN message ==> queue this message for receive()
            log.logMessage("STUN" + connectionId + ": Receives a data message.", 5);
            enqueueDatagram(rawData);
            return;
        }

        // For a payload unwrapped from a Data Indication this is the peer address named in its
        // description, not the TURN server.
        Address remoteAddress = StunMessage.parseAddress(rawData);
        StunMessage stunMessage = new StunMessage(rawData);
        short method = stunMessage.getStunHeader().getMethod();
        byte msgClass = stunMessage.getStunHeader().getStunClass();

        // Classes: 0 request, 1 indication, 2 success response
        switch (method) {
            case StunMessage.BINDING_METHOD: { // Binding
                // Binding Requests are answered even when relayEnabled is false, unlike the TURN
                // requests below.
                if (msgClass == StunMessage.SUCCESS_RESPONSE) {
                    // STUN Binding Response
                    handleResponse(remoteAddress, stunMessage, method);
                } else if (msgClass == StunMessage.REQUEST) {
                    // STUN Binding Request
                    processBindingRequest(remoteAddress, stunMessage, relayed, serverAddress);
                } else {
                    logNonRequest(stunMessage);
                }
                break;
            }
            // A Success Response completes our own Allocate, while a Request only reaches the
            // relay when this client acts as a TURN server.
            case StunMessage.ALLOCATE_METHOD: { // Allocate
                if (msgClass == StunMessage.SUCCESS_RESPONSE) {
                    // TURN Allocate Success Response
                    handleResponse(remoteAddress, stunMessage, method);
                } else if (msgClass == StunMessage.REQUEST && relayEnabled) {
                    // TURN Allocate Request
                    relay.processAllocateRequest(remoteAddress, stunMessage);
                } else {
                    logNonRequest(stunMessage);
                }
                break;
            }
            case StunMessage.REFRESH_METHOD: { // Refresh
                // serverAddress is the datagram's sender for direct traffic and the TURN server
                // for data unwrapped from a Data Indication.
                if (msgClass == StunMessage.SUCCESS_RESPONSE
                        && turnConnections.containsKey(serverAddress.toString())) {
                    // TURN Refresh Response
                    ((TurnClient) turnConnections.get(serverAddress.toString()))
                            .processRefreshResponse(remoteAddress, stunMessage);
                } else if (msgClass == StunMessage.REQUEST && relayEnabled) {
                    // TURN Refresh Request
                    relay.processRefreshRequest(remoteAddress, stunMessage);
                } else {
                    logNonRequest(stunMessage);
                }
                break;
            }
            case StunMessage.SEND_METHOD: { // Send
                // Only a relay handles Send Indications; with relayEnabled false they are merely
                // logged as indications.
                if (msgClass == StunMessage.INDICATION && relayEnabled) {
                    // TURN Send Indication
                    log.logMessage("STUN" + connectionId + ": Receives Send Indication "
                            + "from " + remoteAddress + " to " + getLocalAddress()
                            + " (" + rawData.getLength() + " bytes)",
                            5);
                    relay.processSendIndication(remoteAddress, stunMessage);
                } else {
                    logNonRequest(stunMessage);
                }
                break;
            }
            case StunMessage.DATA_METHOD: { // Data
                // The payload is unwrapped in handleDataIndication and comes back here marked as
                // relayed.
                if (msgClass == StunMessage.INDICATION) {
                    // TURN Data Indication
                    handleDataIndication(rawData, stunMessage);
                } else {
                    logNonRequest(stunMessage);
                }
                break;
            }
            // Unknown methods are dropped without touching any transaction.
            default: {
                log.logMessage("STUN" + connectionId + ": Message discarded (Unknown "
                        + "method)", 1);
                break;
            }
        }
    }

    /**
     * Completes a pending transaction: the response is ignored when its ID is unknown, when the
     * transaction already has a response, or when the method differs from the request's.
     */
    private void handleResponse(Address remoteAddress, StunMessage stunMessage, short method) {
        synchronized (pendingTransactions) {
            Address mappedAddress = new Address();
            Address relayedAddress = new Address();
            StunTransaction transaction = (StunTransaction) pendingTransactions.get(BytesUtil
                    .bytesToDecimalString(stunMessage.getStunHeader().getTransactionID()));
            if (transaction == null
                    || transaction.getResponse() != null
                    || method != transaction.getStunMessage().getStunHeader().getMethod()) {
                log.logMessage("STUN" + connectionId + ": Message discarded (Success Response)",
                        5);
                return;
            }

            // Attribute 32 is XOR-MAPPED-ADDRESS, 22 is XOR-RELAYED-ADDRESS
            if (stunMessage.hasAddressAttribute(StunMessage.XOR_MAPPED_ADDRESS, mappedAddress)
                    && method == StunMessage.BINDING_METHOD) {
                // STUN Binding Response: The pair has succeeded
                transaction.createResponse(remoteAddress, mappedAddress, null);
                transaction.notifyLock();
                pendingTransactions.remove(BytesUtil
                        .bytesToDecimalString(stunMessage.getStunHeader().getTransactionID()));
            } else if (method == StunMessage.ALLOCATE_METHOD
                    && stunMessage.hasAddressAttribute(StunMessage.RELAYED_ADDRESS, relayedAddress)) {
                // Extract lifetime value and save into TurnClient
                ((TurnClient) turnConnections.get(transaction.getServerAddress().toString()))
                        .setTimeToExpiry(stunMessage.getTimeToExpiry());

                // TURN Allocate Success Response
                transaction.createResponse(remoteAddress, mappedAddress, relayedAddress);
                transaction.notifyLock();
                pendingTransactions.remove(BytesUtil
                        .bytesToDecimalString(stunMessage.getStunHeader().getTransactionID()));
            } else {
                // The transaction stays pending and its waiting thread is not woken, so a later
                // valid response can still complete it.
                log.logMessage("STUN" + connectionId + ": Message discarded (Response without address "
                        + "attribute)",
                        1);
            }
        }
    }

    /**
     * Answers a Binding Request and, when it is an ICE connectivity check, passes it to the agent
     * now or postpones it.
     */
    private void processBindingRequest(Address remoteAddress, StunMessage stunBindingRequest, boolean relayed,
            Address serverAddress) {

        // PRIORITY attribute (36) carries a 32-bit value
        StunAttribute priorityAttribute = stunBindingRequest.getStunAttributes()
                .get(String.valueOf(StunMessage.PRIORITY));
        // PRIORITY must hold at least 4 bytes, because handleCandidateRequest reads it as an int;
        // a shorter one drops the whole request, including the response.
        if (priorityAttribute != null
                && (priorityAttribute.getValue() == null || priorityAttribute.getValue().length < 4)) {
            log.logMessage("STUN" + connectionId + ": Message discarded (Invalid PRIORITY attribute)",
                    1);
            return;
        }

        log.logMessage("STUN" + connectionId + ": Receives Binding Request from " + remoteAddress
                + " to " + getLocalAddress() + "\n"
                + "------------ Transaction ID "
                + BytesUtil.bytesToDecimalString(stunBindingRequest.getStunHeader().getTransactionID()),
                5);

        // Binding Success Response with XOR-MAPPED-ADDRESS (32)
        StunMessage bindingResponse = new StunMessage(StunMessage.BINDING_METHOD,
                StunMessage.SUCCESS_RESPONSE,
                stunBindingRequest.getStunHeader().getTransactionID());
        // The mapped address is the sender as seen here, so the requester learns its reflexive
        // address.
        bindingResponse.addAddressAttribute(StunMessage.XOR_MAPPED_ADDRESS, remoteAddress, true);

        try {
            log.logMessage("STUN" + connectionId + ": Sends Binding Response from " + getLocalAddress()
                    + " to " + remoteAddress,
                    5);
            // The reply uses the arrival context, so a request that came through a TURN Data
            // Indication is answered with a Send Indication through the same server.
            sendDatagram(remoteAddress, bindingResponse.toDatagram(), relayed, serverAddress);
        } catch (Exception e) {
            if (!closed) {
                log.logMessage("Stun.processBindingRequest()" + connectionId + ": " + e.toString(), 1);
            }
            // If sending fails, the request gets no ICE processing either.
            return;
        }

        // ICE connectivity check: request carries the PRIORITY attribute (36)
        if (iceAgent != null && stunBindingRequest.getStunAttributes().containsKey(String
                .valueOf(StunMessage.PRIORITY))) {

            // The check and the add happen under the list's lock, so a request can't be added
            // while processPostponedRequests is replaying the list.
            synchronized (postponedRequests) {
                if (iceAgent.hasReceivedPeerCandidates()) {
                    handleCandidateRequest(stunBindingRequest, remoteAddress, serverAddress, relayed);
                } else {
                    // The real peer candidate is not known when the request
                    // is received
                    log.logMessage("STUN" + connectionId + ": Waiting for peer candidates..."
                            + "\n------------ Postpones further processing of Binding Request",
                            5);
                    // Saves the arrival context that processPostponedRequests later reads back.
                    stunBindingRequest.setAdditionalInformation(remoteAddress, serverAddress, relayed);
                    postponedRequests.add(stunBindingRequest);
                }
            }
        }
    }

    /**
     * Order matters: role conflicts are settled first, then the sender becomes a peer-reflexive
     * candidate with the request's priority before the triggered check and nomination use it.
     */
    private void handleCandidateRequest(StunMessage stunBindingRequest, Address remoteAddress,
            Address serverAddress, boolean relayed) {
        iceAgent.detectAndRepairRoleConflicts(stunBindingRequest);
        Candidate remoteCandidate = iceAgent.learnPeerReflexiveRemoteCandidate(
                remoteAddress,
                BytesUtil.bytesToInt(stunBindingRequest
                        .getStunAttributes().get(String.valueOf(StunMessage.PRIORITY)).getValue()),
                getLocalAddress());

        // The pending outgoing request to the same peer through the same server is passed along,
        // or null if there is none.
        iceAgent.triggerChecks(getLocalAddress(), remoteAddress,
                findTransactionByPeer(remoteAddress, serverAddress),
                relayed, remoteCandidate);

        if (stunBindingRequest.getStunAttributes().containsKey(String
                .valueOf(StunMessage.USE_CANDIDATE))) {
            log.logMessage("STUN" + connectionId + ": Binding Request from " + remoteAddress
                    + " to " + getLocalAddress() + " has USE-CANDIDATE attribute"
                    + "\n------------ Transaction ID "
                    + BytesUtil.bytesToDecimalString(stunBindingRequest
                            .getStunHeader().getTransactionID()),
                    5);

            // Nomination only happens when the request carries USE-CANDIDATE.
            iceAgent.updateNominatedFlag(getLocalAddress(), remoteAddress, relayed);
        }
    }

    /**
     * Returns the request of the first pending transaction whose destination and server both
     * match; Hashtable enumeration order is unspecified, so with several matches any one of them
     * may be returned.
     */
    private StunMessage findTransactionByPeer(Address remoteAddress,
            Address serverAddress) {
        synchronized (pendingTransactions) {
            for (Enumeration elements = pendingTransactions.elements(); elements.hasMoreElements();) {
                StunTransaction transaction = (StunTransaction) elements.nextElement();
                if (transaction.getDestinationAddress().compareTo(remoteAddress)
                        && transaction.getServerAddress().compareTo(serverAddress)) {
                    return transaction.getStunMessage();
                }
            }
        }
        return null;
    }

    /**
     * Unwraps a TURN Data Indication; both PEER-ADDRESS and DATA are required, and a message
     * missing either is dropped with only a log line.
     */
    private void handleDataIndication(DataMessage rawData, StunMessage stunMessage) {
        // Address of the TURN server that relayed the data
        Address remoteAddress = StunMessage
                .parseAddress(rawData);

        // Extract peer address (attribute 18) for log and peer info
        Address peerAddress = new Address();
        byte[] data = null;
        if (!stunMessage.hasAddressAttribute(StunMessage.PEER_ADDRESS, peerAddress)) {
            log.logMessage("STUN" + connectionId + ": Data Indication has no PEER-ADDRESS attribute",
                    5);
            return;
        }
        if (!stunMessage.getStunAttributes().containsKey(String
                .valueOf(StunMessage.DATA))) {
            log.logMessage("STUN" + connectionId + ": Data Indication has no DATA attribute",
                    5);
            return;
        }

        log.logMessage("STUN" + connectionId + ": Receives Data Indication from "
                + StunMessage.parseAddress(rawData) + " to " + getLocalAddress()
                + " (" + rawData.getLength() + " bytes)" + "\n"
                + "------------ Data is from peer " + peerAddress,
                5);

        // Extract DATA attribute into the DataMessage
        data = stunMessage.getStunAttributes().get(String
                .valueOf(StunMessage.DATA)).getValue();
        rawData.setDescription("datagram://" + peerAddress);
        rawData.setData(data, 0, data.length);

        dispatchDatagram(new DataMessage("datagram://" + peerAddress, data, data.length), true, remoteAddress);
    }

    /**
     * Logs only indications, error responses and success responses; a request that falls through,
     * such as an Allocate Request while relayEnabled is false, is dropped silently.
     */
    private void logNonRequest(StunMessage stunMessage) {
        // Classes: 1 indication, 3 error response, 2 success response
        if (stunMessage.getStunHeader().getStunClass() == StunMessage.INDICATION) {
            log.logMessage("STUN" + connectionId + ": Receives Indication", 5);
        } else if (stunMessage.getStunHeader().getStunClass() == StunMessage.ERROR_RESPONSE) {
            log.logMessage("STUN" + connectionId + ": Message discarded (Error Response)",
                    5);
        } else if (stunMessage.getStunHeader().getStunClass() == StunMessage.SUCCESS_RESPONSE) {
            log.logMessage("STUN" + connectionId + ": Message discarded (Success Response)",
                    5);
        }
    }
}
