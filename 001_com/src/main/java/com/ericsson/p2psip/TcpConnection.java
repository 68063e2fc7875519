/*
 * Implements a P2ppIPConnection over TCP in one of two roles. The server constructor opens a
 * server socket on a port and starts an Acceptor thread, which builds a client-role TcpConnection
 * for each accepted socket. The client constructors either open a socket to a remote address or
 * wrap an accepted one, and both then start the receiver. getNetworkIO returns whichever socket
 * the instance holds, and sending is delegated to the base class.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.transport.PeerIO;
import com.ericsson.p2psip.transport.TcpClientIO;
import com.ericsson.p2psip.transport.TcpServerIO;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;

/**
 * TCP connection: either a server socket that accepts incoming connections,
 * or a client socket connected to a remote peer.
 */
public class TcpConnection extends P2ppIPConnection {

	/** Prefix for both server and client sockets. */
	public static final String SOCKET_PREFIX = "socket://";

	/** Client socket (not used if this is a server socket). */
	private TcpClientIO socketIo;

	/** Server socket (not used if this is a client socket). */
	TcpServerIO serverSocket;
	/**
	 * Set once by describeRemotePeer; a non-null value keeps a second acceptor from being started.
	 */
	protected Acceptor acceptor;

	// Server-socket-constructor:
	public TcpConnection(P2ppCore core, int serverPort) throws IOException {
		super(core, null, true, null);
		logger.logMessage("Entering constructor of P2ppTCPConnection(core, port, timeout).", 5);
		// The server socket must exist before the acceptor starts, because the acceptor reads
		// serverSocket directly.
		serverSocket = new TcpServerIO(SOCKET_PREFIX, serverPort);
		logger.logMessage("P2ppTCPConnection( ): Server socket connection was opened [" 
				+ serverSocket.getLocalAddress() + ":" + serverSocket.getLocalPort() + "], size of connection table: "
				+ core.getStatusMonitor().getConnectionCount(), 5);
		logger.debug("Server socket connection was opened [" + serverSocket.getLocalAddress() + ":" + serverSocket.getLocalPort() + "]");		
		// Starts the Acceptor thread; no Receiver is started for the server role.
		describeRemotePeer();
		logger.logMessage("Exiting constructor of P2ppTCPConnection.", 5);
	}
	
	protected TcpConnection(
			P2ppCore core, String remoteAddress, int remotePort,
			PeerID localPeerID, PeerID remotePeerID) throws IOException {
		super(core, localPeerID, false, remotePeerID);
		logger.logMethodEntry("P2ppTCPConnection.<init>(core, host, port, remotePeerID).");
		if (localPeerID == null) {
			logger.logMessage("Constructor of P2ppTCPConnection(core,host,port,remotePeerID): WARNING the remotePeerID is NULL (it should not be)!", 2);
		}
		socketIo = new TcpClientIO(SOCKET_PREFIX, remoteAddress, remotePort);
		// startReceiver is called only after socketIo is assigned, so the socket exists before any
		// receive loop runs.
		startReceiver();
		logger.logMessage("Opened " + this + " [" + socketIo.getLocalAddress() +
				":" + socketIo.getLocalPort() + "]<=>[" + socketIo.getRemoteAddress() +
				":" + socketIo.getRemotePort() + "], size of connection table: " + 
				core.getStatusMonitor().getConnectionCount(), 5);
		// Yields the CPU so other threads, such as the new receiver, can run before construction
		// finishes.
		Thread.yield();
		logger.logMessage("Exiting constructor of P2ppTCPConnection.", 5);		
	}

	// Socket-constructor used by Acceptor:
	protected TcpConnection(P2ppCore core, TcpClientIO socketIo, PeerID remotePeerID) throws IOException {
		// Wraps a socket already accepted by Acceptor; no local peer id is known at this point, so
		// null is passed.
		super(core, null, false, remotePeerID);
		logger.logMessage("Entering constructor of P2ppTCPConnection(P2ppCore, SocketIO, String).", 5);
		this.socketIo = socketIo;
		startReceiver();
		logger.logMessage("Accepted " + this + " connection [" + 
				this.socketIo.getLocalAddress() + ":" + this.socketIo.getLocalPort() +
				"]<=>[" + this.socketIo.getRemoteAddress() + ":" + this.socketIo.getRemotePort() + "], size of connection table: " + 
				core.getStatusMonitor().getConnectionCount(), 5);
		logger.logMessage("Exiting constructor of P2ppTCPConnection.", 5);
	}
	

	@Override
	public void sendMessage(P2ppMessage message, Peer peer) throws IOException {
		logger.logMessage("Entering P2ppTCPConnection.send( ).", 6);
		// Only adds logging around the base-class send.
		super.sendMessage(message, peer);
		logger.logMessage("Exiting P2ppTCPConnection.send( ).", 6);
	}	
	
	/** Starts the acceptor thread unless it is already running. */
	protected void describeRemotePeer() {
		if (acceptor == null) {
			// The stop flag is cleared first, because the Acceptor loop exits at once while it is
			// true.
			receiverStopping = false;
			acceptor = new Acceptor(this);
			acceptor.start();
		}
	}

	// Stuff to be subclassed:

	@Override
	public PeerIO getNetworkIO() {
		// Client-role instances have socketIo set, while the server-role instance holds only
		// serverSocket.
		if (socketIo != null) {			// Client socket; otherwise a server socket.
			return socketIo;
		} else {
			return serverSocket;
		}
	}
	
	@Override
	protected String getTransportName() {
		return "tcp";
	}
	
}
