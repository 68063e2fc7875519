/*
 * Scheduled task that calls onTimerT2Fired, which catches its own exceptions.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.timer.ScheduledTask;

class TimerT2Task extends ScheduledTask {
    final P2ppTransaction transaction;
    
    TimerT2Task(P2ppTransaction transaction) {
    	this.transaction = transaction;
    }
    
	@Override
	public void run() {
        	transaction.onTimerT2Fired();
    	}
	
}
