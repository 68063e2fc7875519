/*
 * Holds one media stream of a call with its RTP connection, built either over ICE (using the STUN
 * and TURN servers) or as plain UDP towards a known remote endpoint. Incoming packets go to
 * receive, which only logs their size unless setPacketReceiver hands them to another receiver. The
 * ICE variant leaves the remote candidates and the done flag to be set later, while the plain UDP
 * variant counts as checked from the start.
 */
package com.ericsson.mediaproxy;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Vector;

public class MediaStream implements IRTPPacketReceiver
{
	private RtpConnection conn;
	private String callID;
	private P2pSipLogger logger;
	private Vector remoteCandidates;
	private String mediaType;
	private boolean iceChecksDone;
	private IPEndpoint remoteIPForNonICEStream;
	
	public MediaStream(String callID, Vector stunServers, IPEndpoint turnServer, 
			boolean isControlling, ConfigData cfgData, String mediaType)
	{
        logger = P2pSipLogger.getInstance("MediaStream");
        logger.enter("MediaStream.<init>");		
		remoteCandidates = null;
		this.callID = callID;
		this.mediaType = mediaType;
		// Passing this as the receiver means packets that arrive on the ICE connection reach
		// receive below; the receiver thread is not started here.
		conn = new RtpIceConnection(stunServers, turnServer, isControlling, cfgData, this);
		iceChecksDone = false;
		remoteIPForNonICEStream = null;
        logger.exit("MediaStream.<init>");
	}
	
	public MediaStream(String callID, ConfigData cfgData, String mediaType, IPEndpoint remoteIP)
	{
        logger = P2pSipLogger.getInstance("MediaStream");
        logger.enter("MediaStream.<init>");		
		remoteCandidates = null;
		this.callID = callID;
		this.mediaType = mediaType;
		conn = new RtpUdpConnection(this);
		// Plain UDP has no ICE exchange, so the stream counts as checked at once and its receiver
		// starts before the constructor returns.
		iceChecksDone = true;
		remoteIPForNonICEStream = remoteIP;
		conn.startReceiver();
        logger.exit("MediaStream.<init>");
	}
	
	public void receive(byte[] data, RtpConnection from)
	{
		logger.debug("MediaStream.receive( ): Received " + data.length + " bytes.");
	}
	
	public RtpConnection getConnection()
	{
		return conn;
	}
	
	public void setRemoteCandidates(Vector v)
	{
		remoteCandidates = v;
	}

	public Vector getRemoteCandidates()
	{
		return remoteCandidates;
	}
	
	public void close() throws IOException
	{
		logger.debug("MediaStream.close(): Closing the connection.");
		conn.close();
	}
	
	public void setPacketReceiver(IRTPPacketReceiver irpr)
	{
		if(conn != null)
			conn.setPacketReceiver(irpr);
	}
	
	public IPEndpoint getRemoteIPOfNonICEStream()
	{
		return remoteIPForNonICEStream;
	}
	
	public void setRemoteIPOfNonICEStream(IPEndpoint ip)
	{
		remoteIPForNonICEStream = ip;
	}
}
