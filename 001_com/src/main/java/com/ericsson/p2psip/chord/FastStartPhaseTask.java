package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;

/**
 * One-shot task ending the fast start phase: it resets measurement and switches maintenance timers
 * to the configured normal intervals. It does not re-arm itself.
 */
class FastStartPhaseTask extends ScheduledTask {

	final ChordData chord;

	FastStartPhaseTask(final ChordData inChord) {
		this.chord = inChord;
	}
	
	@Override
	public void run() {
		try {
			synchronized(this.chord.lock) {
				this.chord.showText("ChordData.fastStartPhase(): The fast startup phase is over for the local peer.");
				
				// Stamped before the measurement restart.
				this.chord.lastTimestamp = TimerFacade.currentTime();
				
				this.chord.logger.logWithoutTimestamp("ChordData.fastStartPhase( ): MeasurementData will be re-set.", 5);
				
				// The monitor is replaced, so holders of the old overlayMonitor reference keep the
				// previous instance.
				this.chord.overlayMonitor = NetworkConfig.restartMeasurement(this.chord.startTime, this.chord, this.chord.overlayMonitor);
				
				// Set the non-fast start phase maintenance values to the instance variables
				this.chord.setTimerIntervals(this.chord.config.getIntProperty("stabilizeInterval"), this.chord.config.getIntProperty("fixFingersInterval"), this.chord.config.getIntProperty("checkPredInterval"), this.chord.config.getIntProperty("selfLookupInterval"));
				
				this.chord.logger.logWithoutTimestamp("ChordData.fastStartPhase( ): Maintenance timers will be stopped.", 5);
				// Cancel before restarting so the old fast-start schedule does not keep running
				// next to the new one.
				this.chord.fixFingersTimer.cancel();
				this.chord.stabilizeTimer.cancel();
				this.chord.checkPredecessorTimer.cancel();
				this.chord.logger.logMessage("ChordData.fastStartPhase( ): Maintenance timers will be restarted using values: " + this.chord.stabilizeInterval + ", " + this.chord.fixFingersInterval + ", " + this.chord.checkPredInterval, 5);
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
