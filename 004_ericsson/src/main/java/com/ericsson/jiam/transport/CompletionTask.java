package com.ericsson.jiam.transport;

import com.ericsson.jiam.Log;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Timer D/K task: ends a Completed transaction once late response retransmits can no longer
 * arrive.
 */
class CompletionTask extends ScheduledTask {
    CompletionTask(ClientTransaction transaction)
    {
        this.transaction = transaction;
    }

    public void run() {
        try {
            transaction.terminate();
        }
        catch (Exception e)
        {
            Log.log("SipClientTransaction.setTimerDorK(): ERROR: An exception was " +
                    "caught while closing the transaction: " + e.toString(), 64);
        }
    }

    final ClientTransaction transaction;
}
