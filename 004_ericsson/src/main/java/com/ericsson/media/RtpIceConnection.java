/*
 * RTP connection whose transport is an IceSocket built from the local candidates and the remote
 * endpoint. If building it throws IOException, the error is only logged and the agent stays null.
 */
package com.ericsson.media;

import com.ericsson.p2psip.io.IceSocket;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Vector;

public class RtpIceConnection extends RtpConnection {

	// The ICE agent
	private IceSocket agent;
	
    public RtpIceConnection(Vector candidates, IPEndpoint remoteEndpoint,
			boolean isGeoProxied, ConfigData config, PayloadSender pl) {

		super(pl);
		try {
			this.agent = new IceSocket(candidates, remoteEndpoint, 
					config, isGeoProxied, 20);
		}
		catch (IOException e) {
			log.error("RtpIceConnection( ): An IOException was caught: " + e.toString());
		}
	}

	public SocketIO getTransport() {
		return agent;
	}

	public IceSocket getAgent() {
		return agent;
	}

	public void startReceiver() {
		super.startReceiver();
	}
	
    public void close() throws IOException {
    	agent.close();
    }
}
