/*
 * Task for the join delay timer. Under the ChordData lock it delivers timeout 7 to the Chord state
 * machine, and it logs and swallows any exception. It does not restart its own timer.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * This task class is used by the 'run' method for the join delay timer.
 */
class JoinDelayTask extends ScheduledTask {
    final ChordData chordData;

    JoinDelayTask(ChordData chordData) {
        super();
        this.chordData = chordData;
    }

    @Override
    public void run() {
        try {
            synchronized (chordData.getLock()) {
                chordData.logger
                        .log("ChordData.startJoinDelayTimer( ): The join delay timer fired.",
                                5);
                chordData.chord.receiveTimeout(7);
            }
        } catch (Exception e) {
            chordData.logger
                    .log("ChordData.startJoinDelayTimer( ): ERROR: An exception was caught: "
                            + e.toString(), 1);
            e.printStackTrace();
        }
    }
}
