/*
 * Periodic stabilization task. Under the ChordData lock it increments round counter 25 and may
 * show a debug line with the node's port, the round number and its finger, successor and
 * predecessor counts. It then passes status code 1 to the state machine. Failures increment
 * counter 31, and the next run is scheduled in every case.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class StabilizeTask extends ScheduledTask {
    final ChordData chordData;

    StabilizeTask(ChordData context) {
        super();
        this.chordData = context;
    }

    public void run() {
        try {
            synchronized (chordData.lock) {
                chordData.overlayMonitor.incrementRound(25);
                // The level check keeps the debug string from being built unless level 4 logging
                // is on.
                if (chordData.logger.getLevel() >= 4)
                    chordData.showDebugText(new StringBuilder().append(
                            "Stabilizing (").append(
                            chordData.nodeId.getEndpoint().getPort()).append("), round ").append(
                            chordData.overlayMonitor.getRound(25)).append(", f: ").append(
                            chordData.routingTables.getFingerTable().countActiveFingers()).append(", s: ").append(
                            chordData.routingTables.getSuccessorList().size()).append(", p: ").append(
                    chordData.routingTables.getPredecessorList().size()).toString(),
                            "ChordData");
                chordData.stateMachine
                                .onStatus(1);
            }
        } catch (Exception timerFailure) {
            chordData.logger.logMessage(new StringBuilder().append(
                    "ChordData.stabilize( ): ERROR: An exception was caught: ").append(
                    timerFailure.toString()).toString(), 1);
            timerFailure.printStackTrace();
            chordData.overlayMonitor.incrementRound(31);
        }
        // Runs outside the try block and the lock, so one failed round does not stop
        // stabilization.
        chordData.startStabilizeTimer();
    }
}
