package com.ericsson.p2psip.transport;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class encapsulate all the methods required for TCP communication i.e.
 * Creation of TCP Sockets, and for sending and receiving TCP Messages.
 */
public class TcpClientIO implements PeerIO {

	private PeerSocket socket;
	protected InputStream inputStream;
	protected OutputStream outputStream;

	/**
	 * Creates a TCP client socket from the local address to the destination.
	 * 
	 * @param localIpAddress
	 * @param destinationHost
	 * @param destinationPort
	 * @throws IOException
	 * 			Thrown when an IO error occurs.
	 */
	public TcpClientIO(String localIpAddress, String destinationHost, int destinationPort)
			throws IOException {
		socket = new PeerSocket(localIpAddress, destinationHost, destinationPort);
	}

	public TcpClientIO(PeerSocket socket) {
		this.socket = socket;
	}

	/**
	 * Obtains local IP address to which this client has been bound.
	 * 
	 * @return address to which this client has been bound, or null if closed.
	 */
	public String getLocalAddress() throws IOException {
		if (socket != null)
			return socket.getLocalHost();
		return null;
	}

	/**
	 * Obtains local port number to which this client has been bound.
	 * 
	 * @return the port number to which this client has been bound.
	 * @throws IOException
	 *             Thrown when an IO error occurs.
	 */
	public int getLocalPort() throws IOException {
		if (socket != null)
			return socket.getLocalPort();
		return -2; /* = UNKNOWN */
	}

	/**
	 * Obtains the remote IP address of the socket.
	 * 
	 * @return remote peers ip address
	 */
	public String getRemoteAddress() throws IOException {
		if (socket != null)
			return socket.getRemoteHost();
		return null;
	}

	/**
	 * Obtains the remote port of the socket.
	 * 
	 * @return remote peers port number
	 */
	public int getRemotePort() throws IOException {
		if (socket != null)
			return socket.getRemotePort();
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
				"TCPClientSocketIO.getRemoteIPEndpoint( ): " +
				"An exception was caught: " + e.toString());
		}
		return null;
	}

	
	
	/**
	 * 
	 * @return InputStream
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		// The stream is fetched once and cached. After close, the cache is cleared and the socket
		// is null, so this throws.
		if (inputStream != null)
			return inputStream;
		if (socket != null) {
				return inputStream = socket.getInputStream();
		}
		throw new IOException("TCP socket is closed");
		
	}

	/**
	 * 
	 * @return OutputStream
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException {
		if (outputStream != null)
			return outputStream;
		if (socket != null) {
				return outputStream = socket.getOutputStream();
		}	
		throw new IOException("TCP socket is closed");
	}
	
	/**
	 * Writes the buffer to the socket's output stream; the endpoint
	 * argument is not used.
	 * 
	 * @see PeerIO
	 */
	public void send(byte[] buffer, IPEndpoint ipEndpoint)
	 		throws IOException {
		OutputStream os = getOutputStream();
		os.write(buffer);
		os.flush();
	}

	public void write(byte[] data) throws IOException {
		OutputStream os = getOutputStream();
		os.write(data);
		os.flush();
	}

	/**
	 * Closes an IO channel.
	 */
	public void close() throws IOException {
		Log.createDefault().logMessage("Entering ClientSocketIO.close()", 5);

		// Closes the streams before the socket and nulls each one, so a second close does nothing.
		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}

		if (outputStream != null) {
			outputStream.close();
			outputStream = null;
		}

		if (socket != null) {
			socket.close();
			socket = null;
		}

		Log.createDefault().logMessage("Exiting ClientSocketIO.close()", 5);
	}

	/**
	 * Reads the bytes currently available on the TCP stream.
	 * 
	 * @return the bytes read
	 * @throws TransportException if the end of the stream was reached
	 */
	public byte[] receive() throws Exception {
		int s, r;
		InputStream inpStream = getInputStream();
		int available = 0;

		// Blocks for one byte, then takes whatever else is already available. A message can
		// therefore arrive split across calls or merged with the next one.
		r = inpStream.read();
		if (r != -1) {
			available = inpStream.available() + 1;
			Log.createDefault().logMessage(
				"SocketIO.receive( ): " + available + " bytes were received.", 5);
		}

		//If the end of stream is reached
		if (r == -1) {
			throw new TransportException("End of stream was reached.");
		}

		byte[] b = new byte[available];
		b[0] = (byte) r;
		// Reads only the count that was available, so these reads should not block. A -1 would be
		// stored as byte 0xFF.
		for (int i = 1; i < available; i++)
			b[i] = (byte) inpStream.read();
		return b;
	}
}
