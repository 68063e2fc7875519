package com.ericsson.p2psip.chord;

/**
 * Counts Leave events and tracks whether the Leave procedure
 * can terminate.
 *
 * @see com.ericsson.p2psip.chord.ChordContext
 */
public class LeaveCounter {
	/* the ways a Leave event is recorded */
	public static final int KIND_FIRST = 0;
	public static final int KIND_SECOND = 1;
	public static final int KIND_THIRD = 2;
	public static final int KIND_FOURTH = 3;
	public static final int KIND_FIFTH = 4;

	/* number of pending leave procedures */
	private int pendingLeaves;

	/* number of events of kind KIND_SECOND */
	private int countOne;

	/* number of events of kind KIND_THIRD */
	private int countTwo;

	/* number of events of kind KIND_FOURTH */
	private int countThree;

	/* number of events of kind KIND_FIFTH */
	private int countFour;

	/* threshold for Leave requests before termination */
	private int threshold;

	/* the last time this counter was updated */
	private long lastTime;

	public LeaveCounter(int requiredLeaves) {
		pendingLeaves = 0;
		countOne = 0;
		countTwo = 0;
		countThree = 0;
		countFour = 0;
		threshold = requiredLeaves;
		lastTime = -1;
	}

	/**
	 * This constructor leaves lastTime at 0, not the -1 used by the other constructor, and its
	 * threshold of 0 makes reachedThreshold true from the start.
	 */
	public LeaveCounter() {
		pendingLeaves = 0;
		countOne = 0;
		countTwo = 0;
		countThree = 0;
		countFour = 0;
		threshold = 0;
	}

	/**
	 * Sets the number of expected Leave request forwards with which
	 * the algorithm should terminate.
	 *
	 * @param threshold The number of Leave requests that should be
	 * received before the algorithm terminates.
	 */
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	/**
	 * Set the local time of validity of this counter.
	 *
	 * @param lastTime The last time this counter was updated.
	 */
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	/**
	 * Get the local time of validity of this counter.
	 *
	 * @return The last time this counter was updated.
	 */
	public long getLastTime() {
		return lastTime;
	}

	/**
	 * Increments a counter associated with the Leave
	 * algorithm termination condition. Any event other than
	 * KIND_FIRST also decrements the number of pending leaves.
	 *
	 * @param event The kind of Leave event.
	 */
	public void recordEvent(int event) {
		switch (event) {
		case KIND_FIRST:
			pendingLeaves++;
			break;
		case KIND_SECOND:
			countOne++;
			break;
		case KIND_THIRD:
			countTwo++;
			break;
		case KIND_FOURTH:
			countThree++;
			break;
		case KIND_FIFTH:
			countFour++;
			break;
		}

		// Every kind except KIND_FIRST also counts down pendingLeaves, including values outside
		// 0..4, so the count can go below zero and tryTerminate would then never see 0.
		if (event != KIND_FIRST) {
			pendingLeaves--;
		}
	}

	/**
	 * Set the number of pending leaves.
	 */
	public void setPendingLeaves(int n) {
		pendingLeaves = n;
	}

	/**
	 * Returns the number of Leave requests that are currently being
	 * handled.
	 */
	public int getPendingLeaves() {
		return pendingLeaves;
	}

	/**
	 * Termination method: tests whether all Leave procedures have
	 * been finished.
	 *
	 * @param context A reference to the Leave request's state.
	 * @return Indicates whether the Leave transaction can now be
	 * terminated.
	 */
	public boolean tryTerminate(ChordStateContext context) {
		if (pendingLeaves == 0) {
			context.getChordData().showText("All leave transactions are over. " +
					"Ready to terminate.");

			return true;
		}
		context.getChordData().showText("Number of pending Leave requests: " +
				pendingLeaves + ".");
		return false;
	}

	/**
	 * Returns a flag that indicates whether this counter has received
	 * the required number of messages.
	 */
	public boolean reachedThreshold() {
		// KIND_FIFTH events (countFour) are not counted toward the threshold.
		if (countOne + countTwo + countThree >= threshold) {
			return true;
		}
		return false;
	}
}
