/*
 * Connection whose socket IO is an ICE-capable P2ppIceIO built from the given STUN and TURN
 * servers and the controlling role. getSocketIO and getIceIO return the same object; MediaProxy
 * uses getIceIO to run connectivity checks before it starts the receiver.
 */
package com.ericsson.mediaproxy;

import com.ericsson.p2psip.io.P2ppIceIO;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Vector;

public class RtpIceConnection extends RtpConnection {

	private P2ppIceIO iceIO;

	public RtpIceConnection(Vector stunServers, IPEndpoint turnServer,
			boolean isControlling, ConfigData p2pConfig, IRTPPacketReceiver recv) {

		super(recv);

		try {
			iceIO = new P2ppIceIO(stunServers, turnServer, p2pConfig,
					isControlling, 20);
		} catch (IOException e) {
			// If creation throws, the error is logged and iceIO stays null.
			logger.error("RtpIceConnection( ): " + "An IOException was caught: "
					+ e.toString());
		}

	}

	@Override
	public SocketIO getSocketIO() {
		return iceIO;
	}

	public P2ppIceIO getIceIO() {
		return iceIO;
	}

	public void startReceiver() {
		super.startReceiver();

	}

	@Override
	public void close() throws IOException {
		iceIO.close();

	}
}
