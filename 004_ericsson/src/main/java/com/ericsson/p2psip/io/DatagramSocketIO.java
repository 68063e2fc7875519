package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SocketIO implementation on top of a MyDatagramSocket.
 */
public class DatagramSocketIO implements SocketIO {

	protected MyDatagramSocket socket;

	public DatagramSocketIO(int port) throws IOException {
		socket = new MyDatagramSocket(port);
	}

	public DatagramSocketIO() throws IOException {
		socket = new MyDatagramSocket();
	}

	/**
	 * Reading goes through the socket's stream, while getOutputStream below is a separate
	 * in-memory buffer and writes to it are never sent.
	 */
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	/**
	 * Returns a new, unconnected in-memory output stream.
	 */
	public OutputStream getOutputStream() throws IOException {
		return new ByteArrayOutputStream();
	}

	/**
	 * @see SocketIO#getLocalAddress()
	 */
	@Override
	public String getLocalAddress() throws IOException {
		if (socket != null)
			return socket.getLocalAddress();
		else
			return null;
	}

	/**
	 * @see SocketIO#getLocalPort()
	 */
	@Override
	public int getLocalPort() throws IOException {
		// Returns -2 as the "no socket" value, the same sentinel the other SocketIO classes use
		// for an unknown port.
		if (socket != null)
			return socket.getLocalPort();
		else
			return -2;
	}

	/**
	 * @see SocketIO#getRemoteAddress()
	 */
	@Override
	public String getRemoteAddress() throws IOException {
		// Unlike the local getters, this has no null check on the socket.
		return socket.getRemoteHost();
	}

	/**
	 * @see SocketIO#getRemotePort()
	 */
	@Override
	public int getRemotePort() throws IOException {
		return socket.getRemotePort();
	}

	/**
	 * @see SocketIO#getRemoteIPEndpoint()
	 */
	@Override
	public IPEndpoint getRemoteIPEndpoint() {
		try {
			String host = getRemoteAddress();
			int port = getRemotePort();
			// A null host means no remote peer is known yet, and then the port is ignored.
			if (host == null)
				return null;
			else
				return new IPEndpoint(host, port);
		} catch (IOException ex) {
			Logger logger = Logger.getInstance();
			logger.error("DatagramSocketIO.getRemoteIPEndpoint( ): An exception was caught: "
					+ ex.toString());
			return null;
		}
	}

	/**
	 * Sends the given data to the receiver through the datagram socket.
	 *
	 * @param data Data belonging to a datagram message
	 * @param receiver The receiver of the data
	 */
	@Override
	public void send(byte[] data, IPEndpoint receiver) throws IOException {
		Logger logger = Logger.getLogger("DtgrmSckIO");
		// Level 6 is treated as trace level, so the destination string is built only when it will
		// be logged.
		if (logger.getLevel() >= 6)
			logger.trace("DatagramSocketIO.send( ): Sending to "
					+ receiver.toStringWithoutTransport());
		socket.send(data, receiver);
	}

	/**
	 * Closes the resources related to the SocketIO
	 */
	@Override
	public void close() throws IOException {
		if (socket != null)
			socket.close();
	}

	/**
	 * Reads the bytes currently available from the socket's input stream.
	 */
	@Override
	public byte[] receive() throws Exception {
		InputStream is = getInputStream();
		// Reads only what available() reports at this moment. It can return an empty array, and a
		// single read may fill less than the whole buffer.
		int len = is.available();
		byte[] data = new byte[len];
		is.read(data);
		return data;
	}
}
