package com.ericsson.p2psip.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The class for listening sockets
 * Uses standard Java ServerSocket
 */
public class ListeningSocket {
	private ServerSocket serverSocket;

	/**
	 * Constructor for instantiating a server socket on the given local port.
	 * The localHost input is not used.
	 */
	public ListeningSocket(String localHost, int localPort) throws IOException {
		// Binds on all local interfaces. localHost is ignored, and binding fails with IOException
		// if the port is taken.
		serverSocket = new ServerSocket(localPort);
	}
	/**
	 * Accepts a connection from another peer and returns a PeerSocket object.
	 */
	public PeerSocket accept() throws IOException {
		// Blocks until a peer connects. The accepted socket is handed to PeerSocket, which closes
		// it in its own close.
		Socket remoteSocket = serverSocket.accept();
		return new PeerSocket(remoteSocket);
	}
	/**
	 * Returns host address of this listening socket. 
	 */
	public String getHostAddress2() throws IOException {
		// For a server socket bound to all interfaces this is the wildcard address, not a routable
		// host address.
		return serverSocket.getInetAddress().getHostAddress();
	}
	/**
	 * Returns the local port of this listening socket.
	 */
	public int getLocalPort() throws IOException {
		return serverSocket.getLocalPort();
	}
	/**
	 * Closes the server socket.
	 */
	public void close() throws IOException {
		serverSocket.close();
	}
}
