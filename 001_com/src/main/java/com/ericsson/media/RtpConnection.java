/*
 * Base for RTP connections. Subclasses supply a PeerIO transport, and this class sends through it
 * and runs one RtpReceiver thread that pulls packets and hands them to the current listener.
 */
package com.ericsson.media;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.transport.PeerIO;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

public abstract class RtpConnection {
	
	protected Log logger = Log.create("RtpUdpConn");
	MediaDataListener receiver;
	public abstract PeerIO getTransport();
	private RtpReceiver receiverThread; 
	/**
	 * RtpReceiver checks this before each receive; startReceiver resets it to false.
	 */
	boolean stopped = false;
	
	public RtpConnection(MediaDataListener receiver) {
		this.receiver = receiver;
	}
	
	public abstract void close() throws IOException;

	protected void send( byte[] packet, IPEndpoint dest )
		throws IOException 
	{
		getTransport().send( packet, dest );
	}
	
	public IPEndpoint getRemoteAddress() {
		return getTransport().getRemoteIPEndpoint();
	}
	
	public void startReceiver() {
		// Only the first call starts a thread, and later calls do nothing, even after that thread
		// has exited. A failure to read the local port is only logged and does not stop the start.
		if (receiverThread == null) {
			try {
				logger.debug("RtpConnection.startReceiver( ): Starting to receive on port " + 
								this.getTransport().getLocalPort());
			} catch (IOException e) {
				logger.error("RtpConnection.startReceiver( ): An IOException was caught: " + 
						e.toString());
				e.printStackTrace();
			}
			stopped = false;
			receiverThread = new RtpReceiver(this);
			receiverThread.start();
		}
	}
	
	public void setReceiver( MediaDataListener receiver ) {
		this.receiver = receiver;
	}

}
