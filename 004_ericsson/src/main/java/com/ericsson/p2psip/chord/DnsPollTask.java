/*
 * Timer task that delivers timeout 13 to the Chord state machine under the ChordData lock and logs
 * and swallows any exception. It then re-arms itself through startDnsPollTimer outside the lock,
 * so polling continues after a failed run.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

//this class is used by the 'run' method of the 'poll DNS' timer
class DnsPollTask extends ScheduledTask {
    final ChordData chordData;

    DnsPollTask(ChordData chordData) {
        super();
        this.chordData = chordData;
    }

    @Override
    public void run() {
        try {
            synchronized (chordData.getLock()) {
                chordData.logger
                        .log("ChordData.startDnsPollTimer( ): The 'poll DNS' timer fired.",
                                5);
                chordData.chord.receiveTimeout(13);
            }
        } catch (Exception e) {
            chordData.logger
                    .log("ChordData.startDnsPollTimer( ): ERROR: An exception was caught: "
                            + e.toString(), 1);
            e.printStackTrace();
        }

        chordData.startDnsPollTimer();
    }
}
