/*
 * Scheduled task that calls onTimerT3Fired, which catches its own exceptions and ignores a firing
 * after a T3B close.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.timer.ScheduledTask;

class TimerT3Task extends ScheduledTask {
     final P2ppTransaction transaction;
    
    TimerT3Task(P2ppTransaction transaction) {
    	this.transaction = transaction;
    }
    
	@Override
	public void run() {
        	transaction.onTimerT3Fired();
    	}
	
}
