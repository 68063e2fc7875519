/*
 * RTP connection over a UdpSocket created in the constructor. If creating the socket throws
 * IOException, the error is logged and the socket stays null.
 */
package com.ericsson.media;

import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.io.UdpSocket;

import java.io.IOException;

public class RtpUdpConnection extends RtpConnection {

	private UdpSocket socket;

	public RtpUdpConnection(PayloadSender pl) {
		super(pl);

		try {
			socket = new UdpSocket();
		}
		catch (IOException e) {
			log.error("RtpUdpConnection.<init>( ): A IOException was caught: "
							+ e.toString());
		}
	}

    public SocketIO getTransport() {
    	return socket;
    }
    
	protected String getProtocol() {
		return "udp";
	}

	/*
	 * Closes the UDP socket.
	 */
	public void close() throws IOException {
		socket.close();
	}
}
