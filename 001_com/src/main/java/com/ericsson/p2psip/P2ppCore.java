package com.ericsson.p2psip;

import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.statemachine.StateMachine;
import com.ericsson.p2psip.statemachine.Transaction;
import com.ericsson.p2psip.statemachine.TransactionContext;
import com.ericsson.p2psip.statemachine.TransactionTable;
import com.ericsson.p2psip.tasks.MessageTask;
import com.ericsson.p2psip.tasks.Task;
import com.ericsson.p2psip.tasks.TaskConsumer;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.OverlayMessage;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.Placeholder;
import com.ericsson.p2psip.util.SendResult;

/**
 * This class implements the core functions for maintaining transactions.
 * It is used by the transport layer to send and receive messages, which
 * are delivered to the transactions through a state machine.
 */
public class P2ppCore implements TaskConsumer {

    /**
     * The core uses this flag to indicate a client transaction.
     */
    public static final int TYPE_CLIENT = 1;

    /**
     * The core uses this flag to indicate a server transaction.
     */
    public static final int TYPE_SERVER = 2;

    /**
     * A state machine is used by this class to deliver received messages
     * to transactions, and this attribute is the reference to the state machine.
     */
    private StateMachine stateMachine = new StateMachine();

    /**
     * A container for all client transactions.
     */
    private TransactionTable clientTransactions;

    /**
     * A container for all server transactions.
     */
    private TransactionTable serverTransactions;

    /**
     * This attribute is the reference to the TransportLayer object.
     */
    private TransportLayer stack;

    /**
     * This attribute is the reference to the Log object of the core.
     */
    private Log logger;

    /**
     * Counter of the transactions of this core.
     */
    private long transactionCount;

    /**
     * Constructor
     * @param transportLayer transportLayer
     */
    public P2ppCore(TransportLayer transportLayer) {
        stack = transportLayer;
        logger = Log.create("P2ppCore");

        clientTransactions = new TransactionTable();
        serverTransactions = new TransactionTable();
        transactionCount = 0;
    }

    /**
     * Accessor for client transaction table.
     * @return TransactionTable
     */
    public TransactionTable getClientTransactions() {
        return clientTransactions;
    }

    /**
     * Accessor for server transaction table.
     * @return TransactionTable
     */
    public TransactionTable getServerTransactions() {
        return serverTransactions;
    }

    /**
     * This method is used to remove a transaction from a table.
     * The client table is selected for role 0, the server table otherwise.
     * @param id id
     * @param role role
     * @return boolean
     */
    public boolean removeTransaction(String id, int role) {
        // Role 0 selects the client table, so the role value must match the one the transaction
        // was created with in sendRequest (0) or receiveRequest (1); any other value falls through
        // to the server table.
        if (role == 0) {
            return clientTransactions.removeTransaction(id, this);
        }
        return serverTransactions.removeTransaction(id, this);
    }

    /**
     * Sends a request, resetting the retransmission counters.
     * @param message P2PP request message.
     * @param peer contains the peer-id and the transport address of the
     * remote peer to contact.
     * @return SendResult the send result, and the transaction-id.
     */
    public SendResult sendRequest(P2ppMessage message, Peer peer) {
        // Equivalent to the three-argument form with resetReport true; the merged-request flag is
        // always 0 here.
        return sendRequest(message, peer, true, (byte) 0);
    }

    /**
     * Sends a request.
     * @param message P2PP request message.
     * @param peer contains the peer-id and the transport address of the
     * remote peer to contact.
     * @param resetReport this flag indicates if the retransmission counters
     * should be reset.
     * @return SendResult the send result, and the transaction-id.
     */
    public SendResult sendRequest(P2ppMessage message, Peer peer,
            boolean resetReport) {
        return sendRequest(message, peer, resetReport, (byte) 0);
    }

    /**
     * Sends a request by delegating it to the state machine and stores
     * the new client transaction on success.
     * @see P2ppCore#sendRequest(P2ppMessage, Peer, boolean)
     * @param message P2PP request message.
     * @param peer contains the peer-id and the transport address of the
     * remote peer to contact.
     * @param resetReport this flag indicates if the retransmission counters
     * should be reset.
     * @param mergedRequest mergedRequest
     * @return SendResult contains the send result, and the transaction-id.
     */
    public SendResult sendRequest(P2ppMessage message, Peer peer,
            boolean resetReport, byte mergedRequest) {
        logger.logMessage("Entering P2ppCore.sendRequest( ).", 6);
        
        TransactionContext context = new TransactionContext(logger);
        // Role 0 marks this as a client transaction; receiveResponse and removeTransaction rely on
        // that value to pick the client table.
        Transaction transaction = new Transaction(
                0, peer, this,
                message.header.getMethod(), resetReport, mergedRequest);
        // The key is set from the message before any transaction-ID change below, so a later
        // setTransactionId does not alter the key already taken.
        transaction.setTransactionKey(message);
        
        // Crawler requests: a forwarded request keeps its transaction ID,
        // otherwise the token is encoded into the transaction ID
        if (message.header.getMethod() == 17) {
            // A non-zero ID means the Crawler request arrived already numbered and is being
            // forwarded, so the existing ID is kept and the response can be matched by the
            // original sender.
            if (message.header.getTransactionId() != 0L) {
                logger.
                        logMessage("P2ppCore.sendRequest( ): The transaction ID of"
                        + " the forwarded Crawler request is not modified.",
                        5);
                transaction.setTransactionId(message.header.getTransactionId());
            }
            else {
                // For a new Crawler request, bit 42 of the generated ID is set from the token
                // value, so the token travels inside the ID itself.
                transaction.setTransactionId(BitUtils.setBit(
                        transaction.getTransactionId(), 
                        42L, 
                        message.token.getValue()));
            }
        }
        context.setTransaction(transaction);
        
        int sendResult;
        // The transaction is stored only when the state machine reports 1; a failed send leaves
        // nothing in the client table, but the caller still receives the ID it would have had.
        if (stateMachine.apply(message, context) == 1) {
            // insert the new transaction in the client transaction table
            clientTransactions.addTransaction(transaction, 
                    transaction.getKey(), this);
            sendResult = 1;
        }
        else {
            logger.logMessage("P2ppCore.sendRequest( ): WARNING: Sending"
                    + " of the request failed.", 2);
            sendResult = 2;
        }
        
        logger.logMessage("Exiting P2ppCore.sendRequest( ).", 6);
        return new SendResult(sendResult, transaction.getTransactionId());
    }

    /**
     * This method is invoked to send a response to a request.
     * @param message message
     * @param key key
     * @return int the send operation result
     */
    public int sendResponse(P2ppMessage message, String key) {
        // The key comes from the server transaction created in receiveRequest; a null key would
        // make the table lookup meaningless, so it is rejected outright.
        if (key == null) {
            throw new IllegalArgumentException("P2ppCore.sendResponse( ): "
                    + "argument transaction key is null!");
        }
        int sendResult = 1;
        TransactionContext context = new TransactionContext(logger);
        Transaction transaction = serverTransactions.getTransaction(key);
        if (transaction != null) {
            // answer the same transaction-id
            message.header.setTransactionId(transaction.getTransactionId());

            context.setTransaction(transaction);
            // call the state-machine to send the message
            if (stateMachine.apply(message, context) != 1) {
                logger.logMessage("P2ppCore.sendResponse( ): WARNING:"
                        + " Sending of the response failed.", 2);
                sendResult = 2;
            }
            // State 1 after applying the response means the transaction is finished, so it is
            // terminated here with reason 6; other states keep it alive, for example to await an
            // ACK.
            if (context.getTransaction().getState() == 1) {
                context.getTransaction().terminate(6);
            }
        }
        else {
            logger.logMessage("P2ppCore.sendResponse( ): WARNING: The "
                    + "transaction " + key + " was not found from the transaction "
                    + "table.", 2);
            // A response for an unknown key is not sent at all and reported as failure 2, the same
            // code as a failed send.
            sendResult = 2;
        }
        return sendResult;
    }

    /**
     * Accessor, this method returns the relay information of the transport
     * layer.
     * @return OverlayMessage
     */
    public OverlayMessage getConfig() {
        return stack.getRelayInfo();
    }
    
    /**
     * This method executes the processing of the argument task.
     * @param task task
     */
    @Override
    public void execute(Task task) {
        if (task instanceof MessageTask) {
            MessageTask msgTask = (MessageTask) task;
            try {
                Placeholder queue = stack.getStack().getQueue();
                
                // Receiving and the follow-up send run under the queue's monitor, so they do not
                // interleave with other work synchronized on the same queue.
                synchronized (queue){                 
                    receive(msgTask.getMessage(), msgTask.getPeer(), 
                            msgTask.getResources(), msgTask.getPeerInfo());
                    P2ppUtils.sendMessage(msgTask.getMessage(), 
                            getStatistics(), stack);
                }
            }
            catch (Exception ex) {
                String remotePeerId = "n/a";
                PeerID resources = msgTask.getResources();
                if (resources != null) {
                    remotePeerId = resources.toStringAt(2);
                }
                // record the exception and stack trace if exists
                StackTraceElement[] stackTraceArray = ex.getStackTrace();
                String info = "";
                StackTraceElement traceElem;
                // Joins the stack frames into one comma-separated line, for example three frames
                // give "a, b, c" with no trailing separator.
                for (int i = 0; i < stackTraceArray.length; i++) {
                    traceElem = stackTraceArray[i];
                    info = info + traceElem.toString();
                    if (i < stackTraceArray.length - 1) {
                        info = info + ", ";
                    }
                }
                // A default logger is used here rather than the core's own logger field, which
                // this local variable shadows.
                Log logger = Log.createDefault();
                logger.logMessage("P2ppCore.processTask( ): WARNING: an"
                        + " Exception was caught, remote peer-ID: " + remotePeerId
                        + ": " + ex.toString() + ", " + info, 2);
                ex.printStackTrace();
                getStatistics().recordError(35);
            }
        }
    }

    /**
     * This method dispatches a received message: requests, ACKs and
     * responses are each handled by their own method.
     * @param message message
     * @param peer source peer address, as reported by the 
     *            underlying transport stack
     * @param resources the peer-id of the sender
     * @param peerInfo peerInfo
     */
    public void receive(P2ppMessage message, IPEndpoint peer,
            PeerID resources, P2ppIPConnection peerInfo) {
        logger.logMessage("Entering P2ppCore.receive( ).", 6);
               
        message.setPeerInfo(peer);

        // Method 27 is the ACK; although it arrives flagged as a request, it must not create a
        // server transaction, so it is routed to receiveAck.
        if (message.isRequest() 
                && message.header.getMethod() != 27) {
            // This is a new request, or a request retransmission
            receiveRequest(message, peer, resources, peerInfo);
        }
        else if (message.isRequest() 
                && message.header.getMethod() == 27) {
            receiveAck(message);
        }
        else {
            receiveResponse(message, peerInfo);
        }
        
        logger.logMessage("Exiting P2ppCore.receive( ).", 6);
    }
    
    /**
     * Updates the statistics. The transaction data structure
     * and the received message are used to compute some statistics data.
     *
     * @param tr transaction
     * @param message message
     * @param responseCode response code
     */
    private void updateStatistics(Transaction tr,
            P2ppMessage message,
            int responseCode) {

        long timeSinceSend = TimerFacade.currentTime() - tr.getLastSentTime();

        if (tr.isOutbound()) {
            // statistics about the round-trip-time
            getStatistics().recordRoundTrip((int) timeSinceSend,
                    message.header.getMethod(),
                    message.header.getMessageType(),
                    getTransportInfo());
            // statistics about hop-count
            int nBackHops = 32 - message.header.getTtl();
            nBackHops++;
            getStatistics().recordHopCount(nBackHops,
                    message.header.getMethod(),
                    responseCode,
                    getTransportInfo());

            // statistics about the not successful messages
            if (responseCode != 200) {
                getStatistics().recordFailure(message.header.getMethod(),
                        responseCode);
            }

            short code = message.getHeader().getCode();
            // Only discardable messages with header code 10 record event 31, using the time since
            // the last send.
            if (message.isDiscardable() && code == 10) {
                getStatistics().recordEvent(31,
                        (int) (timeSinceSend));
            }
        }

        // statistics about the latency of the messages
        getStatistics().recordLatency((int) timeSinceSend,
                message.header.getMethod());
    }

    /**
     * This method is invoked when a response is received.
     * It first finds the local transaction using the 
     * transaction-id in the P2PP header of the incoming
     * response. 
     * @param message message
     * @param peerInfo peerInfo
     */
    private void receiveResponse(P2ppMessage message,
            P2ppIPConnection peerInfo) {
        short messageType = message.header.getMessageType();
        logger.logMessage("P2ppCore.receiveResponseOrResponseAck( ): "
                + "A " + messageType + " " + P2ppUtils.getStatusText(messageType)
                + " response (" + message.header.getMethod() + ") was "
                + "received.", 5);

        // The response-ID in the message is the same as the req-ID
        String instanceId = Transaction.buildKey(
                message.header.getTransactionId(), message.header.getMethod());
        Transaction trans = clientTransactions.getTransaction(instanceId);
        if (trans != null) {
            if (trans.getRole() == 0) {
                logger.logMessage("P2ppCore.receiveResponseOrResponseAck( ): "
                        + "A client transaction.", 6);
                
                // update statistics related to transaction
                updateStatistics(trans, message, messageType);
            }
            else {
                logger.logMessage("P2ppCore.receiveResponseOrResponseAck( ): "
                        + "A server transaction.", 6);
            }
            
            // The transaction was found
            TransactionContext context = new TransactionContext(logger);
            context.setTransaction(trans);

            // the state-machine is invoked and the state of the trn is set
            stateMachine.apply(message, context);
            // When the response leaves the transaction in state 1 it is terminated with reason 1
            // before the response is handed to the transport layer.
            if (context.getTransaction().getState() == 1) {
                context.getTransaction().terminate(1);
            }
            stack.sendResponse(message, context.getTransaction(), peerInfo);
        }
        else {
            // In simulated transport, unmatched responses are expected and not logged as warnings.
            if (!getTransportInfo().isSimuTransport()) {
                logger.
                        logMessage("P2ppCore.receiveResponseOrResponseAck( ):"
                        + " WARNING: The transaction " + instanceId
                        + " was not found from the transaction table."
                        + " Message: " + message.getMethodName() + " " + 
                        message.getType(),
                        2);
            }
        }
    }

    /**
     * This method is invoked when a new request is received.
     * A retransmitted request is delivered to its existing server transaction;
     * otherwise a new server transaction is created and stored.
     * @param message received message
     * @param peer source peer address, as reported by the 
     *         underlying transport stack
     * @param resources peer-id of the sender
     * @param peerInfo peerInfo
     */
    private void receiveRequest(P2ppMessage message, IPEndpoint peer,
            PeerID resources, P2ppIPConnection peerInfo) {
        
        // The sender's peer-ID is required to build the source Peer; without it the request is
        // refused, and the error text includes whatever endpoint data could be read, falling back
        // to -1 and "null".
        if (resources == null) {
            int port  = -1;
            String remoteAddr = "null";
            String localAddr = "null";
            try {
                port  = peerInfo.getNetworkIO().getLocalPort();
                remoteAddr = (message.getPeerInfo()).getAddress();
                localAddr = peerInfo.getNetworkIO().getLocalAddress();
            }
            catch (Exception ex) {
                // ignored, the defaults are reported
            }
            
            throw new IllegalArgumentException("P2ppCore.receiveRequest( ): "
                    + "neighborID is NULL! Message: " + message.getMethodName() 
                    + " " + message.getType() + ", TTL: " 
                    + message.header.getTtl() + ", local port: " + port
                    + ", src IP: " + remoteAddr + ", my IP: " + localAddr);
        }

        logger.logMessage("P2ppCore.receiveRequest( ): A "
                + P2ppUtils.getMessageName(message.header.getMethod())
                + " request was received.", 5);
        
        TransactionContext context = new TransactionContext(logger);
        Peer source = new Peer(resources, peer);

        // Role 1 marks a server transaction; the request's own transaction ID is reused so the key
        // matches both a retransmission and the later response.
        Transaction trans = new Transaction(1, source,
                this, message.header.getMethod(),
                message.header.getTransactionId(), false);
        // If this is a retransmission, the transaction is found in the
        // server transaction table.
        Transaction retrans;
        retrans = serverTransactions.getTransaction(trans.getKey());
        if (retrans != null) {
            // This compares by reference, so only a label that is the identical String instance as
            // the "tcp" literal takes the warning branch; any other duplicate is delivered as a
            // retransmission.
            if (peer.getLabel() == "tcp") {
                logger.logMessage("P2ppCore.receiveRequest( ): WARNING:"
                        + " The transaction " + trans.getKey() + " already"
                        + " exists in the serverTransactionTable.", 2);
            }
            else {
                // deliver the retransmission to the existing transaction
                logger.debug("P2ppCore.receiveRequest( ): The request is a"
                        + " retransmission.");
                context.setTransaction(retrans);
                stateMachine.apply(message, context);
            }
        }
        else {
            // set the transaction in the context and apply
            // the stateMachine to it.
            context.setTransaction(trans);
            // The state machine runs before the transaction is added to the table, so the new
            // transaction only becomes findable after its first state change.
            stateMachine.apply(message, context);
            // add to the server transaction table
            serverTransactions.addTransaction(trans, trans.getKey(), this);

            // This check runs after the transaction has already been stored, so a request without
            // attributes leaves its server transaction in the table when the exception is thrown.
            if (message.attributes == null || message.attributes.isEmpty()) {
                throw new RuntimeException("P2ppCore.receive( ): WARNING: The"
                        + " message does not contain the sender's peer-ID!");
            }
            stack.sendRequestTo(message, trans, source, peerInfo);

        }
    } // method receiveRequest

    /**
     * This method processes a received ACK: the acknowledged transaction
     * is looked up and the ACK is delivered to the state machine.
     * 
     * @param message message
     */
    private void receiveAck(P2ppMessage message) {
        logger.debug("P2ppCore.receive(ack): An ACK was received to a "
                + P2ppUtils.getMessageName(message.header.getMessageType()) + " message.");        
        
        // key of the original request
        String key = Transaction.buildKey(message.header.getTransactionId(),
                message.header.getMessageType());

        Transaction tr = null;

        // The trailer role decides which table owns the acknowledged transaction: 0 for an ACK to
        // our request, otherwise an ACK to our response.
        if (message.getTrailer().getRole() == 0) {
            tr = clientTransactions.getTransaction(key);
            logger.debug("P2ppCore.receive(ack): An ACK was received to"
                    + " a "
                    + P2ppUtils.getMessageName(message.header.getMessageType())
                    + " request.");
        }
        else {
            tr = serverTransactions.getTransaction(key);
            logger.debug("P2ppCore.receive(ack): An ACK was received to"
                    + " a "
                    + P2ppUtils.getMessageName(message.header.getMessageType())
                    + " response.");                
        }
        if (tr != null) {
            TransactionContext context = new TransactionContext(logger);
            context.setTransaction(tr);
            
            // machine state updated.
            stateMachine.apply(message, context);

            // An ACK that brings the transaction to state 1 ends it with reason 0.
            if (tr.getState() == 1) {
                context.getTransaction().terminate(0);
            }
        }
        else {
            if (!getTransportInfo().isSimuTransport()) {
                logger.warning("P2ppCore.receive(ack): WARNING: The"
                        + " transaction " + key
                        + " was not found from the transaction "
                        + "table.");
            }
        }
    }

    /**
     * This function is invoked when a connection is closed and it is 
     * delegated to the underlying layer.
     * @param peerID peer-id of the neighbor whose connection is closed
     * @param isPublic isPublic
     */
    public void connectionClosed(PeerID peerID, boolean isPublic) {
        logger.logMessage("Entering method P2ppCore.connectionClosed( ).",
                5);
        stack.isConnected(peerID, isPublic);
        logger.logMessage("Exiting method P2ppCore.connectionClosed( ).",
                5);
    }

    /**
     * This method returns the logger used by this class.
     * @return Log
     */
    public Log getLogger() {
        return logger;
    }

    /**
     * This method is invoked to pass a received message up to the
     * transport layer.
     * @param message message
     */
    public void deliverMessage(P2ppMessage message) {
        stack.onMessage(message);
    }

    /**
     * Notifies the transport layer about the message's method.
     * @param message message
     * @param keepAlive keepAlive
     * @param neighborID neighbor peer-id
     * @param peerInfo peerInfo
     */
    public void forwardRequest(P2ppMessage message, boolean keepAlive,
            String neighborID,
            Peer peerInfo) {
        
        stack.notifyReceived(message.header.getMethod(), keepAlive, 
                neighborID, peerInfo, message);
    }
    
    /**
     * Notifies the transport layer about the message's method.
     * @param message message
     * @param keepAlive keepAlive
     * @param neighborID neighbor peer-id
     * @param peerInfo peerInfo
     */
    public void forwardResponse(P2ppMessage message, boolean keepAlive,
            String neighborID, Peer peerInfo) {
        
        stack.notifyFailed(message.header.getMethod(), keepAlive, 
                neighborID, peerInfo, message);
    }

    /**
     * Passes a message to the transport layer's attach handling.
     * @param aMessage message
     * @param newConnection new connection
     * @param neighborID neighbor-id
     * @param infoPeer info-about peer
     */
    public void sendMessage(P2ppMessage aMessage,
            boolean newConnection,
            String neighborID,
            Peer infoPeer) {
        stack.handleAttach(aMessage, newConnection, neighborID, infoPeer);
    }

    /**
     * Passes a message directly to the transport layer.
     * @param pMessage message
     * @param forceConnection forceConnection
     * @param neighborID neighbor-id
     * @param peerInfo peerInfo
     */
    public void sendMessageDirect(P2ppMessage pMessage,
            boolean forceConnection,
            String neighborID, Peer peerInfo) {
        stack.handleResponse(pMessage, forceConnection, neighborID, peerInfo);
    }

    /**
     * This method returns the transport layer.
     * @return TransportLayer
     */
    public TransportLayer getStack() {
        return stack;
    }
    
    /**
     * This method returns the peer entry for this node.
     * @return Peer
     */
    public Peer getPeerInfo() {
        return stack.getStack().getLocalPeer();
    }
    
    /**
     * This method returns the transport info data.
     * @return ConfigData
     */
    public ConfigData getTransportInfo() {
        return stack.getStack().getConfigData();
    }
    
    /**
     * This method returns the queue where received messages are enqueued.
     * @return Placeholder
     */
    public Placeholder getQueue() {
        return stack.getStack().getQueue();
    }
    
    /**
     * This method returns the statistic collector.
     * @return NetworkConfig
     */
    public NetworkConfig getStatistics() {
        return stack.getStack().getStatistics();
    }
    
    /**
     * This method returns the status monitor component.
     * @return ConnectionManager
     */
    public ConnectionManager getStatusMonitor() {
        return stack.getStack().getStatusMonitor();
    }

    /**
     * This method returns the transaction counter.
     *
     * @return long
     */
    public long getTransactionCount() {
        return transactionCount;
    }

    /**
     * Increment the transaction counter by one.
     */
    public void incrementTransactionCount() {
        // Not atomic; concurrent callers can lose increments unless they share a lock.
        this.transactionCount = getTransactionCount() + 1;
    }
    
    
}
