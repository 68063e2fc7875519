/*
 * Thread that keeps receiving packets from its connection's transport and passes each one to the
 * connection's listener until stopped is set. The listener is read again for every packet, so
 * setListener takes effect on the next one; any exception is logged and ends the loop.
 */
package com.ericsson.media;

class RtpReceiver extends Thread {
	final RtpConnection connection;
	
	RtpReceiver(RtpConnection connection) {
		this.connection = connection;
	}
	
	public void run() {
		connection.log.enter("RtpConnection.Receiver.run()");
		try {
		  while (connection.stopped == false) {
			 byte[] payload = connection.getTransport().receive();
			 connection.listener.sendPayload(payload, connection);
		  }
		}
		catch (Exception e) {
			connection.log.error("RtpConnection.Receiver.run(): An Exception was caught: "
							+ e.toString());
			e.printStackTrace();
		}

		connection.log.exit("RtpConnection.Receiver.run()");
		return;
	}

}
