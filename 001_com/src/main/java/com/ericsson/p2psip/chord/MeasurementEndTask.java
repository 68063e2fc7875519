/*
 * One-shot task run at the end of the measurement period. Under the ChordData lock it makes sure
 * an uptime value exists, then reports the results and writes the samples to a file, passing the
 * local IP endpoint and the configuration data. Its log lines are written without timestamps.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class MeasurementEndTask extends ScheduledTask {
    final ChordData chordData;

    MeasurementEndTask(ChordData context) {
        super();
        this.chordData = context;
    }

    public void run() {
        try {
            synchronized (chordData.getLock()) {
                chordData.logger.logWithoutTimestamp("ChordData.returnResultsAtEndOfMeasurement( ): The"
                                + " 'return results at end of measurement' timer fired.", 5);

                // A negative uptime means none has been calculated yet, so it is computed before
                // reporting.
                if (chordData.getMeasurementData().getUptime() < 0)
                    ChordUtils.calculateUptime(chordData);

                chordData.getMeasurementData().reportResultsToPrintServer(chordData);
                chordData.getMeasurementData().writeSamplesToFile(chordData.getLocalPeerData()
                                .getIpEndpoint(), chordData.getConfigData());
            }
        } catch (Exception timerFailure) {
            chordData.logger.logWithoutTimestamp(new StringBuilder().append(
                    "ChordData.returnResultsAtEndOfMeasurement( ): ERROR: An" + " exception was caught: ")
                    .append(timerFailure.toString()).toString(),
                            1);
            timerFailure.printStackTrace();
        }
    }
}
