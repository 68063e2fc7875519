/*
 * Scheduled task that calls the transaction's timerT2Fired, which terminates the transaction,
 * reports it to the stack and catches its own exceptions.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Task run when timer T2 fires.
 *  
 */
class TimerT2Task extends ScheduledTask {

    final Transaction transaction;

    TimerT2Task(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void run() {
        transaction.timerT2Fired();

    }
}
