/*
 * Models one P2PP request/response exchange, either as the client side that sends a request or as
 * the server side that answers one. Its transaction ID is either generated locally or taken from a
 * received message. Outgoing messages go through placeOutgoingMessageToQueue, which stamps the ID
 * and then sends inline for the simulation transport or on a SendWorker thread; both paths end in
 * sendMessage, and handleExceptionOnSend turns its failures into termination. Timers T1
 * (retransmission with doubling delay), T2, T3 and T3_B fire on timer threads, take the core lock,
 * and then close the transaction and report to the core. close cancels the timers, moves to state
 * 1 and removes the entry keyed by getTransactionKey from the core's table.
 */
package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.ConnectionNotFoundException;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppTransport;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;
import java.util.Date;

public class P2ppTransaction {
	/**
	 * Reason codes that close stores in reasonTerminated and getTerminatedReason turns into text.
	 * timerT3Fired uses TERMINATED_RESP_OR_RESP_ACK_RECEIVED to tell an expected late firing from
	 * an unexpected one.
	 */
	public static final int TERMINATED_ACK_RECEIVED = 0;
	public static final int TERMINATED_RESP_OR_RESP_ACK_RECEIVED = 1;
	public static final int TERMINATED_T2_FIRED = 2;
	public static final int TERMINATED_T3_FIRED = 3;
	public static final int TERMINATED_T3B_FIRED = 4;
	public static final int TERMINATED_SEND_ERROR = 5;
	public static final int TERMINATED_RESPONSE_SENT = 6;
	public static final int TERMINATED_CONN_CLOSED = 7;
	
	/**
	 * Values of type. The value is also written into bit 15 of a generated ID, and
	 * CLIENT_TRANSACTION decides whether placeOutgoingMessageToQueue stamps this ID on every
	 * outgoing message.
	 */
	public final static int CLIENT_TRANSACTION = 0;
	public final static int SERVER_TRANSACTION = 1;
	
	/**
	 * init sets 0 and close sets 1; the timer handlers treat 1 as terminated.
	 */
	private int state;  // State of this transaction
	private int type;   // Client/Server transaction
	private int requestType;  // This is the request type handled within this transaction, i.e. the request type of its transaction ID!
	private P2ppCore core;  // Transaction-user associated with this transaction
	private long transactionId;  // Transaction ID
	private int numberOfRetransmissions;   // Number of retransmissions of the request when no response is received within T1
	/**
	 * Set only through setMsgToBeRetransmitted, so it stays null until then. The timer handlers
	 * also pass it to the core when reporting timeouts.
	 */
	private P2ppMessage message;   // Message that has been sent that could be retransmitted
	/**
	 * timer3 is shared by setTimerT3 and setTimerT3_B, so stopTimerT3 and close cancel whichever
	 * of the two was scheduled last.
	 */
	private MyTimerTask timer1;   // Retransmission timer (client/server side)
	private MyTimerTask timer2;
	private MyTimerTask timer3;
	private boolean locallyGeneratedTransaction;  // "true" if this transaction was initiated from the local P2PP service.
	private Peer remotePeer; // The IP and port address of the remote peer that the request is sent to.
	private String otherSidesTransactionKey;
	/**
	 * Stays -1 until a client message is placed. Each client send, including each retransmission,
	 * overwrites it with the current time.
	 */
	private long timeStamp;  // Time the request was sent
	/**
	 * Delays in ms, read from configuration once in init; timerT0Value is the base of the T1
	 * back-off in timerT1Fired.
	 */
	private int timerT3_BValue;
	private int timerT0Value;
	private int timerT1Value;
	/**
	 * Has one slot per branch, sized by bubbleStormSplitFactor. The array itself is handed out by
	 * getResponseCodesFromClientBranches for callers to fill.
	 */
	private int [] responseCodesFromClientBranches;
	private int numberOfPendingBranches;
	private boolean sendResponseAck;
	private int reasonTerminated;
	private boolean reqReceivedOnServerPort;
	/**
	 * Set after any send that throws nothing, which makes the CRAWLER success report in
	 * sendMessage happen at most once per transaction.
	 */
	private boolean sendSucceeded;

	// Constructor that generates the transaction ID.
	public P2ppTransaction(int pType, Peer pRemotePeer, P2ppCore pCore, int pRequestType, boolean pLocallyGenTransaction, byte pErrorPingID) {
		// The ID is generated before init runs, so for every type except 24 the core's ID counter
		// advances as soon as this constructor is called.
		transactionId = P2ppTransaction.generateTransactionID(pRequestType, pType, pErrorPingID, pCore.getConfigData().getLocalIP(), pCore);
		init(pType, pRemotePeer, pCore, pRequestType, pLocallyGenTransaction);
	}
	
	/**
	 * Shared by both constructors. It reads the timer values and the split factor from
	 * configuration on each construction, and counts locally initiated transactions per request
	 * type in the measurement data.
	 */
	private void init(int pType, Peer pRemotePeer, P2ppCore pCore, int pRequestType, boolean pLocallyGenTransaction) {
		state = 0;
		type = pType;
		core = pCore;
		remotePeer = pRemotePeer;
		timer1 = null;
		timer2 = null;
		timer3 = null;
		sendResponseAck = false;
		reqReceivedOnServerPort = false;
		sendSucceeded = false;
		requestType = pRequestType;
		numberOfRetransmissions = 0;
		locallyGeneratedTransaction = pLocallyGenTransaction;
		if (locallyGeneratedTransaction) {
			core.getMeasurementData().incrementLocallyInitiatedTransactions(pRequestType);
		}
		ConfigData cfgData = core.getConfigData();
		otherSidesTransactionKey = null;
		// -1 means nothing has been sent yet. reasonTerminated -1 reads as "unknown" in
		// getTerminatedReason until close stores a real reason.
		timeStamp = -1;
		timerT3_BValue = cfgData.getIntProperty("p2ppTimerT3_B");
		timerT0Value = cfgData.getIntProperty("p2ppTimerT0");
		int splitFactor = cfgData.getIntProperty("bubbleStormSplitFactor");
		responseCodesFromClientBranches = new int[splitFactor];
		numberOfPendingBranches = 0;
		reasonTerminated = -1;
	}
	
	// Constructor for a transaction where the transaction ID is already set, i.e. for a received message
	public P2ppTransaction(int pType, Peer pRemotePeer, P2ppCore pCore, int pRequestType, long pTransactionID, boolean pLocallyGenTransaction) {
		transactionId = pTransactionID;
		init(pType, pRemotePeer, pCore, pRequestType, pLocallyGenTransaction);
	}
	
	/*
	 * Generates a transaction ID. A 32-bit row is built from the following fields:
	 * 0-9: Counter (local), or the error ping ID for request type 24
	 * 10-14: Request type
	 * 15: Client/Server transaction
	 * 16-31: Two bytes of the local IPv4 address
	 * The row is merged with four bytes of the current time.
	 */
	public static long generateTransactionID(int pRequestType, int pTransactionType, byte pErrorPingID, IPEndpoint pLocalIP, P2ppCore pCore)
	{
		long n = 0;
		int tmpByte = 0;
		
		// For this request type the error ping ID is used instead of the counter
		if (pRequestType == 24)
		{
			// The error ping ID is placed in bits 0-9 here, and the core counter is neither read
			// nor advanced on this path.
			tmpByte = BitOperations.setBitsInInt(tmpByte, 0, 10, pErrorPingID);
		}
		else
		{
		
			// Counter (0-9)
			long counter = pCore.getTransIDGenCounter();
			// The cast applies before %, so the counter is first truncated to int and then
			// reduced: a counter of 1500 gives 476, and the field repeats every 1024 transactions.
			int tmp = (int) counter % 1024;
			tmpByte = BitOperations.setBitsInInt(tmpByte, 0, 10, tmp);
			
			// Increment transaction ID number counter
			pCore.incrementTransIDGenCounter();
		}
		
		// Request type (10-14)
		byte requestTypeB = BitOperations.getBitsInIntAsByte(pRequestType, 0, 5);
		// Only the low 5 bits of the request type are kept, so types 3 and 35 would produce the
		// same field value.
		tmpByte = BitOperations.setBitsInInt(tmpByte, 10, 5, requestTypeB);
		
		// Client/Server transaction
		tmpByte = BitOperations.setBitInInt(tmpByte, 15, pTransactionType);
		
		// Local IP address (16-31)
		byte [] ipBites = IPEndpoint.ipStrToBytes(pLocalIP.getIpAddress());
		// Index 1 of the array from ipStrToBytes fills bits 16-23 and index 0 fills bits 24-31; no
		// other address bytes take part.
		tmpByte = BitOperations.setBitsInInt(tmpByte, 16, 8, ipBites[1]);
		tmpByte = BitOperations.setBitsInInt(tmpByte, 24, 8, ipBites[0]);

		// Time
		long time = MyTimer.getTime();
		// The four bytes of the 32-bit row become the first four arguments of mergeBytesToLong,
		// and elements 4 to 7 of the split time become the last four. Two IDs built from identical
		// fields therefore still differ when those time bytes differ.
		byte [] longAdvanced = BitOperations.splitLongToBytes(time);
		byte [] intTmp = BitOperations.splitIntToBytes(tmpByte);
		n = BitOperations.mergeBytesToLong(intTmp[0], intTmp[1], intTmp[2], intTmp[3],
				longAdvanced[4], longAdvanced[5], longAdvanced[6], longAdvanced[7]);

		return n;
	}
	
	// Returns the state of this P2P Protocol Transaction
	public int state() {
		return state;
	}

	public void setState(int pState) {
		// Every state change is logged at level 5 with its readable name.
		core.getLogger().log("P2ppTransaction.setState( ): Switching to state " + P2ppThStateId.stateName(pState), 5);
		state = pState;
	}
	
	public void setTransactionId(long pTransactionId) {
		transactionId = pTransactionId;
	}
	
	public void setServerSideTransactionKey(P2ppMessage pRequest) {
		// The key of the received request (its ID plus request name) is passed to the core with
		// every timeout and send-error report from this transaction.
		otherSidesTransactionKey = P2ppTransaction.createTransactionKey(pRequest.commonHeader.transactionId(), pRequest.commonHeader.requestType());
	}
	
	public String getServerSideTransactionKey() {
		return otherSidesTransactionKey;
	}
	
	public long getTransactionId() {
		return transactionId;
	}

	public void setTimeStamp(long pTimestamp) {
		timeStamp = pTimestamp;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public int getRequestType() {
		return requestType;
	}
	
	public static String createTransactionKey(long pTransactionId, int pRequestType)
	{
		// The key is the decimal ID followed by the name P2ppUtils gives the request type; for
		// example, ID 42 becomes "42" plus that name. The same ID under another request type
		// yields a different key.
		String key = "";
		
		key += pTransactionId;
		key += P2ppUtils.getMessageName(pRequestType) ;
		
		return key;
	}
	
	public String getTransactionKey() {
		// The key is rebuilt on every call from the current ID, so after setTransactionId, close
		// looks up the core table with the new key.
		return P2ppTransaction.createTransactionKey(transactionId, requestType);
	}	

	public int type() {
		return type;
	}

	public String typeAsStr() {
		String result;
		if (type == P2ppTransaction.CLIENT_TRANSACTION)
			result = "client";
		else if (type == P2ppTransaction.SERVER_TRANSACTION)
			result = "server";
		else result = "invalid";
		return result;
	}
	
	public P2ppCore getCore() {
		return core;
	}

	public IPEndpoint getIPEndpoint() {
		return remotePeer.getIpEndpoint();
	}

	public void setMsgToBeRetransmitted(P2ppMessage pMessage) {
		message = pMessage;
	}

	public boolean isLocallyInitiatedTransaction() {
		return locallyGeneratedTransaction;
	}
	
	public void setRemotePeer(Peer pPeer) {
		remotePeer = pPeer;
	}
	
	public Peer getRemotePeer() {
		return remotePeer;
	}
	
	public int placeOutgoingMessageToQueue(P2ppMessage pMessage) {
		
		// Set the transaction ID to the "outgoing" message
		if (type == P2ppTransaction.CLIENT_TRANSACTION)	{
			// this transaction is for the request (and the response)
			pMessage.commonHeader.transactionId(transactionId);
			timeStamp = MyTimer.getTime();
		}else if (pMessage.commonHeader.requestType() == P2ppConstants.ACK) {
			pMessage.commonHeader.transactionId(transactionId);
		}
		
		// Returns 1 when the message was sent or handed to a SendWorker, and 2 when the
		// destination is missing or a simulation send failed. With a worker thread, a later
		// failure never changes this value and is handled on that thread.
		int reqType = pMessage.commonHeader.requestType();

		// Check if the destination is null
		if (remotePeer == null) {
			core.getLogger().log("P2ppTransaction.placeOutgoingMessageToQueue( ): WARNING: Destination (remotePeer) is NULL for a " + P2ppUtils.getMessageName(reqType) + " request!", 2);
			// 496 is passed as the failure code to the measurement data. The transaction is not
			// closed on this path.
			if (isLocallyInitiatedTransaction())
				core.getMeasurementData().incrementFailedLocallyInitiatedRequests(reqType, 496);  
			return 2;
		}
		else if (remotePeer.getIpEndpoint() == null) {
			core.getLogger().log("P2ppTransaction.placeOutgoingMessageToQueue( ): WARNING: Destination IP address is null for a " + P2ppUtils.getMessageName(reqType) + " request!", 2);
			if (isLocallyInitiatedTransaction())
				core.getMeasurementData().incrementFailedLocallyInitiatedRequests(reqType, 496);  
			return 2;
		}
		
		String transport = core.getConfigData().getProperty("transportProtocol");

		// With the simulation transport the send runs on the caller's thread, so its result and
		// any exception handling are complete before this returns.
		if (transport.equalsIgnoreCase("simu"))
		{
			return sendMessage(pMessage);
		}	
		
		// Create a thread that sends the outgoing message over the connection
		new SendWorker(core, pMessage).start();
		
		return 1;
	}
		
	// Sets timer T3_B for a server transaction
	public void setTimerT3_B() {

		// Create timer task
		timer3 = new MyTimerTask() {
		  public void run() {
		    try {
		    	// Under the core lock the task closes the transaction and reports a timeout.
		    	// Unlike T2 and T3 it does not check the state first.
		    	synchronized (core.getLock()) {
			    	core.getLogger().log("P2ppTransaction.setTimerT3_B( ): Timer T3_B (" + timerT3_BValue + "ms) fired "
			    			+ "for transaction " + transactionId + ".", 5);
					close(P2ppTransaction.TERMINATED_T3B_FIRED);
					core.transactionTimedOut(message, locallyGeneratedTransaction, getServerSideTransactionKey(), remotePeer);
		    	}
		    } catch (Exception e) {
		    	core.getLogger().log("P2ppThStateTransReq.setTimerT3_B( ):ERROR: An exception was caught\n" + e.toString(), 1);
		    	e.printStackTrace();
		    }
		  }
		};
		
		// Schedule the timer task
		try {
			// Each schedule uses its own MyTimer. A scheduling failure is only logged, which
			// leaves the task stored in timer3 but never run.
			MyTimer timerObj = new MyTimer();
			timerObj.schedule(timer3, timerT3_BValue);
			core.getLogger().log("P2ppTransaction.setTimerT3_B( ): Timer T3_B (" + timerT3_BValue + "ms) was started.", 5);
		} catch (Exception e) {
			core.getLogger().error("P2ppTransaction.setTimerT3_B(): ERROR: An Exception was caught while scheduling a timer: " + e.toString());
			e.printStackTrace();
		}
	}

	private int getMaxNumberOfRetransmissions(int pReqType) {
		// Request type 2 allows two retransmissions; every other type allows three.
		if (pReqType == 2) {
			return 2;
		} else {
			return 3;
		}
	}
	
	private void timerT1Fired() {
		// Runs on the timer thread, so it takes the core lock to keep it from interleaving with
		// the other timer handlers and with send-error handling.
		synchronized(core.getLock()) {
			// Check that this transaction is not in state Terminated
			if (state == 1) {
				String peerID = core.getDHT().getData().getLocalPeerData().getPeerID().toString(2);
				if (this.timer2 != null) {
					throw new RuntimeException("P2ppTransaction.timerT1Fired( ): Timer T1 fired although the transaction is in state TERMINATED!" +
							" Transaction type: " + this.typeAsStr() +
							", message: " + message.toShortString()  + 
							", peer-ID: " + peerID +
				        	", retransmissions: " + this.numberOfRetransmissions + 
				        	", terminated because: " + this.getReasonTerminated() +
				        	", execution time: " + this.timer1.getExecutionTime() +
				        	", current time: " + MyTimer.getTime());
				}
				else
					return;
			}
	
			// No response received yet! Retransmit the request message!
			
			core.getMeasurementData().incrementCounter(37);
			
			// Counts retransmissions only. Nothing in this method compares the count with a limit.
			numberOfRetransmissions++;
			
	        core.getLogger().log("P2ppTransaction.timerT1Fired( ): Timer T1 fired for transaction " +
	        		transactionId + " for the " + numberOfRetransmissions + "th time." +
	        		" Retransmitting the " + "message.", 4);
	
	        // The following call may terminate this transaction on a send error.
	        int result = placeOutgoingMessageToQueue(message);
	        
	        // The back-off is 2^n times T0 for the n-th retransmission: with T0 = 500 ms the timer
	        // after retransmissions 1, 2 and 3 is 1000, 2000 and 4000 ms. A result of 2 sets no
	        // new timer, so retransmission stops there.
	        if (result == 1) { // If it was possible to place the message to be sent, start a retransmission timer
	        	// Increase time-out for the retransmission of this request
	        	int timerValue = 1;
	        	for (int i=0; i < numberOfRetransmissions; i++)
	        		timerValue = timerValue * 2;
				timerValue = timerValue * timerT0Value;   
	        	setTimerT1(timerValue);
				core.getLogger().log("P2ppTransaction.timerT1Fired( ): Timer T1 (" + timerValue + "ms) was restarted for " +
						"transaction " + transactionId, 5);
	        }
		}
	}
	
	private void timerT2Fired() {
		try {
	    	synchronized (core.getLock()) {
				// Unlike T1, any T2 firing after termination is treated as an error. The exception
				// is caught below and only logged.
				if (state == 1) {
				 	throw new RuntimeException("P2ppTransaction.timerT2Fired( ): Timer T2 fired although the transaction is in state TERMINATED!");
				}
				
				String messageStr = "";
				if (message != null) {
					messageStr += " (Message: " + P2ppUtils.getMessageName(message.commonHeader.requestType()) + " " +
						message.getReqOrRespString() +	")";
				}
				
				core.getLogger().log("P2ppTransaction.setTimerT2( ): Timer T2 fired for transaction " + transactionId +
		        		messageStr + ". Terminating the " + "transaction.", 4);
				// close cancels the timers and removes the table entry before the core is told, so
				// the core is notified after the transaction has already left the table.
				close(P2ppTransaction.TERMINATED_T2_FIRED);
				core.timeoutSinceNoAck(message, locallyGeneratedTransaction, getServerSideTransactionKey(), remotePeer);
				// Cleared after the handler runs so the reference does not outlive the fired task.
				timer2 = null;
	    	}
		} catch (Exception e) {
			core.getLogger().log("P2ppTransaction.setTimerT2( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
		}
	}
	
	private void timerT3Fired() {
		try {
	    	synchronized (core.getLock()) {
				if (state == 1) {
					// A response or its ACK can end the transaction just as T3 fires. Only that
					// reason lets the late firing pass silently.
					if (reasonTerminated == TERMINATED_RESP_OR_RESP_ACK_RECEIVED) {
						// Terminated because a response or response ACK was received; the timeout is ignored.
						return;
					} else {
					 	throw new RuntimeException("P2ppTransaction.timerT3Fired( ): Timer T3 fired although the transaction is in state TERMINATED!" +
					 			" Transaction key: " + getTransactionKey());	
					}
				}
				
				core.getLogger().log("P2ppTransaction.timerT3Fired( ): Timer T3 fired for transaction " + transactionId +
		        		".", 4);
				close(P2ppTransaction.TERMINATED_T3_FIRED);
				core.transactionTimedOut(message, locallyGeneratedTransaction, getServerSideTransactionKey(), remotePeer);
				timer3 = null;
	    	}
		} catch (Exception e) {
			core.getLogger().log("P2ppTransaction.timerT3Fired( ): ERROR: An exception was caught\n" + e.toString(), 1);
			e.printStackTrace();
		}
	}
	
	public void stopTimerT1() {
		
		// The field is cleared only when cancel reports success. If cancel returns false the
		// reference stays set, and close and timerT1Fired's timer2 check still see it.
		if (timer1 != null) {
			boolean result = timer1.cancel();
			if (result)
				timer1 = null;
		}
	}

	public void stopTimerT2() {
		if (timer2 != null) {
			boolean result = timer2.cancel();
			if (result)
				timer2 = null;
		}
	}
	
	public void stopTimerT3() {
		if (timer3 != null) {
			boolean result = timer3.cancel();
			if (result)
				timer3 = null;
		}
	}
	
	public void setTimerT1(int pTimerT1Value) {

		// Create timer task
		timer1 = new MyTimerTask() {
		  public void run() {
			try {
					timerT1Fired();
				} catch (Exception e) {
				core.getLogger().log("P2ppTransaction.setTimerT1( ): ERROR: An exception was caught: " + e.toString(), 1);
				e.printStackTrace();
				  }
			}
		};
		
		// Schedule the timer task
		try {
			MyTimer timerObj = new MyTimer();
			timerObj.schedule(timer1, pTimerT1Value);
			core.getLogger().log("P2ppTransaction.setTimerT1( ): Timer T1 (" + pTimerT1Value + "ms) was started for transaction " + transactionId, 5);
		} catch (Exception e) {
			core.getLogger().error("P2ppTransaction.setTimerT1(): ERROR: An Exception was caught while scheduling a timer: " + e.toString());
			e.printStackTrace();
		}
	}
	
	public void setTimerT2(int pTimerT2Value) {

		// Create timer task
		timer2 = new MyTimerTask() {
		  public void run() {
		    	timerT2Fired();
		    }
		};
		
		// Schedule the timer task
		try {
			MyTimer timerObj = new MyTimer();
			timerObj.schedule(timer2, pTimerT2Value);
			core.getLogger().log("P2ppTransaction.setTimerT2( ): Timer T2 (" + pTimerT2Value + "ms) was started for transaction " + transactionId, 5);
		} catch (Exception e) {
			core.getLogger().error("P2ppTransaction.setTimerT2(): ERROR: An Exception was caught while scheduling a timer: " + e.toString());
			e.printStackTrace();
		}
	}
	
	public void setTimerT3() {

		// Create timer task
		timer3 = new MyTimerTask() {
		  public void run() {
		    	timerT3Fired();
		    }
		};
		
		// Schedule the timer task
		try {
			// The T3 duration is read from configuration on every call rather than cached in init.
			int value = core.getConfigData().getIntProperty("p2ppTimerT3");
			MyTimer timerObj = new MyTimer();
			timerObj.schedule(timer3, value);
			core.getLogger().log("P2ppTransaction.setTimerT3( ): Timer T3 (" + value + "ms) was started.", 5);
		} catch (Exception e) {
			core.getLogger().error("P2ppTransaction.setTimerT3(): ERROR: An Exception was caught while scheduling a timer: " + e.toString());
			e.printStackTrace();
		}
	}

	public void close(int pReason) {
		// The reason is recorded first so that a timer handler firing during or after close can
		// read it, as timerT3Fired does.
		reasonTerminated = pReason;
		String key = getTransactionKey();
		// Each task is cancelled, but the fields keep their references; only the T2 and T3
		// handlers clear their own field afterwards.
		if (timer1 != null) {
			core.getLogger().log("P2ppTransaction.close( ): Timer T1 will be stopped for transaction " + key + ".", 5);
			timer1.cancel();
		}
		if (timer2 != null) {
			core.getLogger().log("P2ppTransaction.close( ): Timer T2 will be stopped for transaction " + key + ".", 5);
			timer2.cancel();
		}
		if (timer3 != null) {
			timer3.cancel();
			core.getLogger().log("P2ppTransaction.close( ): Timer T3 was stopped for transaction " + key + ".", 5);
		}
		// Skipping setState when the state is already 1 avoids a second state-change log.
		// handleExceptionOnSend sets the state directly before calling close for that reason.
		if (state() != 1)
			setState(1);
		
		
		// Removal uses the key built from the current ID and request type, together with the
		// client/server type. A false result is logged as an error and does not stop the close.
		if (core.removeTransaction(key, type))
			core.getLogger().log("P2ppTransaction.close( ): The transaction " + key + " was removed from transactionTable.", 5);
		else
			core.getLogger().log("P2ppTransaction.close( ): ERROR: Failed to remove the transaction " + key + " from the transaction " +
					"table.", 1);
	}
			
	private void handleExceptionOnSend(Exception pException, P2ppMessage pMessage) {
		// There are three cases. A missing connection only closes the transaction. An IOException
		// logs details, records whether the peer is a routing neighbour, then closes and reports
		// the send error. Any other exception is logged, closed and reported the same way. The
		// closing work takes the core lock because this can run on a SendWorker thread.
		if (pException instanceof ConnectionNotFoundException) {
			synchronized (core.getLock()) {
				state = 1;
				close(P2ppTransaction.TERMINATED_SEND_ERROR);
				String text = "P2ppTransaction.handleExceptionOnSend( ): A ConnectionNotFoundException was caught: " + pException.toString(); 
				core.getLogger().error(text);
			}
		} else if (pException instanceof IOException){
        	Peer localPeer = core.getDHT().getData().getLocalPeerData();
        	// A peer without an ID is shown as "unknown" and is never checked against the routing
        	// table.
        	String remotePeerIdStr = remotePeer.getPeerID() != null ? remotePeer.getPeerID().toShortHexString() : "unknown";
        	
        	if (pMessage.isRequest()) {
    			String text = "P2ppTransaction.handleExceptionOnSend: WARNING: Peer <" +
    					localPeer.getPeerID().toShortHexString() + "> caught an IOException. Time: " +
    					new Date().toString() + ". " + "Exp: " + pException.toString() + ". Message: " + 
    					P2ppUtils.getMessageName(pMessage.commonHeader.requestType()) +   
    					" request." + " Transaction ID: " + pMessage.commonHeader.transactionId() + 
    					", " + core.getConfigData().getLocalIP().getIpAddress() + "->" + 
    					remotePeer.getIpEndpoint().toStringWithoutTransport() + " (" + 
    					remotePeerIdStr + ")";
    			core.getLogger().error(text);
    			// Outside simulation the same text also goes to the console, together with a stack
    			// trace.
    			if (!core.getConfigData().isSimulation()) {
    				core.getLogger().logToConsole(text, 1);
    				pException.printStackTrace();
    			}
    		}
        	else {
    			String text = "P2ppTransaction.handleExceptionOnSend: WARNING: Peer <" +
    					localPeer.getPeerID().toShortHexString() + "> caught an IOException. Time: " +
    					new Date().toString() + ". " + "Exp: " + pException.toString() + ". Message: " + 
    					P2ppUtils.getMessageName(pMessage.commonHeader.requestType()) +   
    					" response (" + 
    					pMessage.commonHeader.responseCode() + ")." + " Transaction ID: " + pMessage.commonHeader.transactionId() + 
    					", " + core.getConfigData().getLocalIP().getIpAddress() + "->" + 
    					remotePeer.getIpEndpoint().toStringWithoutTransport() + " (" + 
    					remotePeerIdStr + ")";
    			core.getLogger().error(text);
    			if (!core.getConfigData().isSimulation()) {
    				core.getLogger().logToConsole(text, 1);
    				pException.printStackTrace();
    			}
        	}
        	
        	boolean isNeighbor = false;
        	if (remotePeer.getPeerID() != null) {
        		isNeighbor = core.getDHT().getData().getRoutingTable().isNeighbor(remotePeer);
        	}
        	// At log level 6 or above the whole connection table is printed as well.
        	if (core.getLogger().checkLevel() >= 6) {
        		core.getConnectionManager().printConnectionTable();
        	}
			synchronized (core.getLock()) {
				// The state is set directly so that close does not log a state switch.
				state = 1;
				close(P2ppTransaction.TERMINATED_SEND_ERROR);
				core.sendErrorOccurred(pMessage, locallyGeneratedTransaction, otherSidesTransactionKey, remotePeer);
				core.getMeasurementData().incrementIOExceptionsAtSend(pMessage.isRequest(), pMessage.commonHeader.requestType(), isNeighbor, 
						locallyGeneratedTransaction, pException.toString());
			}
		} else {
			// Printing is skipped only when the connection manager is shutting down during a
			// simulation; every other combination prints.
			if (!core.getConnectionManager().isShuttingDown() || !core.getConfigData().isSimulation()) {
				printToLogAndConsole("P2ppTransaction.handleExceptionOnSend: WARNING: caught an Exception: " +
					pException.toString() + ". Message: " + P2ppUtils.getMessageName(pMessage.commonHeader.requestType()) + " " +
					pMessage.getReqOrRespString() + ". " + "Transaction ID: " + pMessage.commonHeader.transactionId() + ". Target: " + remotePeer.getIpEndpoint().toStringWithoutTransport(), 1);
				pException.printStackTrace();
			}
			synchronized (core.getLock()) {
				state = 1;
				close(P2ppTransaction.TERMINATED_SEND_ERROR);
				core.sendErrorOccurred(pMessage, locallyGeneratedTransaction, otherSidesTransactionKey, remotePeer);
				core.getMeasurementData().incrementExceptionsAtSend(pMessage.isRequest(), pMessage.commonHeader.requestType());
			}
		}
	}
	
	private void printToLogAndConsole(String pMessage, int pLogLevel) {
		core.getLogger().log(pMessage, pLogLevel);
		core.getLogger().logToConsole(pMessage, pLogLevel);
	}
	
	private int sendMessage(P2ppMessage pMessage) {
		
	  // Returns 2 after any exception from the transport, once handleExceptionOnSend has closed
	  // the transaction, and returns 1 otherwise.
	  try {
			// Send the message over the connection
			P2ppTransport.send(core, pMessage, remotePeer);
		} catch (Exception e) {
			core.getLogger().error("P2ppTransaction.sendMessage( ): An Exception was caught: " + e.toString());
			handleExceptionOnSend(e, pMessage);
			return 2;
		}
		
		// For CRAWLER requests the core is told only of the first successful send. A failure
		// inside that report is logged and does not change the return value.
		if (pMessage.commonHeader.requestType() == P2ppConstants.CRAWLER && pMessage.isRequest()) {
			synchronized(core.getLock()) {
				try {
					if (! sendSucceeded) {  // Only reported once, i.e. on the first successful send
						core.sendingOfRequestSucceeded(pMessage, locallyGeneratedTransaction, otherSidesTransactionKey, remotePeer);
					}
				} catch (Exception e) {
					P2pSipLogger.getInstance().error("P2ppTransaction.sendMessage( ): An exception was caught: " + e.toString());
				}
			}
		}
		// Set on every successful send, not only for CRAWLER requests.
		sendSucceeded = true;
		return 1;
	}
	
	// SUBCLASS SENDWORKER
	
	class SendWorker extends Thread {
		// Constructor that stores the input parameters
		public SendWorker(P2ppCore pCore, P2ppMessage pMessage) {
			// The worker keeps its own core and message fields, which shadow the transaction's
			// fields of the same names. sendMessage still uses the transaction's remotePeer and
			// state.
			core = pCore;
			message = pMessage;	
		}

		// Body of the worker thread
		public void run() {
			// The thread performs exactly one send. Failures are handled inside sendMessage, so
			// the thread always ends normally.
			core.getLogger().dev("Entering method P2ppTransction.SendWorker.run().");
			
			// Sends the message
			sendMessage(message);
			
			core.getLogger().dev("Exiting method P2ppTransaction.SendWorker.run().");
		}

		private P2ppCore core;
		private P2ppMessage message;
	}
	
	public P2ppMessage getMessage() {
		return message;
	}
	
	public void incrementNumberOfPendingBranches() {
		numberOfPendingBranches++;
	}

	public void setNumberOfPendingBranches(int pNumberOfPendingBranches) {
		numberOfPendingBranches = pNumberOfPendingBranches;
	}
	
	public int getNumberOfPendingBranches() {
		return numberOfPendingBranches;
	}
	
	public int decrementNumberOfPendingBranches() {
		// Returns the value after decrementing, so 1 becomes 0. Nothing here keeps it from going
		// below zero.
		numberOfPendingBranches--;
		return numberOfPendingBranches;
	}

	public int[] getResponseCodesFromClientBranches() {
		// Returns the live array, not a copy, so writes by callers are visible to this
		// transaction.
		return responseCodesFromClientBranches;
	}

	public boolean getSendResponseAck() {
		return sendResponseAck;
	}
	
	public void setSendResponseAck(boolean pValue) {
		sendResponseAck = pValue;
	}
	
	public static String getTerminatedReason(int pReason) {
		// The initial -1 from init, and any code outside 0-7, maps to "unknown".
		String result = "";
		switch (pReason) {
		case TERMINATED_ACK_RECEIVED:
			result = "ack received";
			break;
		case TERMINATED_RESP_OR_RESP_ACK_RECEIVED:
			result = "resp or resp ACK received";
			break;
		case TERMINATED_T2_FIRED:
			result = "T2 fired";
			break;
		case TERMINATED_T3_FIRED:
			result = "T3 fired";
			break;
		case TERMINATED_T3B_FIRED:
			result = "T3B fired";
			break;
		case TERMINATED_SEND_ERROR:
			result = "send error";
			break;
		case TERMINATED_RESPONSE_SENT:
			result = "response sent";
			break;
		case TERMINATED_CONN_CLOSED:
			result = "connection closed";
			break;
		default:
			result = "unknown";
			break;
		}
		return result;
	}
	
	public String getReasonTerminated() {
		return getTerminatedReason(reasonTerminated);
	}
	
	public void setReqReceivedOnServerPort(boolean pReqReceivedOnServerPort) {
		reqReceivedOnServerPort = pReqReceivedOnServerPort;
	}
	public boolean getReqReceivedOnServerPort() {
		return reqReceivedOnServerPort;
	}
}
