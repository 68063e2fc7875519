/*
 * Periodic task that, under the ChordData lock, asks the resource manager to refresh the TURN
 * allocation. The returned status is stored as the pending-peer value.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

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

                // A returned -1 makes hasPendingPeer false; any other value makes it true.
                chordData.setPendingPeer(status);
            }
        } catch (Exception timerFailure) {
            chordData.logger.logMessage(new StringBuilder().append(
                    "ChordData.startRefreshResourceRecordsTimer( ): ERROR: An" + " exception was caught: ")
                    .append(timerFailure.toString()).toString(),
                            1);
            timerFailure.printStackTrace();
        } finally {
            // The task reschedules after every run, so an exception does not end the ten-minute
            // refresh cycle.
            chordData.startRefreshRecordsTimer();
        }
    }
}
