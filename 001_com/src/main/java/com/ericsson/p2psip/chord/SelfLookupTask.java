/*
 * Periodic task that, under the ChordData lock, passes status code 12 to the state machine.
 * Whether that succeeds or throws, it then schedules the next self lookup through
 * startSelfLookups.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class SelfLookupTask extends ScheduledTask {
    final ChordData chordData;

    SelfLookupTask(ChordData context) {
        super();
        this.chordData = context;
    }

    public void run() {
        try {
            synchronized (chordData.lock) {
                chordData.stateMachine
                                .onStatus(12);
                chordData.config.getBooleanProperty("bootstrapMode");
            }
        } catch (Exception timerFailure) {
            chordData.logger.logMessage(new StringBuilder().append(
                    "ChordData.selfLookups( ): ERROR: An exception was" + " caught: ")
                    .append(timerFailure.toString()).toString(), 1);
            timerFailure.printStackTrace();
        }
        chordData.startSelfLookups();
    }
}
