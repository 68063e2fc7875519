/*
 * Ends the fast startup phase. Under the chord lock it records the finish time and replaces the
 * measurement data with a reset instance. It then stores the regular maintenance intervals from
 * configuration and restarts stabilize, fix-fingers and check-predecessor. Unlike the polling
 * tasks, it does not reschedule itself.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.MyTimer;

class FastStartPhaseTask extends ScheduledTask {

	final ChordData chord;

	FastStartPhaseTask(final ChordData inChord) {
		this.chord = inChord;
	}
	
	@Override
	public void run() {
		try {
			synchronized(this.chord.getLock()) {
				this.chord.showText("ChordData.fastStartPhase(): The fast startup phase is over for the local peer.");
				
				this.chord.fastStartFinishTime = MyTimer.getTime();
				
				this.chord.logger.logWithoutTimestamp("ChordData.fastStartPhase( ): MeasurementData will be re-set.", 5);
				
				// The old measurement data and the join time are passed to resetInstance, and the
				// returned object replaces the field.
				this.chord.measurementData = MeasurementData.resetInstance(this.chord.getJoinTime(), this.chord, this.chord.measurementData);
				
				// Set the non-fast start phase maintenance values to the instance variables
				this.chord.setMaintenanceTimerValues(this.chord.getConfigData().getIntProperty("stabilizeInterval"), this.chord.getConfigData().getIntProperty("fixFingersInterval"), this.chord.getConfigData().getIntProperty("checkPredInterval"), this.chord.getConfigData().getIntProperty("selfLookupInterval"));
				
				this.chord.logger.logWithoutTimestamp("ChordData.fastStartPhase( ): Maintenance timers will be stopped.", 5);
				// The three timers are cancelled before the maintenance methods are called again;
				// the intervals were stored just before, and the log line below reads them back.
				this.chord.fixFingersTimer.cancel();
				this.chord.stabilizeTimer.cancel();
				this.chord.checkPredecessorTimer.cancel();
				this.chord.logger.log("ChordData.fastStartPhase( ): Maintenance timers will be restarted using values: " + this.chord.stabilizeInterval + ", " + this.chord.fixFingersInterval + ", " + this.chord.getCheckPredecessorInterval(), 5);
				this.chord.stabilize();
				this.chord.fixFingers();
				this.chord.checkPredecessor();
			}
		}
		catch (Exception e) {
			this.chord.logger.logWithoutTimestamp("ChordData.fastStartPhase( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
		}
	}
	
}
