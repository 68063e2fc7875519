package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * This is the worker class used for asynchronous message sending. It is
 * started as a separate thread by method Transaction.placeOutgoingMessage ( )
 * when the current peer is not in simulation mode. I is not used by simulated
 * peers.
 *  
 */
class SendWorker extends Thread {

    private P2ppCore stack;

    private P2ppMessage request;

    final Transaction transaction;

    public SendWorker(Transaction transaction, P2ppCore stack,
            P2ppMessage message) {
        this.transaction = transaction;
        this.stack = stack;
        this.request = message;
    }

    /**
     * Runs one send on its own thread; the result code from sendMessage() is discarded, so
     * failures surface only through handleSendException().
     */
    @Override
    public void run() {
        // Log wide debug message.
        this.stack.getLogger().dev(
                "Entering method P2ppTransction." + "SendWorker.run().");

        // The transaction is used from this thread without the queue lock, except where
        // sendMessage() takes it itself.
        this.transaction.sendMessage(this.request);

        // Log wide debug message.
        stack.getLogger().dev(
                "Exiting method P2ppTransaction." + "SendWorker.run().");
    }
}
