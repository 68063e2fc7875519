/*
 * A connection that uses an ICE agent, built from the given STUN servers and endpoint, as its
 * socket, reports its transport as "stun", and wraps the parent class's send with entry and exit
 * logging.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.io.IceAgent;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.util.Vector;

public class P2ppICEConnection extends P2ppIPConnection
{
	private IceAgent iceAgent;

	public P2ppICEConnection(P2ppCore coreReference, PeerID localID, PeerID remoteID, Vector stunServers, IPEndpoint stunEndpoint, boolean bindingCandidate)
	throws IOException
	{
		super( coreReference, localID, false, remoteID);

		iceAgent = new IceAgent(stunServers, stunEndpoint, coreReference.getConfig(), bindingCandidate, 500);
		this.setState(2);
	}

	@Override
	public SocketIO getSocket()
	{
		// The ICE agent is handed out as the connection's socket, so any caller of getSocket works
		// with the agent.
		return iceAgent;
	}

	@Override
	protected String getTransport2(){
		String s = "stun";

		return s ;
	}
	
	@Override
	protected void send(P2ppMessage message, Peer dst) throws IOException 
	{
		logger.log("Entering method P2ppICEConnection.send( ): remote address " + iceAgent.getRemoteAddress() + ":" + iceAgent.getRemotePort(), 5);

		// Delivery is left to the parent class; this override only adds logging.
		super.send(message, dst);
		
		logger.log("Exiting method P2ppICEConnection.send( )", 5);
	}

	@Override
	public String toString(){
		return "stun";
	}
}
