package com.ericsson.p2psip;

import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.io.TCPClientSocketIO;
import com.ericsson.p2psip.io.TCPServerSocketIO;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;

/**
 * This class may represent
 * - a P2PP client connection as a client listener between the P2PP application and the local P2ppCore or
 * - a P2PP server connection as a server listener within the local P2ppCore in the case of connecting to a remote
 *   P2ppCore, or
 * - a P2PP listener to an open TCP socket connection to a remote client, or
 * - a P2PP connection to an open TCP socket connection used on a Rendezvous server to redirect
 *   into a P2PP overlay.
 * 
 * Creates and opens the server socket.
 */
public class TcpConnection extends P2ppIPConnection {
    
	/** 
	 * The standard URL scheme.
	 */
	public static final String SCHEME = "socket://";
	
	/**
	 * The socket to be used to communicate to the remote peer.
	 */
	private TCPClientSocketIO socketIO;


	/**
	 * Set only by the listener constructor; outgoing and accepted connections leave it null.
	 */
	TCPServerSocketIO serverSocket;

	/**
	 * The acceptor thread that belongs to this connection. 
	 */
	protected Acceptor acceptor;
  
	/**
	 * Constructor for the P2PP server interface connection.
	 * @param core			A reference to this instance's P2ppCore.
	 * @param port          listening port
	 * @throws IOException
	 */
	public TcpConnection(P2ppCore core, int port) throws IOException {
    
		// Listener form: no peer IDs, and the true flag marks this as listening.
		super(core, null, true, null);
		
		logger.log("Entering constructor of P2ppTCPConnection(core, port, timeout).", 5);
		
		// open server side socket for TCP/IP
		serverSocket = new TCPServerSocketIO(TcpConnection.SCHEME, port);
		
		logger.log("P2ppTCPConnection( ): Server socket connection was opened [" + 
                serverSocket.getLocalAddress() + ":" + serverSocket.getLocalPort() + "]" +
                ", size of connection table: " + core.getConnectionManager().getConnTableSize(), 5);
		logger.info("Server socket connection was opened [" + serverSocket.getLocalAddress() + ":"
				                              + serverSocket.getLocalPort() + "]");
		
		// create an acceptor thread
		startAcceptor();
		
		logger.log("Exiting constructor of P2ppTCPConnection.", 5);
	}

  
	/**
	 * Constructor for TCP socket connection opened from the local P2ppCore
	 * @param core            P2ppCore
	 * @param host            target host name or IP
	 * @param port            target port number
	 * @param localPeerID     local peer ID
	 * @param remotePeerID    remote peer ID
	 * @throws IOException
	 */
  
	protected TcpConnection(P2ppCore core, String host, int port,
						 PeerID localPeerID, PeerID remotePeerID) throws IOException {
		
		super(core, localPeerID, false, remotePeerID);
    
		logger.dev("P2ppTCPConnection.<init>(core, host, port, remotePeerID).");
        // The check and the warning text disagree: the check is on localPeerID while the text
        // names remotePeerID.
        if (localPeerID == null) {
            logger.log("Constructor of P2ppTCPConnection(core,host,port,remotePeerID): WARNING the remotePeerID is NULL (it should not be)!",2);
        }
        
    
		// open socket connection to remote host
		socketIO = new TCPClientSocketIO(SCHEME, host, port);
	
		// The receiver starts only after socketIO is set, since it reads through getSocket().
		startReceiver();
		
		logger.log("Opened " + this + " [" + socketIO.getLocalAddress() + ":"
				             + socketIO.getLocalPort() + "]<=>[" +
                             socketIO.getRemoteAddress() + ":"
                             + socketIO.getRemotePort() + "], size of connection "
                             + "table: " + core.getConnectionManager().getConnTableSize(), 5);
		
		// give the other threads a chance to run ...
		Thread.yield();
		
		logger.log("Exiting constructor of P2ppTCPConnection.", 5);
	}
	
	
	protected TcpConnection(P2ppCore core, TCPClientSocketIO s, PeerID remotePeerId) throws IOException {
		
		// Accepted connections have no local peer ID; the remote ID is the one computed from the
		// remote address.
		super(core, null, false, remotePeerId);
    
		logger.log("Entering constructor of P2ppTCPConnection(P2ppCore, SocketIO, String).", 5);
		
		socketIO = s;
		
		startReceiver();
		
		logger.log("Accepted " + this + " connection [" + socketIO.getLocalAddress() + ":"
                + socketIO.getLocalPort() + "]<=>[" +
                socketIO.getRemoteAddress() + ":"
                + socketIO.getRemotePort() + "], size of connection "
				+ "table: " + core.getConnectionManager().getConnTableSize(), 5);
		  
		
		logger.log("Exiting constructor of P2ppTCPConnection.", 5);
	}

    
	/*****************************************************************************************************************
	 * This method sends a P2ppMessage over this connection to a remote peer.
	 * @param p2ppMessage The P2ppMessage to be sent.
	 * @param remotePeer The destination peer of the message.
	 ****************************************************************************************************************/
	public void send(P2ppMessage p2ppMessage, Peer remotePeer) throws IOException {
    
		logger.log("Entering P2ppTCPConnection.send( ).", 6);
		   
	    super.send(p2ppMessage, remotePeer);
	     
		logger.log("Exiting P2ppTCPConnection.send( ).", 6);
	}
    

	protected void startAcceptor() {
		
		// create an acceptor thread
		if (acceptor == null) {
			// Clears the stop flag before the thread starts, so the acceptor loop does not exit at
			// once.
			receiverStopping = false;
			acceptor = new Acceptor(this);
			acceptor.start();
		}
	}

	public SocketIO getSocketIO() {
		// Client connections return their stream socket and listeners return their server socket;
		// when both exist the client socket is returned.
		return socketIO != null ? (SocketIO) socketIO : (SocketIO) serverSocket;
	}
	
	/**
	 * The value is also passed into computeConnectionId by Acceptor, so changing it changes the
	 * connection keys.
	 */
	protected String getTransport() {
		return "tcp";
	}
}
