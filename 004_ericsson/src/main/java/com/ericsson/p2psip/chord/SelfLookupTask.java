package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Timer task that performs the periodic self lookup and reschedules itself.
 */
class SelfLookupTask extends ScheduledTask {
    final ChordData chordData;

    SelfLookupTask(ChordData chordData) {
        super();
        this.chordData = chordData;
    }

    @Override
    public void run() {
        try {
            // Holding chordData.lock serializes the state transition with the other timer tasks
            // and message handling.
            synchronized (chordData.getLock()) {
                //we prepare ourself to perform a lookup for the
                //successor of the current id
                //this will allow us in particular to detect new peers that
                //would have entered the ring
                chordData.chord.receiveTimeout(12);
                // The returned value is discarded; this call has no effect on the transition
                // above.
                chordData.getConfigData().getBooleanProperty("bootstrapMode");
            }
        } catch (Exception e) {
            chordData.logger
                    .log("ChordData.selfLookups( ): ERROR: An exception was caught: "
                            + e.toString(), 1);
            e.printStackTrace();
        }

        // Rescheduling sits outside the try so a failed lookup step still keeps the periodic timer
        // running.
        chordData.selfLookups();
    }
}
