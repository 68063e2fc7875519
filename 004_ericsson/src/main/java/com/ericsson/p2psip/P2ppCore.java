package com.ericsson.p2psip;

import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.statemachine.P2ppTransaction;
import com.ericsson.p2psip.statemachine.P2ppTransactionTable;
import com.ericsson.p2psip.statemachine.StateContext;
import com.ericsson.p2psip.statemachine.StateMachine;
import com.ericsson.p2psip.task.BaseMessageHandler;
import com.ericsson.p2psip.task.EventDispatcher;
import com.ericsson.p2psip.task.ReceiveTask;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.OverlayData;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

// Class: P2ppCore
// Description: This class is intended for processing messages and for
// managing the client and server transactions.
public class P2ppCore implements EventDispatcher
{
	private OverlayService stack;
	private Logger logger;
	private StateMachine transactionSender = new StateMachine();
	private P2ppTransactionTable clientTransactions;
	private P2ppTransactionTable serverTransactions;
	private long transactionCounter;

	// Peer states (client / server)
	// Static
	public static final int STATE_CLIENT = 1;
	public static final int STATE_SERVER = 2;

	public P2ppCore(OverlayService stack)
	{
		this.stack = stack;
		this.logger = Logger.getLogger("P2ppCore");
		clientTransactions = new P2ppTransactionTable();
		serverTransactions = new P2ppTransactionTable();
		transactionCounter = 0;
	}

	public P2ppTransactionTable getClientTransactions()
	{
		return clientTransactions;
	}

	public P2ppTransactionTable getServerTransactions()
	{
		return serverTransactions;
	}

	/**
	 * Cancels a transaction.
	 * 
	 * @param transactionKey Identifies the transaction, which shall be cancelled
	 * @param role Is the given transaction a client (=0) or a server (other) transaction?
	 * @return True = the transaction was cancelled successfully. False = the cancelling failed.
	 */
	public boolean cancelTransaction(String transactionKey, int role)
	{
		// Only role 0 selects the client table; any other value cancels from the server table.
		if(role == 0) 
		{
			return clientTransactions.cancelTransaction(transactionKey, this);
		}
		else
		{
			return serverTransactions.cancelTransaction(transactionKey, this);
		}
	}

	/**
	 * Sends a new request. In this function is also created a client transaction
	 * and it is added to the transaction table.
	 * 
	 * @param message The P2ppMessage, that is to be sent.
	 * @param destination Destination of the request.
	 * @return SendResult, which contains also the transaction ID.
	 */
	public SendResult sendRequest(P2ppMessage message, Peer destination)
	{
		return sendRequest(message, destination, true, (byte)0);
	}

	/**
	 * Sends a new request. In this function is also created a client transaction
	 * and it is added to the transaction table.
	 * 
	 * @param message The P2ppMessage, that is to be sent.
	 * @param destination Destination of the request.
	 * @param statefulness whether the response statistics are recorded for the transaction.
	 * @return SendResult, which contains also the transaction ID.
	 */
	public SendResult sendRequest(P2ppMessage message, Peer destination, boolean statefulness)
	{
		return sendRequest(message, destination, statefulness, (byte)0);
	}

	/**
	 * Sends a new request. In this function is also created a client transaction
	 * and it is added to the transaction table.
	 * 
	 * @param message The P2ppMessage, that is to be sent.
	 * @param destination Destination of the request.
	 * @param statefulness whether the response statistics are recorded for the transaction.
	 * @param doDetectTransactionIdCollision passed on to the new transaction.
	 * @return SendResult, which contains also the transaction ID.
	 */
	public SendResult sendRequest(P2ppMessage message, Peer destination, boolean statefulness, byte doDetectTransactionIdCollision)
	{
		logger.log("Entering P2ppCore.sendRequest( ).", 6);

		// Create a state-context for the transaction
		StateContext context = new StateContext(logger);

		// Create a new P2ppTransaction
		P2ppTransaction t  = new P2ppTransaction(0, destination, this, message.commonHeader.requestType(), statefulness, doDetectTransactionIdCollision);

		// The key is taken from the message before the Crawler branch may change the
		// transaction-ID, so for Crawler requests the stored key can differ from the ID that is
		// sent.
		t.updateTransactionKey(message);

		// Crawler request: if the message already carries a transaction-ID
		// (forwarded request), it is kept. Otherwise bit 42 of the
		// transaction-ID is set from the crawl direction.
		if (message.commonHeader.requestType() == 17)
		{
			if (message.commonHeader.transactionId() != 0)
			{
				logger.log("P2ppCore.sendRequest( ): The transaction ID of the forwarded Crawler request is not modified.", 5);
				t.setTransactionId(message.commonHeader.transactionId());
			}
			else
			{
				// Only a fresh Crawler request gets the direction written into bit 42; a forwarded
				// one keeps its incoming transaction-ID so responses can be matched along the
				// path.
				t.setTransactionId(BitOperations.setBitInLong(t.getTransactionId(), 42L, message.crawlerData.getDirection()));
			}
		}

		// Store the transaction in the state context
		context.setTransaction(t);

		// The transaction is stored in the client table only when the state machine reports result
		// 1, so a failed send leaves no entry for a later response to match.
		int sending_result = transactionSender.process(message, context);

		int requestSuccess = 0;

		if (sending_result == 1)
		{
			clientTransactions.addTransaction(t, t.getKey(), this);
			requestSuccess = 1;
		}
		else
		{
			logger.log("P2ppCore.sendRequest( ): WARNING: Sending of the request failed.", 2);
			requestSuccess = 2;
		}

		logger.log("Exiting P2ppCore.sendRequest( ).", 6);

		// The ID is returned even when sending failed (result 2), so callers must check the
		// success code before relying on it.
		return new SendResult(requestSuccess, t.getTransactionId());
	}

	/**
	 * Sends a response.
	 * 
	 * @param message The P2ppMessage, that is to be sent.
	 * @param transactionKey The key of the server transaction corresponding to the given response.
	 * @return 1 if the response was sent, 2 otherwise.
	 */
	public int sendResponse(P2ppMessage message, String transactionKey)
	{
		if (transactionKey == null)
		{
			throw new IllegalArgumentException("P2ppCore.sendResponse( ): argument transaction key is null!");
		}

		StateContext context = new StateContext(logger);

		// Get the transaction
		P2ppTransaction transaction = serverTransactions.getTransaction(transactionKey);

		if (transaction == null)
		{
			logger.log("P2ppCore.sendResponse( ): WARNING: The transaction " + transactionKey + " was not found from the transaction " +
			"table.", 2);
			// Here could be an exception instead of a warning!
			return 2;
		}

		// The response reuses the server transaction's ID so that the requester can find its
		// client transaction by that ID and the request type.
		message.commonHeader.transactionId(transaction.getTransactionId());
		context.setTransaction(transaction);

		int sendingResult;

		sendingResult = transactionSender.process(message, context);

		int responseSuccess = 2;

		if (sendingResult == 1)
		{
			responseSuccess = 1;
		}
		else
		{
			logger.log("P2ppCore.sendResponse( ): WARNING: Sending of the response failed.", 2);
			responseSuccess = 2;
		}

		// Close the transaction if it is in state 1
		if (context.getTransaction().getState() == 1)
		{
			// The state is read after processing, so a transaction that the state machine moved to
			// state 1 is closed with reason 6 once the response is sent.
			context.getTransaction().close(6); 
		}
		
		return responseSuccess; 
	}

	/**
	 * Gets the overlay data of the local peer.
	 * 
	 * @return The overlay data.
	 */
	public OverlayData getOverlayData()
	{
		return this.stack.getOverlayData();
	}

	/**
	 * Processes a task. Only receive tasks are handled; their message is
	 * received and the message reception counters are updated.
	 */
	@Override
	public void processTask(BaseMessageHandler task){
		if (task instanceof ReceiveTask){
			ReceiveTask rt = (ReceiveTask) task;
			try{
				// All receive handling runs under the shared stack lock, so messages are processed
				// one at a time, and the reception counters are updated in the same critical
				// section.
				synchronized (stack.getLogger().getLock())
				{
					this.receive(rt.getMessage(), rt.getEndpoint(), rt.getPeerId(), rt.getConnection());
					P2ppUtils.incrementMessageReceptionCounters(rt.getMessage(), this.getStatistics(), this.stack);
				}
			}catch(Exception e){
				String peerID="n/a";
				PeerID pid = rt.getPeerId();
				if (pid != null)
					peerID = pid.toString(2);
				StackTraceElement[] st = e.getStackTrace();
				String stackTraceStr = "";
				for (int i=0;i<st.length;i++){
					StackTraceElement ste =st[i];
					stackTraceStr += ste.toString();
					if (i<st.length-1)
						stackTraceStr +=", ";
				}
				String str="P2ppCore.processTask( ): WARNING: an Exception was caught, remote peer-ID: " + peerID + ": "+e.toString() + ", " + stackTraceStr;				
				Logger.getLogger().log(str, 2);
				e.printStackTrace();

				// Any exception from receive is logged and counted under counter 35 instead of
				// being rethrown, so one bad message does not stop task processing.
				this.getStatistics().incrementCounter(35);
			}
		}
	}

	/**
	 * Receives (processes) a P2PP message.
	 * 
	 * @param message The received message as parsed P2ppMessage.
	 * @param endpoint  The IP endpoint that the message came from.
	 * @param neighbourID PeerID of the remote peer.
	 * @param conn The connection, in which the message was received. 
	 */
	public void receive(P2ppMessage message, IPEndpoint endpoint, PeerID neighbourID, P2ppIPConnection conn)
	{
		logger.log("Entering P2ppCore.receive( ).", 6);

		message.setSourceIP(endpoint);

		// Request type 27 marks an ACK; it is routed separately even though it is flagged as a
		// request.
		if (message.isRequest() == true && message.commonHeader.requestType() != 27)
		{
			receiveRequest(message, endpoint, neighbourID, conn);
		}
		else if (message.isRequest() == true && message.commonHeader.requestType() == 27)
		{
			receiveAck(message);
		}
		else // message.isRequest() == false
		{
			receiveResponseOrResponseAck(message, conn);
		}

		logger.log("Exiting P2ppCore.receive( ).", 6);
	}

	/**
	 * Update Success Response type of statistics.
	 * 
	 * @param transaction The client transaction of the response.
	 * @param message The received response.
	 * @param responseCode The response code of the response.
	 */
	private void recordResponseStatistics(P2ppTransaction transaction, P2ppMessage message, int responseCode)
	{
		// Compute the messagetime; the response has been received
		long endTime = Clock.now();

		long startTime = transaction.getTimestamp();

		// Elapsed time is measured from the transaction timestamp to the moment of reception.
		long messageTime = endTime - startTime;

		if(transaction.isStateful())
		{
			// Update the statistics
			getStatistics().recordResponseTime((int) messageTime, message.commonHeader.requestType(), message.commonHeader.responseCode(), getConfig());

			// Hop count is computed from the TTL field in the response header
			int defaultTTL = 32;
			int ttl = message.commonHeader.ttl();
			// Hop count assumes an initial TTL of 32; for example, a response arriving with TTL 30
			// gives 32 - 30 + 1 = 3 hops.
			int hopCount = defaultTTL - ttl + 1;

			// Updates the responder's statistics
			getStatistics().recordHopCount(hopCount, message.commonHeader.requestType(), responseCode, getConfig());			

			if(responseCode != 200)
			{
				getStatistics().incrementResponseTypeCounter(message.commonHeader.requestType(), responseCode);
			}
			
			short method = message.getCommonHeader().getRequestType();
			
			if(message.getIsRedirRelated() && method == 10)
			{
				getStatistics().addCounterSample(31, (int)messageTime);
			}
			
		}
		
		 // Request latency is recorded for every response, including those of stateless
		 // transactions that skip the other statistics.
		 getStatistics().recordRequestLatency((int) messageTime, message.commonHeader.requestType());
	}

	/**
	 * Receive a response or a response ACK.
	 * 
	 * @param message The received message.
	 * @param conn The connection, in which the message was received.
	 */
	private void receiveResponseOrResponseAck(P2ppMessage message, P2ppIPConnection conn)
	{
		short responseCode = message.commonHeader.responseCode();

		logger.log("P2ppCore.receiveResponseOrResponseAck( ): A " + responseCode + " " + P2ppUtils.getRespReasonPhrase(responseCode) + " response (" + message.commonHeader.requestType() + ") was received.", 5);

		// Responses are matched by their transaction-ID together with the request type; only the
		// client table is searched.
		String transactionKey = P2ppTransaction.makeKey(message.commonHeader.transactionId(), message.commonHeader.requestType());
		P2ppTransaction t = clientTransactions.getTransaction(transactionKey);

		if (t == null)
		{
			// In simulation mode an unmatched response is dropped without a warning.
			if (!(getConfig().isSimulation()))
			{
				logger.log("P2ppCore.receiveResponseOrResponseAck( ): WARNING: The transaction " + transactionKey + " was not found from the " + "transaction table. Message: "+message.getRequestTypeAsStr() + " " + message.getReqOrRespString(), 2);
			}
		}
		else
		{
			if (t.getRole() == 0)
			{
				// A client transaction
				logger.log("P2ppCore.receiveResponseOrResponseAck( ): A client transaction.", 6);

				//Update the statistics and increase the response type counter if it is not 200
				recordResponseStatistics(t, message, responseCode);				
			}
			else
			{
				logger.log("P2ppCore.receiveResponseOrResponseAck( ): A server transaction.", 6);
			}

			// Set the reference for the state machine context
			StateContext context = new StateContext(logger);
			context.setTransaction(t);

			transactionSender.process(message, context);

			// The transaction is closed only if the state machine left it in state 1, and the
			// stack is still notified afterwards.
			if (context.getTransaction().getState() == 1)
			{
				context.getTransaction().close(1);
			}

			stack.receiveResponse(message, context.getTransaction(), conn);
		}
	}

	/**
	 * Receive a request message.
	 * 
	 * @param message The received message.
	 * @param endpoint The IP endpoint that the message came from.
	 * @param neighbourID PeerID of the remote peer.
	 * @param conn The connection, in which the message was received. 
	 */
	private void receiveRequest(P2ppMessage message, IPEndpoint endpoint, PeerID neighbourID, P2ppIPConnection conn)
	{
		// Check the neighbor ID
		if (neighbourID == null)
		{
			// These details only enrich the exception text; failures while reading them are
			// ignored so that the IllegalArgumentException is still thrown.
			int port = -1;
			String srcIp="null";
			String pearIp="null";
			
			try{
				port=conn.getSocket().getLocalPort();
				srcIp=message.getSourceIP().getIpAddress();
				pearIp=conn.getSocket().getLocalAddress();
			}catch(Exception e){
				;
			}
			
			throw new IllegalArgumentException("P2ppCore.receiveRequest( ): neighborID is NULL! Message: "+
					message.getRequestTypeAsStr() + " " + message.getReqOrRespString()+", TTL: " + message.commonHeader.ttl()+", local port: "+port+", src IP: "+srcIp+", my IP: "+pearIp);
		}

		// Logging..,
		String messageName = P2ppUtils.getMessageName(message.commonHeader.requestType());
		logger.log("P2ppCore.receiveRequest( ): A " + messageName + " request was received.", 5);

		// Context
		StateContext context = new StateContext(logger);

		Peer neighbor = new Peer(neighbourID, endpoint);

		// server-context
		P2ppTransaction transaction = new P2ppTransaction(1, neighbor, this, message.commonHeader.requestType(), message.commonHeader.transactionId(), false);

		// Search for the possible duplicate transaction
		P2ppTransaction t = serverTransactions.getTransaction(transaction.getKey());

		// Request-retransmission
		if (t != null)
		{
			// The string comparison uses ==, so it depends on both strings being the same
			// instance.
			if(endpoint.getTransport() == "tcp") 
			{
				logger.log("P2ppCore.receiveRequest( ): WARNING: The transaction " + transaction.getKey() + " already exists in the serverTransactionTable.", 2);
			}
			else 
			{
				//the incoming mesage is a retransmission
				logger.debug("P2ppCore.receiveRequest( ): The request is a retransmission.");

				// A retransmitted request is processed against the existing transaction so that
				// the state machine can repeat its earlier handling; it is not passed to the stack
				// again.
				context.setTransaction(t);

				transactionSender.process(message, context);
			}
		}
		else
		{
			context.setTransaction(transaction);

			// Pass the message to the StateMachine.
			transactionSender.process(message, context);

			// Store the transaction to the P2ppTransactionTable
			serverTransactions.addTransaction(transaction, transaction.getKey(), this);

			// If the message does not contain the sender's peer-ID, throw an exception
			if ((message.peerInfos == null) || (message.peerInfos.isEmpty()) == true)
			{
				throw new RuntimeException("P2ppCore.receive( ): WARNING: The message does not contain the sender's peer-ID!");
			}

			// Pass the message to the stack
			stack.receiveRequest(message, transaction, neighbor, conn);
		}
	}

	private void receiveAck(P2ppMessage message)
	{
		logger.debug("P2ppCore.receive(ack): An ACK was received to a " + P2ppUtils.getMessageName(message.commonHeader.responseCode()) + " message.");

		// In an ACK the response-code field carries the acknowledged request type, which is why it
		// is used to build the key.
		String transactionKey = P2ppTransaction.makeKey(message.commonHeader.transactionId(), message.commonHeader.responseCode());

		P2ppTransaction t = null;

		// A value of 0 means the ACK acknowledges a request, so the transaction is looked up among
		// the client transactions.
		if (message.getAckData().getReqOrResp() == 0)
		{
			t = clientTransactions.getTransaction(transactionKey);
			logger.debug("P2ppCore.receive(ack): An ACK was received to a " + P2ppUtils.getMessageName(message.commonHeader.responseCode()) + " request.");
		}
		else
		{
			t = serverTransactions.getTransaction(transactionKey);
			logger.debug("P2ppCore.receive(ack): An ACK was received to a " + P2ppUtils.getMessageName(message.commonHeader.responseCode()) + " response.");
		}

		if (t == null)
		{
			if (!(getConfig().isSimulation()))
			{
				logger.warn("P2ppCore.receive(ack): WARNING: The transaction " + transactionKey + " was not found from the transaction " + "table.");
			}
		}
		else
		{
			// Set the reference for the state-machine
			StateContext context = new StateContext(logger);

			// For session context
			context.setTransaction(t);

			transactionSender.process(message, context);

			if (t.getState() == 1)
			{
				context.getTransaction().close(0);
			}
		}
	}

	public void connectionClosed(PeerID key, boolean oldWay)
	{
		logger.log("Entering method P2ppCore.connectionClosed( ).", 5);

		stack.connectionClosed(key, oldWay);

		logger.log("Exiting method P2ppCore.connectionClosed( ).", 5);
	}

	public Logger getLogger()
	{
		return this.logger;
	}

	public void passToStack(P2ppMessage message)
	{
		this.stack.handleMessage(message);
	}

	public void forwardRequest(P2ppMessage message, boolean forwardFromMyPeer, String transactionKey, Peer source){
		this.stack.forwardRequest(message.commonHeader.requestType(), forwardFromMyPeer, transactionKey, source, message);
	}

	public void forwardResponse(P2ppMessage message, boolean forwardFromMyPeer, String transactionKey, Peer source){
		this.stack.forwardResponse(message.commonHeader.requestType(), forwardFromMyPeer, transactionKey,  source, message);
	}

	public void forwardMessage(P2ppMessage message, boolean forwardFromMyPeer, String transactionKey, Peer source){
		this.stack.forwardMessage(message, forwardFromMyPeer, transactionKey, source);
	}

	public void forwardByTransaction(P2ppMessage message, boolean forwardFromMyPeer, String transactionKey, Peer source){
		this.stack.forwardByTransaction(message, forwardFromMyPeer, transactionKey,  source);
	}

	public OverlayService getStack()
	{
		return this.stack;
	}

	public Peer getLocalPeer()
	{
		return stack.getLogger().getLocalPeer();
	}

	public ConfigData getConfig()
	{
		return (this.stack.getLogger().getConfig());
	}

	public Lock getLock()
	{
		return stack.getLogger().getLock();
	}

	public CrawlerListener getStatistics()
	{
		return stack.getLogger().getStatistics();
	}

	public ConnectionManager getSessionManager()
	{
		return stack.getLogger().getSessionManager();
	}

	public long getTransactionCounter()
	{
		return transactionCounter;
	}

	/**
	 * Increments transaction counter. Should always be used to increase the transaction counter value.
	 */
	public void incrementTransactionCounter()
	{
		// This is not synchronized; callers are expected to hold the shared lock.
		transactionCounter++;
	}
}
