/*
 * Wraps one RTP connection for media that leaves this host, and the constructor chooses the
 * transport. The candidate-list form builds an ICE connection and marks the stream as not
 * geo-proxied. The proxy-endpoint form builds a plain UDP connection, marks the stream
 * geo-proxied, records the proxy endpoint and starts receiving at once. Received packets reach
 * sendPayload, which here only logs their size; setListener sends them to another PayloadSender
 * instead.
 */
package com.ericsson.media;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Vector;

/**
 * Represents a media stream that originates from this host.
 */
public class MediaStream implements PayloadSender {

	private Logger log;

	private RtpConnection connection;

	private boolean geoProxied;

	private Vector pairs;
	
	private String streamId;

	private IPEndpoint endpoint;

	private String callId;
	
	public MediaStream(String streamId, Vector candidates,
			IPEndpoint remoteEndpoint, boolean isGeoProxied, ConfigData config, String callId) {
		log = Logger.getLogger("MediaStream");
		log.enter("MediaStream.<init>");
		this.pairs = null;
		this.streamId = streamId;
		this.callId = callId;
		this.connection = new RtpIceConnection(candidates, remoteEndpoint, isGeoProxied,
				 config, this);
		// Unlike the proxy form, this form does not start the receiver, so no packets arrive until
		// getConnection().startReceiver() is called.
		this.geoProxied = false;
		this.endpoint = null;

		log.exit("MediaStream.<init>");
	}

	public MediaStream(String streamId, ConfigData config,
			String callId, IPEndpoint proxyEndpoint) {
		log = Logger.getLogger("MediaStream");
		log.enter("MediaStream.<init>");
		this.pairs = null;
		this.streamId = streamId;
		this.callId = callId;
		this.connection = new RtpUdpConnection(this);
		this.geoProxied = true;
		this.endpoint = proxyEndpoint;
		// Receiving begins here, so sendPayload may already run on the receiver thread before the
		// constructor returns.
		connection.startReceiver();
		
		log.exit("MediaStream.<init>");
	}

	/**
	 * Runs on the receiver thread for each packet, with conn being the connection it arrived on;
	 * nothing is forwarded.
	 */
	public void sendPayload(byte[] payload, RtpConnection conn) {
		log.debug("MediaStream.receive( ): Received " + payload.length + " bytes.");
	}

	public RtpConnection getConnection() {
		return this.connection;
	}

	public void setPairs(Vector pairs) {
		this.pairs = pairs;
	}

	public Vector getPairs() {
		return this.pairs;
	}

	/*
	 * Closes the connection to the remote peer.
	 */
	public void close() throws IOException {
		log.debug("MediaStream.close(): Closing the connection.");
		connection.close();
	}

	public void setListener(PayloadSender pl) {
		if (connection != null)
			connection.setListener(pl);
	}

	public IPEndpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(IPEndpoint endpoint) {
		this.endpoint = endpoint;
	}
}
