/*
 * Timer task that runs under the ChordData lock. It delivers timeout 8 to the Chord state machine
 * and then shows the averages at indexes 8 and 22 of the measurement data. Any exception is logged
 * and swallowed.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.measurement.Average;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * This class is used by the 'run' method of the 'send DHT crawler messages' timer
 */
class DhtCrawlerTask extends ScheduledTask {
    final ChordData chordData;

    DhtCrawlerTask(ChordData chordData) {
        super();
        this.chordData = chordData;
    }

    @Override
    public void run() {
        try {
            synchronized (chordData.getLock()) {
                chordData.logger
                        .log
                        ("ChordData.startSendDhtCrawlerTimer( ): The 'send DHT crawler messages' timer fired.",
                                5);

                chordData.chord.receiveTimeout(8);

                Average evBus[] = chordData.getMeasurementData().getAverages();

                // The display is skipped when there is no averages array. When the array exists it
                // needs at least 23 entries, because index 22 is read.
                if (evBus != null) {
                    chordData.showInfo(
                            "Avg delay: "
                                    + evBus[8].getAverage()
                                    + ", avg delay non-SLUP: "
                                    + evBus[22].getAverage(), "ChordData");

                }
            }
        } catch (Exception e) {
            chordData.logger
                    .log("ChordData.startSendDhtCrawlerTimer( ): ERROR: An exception was caught: "
                            + e.toString(), 1);
            e.printStackTrace();
        }

        // The timer is re-armed outside both the try block and the lock. An exception in a run
        // therefore does not stop the periodic schedule.
        chordData.startSendDhtCrawlerTimer();
    }
}
