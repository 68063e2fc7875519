package com.ericsson.p2psip.util;

import com.ericsson.p2psip.log.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The class for session sockets. Uses standard Java Socket.
 */
public class PeerSocket {
	private Socket socket;
    /**
     * Bounds only the connection attempt. Later reads and writes have no timeout set here.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000; // 10 seconds
	/**
	 * Constructor instantiates a socket for session with a remoteHost.
	 * @param localHost Address of the local host (not used)
	 * @param remoteHost Target destination for the socket
	 * @param port Target port for the socket
	 */
	public PeerSocket(String localHost, String remoteHost, int port)
			throws IOException {
		

		// An unconnected socket is created first, so connect can be called with a timeout. new
		// Socket(host, port) has no such timeout.
		socket = new Socket();
		Log.createDefault().logMessage("MySocket( ): Connecting to '"+remoteHost + ":" + port + "' timeout: " + CONNECT_TIMEOUT_MS +"ms." , 6);
		// Throws SocketTimeoutException after 10 s, or UnknownHostException if remoteHost cannot
		// be resolved.
		socket.connect(new InetSocketAddress(remoteHost, port), CONNECT_TIMEOUT_MS);
		Log.createDefault().logMessage("MySocket( ): Connect done.", 6);
	}
	/**
	 * Constructor for taking already a socket as input and returning 
	 * a object of this class when a connection arrives
	 */
	public PeerSocket(Socket socket) {
		this.socket = socket;
	}
	/**
	 * Returns the hostAddress of remotely connected socket.
	 */
	public String getRemoteHost() throws IOException {
		// getInetAddress returns null on an unconnected socket, so this then throws
		// NullPointerException.
		return socket.getInetAddress().getHostAddress();		
	}
	/**
	 * Returns the port number of the remotely connected socket.
	 */
	public int getRemotePort() throws IOException {
		// Returns 0 if the socket is not connected.
		return socket.getPort();
	}
	/**
	 * Returns the host address of this socket.
	 */
	public String getLocalHost() throws IOException {
		return socket.getLocalAddress().getHostAddress();			
	}
	/**
	 * Returns the local port of this socket.
	 */
	public int getLocalPort() throws IOException {
		return socket.getLocalPort();
	}
	/**
	 * Closes the socket.
	 */
	public void close() throws IOException {
		socket.close();
	}
	/**
	 * Gets the inputstream of the socket.
	 */
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}
	/**
	 * Gets the outputstream of the socket.
	 */
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
