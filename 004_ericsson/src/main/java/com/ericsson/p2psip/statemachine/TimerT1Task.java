/*
 * Scheduled task that calls onTimerT1Fired when T1 expires. It catches and logs any exception,
 * including the one onTimerT1Fired throws for a terminated transaction that still references T2.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.timer.ScheduledTask;

class TimerT1Task extends ScheduledTask {
    	final P2ppTransaction transaction;
    	
    	TimerT1Task(P2ppTransaction transaction) {
    		this.transaction = transaction;
    	}
    	
	@Override
	public void run() {
        	try {
        	    transaction.onTimerT1Fired();
        	}
        	catch (Exception e) {
        	    transaction.stack.getLogger().logDebug("P2ppTransaction.setTimerT1( ): ERROR: An exception was caught: " +
          				e.toString(), 1);
				e.printStackTrace();
        	}
    	}
    }
