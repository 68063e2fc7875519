/*
 * Routes P2PP protocol messages between the connection layer and a DHT algorithm, tracking each
 * exchange as a transaction in a client table (requests this peer sent) or a server table
 * (requests it received). Outgoing requests get a new client transaction that is run through the
 * shared transaction state machine and stored only if the send succeeded. Outgoing responses reuse
 * the stored server transaction. Incoming messages come in as receive tasks and are handled under
 * the DHT data lock, split into requests, ACKs and responses, applied to the state machine and
 * then handed to the DHT. Configuration, measurement data, the lock and the connection manager are
 * all taken from the DHT's data object.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.bagoftasks.ITaskProcessor;
import com.ericsson.p2psip.bagoftasks.P2ppReceiveTask;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppth.P2ppThStateContext;
import com.ericsson.p2psip.p2ppth.P2ppThStateMachine;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.p2ppth.P2ppTransactionTable;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

/**
 * Acts as a task processor so received messages can be queued as tasks and handled one at a time
 * under the DHT lock.
 */
public class P2ppCore implements ITaskProcessor {

    /**
     * Result code placed in SendResult and returned by sendResponse; it equals the value the state
     * machine's apply returns on success.
     */
    public static final int SUCCESS = 1;

    /**
     * Result code for a failed send; sendResponse also returns this value when the transaction key
     * is unknown.
     */
    public static final int SEND_FAILED = 2;

    /**
     * One state machine serves every transaction; each call gets a fresh context that carries the
     * transaction being driven.
     */
    private P2ppThStateMachine stateMachine;

    /**
     * Holds type 0 transactions created by sendRequest, looked up when a response or ACK to our
     * request arrives.
     */
    private P2ppTransactionTable clientTransactionTable;

    /**
     * Holds type 1 transactions created by receiveRequest, looked up by sendResponse, by
     * retransmitted requests and by ACKs to our responses.
     */
    private P2ppTransactionTable serverTransactionTable;

    // The DHT algorithm specific
    // class.
    private DHTAlgorithm dht;

    private P2pSipLogger logger;

    /**
     * Starts at 0 and grows by one on each incrementTransIDGenCounter call; this class reads it
     * only through its getter.
     */
    private long transIDGenCounter;

    public P2ppCore(DHTAlgorithm dht) {
        this.stateMachine = new P2ppThStateMachine();
        this.dht = dht;

        this.logger = P2pSipLogger.getInstance("P2ppCore");
        this.clientTransactionTable = new P2ppTransactionTable();
        this.serverTransactionTable = new P2ppTransactionTable();
        this.transIDGenCounter = 0L;
    }

    public P2ppTransactionTable getClientTransactionTable() {
        return this.clientTransactionTable;
    }

    public P2ppTransactionTable getServerTransactionTable() {
        return this.serverTransactionTable;
    }

    /**
     * A type of 0 selects the client table; any other value selects the server table.
     */
    public boolean removeTransaction(String transactionKey, int type) {
        if (type == 0)
            return this.clientTransactionTable.remove(transactionKey, this);
        return this.serverTransactionTable.remove(transactionKey, this);
    }

    public SendResult sendRequest(P2ppMessage request, Peer destination) {
        // Default is local = TRUE.
        return sendRequest(request, destination, true, (byte) 0);
    }

    /**
     * Same as the four-argument form with a timeout factor of 0.
     */
    public SendResult sendRequest(P2ppMessage request, Peer destination,
            boolean local) {
        return sendRequest(request, destination, local, (byte) 0);
    }

    /**
     * Creates a client transaction (type 0) for the request and lets the state machine send it.
     * The returned SendResult always carries the transaction's ID, even when sending failed and
     * nothing was stored.
     */
    public SendResult sendRequest(P2ppMessage request, Peer destination,
            boolean local, byte timeout_factor) {
        this.logger.log("Entering P2ppCore.sendRequest( ).", 6);
        P2ppThStateContext context = new P2ppThStateContext(this.logger);
        // Add transaction to transaction table. Key has to be client-based...
        P2ppTransaction transaction = new P2ppTransaction(0, destination, this,
                request.commonHeader.requestType(), local, timeout_factor);
        transaction.setServerSideTransactionKey(request);
        // NON-STANDARD CODE BEGINS:
        if (request.commonHeader.requestType() == P2ppConstants.CRAWLER) {
            // A crawler request that already has a nonzero ID is being forwarded and keeps its ID,
            // so all hops share it. A request with ID 0 is new: it keeps the ID the transaction
            // generated, but bit 42 is set from the crawler direction.
            if (request.commonHeader.transactionId() != 0L) {
                // The transaction ID of a forwarded crawler request is not
                // reset!
                this.logger
                        .log(
                                "P2ppCore.sendRequest( ): The transaction ID of the forwarded Crawler request is not modified.",
                                5);
                transaction.setTransactionId(request.commonHeader
                        .transactionId());
            } else
                transaction.setTransactionId(BitOperations
                        .setBitInLong(
                                transaction.getTransactionId(),
                                42L,
                                request.crawlerData.getDirection()));
        }
        // NON-STANDARD CODE ENDS.
        context.transaction(transaction);
        // The transaction is added to the client table only when apply returns 1. A failed send
        // therefore leaves no entry, and a later response to it is reported as not found.
        int ret = this.stateMachine.apply(request, context);
        if (ret == 1) {
            this.clientTransactionTable.add(transaction, transaction
                    .getTransactionKey(), this);
            ret = SUCCESS;
        } else {
            this.logger.log(
                    "P2ppCore.sendRequest( ): WARNING: Sending of the "
                            + "request failed.", 2);
            ret = SEND_FAILED;
        }
        this.logger.log("Exiting P2ppCore.sendRequest( ).", 6);
        return new SendResult(ret, transaction.getTransactionId());
    }

    /**
     * Sends a response on an existing server transaction. A null key throws. An unknown key logs a
     * warning and returns 2 without sending anything.
     */
    public int sendResponse(P2ppMessage response, String transactionKey) {
        if (transactionKey == null) {
            throw new IllegalArgumentException(
                    "P2ppCore.sendResponse( ): argument transaction key is null!");
        }
        P2ppThStateContext context = new P2ppThStateContext(this.logger);
        P2ppTransaction transaction = this.serverTransactionTable
                .get(transactionKey);
        if (transaction == null) {
            this.logger.log(
                    "P2ppCore.sendResponse( ): WARNING: The transaction "
                            + transactionKey
                            + " was not found from the transaction "
                            + "table.", 2);
            return 2;
        }
        // The response's transaction ID is overwritten with the server transaction's ID. The
        // requester finds its client transaction from this ID and the request type.
        response.commonHeader.transactionId(transaction.getTransactionId());
        context.transaction(transaction);
        int ret = 1;
        int sendRet = this.stateMachine.apply(response, context);
        if (sendRet != SUCCESS) {
            this.logger.log("P2ppCore.sendResponse( ): WARNING: "
                    + "Sending of the response failed.", 2);
            ret = SEND_FAILED;
        }
        // The state check runs even when the send failed. A transaction left in state 1 is closed
        // here with code 6. The receive paths use codes 1 and 0 for the same check.
        if (context.transaction().state() == 1) {
            context.transaction().close(6);
        }
        return ret;
    }

    public OverlayData getOverlayData() {
        return this.dht.getOverlayData();
    }

    /**
     * Tasks that are not P2ppReceiveTask are ignored silently.
     */
    public void processTask(Task task) {
        if (!(task instanceof P2ppReceiveTask)) {
            return;
        }
        P2ppReceiveTask pt = (P2ppReceiveTask) task;
        try {
            // Holding the DHT data lock serialises message handling with any other code that
            // synchronises on it. The reception counters are updated only if receive returns
            // normally.
            synchronized (this.dht.getData().getLock()) {
                receive(pt.getMessage(), pt.getIPEndpoint(), pt.getPeerID(),
                        pt.getConnection());
                P2ppUtils.incrementMessageReceptionCounters(pt.getMessage(),
                        getMeasurementData(), this.dht);
            }
        } catch (Exception e) {
            // Any exception is caught here and not rethrown, so one bad message does not stop task
            // processing. It is logged with the remote peer ID ("n/a" if none) and the whole stack
            // trace joined with ", ", and counter 35 is incremented.
            String remotePeerStr = "n/a";
            PeerID remotePeerID = pt.getPeerID();
            if (remotePeerID != null) {
                remotePeerStr = remotePeerID.toString(2);
            }
            StackTraceElement[] stes = e.getStackTrace();
            String info = "";
            for (int i = 0; i < stes.length; i++) {
                StackTraceElement ste = stes[i];
                info = info + ste.toString();
                if (i < stes.length - 1)
                    info = info + ", ";
            }
            P2pSipLogger.getInstance().log(
                    "P2ppCore.processTask( ): WARNING: an Exception was caught, "
                            + "remote peer-ID: " + remotePeerStr + ": "
                            + e.toString() + ", " + info, 2);
            e.printStackTrace();
            getMeasurementData().incrementCounter(35);
        }
    }

    /**
     * Records the source endpoint on the message before dispatching, because receiveRequest reads
     * it back through getSourceIP.
     */
    public void receive(P2ppMessage msg, IPEndpoint ipe, PeerID neighborID,
            P2ppIPConnection conn) {
        this.logger.log("Entering P2ppCore.receive( ).", 6);
        msg.setSourceIP(ipe);

        // Non-ACK requests start or repeat a server transaction, ACK requests acknowledge a
        // message, and anything that is not a request goes to the response path.
        if ((msg.isRequest()) && (msg.commonHeader.requestType() != P2ppConstants.ACK))
            receiveRequest(msg, ipe, neighborID, conn);
        else if ((msg.isRequest())
                && (msg.commonHeader.requestType() == P2ppConstants.ACK)) {
            receiveAck(msg);
        } else {
            receiveResponseOrResponseAck(msg, conn);
        }
        this.logger.log("Exiting P2ppCore.receive( ).", 6);
    }

    /**
     * The delay is the current time minus the transaction's timestamp, cast to int. Delay, hop
     * count and failure counts are recorded only for locally initiated transactions. The
     * all-client-transactions delay average is updated every time.
     */
    private void updateStatisticsOnRespReception(P2ppTransaction transaction,
            P2ppMessage msg, int respCode) {
        long recvTime = MyTimer.getTime();
        long delay = recvTime - transaction.getTimeStamp();

        if (transaction.isLocallyInitiatedTransaction()) {
            // Statistics are relative to locally initiated TA's!
            getMeasurementData()
                    .updateAvgDelayForLocallyInitiatedRequests((int) delay,
                            msg.commonHeader.requestType(),
                            msg.commonHeader.responseCode(), getConfigData());

            // The hop count assumes the request left with TTL 32 and adds one for the response's
            // own hop. For example, a response arriving with TTL 29 gives 32 - 29 + 1 = 4 hops.
            int hops = 32 - msg.commonHeader.ttl();
            hops++; // The response takes one hop to reach the target.
            getMeasurementData()
                    .updateHopCountOfLocallyInitiatedRequests(hops,
                            msg.commonHeader.requestType(), respCode,
                            getConfigData());

            if (respCode != P2ppConstants.OK)
                getMeasurementData()
                        .incrementFailedLocallyInitiatedRequests(
                                msg.commonHeader.requestType(), respCode);

            int reqType = msg.getCommonHeader().getRequestType();
            if ((msg.getIsRedirRelated()) && (reqType == P2ppConstants.LOOKUP_OBJECT)) {
                getMeasurementData().updateAverage(31, (int) delay);
            }
        }
        // Statistics relative to ALL transactions:
        getMeasurementData().updateAvgDelayForAllClientTransactions(
                (int) delay, msg.commonHeader.requestType());
    }

    /**
     * Matches a response to the client transaction whose key is built from the response's
     * transaction ID and request type.
     */
    private void receiveResponseOrResponseAck(P2ppMessage msg,
            P2ppIPConnection conn) {
        int respCode = msg.commonHeader.responseCode();

        this.logger.log("P2ppCore.receiveResponseOrResponseAck( ): A "
                + respCode + " " + P2ppUtils.getRespReasonPhrase(respCode)
                + " response (" + msg.commonHeader.requestType()
                + ") was received.", 5);

        String transKey = P2ppTransaction.createTransactionKey(
                msg.commonHeader.transactionId(), msg.commonHeader
                        .requestType());

        P2ppTransaction transaction = this.clientTransactionTable
                .get(transKey);
        // An unmatched response is dropped; the warning is skipped in simulation mode.
        if (transaction == null) {
            // Changed to reduce logging during simulations when
            // ACKs are used:
            if (!getConfigData().isSimulation()) {
                this.logger.log(
                        "P2ppCore.receiveResponseOrResponseAck( ): WARNING: "
                                + "The transaction " + transKey
                                + " was not found from the transaction "
                                + "table. Message: "
                                + msg.getRequestTypeAsStr() + " "
                                + msg.getReqOrRespString(), 2);
            }
        } else {
            // Statistics are updated only for type 0 (client) transactions.
            if (transaction.type() == 0) {
                this.logger
                        .log(
                                "P2ppCore.receiveResponseOrResponseAck( ): A client transaction.",
                                6);
                updateStatisticsOnRespReception(transaction, msg, respCode);
            } else {
                this.logger
                        .log(
                                "P2ppCore.receiveResponseOrResponseAck( ): A server transaction.",
                                6);
            }

            P2ppThStateContext context = new P2ppThStateContext(this.logger);
            context.transaction(transaction);
            this.stateMachine.apply(msg, context);

            // The DHT gets the response after the state machine runs, whether or not the
            // transaction was just closed.
            if (context.transaction().state() == 1) {
                context.transaction().close(1);
            }
            this.dht.receiveResponse(msg, context.transaction(), conn);
        }
    }

    /**
     * Handles a new or repeated incoming request. The sending neighbour's peer ID is required, and
     * a request without one throws.
     */
    private void receiveRequest(P2ppMessage msg, IPEndpoint ipe,
            PeerID neighborID, P2ppIPConnection conn) {
        if (neighborID == null) {
            int port = -1;
            String ip = "null";
            String myIP = "null";
            // The port and IP details are only for the exception text. Any failure while
            // collecting them, such as a null connection, leaves the placeholder values in place.
            try {
                port = conn.getSocketIO().getLocalPort();
                ip = msg.getSourceIP().getIpAddress();
                myIP = conn.getSocketIO().getLocalAddress();
            } catch (Exception e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "P2ppCore.receiveRequest( ): neighborID is NULL! "
                            + "Message: " + msg.getRequestTypeAsStr() + " "
                            + msg.getReqOrRespString() + ", TTL: "
                            + msg.commonHeader.ttl() + ", local port: " + port
                            + ", src IP: " + ip + ", my IP: " + myIP);
        }
        this.logger.log(
                "P2ppCore.receiveRequest( ): A "
                        + P2ppUtils
                                .getMessageName(msg.commonHeader.requestType())
                        + " request was received.", 5);
        P2ppThStateContext context = new P2ppThStateContext(this.logger);

        Peer previousHopPeer = new Peer(neighborID, ipe);
        // The new server transaction (type 1, not local) is keyed on the requester's transaction
        // ID and request type. A repeat of the same request therefore maps to the same key.
        P2ppTransaction transaction = new P2ppTransaction(1, previousHopPeer,
                this, msg.commonHeader.requestType(), msg.commonHeader
                        .transactionId(), false);
        P2ppTransaction existingTrans = this.serverTransactionTable
                .get(transaction.getTransactionKey());
        // When the key already exists, a duplicate on tcp is only logged. On other transports it
        // is treated as a retransmission and applied to the existing transaction. In both cases
        // the DHT is not notified again.
        if (existingTrans != null) {
            if (ipe.getTransport() == "tcp") {
                this.logger
                        .log(
                                "P2ppCore.receiveRequest( ): WARNING: The transaction "
                                        + transaction.getTransactionKey()
                                        + " already exists in the "
                                        + "serverTransactionTable.", 2);
            } else {
                this.logger
                        .debug("P2ppCore.receiveRequest( ): The request is a retransmission.");
                context.transaction(existingTrans);
                this.stateMachine.apply(msg, context);
            }
        } else {
            context.transaction(transaction);
            this.stateMachine.apply(msg, context);
            // The transaction is stored after the state machine has processed the request. The
            // peer-info check that follows can throw while the entry stays in the table and before
            // the DHT sees the request.
            this.serverTransactionTable.add(transaction, transaction
                    .getTransactionKey(), this);
            if ((msg.peerInfos == null) || (msg.peerInfos.isEmpty())) {
                throw new RuntimeException(
                        "P2ppCore.receive( ): WARNING: "
                                + "The message does not contain the sender's peer-ID!");
            }
            this.dht.receiveRequest(msg, transaction, previousHopPeer, conn);
        }
    }

    /**
     * The ACK's response-code field holds the type of the acknowledged message, so the key is
     * built from the transaction ID and that field.
     */
    private void receiveAck(P2ppMessage msg) {
        this.logger.debug("P2ppCore.receive(ack): An ACK was received to a "
                + P2ppUtils.getMessageName(msg.commonHeader.responseCode())
                + " message.");
        String transKey = P2ppTransaction.createTransactionKey(
                msg.commonHeader.transactionId(), msg.commonHeader
                        .responseCode());
        P2ppTransaction transaction = null;
        byte reqOrResp = msg.getAckData().getReqOrResp();
        // A reqOrResp of 0 means the ACK answers a request this peer sent, found in the client
        // table. Any other value means it answers one of our responses, found in the server table.
        if (reqOrResp == 0) {
            transaction = this.clientTransactionTable.get(transKey);
            this.logger
                    .debug("P2ppCore.receive(ack): An ACK was received to a "
                            + P2ppUtils.getMessageName(msg.commonHeader
                                    .responseCode()) + " request.");
        } else {
            transaction = this.serverTransactionTable.get(transKey);
            this.logger
                    .debug("P2ppCore.receive(ack): An ACK was received to a "
                            + P2ppUtils.getMessageName(msg.commonHeader
                                    .responseCode()) + " response.");
        }
        if (transaction == null) {
            // Changed to reduce logging during simulations when
            // ACKs are used:
            if (!getConfigData().isSimulation()) {
                this.logger.warning("P2ppCore.receive(ack): WARNING: "
                        + "The transaction " + transKey
                        + " was not found from the transaction " + "table.");
            }
        } else {
            P2ppThStateContext context = new P2ppThStateContext(this.logger);
            context.transaction(transaction);
            this.stateMachine.apply(msg, context);

            // A transaction left in state 1 after the ACK is closed with code 0.
            if (transaction.state() == 1)
                context.transaction().close(0);
        }
    }

    /**
     * A closed connection only removes the peer from the DHT; the transaction tables are not
     * touched here.
     */
    public void connectionClosed(PeerID pid, boolean isFailure) {
        this.logger
                .log("Entering method P2ppCore.connectionClosed( ).", 5);
        this.dht.removePeer(pid, isFailure);
        this.logger.log("Exiting method P2ppCore.connectionClosed( ).", 5);
    }

    public P2pSipLogger getLogger() {
        return this.logger;
    }

    public void lookupResponseReceived(P2ppMessage lookupResp) {
        this.dht.lookupResponseReceived(lookupResp);
    }

    /**
     * These callbacks pass timeouts and send outcomes on to the DHT; the two timeout forms also
     * pass the request type read from the header.
     */
    public void timeoutSinceNoAck(P2ppMessage request,
            boolean locallyGenerated, String transactionKey,
            Peer remotePeer) {
        this.dht.timeoutSinceNoAck(request.commonHeader.requestType(),
                locallyGenerated, transactionKey, remotePeer,
                request);
    }

    public void transactionTimedOut(P2ppMessage request,
            boolean locallyGenerated, String transactionKey,
            Peer remotePeer) {
        this.dht.transactionTimedOut(request.commonHeader.requestType(),
                locallyGenerated, transactionKey, remotePeer,
                request);
    }

    public void sendErrorOccurred(P2ppMessage message, boolean locallyGenerated,
            String transactionKey, Peer remotePeer) {
        this.dht.receiveSendError(message, locallyGenerated, transactionKey,
                remotePeer);
    }

    public void sendingOfRequestSucceeded(P2ppMessage message, boolean locallyGenerated,
            String transactionKey, Peer remotePeer) {
        this.dht.sendingOfRequestSucceeded(message, locallyGenerated, transactionKey,
                remotePeer);
    }

    public DHTAlgorithm getDHT() {
        return this.dht;
    }

    public Peer getLocalPeerData() {
        return this.dht.getData().getLocalPeerData();
    }

    public ConfigData getConfigData() {
        return this.dht.getData().getConfigData();
    }

    /**
     * This is the same lock that processTask synchronises on.
     */
    public Lock getLock() {
        return this.dht.getData().getLock();
    }

    public MeasurementData getMeasurementData() {
        return this.dht.getData().getMeasurementData();
    }

    public ConnectionManager getConnectionManager() {
        return this.dht.getData().getConnectionManager();
    }

    public long getTransIDGenCounter() {
        return this.transIDGenCounter;
    }

    public void incrementTransIDGenCounter() {
        this.transIDGenCounter += 1L;
    }
}
