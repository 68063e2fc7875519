/*
 * One-shot task for a delayed join. Under the ChordData lock it logs that it fired and passes
 * status code 7 to the state machine. It does not start a new timer, so each delay needs its own
 * startJoinDelayTimer call.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class JoinDelayTask extends ScheduledTask {
    final ChordData chordData;

    JoinDelayTask(ChordData context) {
        super();
        this.chordData = context;
    }

    public void run() {
        try {
            synchronized (chordData.lock) {
                chordData.logger.logMessage("ChordData.startJoinDelayTimer( ): The join delay timer fired.", 5);
                chordData.stateMachine.onStatus(7);
            }
        } catch (Exception timerFailure) {
            chordData.logger.logMessage(new StringBuilder().append(
                    "ChordData.startJoinDelayTimer( ): ERROR: An exception" + " was caught: ")
                    .append(timerFailure.toString()).toString(), 1);
            timerFailure.printStackTrace();
        }
    }
}
