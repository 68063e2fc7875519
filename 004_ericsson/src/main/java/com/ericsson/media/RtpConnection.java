/*
 * Base for RTP connections. Subclasses supply the socket through getTransport, and the base sends
 * through it, reports its remote endpoint and runs a single RtpReceiver thread that hands each
 * received packet to the current listener.
 */
package com.ericsson.media;

import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

public abstract class RtpConnection {

	protected Logger log;

	/**
	 * Package-private so RtpReceiver can poll it; the receive loop runs while it is false.
	 */
	boolean stopped;

	private RtpReceiver receiver;

	PayloadSender listener;

	/*
	 * Initialize the logger and the listener
	 */
	public RtpConnection(PayloadSender pl) {
		this.log = Logger.getLogger("RtpUdpConn");
		stopped = false;
		this.listener = pl;
	}
    
	public abstract SocketIO getTransport();
	
	protected void sendPacket(byte[] data, IPEndpoint remoteEndpoint) throws IOException {
		
		getTransport().send(data, remoteEndpoint);
	}

	public IPEndpoint getEndpoint() {
		return getTransport().getRemoteIPEndpoint();
	}

	/*
	 * Starts the thread that receives packets from the transport.
	 */
	public void startReceiver() {
		// Only the first call creates and starts a thread, so a later call does nothing.
		if (receiver == null) {
			try {
				log.debug("RtpConnection.startReceiver( ): Starting to receive on port "
								+ getTransport().getLocalPort());
			}
			catch (IOException e) {
				log.error("RtpConnection.startReceiver( ): An IOException was caught: " 
						+ e.toString());
				e.printStackTrace();
			}

			this.stopped = false;
			this.receiver = new RtpReceiver(this);
			receiver.start();
		}
	}

	public void setListener(PayloadSender pl) {
		this.listener = pl;
	}

	/*
	 * Closes the connection.
	 */
    public abstract void close() throws IOException;

}
