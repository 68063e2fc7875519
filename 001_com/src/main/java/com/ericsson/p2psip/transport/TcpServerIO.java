package com.ericsson.p2psip.transport;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.ListeningSocket;
import com.ericsson.p2psip.util.PeerSocket;

import java.io.IOException;

/**
 * This class encapsulate all the methods required for TCP communication i.e.
 * Creation of TCP Sockets, and for sending and receiving TCP Messages.
 */
public class TcpServerIO implements PeerIO {

	/**
	 * The raw Socket used by this IO
	 */
	private ListeningSocket serverSocket;

	/**
	 * Creates a TCP server socket listening on the specified address and port.
	 * 
	 * @param localIpAddress
	 * @param localPortNumber
	 * @throws IOException
	 *             when an IO error occurs.
	 */
	public TcpServerIO(String localIpAddress, int localPortNumber)
			throws IOException {
		serverSocket = new ListeningSocket(localIpAddress,
				localPortNumber);
	}

	/**
	 * Blocks until a client connects and wraps the socket in a new client IO.
	 */
	public TcpClientIO accept() throws IOException {
		PeerSocket clientSocket = serverSocket.accept();
		return new TcpClientIO(clientSocket);
	}


	/**
	 * A server socket has no remote address.
	 * 
	 * @return always null
	 */
	public String getRemoteAddress() throws IOException {
		return null;
	}

	/**
	 * A server socket has no remote port.
	 * 
	 * @return always -2
	 */
	public int getRemotePort() throws IOException {
		return -2; /* = UNKNOWN */
	}

	/**
	 * Gets the remote {@link IPEndpoint}
	 * 
	 * @return <b>null</b> in case of a failure otherwise the {@link IPEndpoint} 
	 *         of the remote endpoint
	 */
	public IPEndpoint getRemoteIPEndpoint(){
		try {
			String address = getRemoteAddress();
			int port = getRemotePort();
			if (address != null)
				return new IPEndpoint(address, port);
		} catch (IOException e) {
			Log.createDefault().error(
				"TCPServerSocketIO.getRemoteIPEndpoint( ): " +
				"An exception was caught: " + e.toString());
		}
		return null;
	}

	/**
	 * Obtains local IP address to which this server socket has been bound.
	 * 
	 * @return address to which this server socket has been bound.
	 */
	public String getLocalAddress() throws IOException {
		if (serverSocket != null)
			return serverSocket.getHostAddress2();
		return null;
	}

	/**
	 * Obtains local port number to which this server socket has been bound.
	 * 
	 * @return the port number to which this server socket has been bound.
	 * @throws IOException
	 *             Thrown when an IO error occurs.
	 */
	public int getLocalPort() throws IOException {
		if (serverSocket != null)
			return serverSocket.getLocalPort();
		return -2; /* = UNKNOWN */
	}

	/**
	 * Sending is not supported on the server socket; only logs a warning.
	 * 
	 * @see PeerIO
	 */
	public void send(byte[] buffer, IPEndpoint ipEndpoint) throws IOException {
		Log.createDefault().warning(
			"TCPServerSocketIO.send( ): Cannot send on the server socket.");
	}

	/**
	 * Closes an IO channel.
	 */
	public void close() throws IOException {
		Log.createDefault().logMessage("Entering ServerSocketIO.close()", 5);
	
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}

		Log.createDefault().logMessage("Exiting ServerSocketIO.close()", 5);
	}

	/**
	 * Cannot receive on the server socket
	 * 
	 * @return always null
	 */
	public byte[] receive() throws Exception {
		Log.createDefault()	.warning(
			"TCPServerSocketIO.send( ): Cannot receive on the server socket.");
		return null;
	}
}
