/*
 * Runs the receive loop for one P2ppIPConnection: it takes the next raw message from the
 * connection's socket IO, hands it to the connection's processIncomingMsg, and repeats until
 * receiverStopping is set. A failure while processing one message is logged and the loop goes on.
 * A message that is not P2PP is checked as a Flash policy request and answered. A failure in
 * receive itself ends the loop and is passed to the connection's handleException.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.p2ppparser.NotP2ppMessageException;

/**
 * P2PP receiver thread for incoming connection data (it binds to a P2ppIPConnection)
 */
class ConnectionReceiver extends Thread {

	final P2ppIPConnection connection;
	
	
	/**
	 * Constructor
	 * 
	 * @param conn
	 */
	ConnectionReceiver(P2ppIPConnection conn) {
	
		connection = conn;
	}
	
	/**
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		    
		connection.logger.log("Entering Receiver.run( ), connection key: "
		    			 			 + connection.getKey() + ".", 5);
		    
		try {
			// The stop flag is read only between messages, so stopping takes effect once the
			// current receive returns or throws.
			while (!connection.receiverStopping) {
				connection.logger.log("Receiver.run( ): Starting next iteration of the receive loop.", 5);
				byte[] msgBuffer = null;
				// An exception here is outside the inner try, so it ends the loop and reaches
				// handleException below.
				msgBuffer = connection.getSocketIO().receive();
		      
				try {
					connection.processIncomingMsg(msgBuffer);
				} catch (NotP2ppMessageException e) {
					String errorStr = "P2ppIPConnection.Receiver.run(): The received message is not a P2PP message.";
					connection.logger.info(errorStr);
					connection.logger.logToConsole(errorStr, 5);
					if (connection.flashPolicyChecker.isPolicyRequest(new String(msgBuffer))) {
						connection.handleFlashPolicyRequest();
					}
				}
				catch (Exception e) {
					connection.logger.error("Receiver.run(): An exception was caught: "
													  + e.toString());
					e.printStackTrace();
				}
				connection.logger.log("Receiver.run( ): Finished this iteration of the receive loop.", 5);
			}
	    }
	    catch (Exception e) {
	        
	    // receive failed
	          connection.handleException(e);
	    }
	
	    connection.logger.log("Exiting Receiver.run( ), so this connection is no longer listened to! (receiverStopping="
	    	                		 + connection.receiverStopping + ")", 5);
	}

}
