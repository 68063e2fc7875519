package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Class <code>TimerDKTask</code> extends <code>ScheduledTask</code> to close a
 * client transaction.
 *
 */
class TimerDKTask extends ScheduledTask {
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
    TimerDKTask(ClientTransaction2 transaction) {
        this.transaction = transaction;
    }

    /**
     * Calls transaction.close( ).
     */
    @Override
    public void run() {
        try {
            // The task only closes the transaction and reports nothing. Until it fires,
            // retransmitted final responses are absorbed by the Completed state.
            this.transaction.close();
        } catch (Exception e) {
            SipLog.logInfo("SipClientTransaction.setTimerDorK(): "
                    + "ERROR: An exception was caught while closing the transaction: "
                    + e.toString(), 64);
        }
    }
}
