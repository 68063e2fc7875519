/*
 * Relays media for one stream of a call between a local plain-UDP socket and an ICE-negotiated
 * path. Both connections report to deliver. Packets from the ICE side go out the UDP connection to
 * remoteAddress, and anything else goes out the ICE connection. RtpConnCheckWorker sets the
 * connected flag and reads it to decide whether every stream of the call is up.
 */
package com.ericsson.media;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Vector;

public class ProxiedStream implements MediaDataListener {
	private RtpIceConnection iceConnection;
	private RtpUdpConnection udpConnection;
	private Log logger = Log.create("PrxStream");
	private Vector remoteCandidates = null;
	private String streamId;
	private String callId;
	private boolean connected;
	private IPEndpoint remoteAddress;
	
	/**
	 * Only the UDP receiver is started here; the ICE receiver is started by RtpConnCheckWorker
	 * once connectivity checks succeed.
	 */
	public ProxiedStream (String callId, Vector candidates, IPEndpoint remoteAddress, boolean udpMode, ConfigData cfg, String streamId) {
		this.callId = callId;
		this.streamId = streamId;
		udpConnection = new RtpUdpConnection(this);
		udpConnection.startReceiver();
		iceConnection = new RtpIceConnection(candidates, remoteAddress, udpMode, cfg, this);
		connected = false;
	}
	
	/**
	 * @return Returns the udpConnection.
	 */
	public RtpUdpConnection getUdpConnection() {
		return udpConnection;
	}
	
	/**
	 * @return Returns the iceConnection.
	 */
	public RtpIceConnection getIceConnection() {
		return iceConnection;
	}
	
	/**
	 * remoteAddress must be set through setRemoteAddress before ICE traffic arrives, since it is
	 * the UDP destination. ICE-side sends pass a null destination. Any exception, including a
	 * failed send, is logged and that packet is dropped.
	 */
	public void deliver(byte[] data, RtpConnection conn) {
		try {
			if (conn instanceof RtpIceConnection) {
				udpConnection.send(data, this.remoteAddress);
				// The message is built only at log level 5 or above, which avoids string
				// concatenation on every forwarded packet.
				if (logger.getLevel() >= 5)
					logger.debug("Forwarded media to " + remoteAddress.toString() + ", to local, from: " +
										conn.getRemoteAddress().toString() + ", bytes: " + data.length);
			} else {
				iceConnection.send(data, null);
			}
		} catch (Exception e) {
			logger.error("ProxiedStream.receive( ): An Exception was caught: " + e.toString());
		}
	}
	
	public void setRemoteAddress (IPEndpoint remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
	
	public void setCandidates(Vector candidates) {
		remoteCandidates = candidates;		
	}

	public Vector getCandidates() {
		return remoteCandidates;
	}

	/**
	 * RtpConnCheckWorker compares this value, ignoring case, with its remoteAddress string to find
	 * the stream to mark connected.
	 */
	public String getStreamId() {
		return this.streamId;
	}
	
	public void setConnected (boolean connected) {
		this.connected = connected;
	}
	
	public boolean isConnected () {
		return connected;
	}
}
