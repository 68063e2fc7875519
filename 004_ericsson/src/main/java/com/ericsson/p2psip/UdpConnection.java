package com.ericsson.p2psip;

import com.ericsson.p2psip.io.DatagramSocketIO;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;

/**
 * ******************************************************************************************************************
 *
 * This class represents a UDP connection, which has a UDP socket instead of a TCP socket.
 *
 *
 */
public class UdpConnection extends P2ppIPConnection {

	/**
	 * The socket to be used to communicate to the remote peer.
	 */
	private DatagramSocketIO udpSocket;

	/**
	 * Constructor for opening a UDP connection.
	 *
	 * @param core
	 *            The P2pp core, which this UDP connection belongs to.
	 * @param port
	 *            Listening port
	 *
	 *
	 * @throws IOException
	 */
	protected UdpConnection(P2ppCore core, int port)
	throws IOException {
		super(core, null, true, null);

		// Both constructors refuse to open when the configured transport is simu, so a UDP socket
		// is never opened in simulation mode.
		if(core.getConfigData().getTransport().equalsIgnoreCase("simu")) {
			String message = "P2ppUDPConnection.<init>(1): Trying to create a UDP connection although transport is SIMU!";
			logger.logToConsole(message,1,"UDPConn");
			throw new RuntimeException(message);
		}

		// Binds to the given listening port; the other constructor binds wherever DatagramSocketIO
		// places it.
		udpSocket = new DatagramSocketIO(port);
		logger.log("P2ppUDPConnection( ): UDP datagram connection was opened [" + udpSocket.getLocalAddress() + ":" + udpSocket.getLocalPort()
				+ "]", 5);
		startReceiver();
		logger.log("Opened " + this + " [" + udpSocket.getLocalAddress() + ":" + udpSocket.getLocalPort() + "]", 5);
	}

	/**
	 * Constructor for opening a UDP connection.
	 *
	 * @param core
	 *            The P2pp core, which this UDP connection belongs to.
	 * @param localPeerId
	 *            The local peer ID, which is part of the unique connection key.
	 * @param remotePeerId
	 *            The remote peer ID, which is part of the unique connection key.
	 *
	 *
	 * @throws IOException
	 */
	protected UdpConnection(P2ppCore core, PeerID localPeerId, PeerID remotePeerId)
	throws IOException {
		super(core, localPeerId, false, remotePeerId);

		if(core.getConfigData().getTransport().equalsIgnoreCase("simu")) {
			String message = "P2ppUDPConnection.<init>(1): Trying to create a UDP connection although transport is SIMU!";
			logger.logToConsole(message,1,"UDPConn");
			throw new RuntimeException(message);
		}

		udpSocket = new DatagramSocketIO();
		logger.log("P2ppUDPConnection( ): UDP datagram connection was opened [" + udpSocket.getLocalAddress() + ":" + udpSocket.getLocalPort()
				+ "]", 5);
		// Outgoing connections are set to state 2 before the receiver starts, so it runs in that
		// state from the start.
		setState(2);
		startReceiver();
		logger.log("Opened " + this + " [" + udpSocket.getLocalAddress() + ":" + udpSocket.getLocalPort() + "]", 5);
	}

	/**
	 * The method is used to get the socket IO for the connection.
	 *
	 * @return The UDP socket IO object for the connection.
	 */
	public SocketIO getSocketIO() {
		return udpSocket;
	}

	protected String getTransport() {
		return "udp";
	}

	/*****************************************************************************************************************
	 * This method sends a P2ppMessage over this connection to a remote peer.
	 *
	 * @param p2ppMessage
	 *            The P2ppMessage to be sent.
	 *
	 *
	 * @param dest The destination peer of the message.
	 ****************************************************************************************************************/
	protected void send(P2ppMessage p2ppMessage, Peer dest)
	throws IOException {
		// Remote address and port are read from the socket only for this log line; the destination
		// comes from dest inside super.send.
		logger.log("Entering method P2ppUDPConnection.send( ): remote address "
				+ udpSocket.getRemoteAddress() + ":" + udpSocket.getRemotePort(), 5);

		super.send(p2ppMessage, dest);

		logger.log("Exiting method P2ppUDPConnection.send( )", 5);
	}
}
