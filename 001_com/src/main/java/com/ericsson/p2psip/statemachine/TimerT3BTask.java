/*
 * Scheduled task for timer T3_B. Under the stack lock it logs the configured delay, terminates the
 * transaction with cause STATE_T3B_FIRED and reports the timeout to the stack through
 * transactionTimedOut.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Task run when timer T3_B fires. It terminates the transaction and forwards
 * the request to the upper layer.
 *  
 */
class TimerT3BTask extends ScheduledTask {

    final Transaction transaction;

    TimerT3BTask(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void run() {

        try {

            // The stack lock serialises this with the other timer handlers and with send-error
            // handling, which change the same transaction state.
            synchronized (this.transaction.stack.getLock()) {
                this.transaction.stack.getLogger().log(
                        "P2ppTransaction.setTimerT3_B( ): " + "Timer T3_B ("
                                + this.transaction.timerT3BMillis
                                + "ms) fired " + "for transaction "
                                + this.transaction.transactionId + ".", 5);

                // Terminating first stops the remaining timers and removes the table entry before
                // the upper layer is told of the timeout.
                this.transaction.terminate(Transaction.STATE_T3B_FIRED);

                this.transaction.stack.transactionTimedOut(
                        this.transaction.request, this.transaction.outbound,
                        this.transaction.getTransactionKey(),
                        this.transaction.remotePeer);
            }
        }
        catch (Exception exp) {
            this.transaction.stack.getLogger().log(
                    "P2ppThStateTransReq.setTimerT3_B( ):"
                            + "ERROR: An exception was caught\n"
                            + exp.toString(), 1);
            exp.printStackTrace();
        }
    }
}
