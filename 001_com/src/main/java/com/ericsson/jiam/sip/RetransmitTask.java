package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.Configuration;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Class <code>RetransmitTask</code> extends <code>ScheduledTask</code> to
 * provide periodic retransmissions of requests for client transactions.
 *
 */
class RetransmitTask extends ScheduledTask {
    /**
     * A reference to the parent client transaction object.
     */
    final ClientTransaction2 transaction;

    /**
     * Class constructor.
     *
     * @param transaction
     *          reference to the parent client transaction object
     */
    RetransmitTask(ClientTransaction2 transaction) {
        this.transaction = transaction;
    }

    /**
     * Retransmits the request and schedules the next retransmission.
     */
    @Override
    public void run() {
        // If send fails, scheduleTimerA is never reached, so retransmission stops and the failure
        // is reported to the transaction's listener.
        try {
            SipLog.logInfo("SipClientTransaction( ): Timer A or E fired. "
                    + "Retransmitting the "
                    + this.transaction.getInitialRequest().getMethod() + " request.", 64);
            // The same request object is resent, so SipClientTransport rewrites its top Via again
            // on every retransmission.
            SipClientTransport.send(this.transaction.getInitialRequest().getCore(), this.transaction
                    .getInitialRequest(), this.transaction.host, this.transaction.port,
                    this.transaction.transport);

            // Intervals with the defaults are 500, 1000, 2000, 4000, 4000 ms and so on. Once a
            // response moves the transaction to Proceeding, the interval jumps straight to T2
            // (4000 ms).
            int timerT2 = Configuration.getProperty("sipTimerT2", 4000);

            /*
             * If a provisional response has been received (state Proceeding), the
             * request is retransmitted at T2 intervals; otherwise the interval
             * doubles up to T2.
             */
            this.transaction.retransmitInterval = (this.transaction.state == 3) ? timerT2
                    : Math.min(this.transaction.retransmitInterval * 2, timerT2);

            // Retransmission continues until timerA is cancelled by receive() or close().
            this.transaction.scheduleTimerA();
        } catch (Exception e) {
            // we catch the exception if sending is not possible
            this.transaction.handleException(new SipException(e.getMessage()));
        }
    }
}
