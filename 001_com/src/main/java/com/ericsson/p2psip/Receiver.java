/*
 * Runs the receive loop of a P2ppIPConnection in its own thread. Each iteration takes one byte
 * array from the connection's socket I/O and hands it to processIncomingMsg. The receiverStopping
 * flag is checked before each iteration, so stopping takes effect only after the current receive
 * returns.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.p2ppparser.NotP2ppMessageException;

/**
 * Keeps on listening to the network until receiverStopping is true.
 */
class Receiver extends Thread {
    final P2ppIPConnection connection;
    
    Receiver(P2ppIPConnection connection) {
        this.connection = connection;
    }
    
    public void run() {
        connection.logger.log("Entering Receiver.run( ), connection key: " + connection.getKey() + ".", 5);
        try {
        	while (!connection.receiverStopping) {
        		connection.logger.logWithoutTimestamp("Receiver.run( ): Starting next iteration of the receive loop.", 5);
        		// An exception from receive() leaves the whole loop and is passed to the
        		// connection's handleException, which ends the thread.
        		byte[] receivedBytes = connection.getSocketIO().receive();
        		try {
        			connection.processIncomingMsg(receivedBytes);
        		} catch (NotP2ppMessageException e) {
        			// Not a P2PP message; it may still be a Flash policy request that gets an answer.
        			String message = "P2ppIPConnection.Receiver.run(): The received message is not a P2PP message.";
        			connection.logger.debug(message);
        			connection.logger.log(message, 5);
        			// The bytes are decoded with the platform default charset before the policy
        			// check.
        			if (connection.flashPolicyChecker.isPolicyRequest(new String(receivedBytes))) {
        				connection.handleFlashPolicyRequest();
        			}
        		} catch (Exception e) {
        			// Any other processing error is logged and the loop goes on to the next
        			// receive, so one bad message does not stop listening.
        			connection.logger.error("Receiver.run(): An exception was caught: " + e.toString());
        			e.printStackTrace();
        		}
        		connection.logger.logWithoutTimestamp("Receiver.run( ): Finished this iteration of the receive loop.", 5);
        	}
        } catch (Exception e) {
        	connection.handleException(e);
        }
        connection.logger.logWithoutTimestamp("Exiting Receiver.run( ), " +
                "so this connection is no longer listened to! (receiverStopping=" + connection.receiverStopping + ")", 5);         
    }   
    
}
