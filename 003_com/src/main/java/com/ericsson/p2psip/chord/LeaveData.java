package com.ericsson.p2psip.chord;

/**
 * Counts how the Leave requests sent at departure ended, so the node can tell when all have
 * finished and whether every one failed.
 */
public class LeaveData {

	/** This number represents the pending state. */
	public static final int PENDING = 0;
	
	/** This number represents the sending failed state. */
	public static final int SEND_FAILURE = 1;

	/** This number represents the timeout state. */
	public static final int TIMEOUT = 2;
	
	/** This number represents the error-response state. */
	public static final int ERROR_RESPONSE = 3;

	/** This number represents the success state. */
	public static final int SUCCESS = 4;
	
	/** Number of pending Leave requests. */
	private int pending = 0;
	
	private int sendingFailed = 0;
	
	private int timeout = 0;
	
	private int errorResponse = 0;
	
	private int success = 0;
		
	/** 
	 * The total number of peers to be informed about this departure.
	 */
	private int numberOfPeers;
	
	/** 
	 * The transaction ID of the Leave request sent to this node's own successor.
	 */
	private long transIdOfLeaveSentToFirstSuccessor;
	
	public LeaveData(int numberOfPeers) {
		this.numberOfPeers = numberOfPeers;
		transIdOfLeaveSentToFirstSuccessor = -1;
	}
	
	/**
	 * This constructor leaves the successor transaction ID at 0, not -1.
	 */
	public LeaveData() {
		this.numberOfPeers = 0;
	}
	
	public void setNumberOfPeers(int value) {
		numberOfPeers = value;
	}
	
	/**
	 * Sets the transaction ID of the Leave request sent to this node's own successor.
	 * @param transId
	 */
	public void setTransIdOfLeaveSentToFirstSuccessor(long transId) {
		transIdOfLeaveSentToFirstSuccessor = transId;
	}
	
	/**
	 * Returns the transaction ID of the Leave request sent to this node's own successor.
	 * @return	The transaction ID sent out to this node's own successor.
	 */
	public long getTransIdOfLeaveSentToFirstSuccessor() {
		return transIdOfLeaveSentToFirstSuccessor;
	}
	
	/**
	 * Each final outcome is counted and pending is decremented; PENDING only increments it. An
	 * unknown value still decrements pending without counting any outcome.
	 */
	public void update(int result) {
		switch (result) {
			case PENDING	: { this.pending ++; 		break; }
			case SEND_FAILURE	: { this.sendingFailed ++; 		break; }
			case TIMEOUT 	: { this.timeout ++; 	break; }
			case ERROR_RESPONSE : { this.errorResponse ++; 		break; }
			case SUCCESS 	: { this.success ++; 		break; }
		}
		if (result != PENDING) {
			this.pending--;
		}
	}
	
	public void setNumberOfPendingLeaveRequests(int value) {
		pending = value;
	}

	public int getPending() {
		return pending;
	}
	
	/**
	 * Returns true only when the pending count is exactly zero; a negative count caused by extra
	 * outcomes never counts as done.
	 */
	public boolean allDone(ChordStateContext context) {
		if (pending == 0) {
			// All Leave transactions are completed.
			context.getChordData().showText("All leave transactions are over. Ready to terminate.");
			return true;
		} else {
			context.getChordData().showText("Number of pending Leave requests: " + pending + ".");
			return false;
		}
	}
	
	public boolean allFailed() {
		
		// With numberOfPeers at 0, as the no-argument constructor sets it, this is true even
		// before any failure is counted.
		if ((sendingFailed + timeout + errorResponse) >= numberOfPeers) {
			return true;
		} else {
			return false;
		}
	}
	
}
