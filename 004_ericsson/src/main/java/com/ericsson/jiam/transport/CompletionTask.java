/*
 * Timer D/K task: when it fires, it closes the client transaction that armed it, ending the
 * Completed state. Any exception from close() is logged rather than passed on.
 */
package com.ericsson.jiam.transport;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.timer.ScheduledTask;

class CompletionTask extends ScheduledTask {
    CompletionTask(ClientTransaction transaction)
    {
        this.transaction = transaction;
    }

    public void run() {
        try {
            transaction.close();
        }
        catch (Exception e)
        {
            Logger.log("SipClientTransaction.setTimerDorK(): ERROR: An exception was " +
                    "caught while closing the transaction: " + e.toString(), 64);
        }
    }

    final ClientTransaction transaction;
}
