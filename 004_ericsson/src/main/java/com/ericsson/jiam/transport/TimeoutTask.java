package com.ericsson.jiam.transport;

import com.ericsson.jiam.Log;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Timer B/F task: ends the transaction and reports a timeout.
 */
class TimeoutTask extends ScheduledTask {
    TimeoutTask(ClientTransaction transaction)
    {
        this.transaction = transaction;
    }

    public void run() {
        // Close the transaction on timeout.
        try
        {
            Log.log("SipClientTransaction( ): Timer B or F fired. " +
                 "Closing the transaction and throwing an exception.", 64);

            transaction.terminate();
        }
        catch (Exception e)
        {
            Log.log("SipClientTransaction.setTimerBorF(): ERROR: An exception was caught: " +
                 e.toString(), 64);
        }

        // Report the timeout through the transaction.
        String method = "";
        SipRequest request = transaction.getRequest();
        if (request != null)
            method = " (" + request.getMethod() + ")";

        transaction.reportError(new IceException("Timeout in " + transaction + method));
    }

    final ClientTransaction transaction;
}
