/*
 * RTP connection whose transport is an ICE agent built from local candidates, the remote address,
 * the config and the UDP-mode flag.
 */
package com.ericsson.media;

import com.ericsson.p2psip.transport.P2ppIceIO;
import com.ericsson.p2psip.transport.PeerIO;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Vector;

public class RtpIceConnection extends RtpConnection {
	private P2ppIceIO iceAgent;

	public RtpIceConnection(	Vector candidates,
						IPEndpoint remoteAddress,
						boolean udpMode,
						ConfigData cfg,
						MediaDataListener receiver) {
		super(receiver);
		// If the agent cannot be created, the IOException is only logged and iceAgent stays null
		// for every later getTransport, send and close call.
		try {
			iceAgent = new P2ppIceIO(candidates, remoteAddress, cfg, udpMode, 20);
		} catch (IOException e) {
			logger.error("RtpIceConnection( ): An IOException was caught: " + e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.ericsson.media.RtpConnection#getTransport()
	 */
	public PeerIO getTransport() {
		return iceAgent;
	}
	
	public P2ppIceIO getIceAgent() {
		return iceAgent;
	}

	public void startReceiver() {
		super.startReceiver();
	}
	
	public void close() throws IOException {
		iceAgent.close();
	}
	

}
