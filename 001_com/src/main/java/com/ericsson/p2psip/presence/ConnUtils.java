/*
 * Sets up ICE-based SIP connections to peers and acts on their outcome. establishICEConnection
 * either reuses an existing SipIPConnection, filling in the remote endpoint and returning the
 * selected local candidate, or asks the engine's DHT for an application connection and returns
 * null. receiveCallback handles a reported result for a key: on success it binds the client core,
 * registers the connection and passes the pending entries to LookupResultHandler, otherwise it
 * terminates the connection. incomingAppAttach registers a connection opened from the remote side,
 * bound to the server core. Pending entries live in a shared PendingLookupTable and are cleared
 * once an attempt ends.
 */
package com.ericsson.p2psip.presence;
import com.ericsson.p2psip.util.LookupResult;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.jiam.sip.SipIPConnection;
import com.ericsson.p2psip.ice.IAppAttachCallbackReceiver;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;
import com.selrivex.ice.StunTransaction;
import java.io.IOException;

// ConnUtils
//
/// This is a collection of methods that handle sip ice setup for incoming
/// calls and messages as well as methods for responding to call + message
/// creation requests

public abstract class ConnUtils{

	/**
	 * Returns false only when the DHT call throws IOException; true means the request was made,
	 * not that a connection is up.
	 */
	private static boolean setupSipICEConnection(PeerID remotePeer, String peerKey, P2PEngine engine, IAppAttachCallbackReceiver callBack)
	{
		Log log = Log.create("ConnUtils");
		log.logMethodEntry("ConnUtils.setupSipICEConnection( )");

		if (remotePeer == null)
		{
			throw new NullPointerException("ConnUtils.setSipICEConnection( ): remote Peer-ID is NULL!");
		}

		try {
			engine.getDht().setupAppConnection(remotePeer, callBack, peerKey);
		} catch (IOException e) {
			log.error("ConnUtils.setupSipICEConnection( ): An exception was caught: " + e.toString());
			e.printStackTrace();
			return false;
		}

		log.logMethodExit("ConnUtils.setupSipICEConnection( )");
		return true;
	}

	public static IPEndpoint establishICEConnection(LookupResult msgInfo, IPEndpoint destination, P2PEngine engine,
			IAppAttachCallbackReceiver callBack, PendingLookupTable pendingLookupTable)
	{
		Log log = Log.create("ConnUtils");

		// The lookup ID serves as the pending-table key; PendingLookupTable matches keys against
		// buddy URIs, so removals only take effect when the two are equal.
		String key = msgInfo.getLookupID();
		PeerID remotePeer = null;

		if (msgInfo.getFetchedPeerID() == null)
		{
			throw new NullPointerException("ConnUtils.establishICEConnection( ): Peer-ID in the LookupResult is null!");
		}

		remotePeer = new PeerID(msgInfo.getFetchedPeerID());

		// With no existing connection no endpoint is known yet, so the AppAttach is requested and
		// null returned; pending entries are dropped only if that request itself failed.
		if (SipIPConnection.connectionExists(remotePeer) == false){
			log.info("ConnUtils.establishICEConnection( ): Using an AppAttach to establish a connection for SIP.");
			if (setupSipICEConnection(remotePeer,key,engine,callBack)== false)
			{
				pendingLookupTable.removeAll(key);
			}
			return null;
		}
		else
		{
			if (log.getLevel() >= 4)
			{
				log.info("ConnUtils.establishICEConnection( ): We already have a SipIPConnection with this peer: "
						+ remotePeer.getId());
			}

			SipICEConnection sipICEConnection = SipIPConnection.getConnection(remotePeer);
			String remoteHost = null;
			int remotePort = -1;

			try
			{
				remoteHost = sipICEConnection.getRemoteAddress();
				remotePort = sipICEConnection.getRemotePort();
			}
			catch (SipException se)
			{
				log.error("ConnUtils.establishICEConnection( ): An exception was caught: " + se.toString());
				pendingLookupTable.removeAll(msgInfo.getLookupID());
				return null;
			}

			// A non-null destination is updated in place with the connection's remote address,
			// port and transport.
			if (destination != null)
			{
				destination.setIpAddress(remoteHost);
				destination.setPort(remotePort);
				destination.setTransport(sipICEConnection.getTransport());
			}
			else
			{
				destination = new IPEndpoint(remoteHost,remotePort, sipICEConnection.getTransport());
			}

			log.debug("ConnUtils.establishICEConnection( ): destination IP: " + destination.toString());
			// The value returned is the local endpoint of the selected ICE candidate, not the
			// remote one written to destination.
			return sipICEConnection.getIPEOfSelectedLocalCandidate();
		}
	}

	//
	// incomingAppAttach
	//
	public static void incomingAppAttach(SipICEConnection sipICEConnection,
			SipUserAgent sipUA, CallViewLogger callViewLogger)
	{
		Log log = Log.create("ConnUtils");
		log.logMethodEntry("ConnUtils.incomingAppAttach( )");

		String remoteIp = null;
		int remotePort = -1;

		try
		{
			remoteIp = sipICEConnection.getRemoteAddress();
			remotePort = sipICEConnection.getRemotePort();
		}
		catch (SipException se)
		{
			log.error("ConnUtils.incomingAppAttach( ): Failed to read the remote transport address: " + se.toString());
			return;
		}

		// Connections accepted here are bound to the user agent's server core, whereas
		// receiveCallback binds to the client core.
		sipICEConnection.setCore(sipUA.getUas());
		SipIPConnection.addConnection(sipICEConnection, remoteIp, remotePort,
				sipICEConnection.getTransport());

		// A null logger only skips the call-view message; the connection is registered regardless.
		if (callViewLogger != null)
		{
			String message = ("ICE finished for SIP. "
					+	"Messages: " + StunTransaction.getNroOfMessagesSent()
					+ ", retransmissions: " + StunTransaction.getRetransmissionsSent());
			callViewLogger.logToCallView(message);
		}

		log.info("ConnUtils.incomingAppAttach( ): A SIP connection was added.");
	}

	//
	// receiveCallback
	//
	public static void receiveCallback(int success, SipICEConnection sipICEConnection, String key,
			SipUserAgent sipUA, PendingLookupTable pendingLookupTable, CallViewLogger callViewLogger)
	{
		Log log = Log.create("ConnUtils");

		// Zero means success; any other value terminates the connection, after which only the
		// pending entries are cleared.
		if (success == 0)
		{
			sipICEConnection.setCore(sipUA.getUac());

			String remoteHost = null;
			int remotePort = -1;

			try
			{
				remoteHost = sipICEConnection.getRemoteAddress();
				remotePort = sipICEConnection.getRemotePort();
			}
			catch (SipException e)
			{
				log.error("ConnUtils.UAS.receiveCallback(SipICEConnection): A SipException was caught: " + e.toString()
						+ ". The connection won't be added.");
				pendingLookupTable.removeAll(key);
				return;
			}

			log.info("ConnUtils.receiveCallback(SipICEConnection): A SIP ICE connection has been set up. Remote IP: " +
					remoteHost + ":" + remotePort);
			IPEndpoint remoteIp = new IPEndpoint(remoteHost, remotePort, "udp");
			// The transport is fixed as "udp" here rather than read from the connection.
			SipIPConnection.addConnection(sipICEConnection, remoteHost, remotePort, "udp");
			IPEndpoint localIp = sipICEConnection.getIPEOfSelectedLocalCandidate();

			PresenceEntry pendingLookup = pendingLookupTable.get(key);
			// Expires 2 marks a call entry, since LookupResultHandler treats 0 as message, 1 as
			// subscription and anything else as a call, so the ICE delay is logged only when the
			// first pending entry for key is a call.
			if (pendingLookup != null
					&& pendingLookup.getExpires() == 2
					&& callViewLogger != null)
			{
				long now = (new java.util.Date()).getTime();
				Timers timers = sipUA.getInviteHandler().getStats();
				timers.updateSendElapsed(now);
				String message = ("ICE finished for SIP. Delay: " + timers.getSendElapsed() + "ms, "
						+ "messages: " + StunTransaction.getNroOfMessagesSent()
						+ ", retransmissions: " + StunTransaction.getRetransmissionsSent());
				callViewLogger.logToCallView(message);
			}
			// handleSuccessfulLookup pops every entry for key and throws NullPointerException if
			// none exist, which skips the removal below.
			LookupResultHandler.handleSuccessfulLookup(key, localIp, remoteIp, sipICEConnection.getRemotePeerID(),
					pendingLookupTable, sipUA);
		}
		else
		{
			try
			{
				sipICEConnection.terminate();
			}
			catch (SipException e)
			{
				log.warning("ConnUtils.receiveCallback( ): A SipException was caught " +
						"while closing a SipICEConnection( ): " + e.toString());
			}
		}
		// After a success the entries are already popped, so this removal matters mainly on the
		// failure path.
		pendingLookupTable.removeAll(key);
		log.logMethodExit("ConnUtils.receiveCallback(int, SipICEConnection, String)");
	}
}
