/*
 * Tracks one request/response exchange with a remote peer, as client or server, from the first
 * send until it is closed. A message goes out through placeOutgoingMessageToQueue, either directly
 * or on a SendWorker thread, and sendMessage hands it to the transport. Send failures go to
 * handleExceptionOnSend, which closes the transaction and, except for P2ppException, forwards the
 * message back to the stack. Timer tasks call onTimerT1Fired, which retransmits with a doubling
 * delay, and onTimerT2Fired and onTimerT3Fired, which close the transaction and forward the stored
 * message. Timer callbacks and failure handling take the stack's lock before changing state.
 * close() cancels the timers, sets state 1 and removes the table entry stored under getKey().
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppException;
import com.ericsson.p2psip.P2ppTransport;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;
import java.util.Date;

public class P2ppTransaction {
	/**
	 * Values for role; getRoleName maps any other value to "invalid".
	 */
	public static final int ROLE_CLIENT = 0;
	public static final int ROLE_SERVER = 1;
	/**
	 * Reasons passed to close() and kept in terminationReason; describeEvent turns them into text.
	 */
	public static final int EVENT_ACK_RECEIVED = 0;
	public static final int EVENT_RESPONSE_RECEIVED = 1;
	public static final int EVENT_T2_FIRED = 2;
	public static final int EVENT_T3_FIRED = 3;
	public static final int EVENT_T3B_FIRED = 4;
	public static final int EVENT_SEND_ERROR = 5;
	public static final int EVENT_RESPONSE_SENT = 6;
	public static final int EVENT_CONNECTION_CLOSED = 7;
	P2ppCore stack;
	private int role; 
	long transactionId; 
	P2ppMessage message; 
	/**
	 * It is 0 after initialize and 1 once the transaction is terminated, either through close() or
	 * by direct assignment in handleExceptionOnSend. Each timer callback checks it.
	 */
	private int state; 
	/**
	 * Timer handles; timerT3 holds either the T3 or the T3B task, whichever was started last.
	 */
	private ScheduledTask timerT1; 
	private ScheduledTask timerT2; 
	private ScheduledTask timerT3; 
	boolean stateful;
	Peer remotePeer;
	private String transactionKey;
	/**
	 * It stays -1 until a client-role send stamps it with Clock.now(), and each retransmission
	 * overwrites it.
	 */
	private long timestamp;
	/**
	 * Read from config once in initialize, while the T3 duration is read again at each
	 * startTimerT3.
	 */
	int timerT3bMillis;
	private int timerT0Millis;
	/**
	 * Sized by "bubbleStormSplitFactor" and zero-filled; the getter returns this array itself, so
	 * callers write into this transaction's copy.
	 */
	private int[] bubbleStormSplits;
	/**
	 * Changed only by the reference-count methods, with no bounds, so decrementing can take it
	 * below zero.
	 */
	private int referenceCount;
	private boolean completed;
	private boolean deferred;
	private int requestType;
	/**
	 * It stays -1 until close() runs; describeEvent maps -1 to "unknown".
	 */
	private int terminationReason;
	/**
	 * Set after the first successful transport send; sendMessage checks it so forwardByTransaction
	 * runs only once.
	 */
	private boolean sent;
	private int retransmissions;

	
	/**
	 * Takes a transaction ID supplied by the caller, such as the ID of a received message.
	 */
	public P2ppTransaction(int prole, Peer remotePeer, P2ppCore stack, int prequestType, long ptid, boolean pstateful) {
		transactionId = ptid;
		initialize(prole, remotePeer, stack, prequestType, pstateful);		
	}

    /**
     * Builds a fresh ID from the request type, role and update byte, with the role written into
     * bit 15.
     */
    public P2ppTransaction(int prole, Peer remotePeer, P2ppCore stack, int prequestType, boolean pstateful, byte updateByte) {
    	transactionId = buildTransactionId(prequestType, prole, updateByte, stack.getConfig().getLocalIP(), stack);
    	initialize(prole, remotePeer, stack, prequestType, pstateful);
	}
	
	/**
	 * Resets all per-transaction state. Only stateful transactions are counted as started in the
	 * statistics. The timer durations and the split-array size are read from config once here.
	 */
	private void initialize(int prole, Peer remotePeer, P2ppCore stack, int prequestType, boolean pstateful) {
		state = 0;
		role = prole;
		this.stack = stack;
		this.remotePeer = remotePeer;
		this.timerT1 = null;
		this.timerT2 = null;
		this.timerT3 = null;
		this.completed = false;
		this.deferred = false;
		this.sent = false;
		requestType = prequestType;
		retransmissions = 0;
		stateful = pstateful;
		if (stateful) stack.getStatistics().transactionStarted(prequestType);
		ConfigData config = stack.getConfig();
		this.transactionKey = null;
		this.timestamp = -1;
		timerT3bMillis = config.getIntProperty("p2ppTimerT3_B");
		timerT0Millis = config.getIntProperty("p2ppTimerT0");
		bubbleStormSplits = new int[config.getIntProperty("bubbleStormSplitFactor")];
		referenceCount = 0;
		terminationReason = -1;
	}
	
	public static long buildTransactionId(int requestType, int protocolConfig, byte updateByte, IPEndpoint localEndpoint, P2ppCore stack) {
		/*  Upper 32 bits:
		 *  bits 0 .. 9:   counter (the update byte for request type 24),
		 *  bits 10 .. 14: request type,
		 *  bit 15:        role,
		 *  bits 16 .. 31: the first two bytes of the local IP address.
		 *  Lower 32 bits: the four low bytes of the current time. */
	    int counter;
	    int idX; // Stores the first 4 bytes of the transaction-ID. 

	    long idY; // The complete transaction-ID.

	    int msgTypeId = requestType; 

	    if(requestType == 24) { 
		// Write the update byte into the counter bit-field; the counter is not incremented here.
		counter = BitOperations.setBitsInInt(0, 0, 10, updateByte);
	    } else {
		// Taking the stack counter modulo 1024 fits it into the 10-bit field; for example, a
		// counter of 1030 gives 6. The counter is advanced after use.
		counter = BitOperations.setBitsInInt(0, 0, 10, (int) stack.getTransactionCounter() % 1024); 
	
		stack.incrementTransactionCounter();
	    }

	    /* Write the request type into bits 10 .. 14. */
	    idX = BitOperations.setBitsInInt(counter, 10, 5, BitOperations.getBitsInIntAsByte(msgTypeId, 0, 5));

		idX = BitOperations.setBitInInt(idX, 15, protocolConfig);

		// Only bytes 0 and 1 of the local address go into the ID.
		byte[] ipBytes = IPEndpoint.ipStrToBytes(localEndpoint.getIpAddress());

		// Write the 2nd byte of the IP address.
		idX = BitOperations.setBitsInInt(idX, 24-8, 8, ipBytes[1]);

		// Write the 1st byte of the IP address.
		idX = BitOperations.setBitsInInt(idX, 24, 8, ipBytes[0]);


		// The 8 bytes of the current time in ms.
		byte[] timeBytes = BitOperations.splitLongToBytes(Clock.now());

		// The 4 bytes of idX.
		byte[] idXBytes = BitOperations.splitIntToBytes(idX);

		// Two IDs built in the same millisecond with the same counter, type, role and address
		// prefix come out identical.
		idY = BitOperations.mergeBytesToLong(idXBytes[0], idXBytes[1], idXBytes[2], idXBytes[3], 
				timeBytes[4], timeBytes[5], timeBytes[6], timeBytes[7]);

		return idY;

	}
	
	public int getState() {
		return state;
	}
	
	/**
	 * Logs every transition at debug level 5; handleExceptionOnSend assigns state directly and so
	 * skips this log.
	 */
	public void setState(int state) {
		stack.getLogger().logDebug("P2ppTransaction.setState( ): "
                + "Switching to state " + P2ppTransactionStates.getStateName(state), 5);
		this.state = state;
	}
	
	public void setTransactionId(long tid) {
		transactionId = tid;
	}
	
	public void updateTransactionKey(P2ppMessage message) {
		// The key comes from the message header rather than this object's fields, so it can differ
		// from getKey(). The forward calls use this key, while close() uses getKey().
		this.transactionKey = makeKey(message.header.transactionId(), message.header.requestType());
	}
		
	public String getTransactionKey() {
		return transactionKey;
	}
	
	/**
	 *Return current configured transaction id 
	 * @return
	 */
	public long getTransactionId() {
		return transactionId;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 *Return current configured time stamp 
	 * @return
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	public int getRequestType() {
		return requestType;
	}
	
	
	public static String makeKey(long tid, int requestType) {
		// Gives the decimal ID followed by the message name with no separator; for example, ID 42
		// yields "42" plus the name.
		String key = "";
		key = key + tid;
		/* The message type is part of the key, so a request and a response with the same ID get different keys. */
		key += P2ppUtils.getMessageName(requestType);
		return key;
	}
	
	public String getKey() {
		// Built from the ID set at construction or by setTransactionId and the request type given
		// at construction; close() removes the table entry under this key.
		return makeKey(transactionId, requestType);
	}
	
	public int getRole() {
		return role;
	}
	
	public String getRoleName() {
		String name = "";
		if (role == ROLE_CLIENT) {
			name = "client";
		}
		else if (role == ROLE_SERVER) {
			name = "server";
		}
		else {
			name = "invalid";
		}
		return name;
	}
	
	public P2ppCore  getStack() {
		return stack;
	}
		
	public IPEndpoint getRemoteEndpoint() {
		// Throws NullPointerException when remotePeer is null.
		return remotePeer.getIpEndpoint();
	}
	
	public void setMessage(P2ppMessage resp) {
		message = resp;
	}
	
	public boolean isStateful() {
		return stateful;
	}
	
	public void setRemotePeer(Peer peer) {
		remotePeer = peer;
	}
	
	public Peer getRemotePeer() {
		return remotePeer;
	}
	
	/**
	 * Returns 1 when the message was sent or handed to a worker thread. Returns 2 when there is no
	 * destination or a synchronous send failed.
	 */
	public int placeOutgoingMessageToQueue(P2ppMessage message) {
		// Only the client stamps its own ID and send time. A server keeps the ID already in the
		// message, except for type 27, which also gets this transaction's ID.
		if (role == ROLE_CLIENT) {
			message.header.transactionId(this.transactionId);
			timestamp = Clock.now();
		} else if (message.header.requestType() == 27) { 
			message.header.transactionId(this.transactionId);
		}
		
		short type = message.header.requestType(); // Just for convenience.
		
		if (this.remotePeer == null) {
			stack.getLogger().logDebug("P2ppTransaction.placeOutgoingMessageToQueue( ): WARNING: Destination (remotePeer) is NULL for a " +
					P2ppUtils.getMessageName(type) + " request!", 2);
			
			// The failure is counted only for stateful transactions, the same ones initialize
			// counted as started.
			if (this.isStateful()) stack.getStatistics().transactionFailed(type, 496);
			
			return 2;
		}
		if (remotePeer.getIpEndpoint() == null) {
			stack.getLogger().logDebug("P2ppTransaction.placeOutgoingMessageToQueue( ): WARNING: Destination IP " +
					"address is null for a " + P2ppUtils.getMessageName(type) + " request!", 2);
			
			if (this.isStateful()) stack.getStatistics().transactionFailed(type, 496);
			
			return 2;
		}
																																																					
		// With the simulation transport the message is sent synchronously.
		if (stack.getConfig().getProperty("transportProtocol").equalsIgnoreCase(
				"simu")) {
			
			return sendMessage(message);
			
		}
		else {	
			// Send the message in a dedicated thread.
			SendWorker worker  = new SendWorker(this, stack, message);
			worker.start();
			return 1;
		}
	} // placeOutgoingMessageToQueue()


	public void startTimerT3B() {
		// The task is stored in timerT3, so cancelTimerT3 and close() stop T3B, and any T3 task
		// started earlier is no longer referenced here.
		timerT3 = new TimerT3BTask(this);

		try {
			Clock clock = new Clock();
			clock.schedule2(timerT3, timerT3bMillis);
			stack.getLogger().logDebug("P2ppTransaction.setTimerT3_B( ): Timer T3_B (" + timerT3bMillis + "ms) was started.", 5);
		} catch (Exception e) {
			stack.getLogger().logError("P2ppTransaction.setTimerT3_B(): ERROR: An Exception was caught while scheduling a timer: " +
					e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * EVENT_T2_FIRED maps to itself, and every other event maps to EVENT_T3_FIRED.
	 */
	private int selectTerminationEvent(int clientReaction) {

		int serverReaction = 0;

		if (clientReaction == EVENT_T2_FIRED)
			serverReaction = EVENT_T2_FIRED;
		else
			serverReaction = EVENT_T3_FIRED;

		return serverReaction;
	}
	
	
	final void onTimerT1Fired() {
		synchronized (stack.getLock())
		{
			// State 1 is the terminated state.
			if (state == 1) {
				String peerID = stack.getStack().getNode().getLocalPeer().getPeerID().toString(2);
				// In the terminated state it returns quietly when T2 is unset, but throws when T2
				// is still referenced; TimerT1Task catches and logs that exception.
				if (timerT2 != null) {
				throw new RuntimeException("P2ppTransaction.timerT1Fired( ): Timer T1 fired although the " +
						"transaction is in state TERMINATED! Transaction type: " + getRoleName() + ", message: " + 
					message.toShortString() + ", peer-ID: " + peerID + ", retransmissions: " + retransmissions +
					", terminated because: " + getTerminationReason() + ", execution time: " + timerT1.getExecutionTime() + 
					", current time: " + Clock.now());
				}
				else return;

			}

			stack.getStatistics().increment(37);
			// The count is increased before the resend, so the first firing logs 1 and doubles the
			// delay once.
			this.retransmissions++;

			stack.getLogger().logDebug("P2ppTransaction.timerT1Fired( ): Timer T1 fired for transaction " + transactionId +
					" for the " + retransmissions + "th time. Retransmitting the message.", 4);

			// If placeOutgoingMessageToQueue returns 2, T1 is not re-armed and retransmission
			// stops.
			if (placeOutgoingMessageToQueue(message) == 1) {
				/* The timer is restarted with 2^retransmissions * timerT0 ms. */
				int temp = 1;
				
				// The delay is 2^retransmissions times T0. With T0 = 500 ms, the third firing
				// re-arms T1 for 8 × 500 = 4000 ms.
				for (int i = 0; i < retransmissions; i ++) {
					temp *= 2;
				}
				
				int duration = temp * timerT0Millis; 
				startTimerT1(duration);
				
				stack.getLogger().logDebug("P2ppTransaction.timerT1Fired( ): Timer T1 (" + duration + "ms) was restarted for " +
						"transaction " + transactionId, 5);
			}
		} // synchronized
	} // onTimerT1Fired()


	/**
	 * Closes the transaction and then forwards the stored request under this transaction's key.
	 * Any exception, including the one thrown for an already terminated transaction, is only
	 * logged.
	 */
	final void onTimerT2Fired() {
		try {
			synchronized (stack.getLock())
			{
				if (state == 1) {
					throw new RuntimeException("P2ppTransaction.timerT2Fired( ): Timer T2 fired although the " +
					"transaction is in state TERMINATED!");
				}

				String temp = "";

				if (message != null) temp += " (Message: " + P2ppUtils.getMessageName(message.header.requestType())
				+ " " + message.getReqOrRespString() + ")";

				stack.getLogger().logDebug("P2ppTransaction.setTimerT2( ): Timer T2 fired for transaction " + transactionId +
						temp + ". Terminating the transaction.", 4);

				// close() runs before forwarding, so the table entry is already gone when
				// forwardRequest gets the request.
				close(EVENT_T2_FIRED);

				stack.forwardRequest(message, stateful, getTransactionKey(), remotePeer);

				// close() cancels the timers but keeps their references. Clearing this one means a
				// later T1 firing in the terminated state returns quietly instead of throwing.
				timerT2 = null;

			} // synchronized
		} catch (Exception e) {
			stack.getLogger().logDebug("P2ppTransaction.setTimerT2( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
		}
	} // onTimerT2Fired()

	final void onTimerT3Fired() {
		try {
			synchronized (stack.getLock())
			{
				if (state == 1) {

					// startTimerT3B replaces the T3 task's reference, so close() cannot cancel
					// that T3 task and it may still fire after a T3B close. That case returns
					// quietly; any other terminated case throws into the catch below.
					if (terminationReason == EVENT_T3B_FIRED) {
						return;
					} else {

						throw new RuntimeException("P2ppTransaction.timerT3Fired( ): Timer T3 fired although the transaction is in state " +
								"TERMINATED! Transaction key: " + getKey());
					}
				}

				stack.getLogger().logDebug("P2ppTransaction.timerT3Fired( ): Timer T3 fired for transaction " + this.transactionId +
						".", 4);
				close(EVENT_T3_FIRED);

				// Forwarded after close(), as with T2, but as a response.
				stack.forwardResponse(message, stateful, getTransactionKey(), remotePeer);

				timerT3 = null;
			} // synchronized
		} catch (Exception e) {
			stack.getLogger().logDebug("P2ppTransaction.timerT3Fired( ): ERROR: An exception was caught\n" 
					+ e.toString(), 1);
			e.printStackTrace();
		}
	} // onTimerT3Fired()

	public void cancelTimerT1() {
		// The reference is cleared only when cancel() succeeds; otherwise it stays set.
		if (timerT1 != null) {
			if (timerT1.cancel()) { 
				timerT1 = null; 
			}
		}
	}
	
	public void cancelTimerT2() {
		if (timerT2 != null) {
			if (timerT2.cancel()) { 
				timerT2 = null; 
			}
		}
	}

	public void cancelTimerT3() {
		if (timerT3 != null) {
			if (timerT3.cancel()) { 
				timerT3 = null; 
			}
		}
    }

	public void startTimerT1(int duration) {
		// Replaces any earlier T1 reference without cancelling it.
		timerT1 = new TimerT1Task(this);

		try {
			Clock clock = new Clock();
			clock.schedule2(timerT1, duration);
			stack.getLogger().logDebug("P2ppTransaction.setTimerT1( ): Timer T1 (" + duration + "ms) was started for transaction " +
					transactionId, 5);
		} catch (Exception e) {
			stack.getLogger().logError("P2ppTransaction.setTimerT1(): ERROR: An Exception was caught while scheduling a timer: " +
					e.toString());
			e.printStackTrace();
		}
	}


	public void startTimerT2(int duration) {
		timerT2 = new TimerT2Task(this);

		try {
			Clock clock = new Clock();
			clock.schedule2(timerT2, duration);
			stack.getLogger().logDebug("P2ppTransaction.setTimerT2( ): Timer T2 (" + duration + "ms) was started for " +
					"transaction " + transactionId, 5);
		} catch (Exception e) {
			stack.getLogger().logError("P2ppTransaction.setTimerT2(): ERROR: An Exception was caught while scheduling a timer: " +
					e.toString());
			e.printStackTrace();
		}
	}
	
	public void startTimerT3() {
		timerT3 = new TimerT3Task(this);
		try {
	            // The duration is read from config each time T3 is started.
	            int timerT3Millis = stack.getConfig().getIntProperty("p2ppTimerT3");
	            Clock clock = new Clock();
	            clock.schedule2(timerT3, timerT3Millis);
		        stack.getLogger().logDebug("P2ppTransaction.setTimerT3( ): Timer T3 (" + timerT3Millis + "ms) was started.", 5);
		} catch (Exception e) {
		        stack.getLogger().logError("P2ppTransaction.setTimerT3(): ERROR: An Exception was caught while scheduling a timer: " +
				e.toString());
			e.printStackTrace();
		}
	    } // startTimerT3()
	
    public void close(int txnTerminationReason) {
    	// The reason is recorded first, so logs and a later T3 check can see it. The referenced
    	// timers are cancelled but their fields are not cleared.
    	terminationReason = txnTerminationReason;
    	
    	String key = getKey();
	
        if (timerT1 != null) {
            stack.getLogger().logDebug("P2ppTransaction.close( ): Timer T1 will be stopped for transaction " + key + ".", 5);
            timerT1.cancel();
        }

        if (timerT2 != null) {
            stack.getLogger().logDebug("P2ppTransaction.close( ): Timer T2 will be stopped for transaction " + key + ".", 5);
            timerT2.cancel();
        }

    if (timerT3 != null) {
        timerT3.cancel();
        stack.getLogger().logDebug("P2ppTransaction.close( ): Timer T3 was stopped for transaction " + key + ".", 5);
    }
    
    // Switch to the terminated state.
    if (getState() != 1) setState(1);

// A missing entry, for example on a second close, is only logged as an error.
if (stack.cancelTransaction(key, role)) { 
        stack.getLogger().logDebug("P2ppTransaction.close( ): The transaction " + key + " was removed " +
		"from transactionTable.", 5);
} else {
        stack.getLogger().logDebug("P2ppTransaction.close( ): ERROR: Failed to remove the transaction " +
		key + " from the transaction table.", 1);
}
}


	/**
	 * Branches on the exception type. A P2ppException only closes the transaction. An IOException
	 * or any other exception closes it, forwards the message back to the stack and records
	 * sendFailed. Each branch sets state to 1 before calling close(), so setState and its log are
	 * skipped.
	 */
	private void handleExceptionOnSend(Exception e, P2ppMessage message) {
		if (e instanceof P2ppException) {
			synchronized (stack.getLock()) {
				state = 1;
				close(EVENT_SEND_ERROR);
				String temp = "P2ppTransaction.handleExceptionOnSend( ): A ConnectionNotFoundException was caught: " +
						e.toString();
				stack.getLogger().logError(temp);
			}
		}
		else if (e instanceof IOException) {
			Peer localPeer = stack.getStack().getNode().getLocalPeer();
			
			if (message.isRequest()) {
				String temp = "P2ppTransaction.handleExceptionOnSend: WARNING: Peer <" + localPeer.getPeerID().toShortHexString() +
				"> caught an IOException. Time: " + new Date().toString() + ". Exp: " + e.toString() + ". Message: " + 
				P2ppUtils.getMessageName(message.header.requestType()) + " request." + " Transaction ID: " + message.header.transactionId() + ", " +
				stack.getConfig().getLocalIP().getIpAddress() + "->" + remotePeer.getIpEndpoint().toStringWithoutTransport() + 
				" (" + (remotePeer.getPeerID() != null ? remotePeer.getPeerID().toShortHexString() : "unknown") + ")"; 
				stack.getLogger().logError(temp);
				if (!stack.getConfig().isSimulation()) {
					// Do not display this info when using the simulator.
					stack.getLogger().logMessage(temp, 1);
					e.printStackTrace();
				}
			}
			else {
				String temp = "P2ppTransaction.handleExceptionOnSend: WARNING: Peer <" + localPeer.getPeerID().toShortHexString() 
				+ "> caught an IOException. Time: " + new Date().toString() + ". Exp: " + e.toString() + ". Message: " + 
				P2ppUtils.getMessageName(message.header.requestType()) + " response (" + message.header.responseCode() + "). Transaction ID: "
				+ message.header.transactionId() + ", " +
				this.stack.getConfig().getLocalIP().getIpAddress() + "->" + remotePeer.getIpEndpoint().toStringWithoutTransport() 
				+ " (" + (remotePeer.getPeerID() != null ? remotePeer.getPeerID().toShortHexString() : "unknown") + ")";
				stack.getLogger().logError(temp);
				if (!stack.getConfig().isSimulation()) {
					stack.getLogger().logMessage(temp, 1);
					e.printStackTrace();
				}
			}


			boolean isTrustedPeer = false;
			
			// Only known when the peer has an ID; in that case it records whether the peer table
			// holds that peer, and the result goes into the failure statistics.
			if (remotePeer.getPeerID() != null) {
				isTrustedPeer =stack.getStack().getNode().getPeerTable().containsPeer(remotePeer);
			}



			// Dump the session table at the highest log levels.
			if (stack.getLogger().getLevel() >= 6) {
				stack.getSessionManager().dumpTable();
			}
			



			// Close, forward and statistics run together under the stack lock, after a log message
			// built outside it.
			synchronized (stack.getLock()) {
				state = 1;
				close(EVENT_SEND_ERROR);
				
				stack.forwardMessage(message, stateful, transactionKey, remotePeer);
				
				stack.getStatistics().sendFailed(message.isRequest(), message.header.requestType(),
						isTrustedPeer, stateful, e.toString());
			}
		} else {

			// The log is skipped only when the session manager is active and the simulation flag
			// is set.
			if (!(stack.getSessionManager().isActive() && stack.getConfig().isSimulation())) {
				// Do not display this info when using the simulator.

				String temp = "P2ppTransaction.handleExceptionOnSend: WARNING: caught an Exception: " + e.toString() + 
				". Message: " + P2ppUtils.getMessageName(message.header.requestType()) + " " +
				message.getReqOrRespString() + ". Transaction ID: " + message.header.transactionId() + ". Target: " +
				remotePeer.getIpEndpoint().toStringWithoutTransport();

				log(temp, 1);

				e.printStackTrace();
				
			}

			synchronized (stack.getLock()) {
				state = 1;
				close(EVENT_SEND_ERROR);
				
				stack.forwardMessage(message, stateful, transactionKey, remotePeer);
				
				stack.getStatistics().sendFailed(message.isRequest(), message.header.requestType());
			}			
		}
	} // handleExceptionOnSend()


	/** Logs the text to both the debug log and the message log. */
	private void log(String txt, int level) {
		stack.getLogger().logDebug(txt, level);
		stack.getLogger().logMessage(txt, level);
	}
	

	/**
	 * Runs on the caller's thread for the simulation transport and on a SendWorker otherwise.
	 * Returns 2 after handleExceptionOnSend has closed the transaction, and 1 on success.
	 */
	int sendMessage(P2ppMessage message) {

		try {
			P2ppTransport.send(stack, message, remotePeer);
		} catch (Exception e) {

			stack.getLogger().logError("P2ppTransaction.sendMessage( ): An Exception was caught: " + e.toString());

			handleExceptionOnSend(e, message);
			return 2;
		}

		// Only requests of type 17 are forwarded here. Errors from the forward are logged, and the
		// send still counts as successful.
		if (message.header.requestType() == 17 
		    && message.isRequest()) {
			synchronized (stack.getLock()) {
			    // Forwarded only on the first successful send.
			    try {
				if (!sent) {
				    stack.forwardByTransaction(message, stateful, transactionKey, remotePeer);
				}
			    } catch (Exception e) {
				Logger.getInstance().logError("P2ppTransaction.sendMessage( ): An exception was caught: " + e.toString());
			    }
			}
		}

		// Set outside the lock and after the forward, so the next successful send skips
		// forwarding.
		sent = true;

		return 1;
	} // sendMessage()


	public P2ppMessage getMessage() {
		return message;
	}
	
	public void incrementReferenceCount() {
		referenceCount ++;
	}
	
	public void setReferenceCount(int value) {
		referenceCount = value;
	}
	
	public int getReferenceCount() {
		return referenceCount;
	}
	
	public int decrementReferenceCount() {
		referenceCount --;
		
		// Returns the value after decrementing.
		return referenceCount;
	}
	
	public int[] getBubbleStormSplits () {
		return bubbleStormSplits;
	}
	
	/**
	 * completed and deferred are only stored and read back; no method in this class reads them
	 * itself.
	 */
	public boolean isCompleted () {
		return completed;
	}
	
	public void setCompleted(boolean pcompleted) {
		completed = pcompleted;
	}
	
	/**
	 * Any value outside the eight constants, including the initial -1, gives "unknown".
	 */
	public static String describeEvent (int event) {
		String message = "";
         
		switch (event) {
		case EVENT_ACK_RECEIVED :
			message = "ack received";
			break;
		case EVENT_RESPONSE_RECEIVED :
			message = "resp or resp ACK received";
			break;
		case EVENT_T2_FIRED :
			message = "T2 fired";
			break;
		case EVENT_T3_FIRED :
			message = "T3 fired";
			break;
		case EVENT_T3B_FIRED :
			message = "T3B fired";
			break;
		case EVENT_SEND_ERROR :
			message = "send error";
			break;
		case EVENT_RESPONSE_SENT :
			message = "response sent";
			break;
		case EVENT_CONNECTION_CLOSED :
			message = "connection closed";
			break;
		default :
			message = "unknown";
		}
		
		return message;
	}
	
	public  String getTerminationReason () {
		// Before close() has run, this returns "unknown".
		return describeEvent(terminationReason);
	}
	
	public void setDeferred (boolean deferred) {
		this.deferred = deferred;
	}
	
	public boolean isDeferred () {
		return deferred;
	}
}
