/*
 * Runs P2ppTransaction.sendMessage on its own thread so placeOutgoingMessageToQueue can return
 * without waiting for the transport. The send result is discarded; failures are handled inside
 * sendMessage through handleExceptionOnSend.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/** A worker thread that sends a transaction's message for placeOutgoingMessageToQueue(). */
class SendWorker extends Thread {
    private P2ppCore stack;
    private P2ppMessage message;
    final P2ppTransaction transaction;

    public SendWorker(P2ppTransaction transaction, P2ppCore st, P2ppMessage msg) {
    	this.transaction = transaction;
	stack = st;
	message = msg;
    }

    @Override
    public void run() {
	stack.getLogger().logDebug("Entering method P2ppTransction.SendWorker.run().");
	transaction.sendMessage(message);
	stack.getLogger().logDebug("Exiting method P2ppTransaction.SendWorker.run().");
    }
    
}
