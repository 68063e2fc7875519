/*
 * Timer B task: when T1 x 64 passes, it closes the client transaction and logs any failure from
 * close(). It then always reports a timeout SipException through handleException, naming the
 * transaction and, when the request is known, its method.
 */
package com.ericsson.jiam.transport;

import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.p2psip.timer.ScheduledTask;

class TimeoutTask extends ScheduledTask {
    TimeoutTask(ClientTransaction transaction)
    {
        this.transaction = transaction;
    }

    public void run() {
        // Close the transaction on timeout.
        try
        {
            Logger.log("SipClientTransaction( ): Timer B or F fired. " +
                 "Closing the transaction and throwing an exception.", 64);

            transaction.close();
        }
        catch (Exception e)
        {
            Logger.log("SipClientTransaction.setTimerBorF(): ERROR: An exception was caught: " +
                 e.toString(), 64);
        }

        // Report the timeout through the transaction.
        String method = "";
        SipRequest request = transaction.getRequest();
        // Example: for an INVITE the message reads "Timeout in Client Transaction (1a2b3c)
        // (INVITE)".
        if (request != null)
            method = " (" + request.getMethod() + ")";

        transaction.handleException(new SipException("Timeout in " + transaction + method));
    }

    final ClientTransaction transaction;
}
