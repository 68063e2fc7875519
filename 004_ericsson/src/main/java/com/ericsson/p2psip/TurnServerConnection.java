package com.ericsson.p2psip;

import com.ericsson.p2psip.io.IceController;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;

/**
 * ******************************************************************************************************************
 *
 * This class represents a connection used by the TURN server, which has functionality similar to
 * the UDP connection but will also include STUN functionality.
 *
 *
 */
public class TurnServerConnection extends P2ppIPConnection {

	private IceController stunIO;

	/**
	 * Constructor for opening a TURN connection.
	 *
	 * @param core
	 *            The P2pp core, which this TURN connection belongs to.
	 * @param port
	 *            Local port to listen on
	 *
	 *
	 * @throws IOException
	 */
	public TurnServerConnection(P2ppCore core, int port)
			throws IOException {
		// Listening connection with no peer IDs.
		super(core, null, true, null);

		stunIO = new IceController(port, core.getConfigData());
		logger.info("P2ppTURNServerConnection(P2ppCore, int): STUN connection was opened.");
		logger.debug("P2ppTURNServerConnection(P2ppCore, int): Local IP: "
				+ stunIO.getLocalAddress() + ":" + stunIO.getLocalPort());
				// Starts after stunIO is assigned, because the receiver reads getSocket().
				startReceiver();
	}

	/**
	 * The method is used to get the socket IO for the connection.
	 *
	 * @return The STUN socket IO object for the connection.
	 */
	public SocketIO getSocketIO() {
		return stunIO;
	}

	/*****************************************************************************************************************
	 * This method sends a P2ppMessage over this connection to a remote peer.
	 *
	 * @param p2ppMessage The P2ppMessage to be sent.
	 * @param dest The destination peer of the message.
	 ****************************************************************************************************************/
	protected void send(P2ppMessage p2ppMessage, Peer dest) throws IOException  {
		logger.log("Entering method P2ppTURNServerConnection.send( ): remote address "
						+ stunIO.getRemoteAddress() + ":" + stunIO.getRemotePort(), 5);
		
		super.send(p2ppMessage, dest);

		logger.log("Exiting method P2ppTURNServerConnection.send( )", 5);
	}

	protected String getTransport() {
		return "stun";
	}

	/**
	 * Returns just the transport name, with no address, unlike log lines that print other
	 * connections.
	 */
	public String toString() {
		return "stun";
	}
    
}
