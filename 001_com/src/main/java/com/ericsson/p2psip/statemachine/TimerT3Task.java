/*
 * Scheduled task that calls the transaction's timerT3Fired, which terminates the transaction on
 * timeout unless a response already ended it.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.timer.ScheduledTask;

class TimerT3Task extends ScheduledTask {

    final Transaction transaction;

    public TimerT3Task(Transaction transaction) {

        this.transaction = transaction;

    }

    @Override
    public void run() {
        this.transaction.timerT3Fired();
    }
}
