/*
 * Task that ends the fast start phase; it does not reschedule itself. Under the ChordData lock it
 * records the finish time and replaces the measurement data with a reset instance based on the
 * join time. It then loads the stabilize, fix fingers, check predecessor and self lookup intervals
 * from configuration and restarts the three maintenance timers.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.timer.MyTimer;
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
            synchronized (chordData.getLock()) {
                chordData.showText("ChordData.fastStartPhase(): "
                        + "The fast startup phase is over for the local peer.");

                chordData.fastStartFinishTime = MyTimer.getTime();

                // re-set the measurement data
                chordData.logger.log(
                        "ChordData.fastStartPhase( ): MeasurementData will be re-set.", 5);
                // The old measurement data is passed in, and the returned instance replaces the
                // field, so code that later reads measurement data through ChordData sees the
                // reset one.
                chordData.measurementData = MeasurementData.resetInstance(
                		chordData.getJoinTime(), chordData, chordData.measurementData);

                // set the maintenance procedure intervals
                chordData.setMaintenanceTimerValues(chordData.getConfigData()
                        .getIntProperty("stabilizeInterval"), chordData.getConfigData()
                        .getIntProperty("fixFingersInterval"),
                		chordData.getConfigData()
                                .getIntProperty("checkPredInterval"),
                		chordData.getConfigData()
                                .getIntProperty("selfLookupInterval"));

                // make sure to stop Stabilize, Fix Fingers and Check
                // Predecessor
                chordData.logger.log(
                        "ChordData.fastStartPhase( ): Maintenance timers will be stopped.",
                        5);
                // The timers are cancelled after the new intervals are stored and before
                // stabilize, fixFingers and checkPredecessor run again. The restarted timers
                // therefore use the values set just above, as the log line confirms.
                chordData.fixFingersTimer.cancel();
                chordData.stabilizeTimer.cancel();
                chordData.checkPredecessorTimer.cancel();

                // reset and start the Stabilize, Fix Fingers and Check
                // Predecessor timers
                chordData.logger.log(
                        "ChordData.fastStartPhase( ): Maintenance timers will be restarted using values: "
                                + chordData.stabilizeInterval + ", "
                                + chordData.fixFingersInterval + ", "
                                + chordData.checkPredecessorInterval,
                        5);
                chordData.stabilize();
                chordData.fixFingers();
                chordData.checkPredecessor();
            }
        } catch (Exception e) {
            chordData.logger
                    .log("ChordData.fastStartPhase( ): ERROR: An exception was caught: "
                            + e.toString(), 1);
            e.printStackTrace();
        }
    }
}
