package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Refreshes the TURN allocation under the lock and stores the returned status as the pending peer.
 */
class RefreshRecordsTask extends ScheduledTask {
    final ChordData chordData;

    RefreshRecordsTask(ChordData context) {
        super();
        this.chordData = context;
    }

    public void run() {
        try {
            synchronized (chordData.lock) {
                chordData.logger.logMessage("ChordData.startRefreshResourceRecordsTimer( ): The 'refresh"
                                + " resource records' timer fired.", 5);


                ChordContext callContext = new ChordContext(chordData, chordData.logger);
                int status = chordData.resourceManager.refreshTurnAllocation(callContext);

                chordData.setPendingPeer(status);
            }
            // The task reschedules only on success; an exception ends the ten-minute refresh
            // cycle.
            chordData.startRefreshRecordsTimer();
        } catch (Exception timerFailure) {
            chordData.logger.logMessage(new StringBuilder().append(
                    "ChordData.startRefreshResourceRecordsTimer( ): ERROR: An" + " exception was caught: ")
                    .append(timerFailure.toString()).toString(),
                            1);
            timerFailure.printStackTrace();
        }
    }
}
