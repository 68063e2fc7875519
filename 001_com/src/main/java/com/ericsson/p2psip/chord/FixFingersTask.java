/*
 * Timer task that, under the ChordData lock, passes status code 3 to the state machine and
 * increments round counter 26.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class FixFingersTask extends ScheduledTask {
    final ChordData chordData;

    FixFingersTask(ChordData context) {
        super();
        this.chordData = context;
    }

    public void run() {
        try {
            synchronized (chordData.lock) {
                chordData.stateMachine.onStatus(3);
                chordData.overlayMonitor.incrementRound(26);
            }
        } catch (Exception timerFailure) {
            chordData.logger.logMessage(new StringBuilder().append(
                    "ChordData.fixFingers( ): ERROR: An exception was" + " caught: ")
                    .append(timerFailure.toString()).toString(), 1);
            timerFailure.printStackTrace();
            // Failed runs are counted in counter 33 instead of 26.
            chordData.overlayMonitor.incrementRound(33);
        }
        // Runs even after a failure, so the fix-fingers cycle continues.
        chordData.startFixFingersTimer();
    }
}
