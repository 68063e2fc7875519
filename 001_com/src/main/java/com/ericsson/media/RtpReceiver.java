/*
 * Thread that receives packets from its connection's transport and passes each to the connection's
 * current listener until stopped is set.
 */
package com.ericsson.media;

class RtpReceiver extends Thread {
	
	final RtpConnection connection;
	
	RtpReceiver(RtpConnection rtpConnection) {
		super();
		connection = rtpConnection;
	}

	public void run( ) {
		byte[] buf;
		connection.logger.logMethodEntry("RtpConnection.Receiver.run()");
		// Any exception, from receive or from the listener, ends the loop for good, and the
		// connection won't start another thread because its thread field stays set.
		try {
			while( !connection.stopped ) {
					buf = connection.getTransport().receive( );
					connection.receiver.deliver( buf, connection );
			}		
		} catch( Exception e ) {
			connection.logger.error( "RtpConnection.Receiver.run(): " + 
					"An Exception was caught: " + e.toString() );
			e.printStackTrace();
		}
		connection.logger.logMethodExit("RtpConnection.Receiver.run()");
	}

}
