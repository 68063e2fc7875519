/*
 * Task that fires after the join supervision delay. Under the ChordData lock it passes status code
 * 10 to the state machine, writing a log line before and after. An exception is logged at priority
 * 1 and its stack trace is printed.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class JoinSupervisionTask extends ScheduledTask {
    final ChordData chordData;

    JoinSupervisionTask(ChordData context) {
        super();
        this.chordData = context;
    }

    public void run() {
        try {
            synchronized (chordData.lock) {
                chordData.logger.logMessage(
                        "ChordData.joinSupervision( ): The join supervision timer (35000ms) fired.", 5);

                chordData.stateMachine.onStatus(10);

                chordData.logger.logMessage(
                        "ChordData.joinSupervision( ): Join supervision timer (35000ms) will be restarted.", 5);
            }
        } catch (Exception timerFailure) {
            chordData.logger.logMessage(new StringBuilder().append(
                    "ChordData.joinSupervision( ): ERROR: An exception was"
                            + " caught: ").append(timerFailure.toString()).toString(),
                    1);
            timerFailure.printStackTrace();
        }
    }
}
