package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.crawler.MeasurementData;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * This task class is used by the 'run' method for the 'fast start phase' task.
 */
class FastStartTask extends ScheduledTask {
    final ChordData chordData;

    FastStartTask(ChordData chordData) {
        super();
        this.chordData = chordData;
    }

    @Override
    public void run() {
        try {
            synchronized (chordData.lock) {
                chordData.showMessage("ChordData.fastStartPhase(): "
                        + "The fast startup phase is over for the local peer.");

                chordData.lastUpdateTime = Clock.now();

                // re-set the measurement data
                chordData.logger.log(
                        "ChordData.fastStartPhase( ): MeasurementData will be re-set.", 5);
                // Measurements restart here, at the end of the fast start phase, so later averages
                // exclude startup traffic.
                chordData.measurementData = MeasurementData.reset(
                		chordData.startTime, chordData, chordData.measurementData);

                // set the maintenance procedure intervals
                chordData.setIntervals(chordData.configData
                        .getIntProperty("stabilizeInterval"), chordData.configData
                        .getIntProperty("fixFingersInterval"),
                		chordData.configData
                                .getIntProperty("checkPredInterval"),
                		chordData.configData
                                .getIntProperty("selfLookupInterval"));

                // make sure to stop Stabilize, Fix Fingers and Check
                // Predecessor
                chordData.logger.log(
                        "ChordData.fastStartPhase( ): Maintenance timers will be stopped.",
                        5);
                // Only Fix Fingers and Check Predecessor are cancelled here; Stabilize is
                // restarted below without a matching cancel.
                chordData.fixFingersTimerTask.cancel();
                chordData.fixFingersTimer.cancel();
                chordData.checkPredecessorTimer.cancel();

                // reset and start the Stabilize, Fix Fingers and Check
                // Predecessor timers
                chordData.logger.log(
                        "ChordData.fastStartPhase( ): Maintenance timers will be restarted using values: "
                                + chordData.stabilizeInterval + ", "
                                + chordData.fixFingerInterval + ", "
                                + chordData.checkPredecessorInterval,
                        5);
                // Restarting after cancel gives the timers the new, post-startup intervals.
                chordData.startStabilizeTimer();
                chordData.startFixFingersTimer();
                chordData.startCheckPredecessorTimer();
            }
        } catch (Exception e) {
            chordData.logger
                    .log("ChordData.fastStartPhase( ): ERROR: An exception was caught: "
                            + e.toString(), 1);
            e.printStackTrace();
        }
    }
}
