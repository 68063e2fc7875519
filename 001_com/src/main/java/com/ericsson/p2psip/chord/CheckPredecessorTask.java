/*
 * Timer task that, while holding the shared ChordData lock, passes status code 2 to the state
 * machine. Any exception is logged at priority 1.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class CheckPredecessorTask extends ScheduledTask {
    final ChordData chordData;

    CheckPredecessorTask(ChordData context) {
        super();
        this.chordData = context;
    }

    public void run() {
        try {
            synchronized (chordData.lock) {
                chordData.stateMachine.onStatus(2);
            }
        } catch (Exception timerFailure) {
            chordData.logger.logMessage(new StringBuilder().append(
                    "ChordData.checkPredecessor( ): ERROR: An exception" + " was caught: ")
                    .append(timerFailure.toString()).toString(), 1);
            timerFailure.printStackTrace();
        }
        // This call sits outside both the try block and the lock, so the next check is scheduled
        // even after a failure.
        chordData.startCheckPredecessorTimer();
    }
}
