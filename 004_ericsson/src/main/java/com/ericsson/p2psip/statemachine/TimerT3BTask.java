/*
 * Scheduled task for timer T3B: under the stack lock it closes the transaction with
 * EVENT_T3B_FIRED and forwards the stored message as a response. Unlike onTimerT3Fired, it does
 * not check for the terminated state first. The reason it records lets a later T3 firing for the
 * same transaction return quietly.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.timer.ScheduledTask;

class TimerT3BTask extends ScheduledTask {
     final P2ppTransaction transaction;
	
	TimerT3BTask(P2ppTransaction transaction) {
		this.transaction = transaction;
	}
	
	@Override
	public void run() {
        	try {
        	    synchronized (transaction.stack.getLock())
        	    {
        		transaction.stack.getLogger().logDebug("P2ppTransaction.setTimerT3_B( ): " +
        			"Timer T3_B (" + transaction.timerT3bMillis + "ms) fired " +
        			"for transaction " + transaction.transactionId + ".", 5);

        		transaction.close(P2ppTransaction.EVENT_T3B_FIRED);

        		transaction.stack.forwardResponse(transaction.message, transaction.stateful, transaction.getTransactionKey(), transaction.remotePeer);

        	    } // synchronized
        	} catch (Exception e) {
        	    transaction.stack.getLogger().logDebug("P2ppThStateTransReq.setTimerT3_B( ):" + 
        		    "ERROR: An exception was caught\n" + e.toString(), 1);

			e.printStackTrace();
        	}
    	}
	
}
