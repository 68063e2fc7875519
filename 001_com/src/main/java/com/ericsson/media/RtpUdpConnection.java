/*
 * RTP connection over a plain DatagramSocketIO transport.
 */
package com.ericsson.media;

import com.ericsson.p2psip.transport.DatagramSocketIO;
import com.ericsson.p2psip.transport.PeerIO;

import java.io.IOException;

public class RtpUdpConnection extends RtpConnection {
	private DatagramSocketIO udpTransport;
	
	public RtpUdpConnection(MediaDataListener receiver) {
		super(receiver);
		// A failed socket creation is only logged, leaving udpTransport null for getTransport,
		// send and close.
		try {
			udpTransport = new DatagramSocketIO();
		} catch (IOException e) {
			logger.error("RtpUdpConnection.<init>( ): A IOException was caught: " + e.toString());
		}
	}
	public PeerIO getTransport() {
		return udpTransport;
	}
	protected String getProtocol() {
		return "udp";
	}
	public void close() throws IOException {
		udpTransport.close();
	}

}
