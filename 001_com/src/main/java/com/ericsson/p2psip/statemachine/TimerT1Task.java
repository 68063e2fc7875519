/*
 * Scheduled task that calls the transaction's timerT1Fired to resend the request and reschedule
 * T1. Any exception it raises is caught here rather than reaching the timer thread.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * P2ppTimerT1 retransmits any unreliable request message until a response is
 * recieved.
 *  
 */

class TimerT1Task extends ScheduledTask {

    final Transaction transaction;

    TimerT1Task(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void run() {
        try {
            this.transaction.timerT1Fired();
        }
        catch (Exception exp) {
            // This includes the exception raised for a terminated transaction whose T2 field is
            // still set.
            this.transaction.stack.getLogger().logWithoutTimestamp(
                    "P2ppTransaction.setTimerT1( ): ERROR: An "
                            + "exception was caught: " + exp.toString(), 1);
            exp.printStackTrace();
        }
    }
}
