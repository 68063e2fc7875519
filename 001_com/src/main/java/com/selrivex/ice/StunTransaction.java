package com.selrivex.ice;

import com.ericsson.p2psip.log.Log;

/**
 * STUN transaction class that encapsulates all the methods needed to send STUN
 * messages.
 * 
 */
public class StunTransaction {
	/**
	 * Default timeout in milliseconds used when sending a STUN request.
	 */
	protected static final int DEFAULT_TIMEOUT_MS = 500;
	/**
	 * Default interval in milliseconds between indications or keep alives.
	 */
	protected static final int INDICATION_INTERVAL_MS = 15 * 1000;
	/**
	 * Maximum number of attempts to send a STUN request (including
	 * retransmissions).
	 */
	protected static final byte MAX_ATTEMPTS = 7;
	/**
	 * The connection used to send the STUN messages.
	 */
	UdpConnection socket;
	/**
	 * The object used to lock other threads waiting for the STUN response.
	 */
	Object waitLock;
	static Log LOG = Log.createDefault();
	/**
	 * The STUN pair to be stored in the response.
	 */
	private StunResponse candidateSet;
	/**
	 * The STUN message to be sent.
	 */
	StunMessage message;
	/**
	 * The local address from which the message is sent plus a type of the 
	 * address.
	 */
	TransportAddress localAddress;
	/**
	 * The destination address for the message to be sent.
	 */
	TransportAddress remoteAddress;
	/**
	 * The transaction id of the STUN message.
	 */
	byte[] transactionId;
	/**
	 * The timestamp of the last message sent.
	 */
	long lastSentTime;
	/**
	 * Indicates if the message already has a response or not.
	 */
	boolean responded;
	/**
	 * Indicates if the request must be cancelled.
	 */
	boolean cancelled;
	/**
	 * Indicates if indications must be stopped.
	 */
	boolean stopped;
	/**
	 * Indicates if the transaction is currently an active candidate.
	 */
	boolean active;
	/**
	 * String printed along with the STUN logs to distinguish the type of 
	 * message.
	 */
	String debugName;
	/**
	 * Indicates whether the message is sent encapsulated or not.
	 */
	boolean encapsulatedFlag;
	/**
	 * Number of first requests (without retransmissions) sent by all
	 * transactions.
	 */
	static long requestsSent = 0;
	/**
	 * Number of retransmissions sent by all transactions.
	 */
	static long retransmissionsSent = 0;

	// ------------------------------------------------------------------------
	/**
	 * Constructor of a new transaction, which does not automatically begin
	 * sending.
	 * 
	 * @param connection The UDP socket used to send the message.
	 * @param message The STUN message to be sent.
	 * @param localAddress The address from which the message will be sent.
	 * @param remoteAddress The destination address of the message.
	 * @param isEncapsulated Indicates if the message has to be encapsulated or
	 * not.
	 */
	public StunTransaction(UdpConnection connection,
			StunMessage message, TransportAddress localAddress,
			TransportAddress remoteAddress, boolean isEncapsulated) {
		// The message must be non-null and already hold its header, since the transaction id is
		// read from it here.
		this.socket = connection;
		this.message = message;
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
		this.candidateSet = null;
		this.waitLock = null;
		this.transactionId = message.getMessage().getTransactionId();
		this.lastSentTime = System.currentTimeMillis();
		this.encapsulatedFlag = isEncapsulated;
		this.responded = false;
		this.cancelled = false;
		this.stopped = false;
		// All state flags start false until the transaction is started or checked.
		this.active = false;
		this.debugName = "";
	}

	// ------------------------------------------------------------------------
	/**
	 * Sets all counters to zero.
	 */
	public static void resetCounters() {
		// The counters are static, so resetting changes the totals of every transaction, including
		// ones still sending.
		requestsSent = 0;
		retransmissionsSent = 0;
	}

	// ------------------------------------------------------------------------
	/**
	 * Prints debug info about the number of messages sent. 
	 */
	public static void printStats() {
		System.out.println("Requests sent: " + requestsSent + ", " +
				"Retransmissions sent: " + retransmissionsSent);
	}

	// ------------------------------------------------------------------------
	/**
	 * Gets the number of first requests (without retransmissions) sent by all
	 * transactions.
	 * 
	 * @return The number of requests sent.
	 */
	public static int getRequestsSent() {
		// The value is narrowed from long, so totals above Integer.MAX_VALUE wrap.
		return (int) requestsSent;
	}

	// ------------------------------------------------------------------------
	/**
	 * Gets the number of retransmissions sent by all transactions.
	 * 
	 * @return The number of retransmissions sent.
	 */
	public static int getRetransmissionsSent() {
		return (int) retransmissionsSent;
	}

	// ------------------------------------------------------------------------
	/**
	 * Defines the prefix to be printed with debug messages. Must be called prior
	 * to starting retransmissions or indications.
	 * 
	 * @param debugName Debug name.
	 */
	protected void setDebugName(String debugName) {
		this.debugName = debugName;
	}

	// ------------------------------------------------------------------------
	/**
	 * Starts sending the message with retransmissions.
	 */
	protected void startRetransmission() {
		// Active is cleared before the sender thread starts, so a restarted transaction stays
		// inactive until startCheck or setActive marks it again.
		this.active = false;
		(new RequestSender(this)).start();
	}

	// ------------------------------------------------------------------------
	/**
	 * Starts sending indications (keep ALives).
	 */
	protected void startIndications() {
		(new IndicationSender(this)).start();
	}

	// ------------------------------------------------------------------------
	/**
	 * Marks the transaction as active and creates its candidate pair from the
	 * given addresses and the attributes of the message.
	 */
	public void startCheck(TransportAddress localAddr,
			TransportAddress remoteAddr,
			TransportAddress otherAddr) {
		// Any earlier candidate pair is replaced, and the message's attributes table is passed to
		// StunResponse.
		this.active = true;
		this.candidateSet = new StunResponse(localAddr, remoteAddr, otherAddr,
				this.message.getAttributes());
	}

	// ------------------------------------------------------------------------
	/**
	 * Gets the STUN candidate pair created by this transaction.
	 * 
	 * @return The STUN candidate pair.
	 */
	protected StunResponse getCandidatePair() {
		return this.candidateSet;
	}

	// ------------------------------------------------------------------------
	/**
	 * Sets the transaction as already triggered.
	 */
	protected void setActive() {
		this.active = true;
	}

	// ------------------------------------------------------------------------
	/**
	 * Indicates if the transaction is currently an active one.
	 * 
	 * @return True if the transaction is active, false otherwise.
	 */
	protected boolean isActive() {
		return this.active;
	}

	// ------------------------------------------------------------------------
	/**
	 * Gets the STUN message sent by this transaction.
	 * 
	 * @return The STUN message sent.
	 */
	protected StunMessage getMessage() {
		return this.message;
	}

	// ------------------------------------------------------------------------
	/**
	 * Gets the transaction id of the STUN message of this transaction.
	 * 
	 * @return The byte array containing the transaction id of the current STUN
	 * message.
	 */
	public byte[] getTransactionId() {
		return this.transactionId;
	}

	// ------------------------------------------------------------------------
	/**
	 * Marks the transaction as stopped, such that the current indication or 
	 * request sending stops.
	 */
	protected void markStopped() {
		// This only sets the flag; no thread is interrupted or notified here.
		this.stopped = true;
	}

	// ------------------------------------------------------------------------
	/**
	 * Marks the transaction as responded.
	 */
	public void markResponded() {
		this.responded = true;
	}

	// ------------------------------------------------------------------------
	/**
	 * Indicates if the transaction has been responded or not.
	 * 
	 * @return True if the transaction has a response, false otherwise.
	 */
	public boolean isResponded() {
		return this.responded;
	}

	// ------------------------------------------------------------------------
	/**
	 * Sets the remote address for this transaction.
	 * 
	 * @param remote The remote address to be set for this transaction.
	 */
	public void setRemoteAddress(TransportAddress remote) {
		this.remoteAddress = remote;
	}

	// ------------------------------------------------------------------------
	/**
	 * Gets the remote address for this transaction.
	 * 
	 * @return A TransportAddress containing the remote address.
	 */
	public TransportAddress getRemoteAddress() {
		return this.remoteAddress;
	}

	// ------------------------------------------------------------------------
	/**
	 * Sets the local address for this transaction.
	 * 
	 * @param local The local address to be set for this transaction.
	 */
	public void setLocalAddress(TransportAddress local) {
		this.localAddress = local;
	}

	// ------------------------------------------------------------------------
	/**
	 * Gets the local address for this transaction.
	 * 
	 * @return A TransportAddress containing the local address.
	 */
	public TransportAddress getLocalAddress() {
		return this.localAddress;
	}

	// ------------------------------------------------------------------------
	/**
	 * Sets an object that will act as lock, it can then be locked from other
	 * threads in order to wait for the transaction to finish.
	 * 
	 * @param waitLock An object used for locking an so waiting.
	 */
	public void setWaitLock(Object waitLock) {
		this.waitLock = waitLock;
	}

	// ------------------------------------------------------------------------
	/**
	 * Wakes up a thread waiting on this transaction to finish.
	 */
	public void notifyWaiters() {
		// setWaitLock must be called first, since synchronizing on a null lock throws
		// NullPointerException. notify wakes only one waiting thread.
		synchronized (waitLock) {
			waitLock.notify();
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Marks the transaction as cancelled such that all its ongoing threads
	 * can be canceled.
	 */
	protected void markCancelled() {
		// This only sets the flag; a sending thread sees it at its next loop check, not mid-sleep.
		this.cancelled = true;
	}

	// ------------------------------------------------------------------------
	/**
	 * Updates the last sent time with the current time.
	 */
	protected void updateSentTime() {
		this.lastSentTime = System.currentTimeMillis();
	}
}
