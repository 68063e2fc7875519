/*
 * Relays one media stream of a call between a plain UDP socket facing the local client and an ICE
 * connection facing the remote peer. Both connections report packets to receive, which forwards
 * each packet to the opposite side. MediaProxy sets the remote candidates, the local target
 * endpoint and the checks-done flag while it processes the offer and the answer.
 */
package com.ericsson.mediaproxy;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Vector;

public class ProxiedStream implements IRTPPacketReceiver
{
	private RtpIceConnection publicConn;
	private RtpUdpConnection localConn;
	private String callID;
	private IPEndpoint localSideTargetIP;
	private P2pSipLogger logger;
	private Vector remoteCandidates;
	private String mediaType;
	private boolean iceChecksDone;
	
	public ProxiedStream(String callID, Vector stunServers, IPEndpoint turnServer, 
			boolean isControlling, ConfigData cfgData, String mediaType)
	{
        logger = P2pSipLogger.getInstance("PrxStream");
        remoteCandidates = null;
        this.callID = callID;
        this.mediaType = mediaType;
        // The local-side receiver starts at once, while the public side waits until its
        // connectivity checks have selected a pair.
        localConn = new RtpUdpConnection(this);
        localConn.startReceiver();
        publicConn = new RtpIceConnection(stunServers, turnServer, isControlling, cfgData, this);
        iceChecksDone = false;
	}
	
	public RtpUdpConnection getLocalSideConn()
	{
		return localConn;
	}
	
	public RtpIceConnection getPublicSideConn()
	{
		return publicConn;
	}
	
	public void receive(byte[] data, RtpConnection from)
	{
		try
		{
			// Packets from the ICE side go to localSideTargetIP, which must be set first; all
			// other packets go out on the ICE connection with a null destination. A failed send is
			// logged and that packet is dropped.
			if(from instanceof RtpIceConnection)
			{
				localConn.send(data, localSideTargetIP);
				if(logger.checkLevel() >= 5)
				{
					logger.debug("Forwarded media to " + localSideTargetIP.toString() + 
							", to local, from: " + from.getRemoteIPEndoint().toString() + 
							", bytes: " + data.length);
				}
			}
			else
			{
				publicConn.send(data, null);
			}
		}
		catch(Exception e)
		{
			logger.error("ProxiedStream.receive( ): An Exception was caught: " + e.toString());
		}
	}
	
	public void setLocalSideTargetIP(IPEndpoint ip)
	{
		localSideTargetIP = ip;
	}

	public void setRemoteCandidates(Vector v)
	{
		remoteCandidates = v;
	}

	public Vector getRemoteCandidates()
	{
		return remoteCandidates;
	}
	
	public String getMediaType()
	{
		return mediaType;
	}
	
	public void setIceChecksDone(boolean value)
	{
		iceChecksDone = value;
	}
	
	public boolean isIceChecksDone()
	{
		return iceChecksDone;
	}
}
