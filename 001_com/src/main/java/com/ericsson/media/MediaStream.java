/*
 * Wraps one RTP connection for a call, either ICE-based (first constructor) or plain UDP (second),
 * and serves as that connection's default data listener. Packets read by the connection's receiver
 * thread reach deliver, which only logs their size. They keep going there until setReceiver hands
 * the connection a different listener. close simply closes the underlying connection.
 */
package com.ericsson.media;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Vector;

public class MediaStream implements MediaDataListener {

	private RtpConnection connection;
	private Log logger = Log.create("MediaStream");
	private String callId;
	private Vector candidates;
	private String peerId;
	private boolean udpMode;
	private IPEndpoint remoteAddress;
	
	/**
	 * Builds an ICE connection from the given candidates and remote address but does not start its
	 * receiver. The stored candidate list and remote address stay null and udpMode stays false, so
	 * callers set them through the setters when needed.
	 */
	public MediaStream(	String callId,
			Vector candidates,
			IPEndpoint remoteAddress,
			boolean udpMode,
			ConfigData cfg,
			String peerId) {
		logger.logMethodEntry( "MediaStream.<init>" );
		this.candidates = null;
		this.callId = callId;
		this.peerId = peerId;
		
		connection = new RtpIceConnection(
				candidates,
				remoteAddress,
				udpMode,
				cfg,
				this);
		this.udpMode = false;
		this.remoteAddress = null;

		logger.logMethodExit( "MediaStream.<init>" ); 
	}

	/**
	 * Creates a plain UDP connection and starts its receiver thread at once, so deliver can run on
	 * that thread before this constructor has returned.
	 */
	public MediaStream(	String callId,
						ConfigData cfg,
						String peerId,
						IPEndpoint remoteAddress) {
		logger.logMethodEntry( "MediaStream.<init>" );
		this.candidates = null;
		this.callId = callId;
		this.peerId = peerId;
		
		connection = new RtpUdpConnection(this);
		this.udpMode = true;
		this.remoteAddress = remoteAddress;
		connection.startReceiver();
		
		logger.logMethodExit( "MediaStream.<init>" ); 
	}
	/* (non-Javadoc)
	 * @see com.ericsson.media.MediaDataListener#deliver(byte[], RtpConnection)
	 */
	public void deliver(byte[] data, RtpConnection conn) {
		logger.debug( "MediaStream.receive( ): Received " + 
				data.length + " bytes." );
	}

	public RtpConnection getConnection() {
		return connection;
	}

	public void setCandidates(Vector candidates) {
		this.candidates = candidates;
	}

	public Vector getCandidates() {
		return this.candidates;
	}

	public void close() 
		throws IOException 
	{
		logger.debug("MediaStream.close(): Closing the connection.");
		connection.close();
	}

	/**
	 * Redirects later packets from the connection's receiver thread to another listener, after
	 * which this stream's own deliver no longer sees them; does nothing if there is no connection.
	 */
	public void setReceiver( MediaDataListener receiver ) {
		if (connection != null)
			connection.setReceiver( receiver );
	}

	/**
	 * @return Returns the remoteAddress.
	 */
	public IPEndpoint getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * @param remoteAddress The remoteAddress to set.
	 */
	public void setRemoteAddress(IPEndpoint remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
	
}
