/*
 * Timer A task for a UDP client transaction. Each firing resends the original request to the
 * transaction's stored host, port and transport, works out the next interval and re-arms itself
 * through scheduleTimerA(). Retransmission therefore repeats until receive() or close() cancels
 * the pending task.
 */
package com.ericsson.jiam.transport;

import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.p2psip.timer.ScheduledTask;

class RetransmitTask extends ScheduledTask {
    RetransmitTask(ClientTransaction transaction)
    {
        this.transaction = transaction;
    }

    public void run() {
        try
        {
            // After the timeout, retransmit the request to guarantee its reception at
            // the server's side.
            Logger.log("SipClientTransaction( ): Timer A or E fired. " +
                    "Retransmitting the " + transaction.getRequest().getMethod() +
                    " request.", 64);

            SipClientTransport.sendRequest(transaction.getRequest().getCore(),
                                           transaction.getRequest(),
                                           transaction.host,
                                           transaction.port,
                                           transaction.transport);

            // The retransmit interval is capped at T2.
            int timer2 = com.ericsson.jiam.Configuration.getProperty("sipTimerT2", 4000);  // Aka T2.

            // Double wait time for the subsequent retry.
            transaction.retransmitInterval = transaction.getState() == 3
                                             ? timer2
                                             : Math.min(transaction.retransmitInterval << 1,
                                                        timer2);

            // Example with the defaults T1 500 and T2 4000: the waits go 500, 1000, 2000, 4000,
            // 4000 ms and so on. In state 3 the interval is set straight to T2.
            transaction.scheduleTimerA();
        }
        catch (Exception e)
        {
            // A failed resend or any other error goes to handleException, and no further
            // retransmission is scheduled.
            transaction.handleException(new SipException(e.getMessage()));
        }
    }

    final ClientTransaction transaction;
}
