/*
 * Each time the timer runs, fires event 13 into the Chord state machine while holding the chord
 * lock, then re-arms the timer.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class DnsPollTask extends ScheduledTask {
	
	final ChordData chord;

	DnsPollTask(final ChordData inChord) {
		this.chord = inChord;
	}
	
	@Override
	public void run() {
		try {
			synchronized(this.chord.lock) {
				this.chord.logger.logMessage("ChordData.startDnsPollTimer( ): The 'poll DNS' timer fired.", 5);
				this.chord.stateMachine.handleEvent(13);
			}
		}
		catch (Exception e) {
			this.chord.logger.logMessage("ChordData.startDnsPollTimer( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
		}
		
		// Runs outside the lock and after the catch, so the poll keeps rescheduling itself even
		// when the handler throws.
		this.chord.startDnsPollTimer();
	}
	
}
