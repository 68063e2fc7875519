/*
 * Timer task that, under the owner's lock, passes timeout code 2 to the Chord state machine and
 * then calls checkPredecessor on the owner.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Task to check predecessor is alive at regular intervals
 */
class CheckPredecessorTask extends ScheduledTask {
	final ChordData owner;

	CheckPredecessorTask(ChordData owner) {
		this.owner = owner;
	}

	@Override
	public void run() {		
		try {
			synchronized(owner.getLock()){
				owner.chord.receiveTimeout( 2 );
			}
		} catch (Exception e) {
			owner.logger.log("ChordData.checkPredecessor( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
		}

		// This call is made outside the lock, and it still runs after an exception was caught
		// above.
		owner.checkPredecessor();
	}
}
