package com.ericsson.p2psip.transport;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.p2psip.util.DatagramConnection;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is an implementation of the PeerIO interface. It is used to create
 * a transport datagram socket between two peers.
 */
public class DatagramSocketIO implements PeerIO {

	/**
	 * Create a new socket object on the given local port.
	 * 
	 * @param localPort
	 *            The socket object will use this local port for reading and
	 *            writing from/to the network.
	 */
	public DatagramSocketIO(int localPort) throws IOException {
		// Binds the datagram connection to the given local port.
		socket = new DatagramConnection(localPort);
	}

	/**
	 * Create a new socket object without specifying a local port.
	 */
	public DatagramSocketIO() throws IOException {
		socket = new DatagramConnection();
	}

	/**
	 * Get the input stream of the socket.
	 * 
	 * @return An input stream of the received data.
	 */
	public InputStream getInputStream() throws IOException {
		// Each call returns the stream of the connection's receive, so it may contain data from a
		// different datagram.
		return socket.receiveStream();

	}

	/**
	 * Get an output stream.
	 * 
	 * @return A new, empty ByteArrayOutputStream.
	 */
	public OutputStream getOutputStream() throws IOException {
		// The returned stream is not connected to the socket; data written to it is never sent.
		// Use send() to transmit.
		return new ByteArrayOutputStream();
	}

	/**
	 * Return the string representation of the local address of the socket.
	 * 
	 * @return String representation of the local address, or null if the
	 *         local socket is null.
	 */
	public String getLocalAddress() throws IOException {
		if (socket != null)
			return socket.getLocalHostAddress();
		else
			return null;
	}

	/**
	 * Return the local port number, which was associated with the socket, when
	 * it was created.
	 * 
	 * @return The local port number, associated with the datagram socket, or
	 *         -2, if the local socket is null.
	 */
	public int getLocalPort() throws IOException {
		// -2 is this code's value for "no port", as used across the transport classes.
		if (socket != null)
			return socket.getLocalPort();
		else
			return -2;
	}

	/**
	 * Return the string representation of the IP address of the remote peer.
	 * 
	 * @return String representation of the remote peer.
	 */
	public String getRemoteAddress() throws IOException {
		// Unlike getLocalAddress, this has no null check on the socket.
		return socket.getRemoteHost();
	}

	/**
	 * Return the port number of the remote side of the connection.
	 * 
	 * @return The port number of the remote side of the datagram socket.
	 */
	public int getRemotePort() throws IOException {
		return socket.getRemotePort();
	}
	
	/** Return the remote endpoint of the socket, or null if the remote
	 * address is unknown or could not be read. */
	public IPEndpoint getRemoteIPEndpoint() {
		try {
			String ip = getRemoteAddress();
			int port = getRemotePort();
			// Checks ip only after reading the port; a null host yields null whatever the port.
			if (ip == null)
				return null;
			else
				return new IPEndpoint(ip, port);
		}
		catch (IOException ioe){
			// An I/O failure is logged and turned into a null endpoint instead of being passed on.
			P2pSipLogger log = P2pSipLogger.getInstance();
			log.error("DatagramSocketIO.getRemoteIPEndpoint( ): An exception was caught: " + ioe.toString());
			return null;
		}
	}

	/**
	 * Send the data to the given remote endpoint through the socket connection.
	 * 
	 * @param data
	 *            The data written to the remote peer.
	 * @param remoteEndpoint
	 *            The endpoint the data is sent to.
	 */
	public void send(byte[] data, IPEndpoint remoteEndpoint) throws IOException {
		P2pSipLogger log = P2pSipLogger.getInstance("DtgrmSckIO");
		// Level 6 gate keeps the endpoint formatting off the send path when dev logging is off.
		if (log.checkLevel() >= 6)
			log.dev("DatagramSocketIO.send( ): Sending to " + remoteEndpoint.toStringWithoutTransport());
		socket.sendTo(data, remoteEndpoint);
	}

	/**
	 * Closes the socket connection through the datagram socket.
	 */
	public void close() throws IOException {
		// Allows close when no socket exists.
		if (socket != null)
			socket.close();
	}

	/**
	 * Reads data from the connection.
	 * 
	 * @return The bytes available from the input stream.
	 * 
	 */
	public byte[] receive() throws Exception {
		InputStream ins = getInputStream();
		// The buffer is sized to the bytes available right now, so an empty stream yields a
		// zero-length array.
		byte[] packet = new byte[ins.available()];
		// The return value of read is ignored; the array is returned even if fewer bytes were
		// filled.
		ins.read(packet);
		return packet;
	}

	/**
	 * The underlying datagram connection.
	 */
	protected DatagramConnection socket;

}
