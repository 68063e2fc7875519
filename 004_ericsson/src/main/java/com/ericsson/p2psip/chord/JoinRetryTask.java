package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Task to re-send the join or attach request
 */
class JoinRetryTask extends ScheduledTask {
	final ChordData owner;

	JoinRetryTask(ChordData owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
	  synchronized (owner.getLock()) {
		// the retry delay starts at 2000 ms and doubles on each retry
		if (owner.getJoinRetryTime() == 0) {
			owner.setJoinRetryTime(2000);
		}
		else {
			owner.setJoinRetryTime(owner.getJoinRetryTime() * 2);
		}

		ChordStateContext context = new ChordStateContext(owner,owner.logger);

		// Only state 4 (join re-sent) and state 15 (attach re-sent) are valid; any other state
		// throws.
		if (owner.getState() == 4) {
			owner.logger.debug("ChordData.startJoinRetryTimer( ): The join retry timer fired. Join will be re-sent.");
			ChordStateJoinSent.retryJoin(context);
		}
		else if (owner.getState() == 15) {
			owner.logger.debug("ChordData.startJoinRetryTimer( ): The join retry timer fired. Attach will be re-sent.");
			ChordStateAttachSentToAP.retryAttach(context);
		}
		else {
			// This runs outside any try, so the exception goes to the timer thread.
			throw new RuntimeException("ChordData.startJoinRetryTimer(): Illegal state: " + ChordStateId.stateName(owner.getState()));
		}
	  }
	}
}
