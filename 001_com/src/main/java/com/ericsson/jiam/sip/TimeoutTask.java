package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Class <code>TimeoutTask</code> extends <code>ScheduledTask</code> to provide
 * a one-time transaction timeout for client transactions.
 *
 */
class TimeoutTask extends ScheduledTask {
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
    TimeoutTask(ClientTransaction2 transaction) {
        this.transaction = transaction;
    }

    /**
     * Calls transaction.close( ), and reports a timeout exception.
     */
    @Override
    public void run() {

        // The transaction is closed before the timeout is reported so that all its timers are
        // cancelled. If close() fails, the timeout is still reported below.
        try {
            SipLog
                    .logInfo(
                            "SipClientTransaction( ): Timer B or F fired. Closing the transaction and throwing an exception.",
                            64);

            // close the transaction, no need to retransmit
            this.transaction.close();
        } catch (Exception e) {
            SipLog.logInfo("SipClientTransaction.setTimerBorF(): "
                    + "ERROR: An exception was caught: " + e.toString(), 64);
        }

        // The request may be null; the method is then left out of the message.
        SipRequest r = this.transaction.getInitialRequest();
        String methodReport = "";

        if (r != null) {
            methodReport = " (" + r.getMethod() + ")";
        }

        // The timeout reaches the listener as a SipException, not as a thrown exception.
        this.transaction.handleException(new SipException("Timeout in "
                + this.transaction + methodReport));
    }
}
