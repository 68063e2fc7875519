/*
 * Relays media between a remote peer and a local endpoint through two connections it owns: a UDP
 * connection, whose receiver starts at construction, and an ICE connection, whose receiver does
 * not. Both connections report packets to sendPayload, which uses the type of the arriving
 * connection to pick the direction. Packets from the ICE side go out over UDP to the endpoint
 * given by setRemoteEndpoint, and all others go out over ICE. The selected flag and the candidate
 * pairs are only stored for callers.
 */
package com.ericsson.media;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Vector;

/**
 * Represents a media stream that is relayed and originates from a remote peer.
 */
public class ProxiedStream implements PayloadSender {

	private Logger log;

	private RtpIceConnection iceConnection;

	private RtpUdpConnection udpConnection;

	private IPEndpoint remoteEndpoint;

	private Vector candidatePairs = null;

	private String streamId;

	private String callId;
	
	private boolean selected;
	
	public ProxiedStream(String streamId, Vector candidates, IPEndpoint remoteEndpoint,
						boolean isGeoProxied, ConfigData config, String callId) {
		this.log = Logger.getLogger("PrxStream");
		this.streamId = streamId;
		this.callId = callId;
		this.udpConnection = new RtpUdpConnection(this);
		this.udpConnection.startReceiver();
		this.iceConnection = new RtpIceConnection(candidates, remoteEndpoint,
				isGeoProxied,
				config, this);
		this.selected = false;
	}

	public RtpUdpConnection getUdpConnection() {
		return this.udpConnection;
	}

	public RtpIceConnection getIceConnection() {
		return this.iceConnection;
	}

	/**
	 * Failures are logged and the packet is dropped rather than thrown, because an exception
	 * reaching RtpReceiver would end its receive loop.
	 */
	public void sendPayload(byte[] payload, RtpConnection conn) {
		try {
			if (conn instanceof RtpIceConnection) {
				udpConnection.sendPacket(payload, remoteEndpoint);
				// The message is built only at log level 5 or above, so ordinary runs skip the
				// string work for each packet.
				if (log.getLevel() >= 5) {
					String str = "Forwarded media to " + remoteEndpoint.toString()
					+ ", to local, from: " + conn.getEndpoint().toString() + ", bytes: "
					+ payload.length; 
					log.debug(str);
				}	
			} else {
				// Forward the packet to the remote peer
				iceConnection.sendPacket(payload, null);
			}
		}
		catch (Exception e) {
			log.error("ProxiedStream.receive( ): An Exception was caught: "
					+ e.toString());
		}

	}

	public void setRemoteEndpoint(IPEndpoint remoteEndpoint) {
		this.remoteEndpoint = remoteEndpoint;
	}

	public void setCandidatePairs(Vector candidatePairs) {
		this.candidatePairs = candidatePairs;
	}

	public Vector getCandidatePairs() {
		return this.candidatePairs;
	}
	
	public String getCallId() { 
	    return callId;
	}

	public void setSelected(boolean value) { 
	    this.selected = value;
	}
	
	public boolean isSelected() { 
	    return selected;
	}
}
