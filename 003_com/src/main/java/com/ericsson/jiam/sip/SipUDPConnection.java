package com.ericsson.jiam.sip;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UDP transport over one datagram socket; outgoing messages are buffered in memory and sent as a
 * single datagram per message.
 */
public class SipUDPConnection extends SipIPConnection {

	//***************************************************************
    //                        Instance Variables
	//***************************************************************

	protected MyDatagramSocket connection;

	//***************************************************************
    //                         Public Methods
	//***************************************************************

	/**
	 * Opens the given connection.
	 *
	 * @param core the core context
	 * @param port port to bind.
	 * @exception SipException
	 */
	protected SipUDPConnection(SipCore core, int port, boolean timeout) throws SipException {
		super(core);
		try {
			// The socket must exist before startReceiver, since the receiver reads from its input
			// stream.
			connection = new MyDatagramSocket(port);
			// This is a server connection
			// Receiver can be started now.
			startReceiver();
			Logger.log("Opened " + this + " [" + getLocalAddress() + ":" +
					getLocalPort() + "]", 256);
		}
		catch(IOException e) {
			throw new SipException(e.getMessage()+" (thrown by SipUDPConnection.getInputStream())");
		}
		// The idle timer is armed only when asked for on the server side, while a client
		// connection always arms it.
		if (timeout)
			setTimer();
	}

	/**
	 * Opens the given connection.
	 *
	 * @param core the core context
	 * @param host destination to connect to.
	 * @param port port to connect to.
	 * @exception SipException
	 */
	protected SipUDPConnection(SipCore core, String host, int port) throws SipException {
		super(core);
		try {
			connection = new MyDatagramSocket(host, port);
			// This is a client connection
			// Receiver can be started now.
			startReceiver();
			// The remote host and port are set after the receiver starts, so a datagram arriving
			// before then meets a socket with no remote endpoint recorded.
			connection.setRemoteHost(host);
			connection.setRemotePort(port);
			Logger.log("Opened " + this + " [" + getLocalAddress() + ":" +
					getLocalPort() + "]==>[" + getRemoteAddress() + ":" +
					getRemotePort() + "]", 256);
		}
		catch(IOException e) {
			throw new SipException(e.getMessage()+" (thrown by SipUDPConnection.getInputStream())");
		}
		setTimer();		
	}

	/**
	 * Get transport method
	 */
	public String getTransport() {
		return "udp";
	}

	/**
	 * Close the connection.
	 */
	public void terminate() throws SipException {
		try {
			if (connection != null) {
				connection.close();
			}
		}
		catch(IOException e) {
			Logger.log("SipUDPConnection.terminate(): An exception was caught: "+e.toString(), 256);
			e.printStackTrace();
			throw new SipException(e.getMessage()+" (thrown by SipUDP"+"Connection.getInputStream())");
		}
	}

	//***************************************************************
    //                         Protected Methods
	//***************************************************************

	/**
	 * Get the incoming byte stream.
	 *
	 * @return input stream
	 * @exception IOException
	 */
	protected InputStream getInputStream() throws IOException {
		if (connection != null) {
			return connection.getInputStream();
		}
		throw new IOException("SipUDPConnection.getInputStream(): UDP connection is null");
	}

	/**
	 * Returns a ByteArrayOutputStream as this is a datagram protocol
	 *
	 * @return output stream
	 * @exception SipException
	 */
	protected OutputStream getOutputStream() throws SipException {
		// A fresh buffer is returned on each call; send expects the inherited os field to hold
		// one, so it can flush it as a single datagram.
		return new ByteArrayOutputStream();
	}

	/**
	 * Get the local address of the connection.
	 *
	 * @return local address
	 * @exception SipException
	 */
	protected String getLocalAddress() throws SipException {
		try {
			if (connection != null) {
				return connection.getLocalAddress();
			}
		}
		catch(IOException e) {
			throw new SipException(e.getMessage()+" (thrown by SipUDPConnection.getInputStream())");
		}
		// With no socket, the local address comes from the configuration instead of the socket.
		return getLocalIPAddress(this.core.getP2PConfig());
	}

	/**
	 * Get the local port of the connection.
	 *
	 * @return local port
	 * @exception SipException
	 */
	protected int getLocalPort() throws SipException {
		try {
			if (connection != null) {
				return connection.getLocalPort();
			}
			Logger.log("SipUDPConnection.getLocalPort(): The connection is null!", 256);
			// -2 marks a missing socket, distinct from HostPort.UNDEFINED_PORT (-1).
			return -2;
		}
		catch(IOException e) {
			throw new SipException(e.getMessage()+" (thrown by SipUDPConnection.getInputStream())");
		}
	}

	/**
	 * Get the remote address of the connection.
	 *
	 * @return remote address
	 * @exception SipException
	 */
	public String getRemoteAddress() throws SipException {
		Logger.log("SipUDPConnection.getRemoteAddress()", 256);
		// Unlike the local getters, there is no null check here, so calling this after the socket
		// failed to open throws NullPointerException.
		return connection.getRemoteHost();
	}

	/**
	 * Get the remote port of the connection.
	 *
	 * @return remote port
	 * @exception SipException
	 */
	public int getRemotePort() throws SipException {
		Logger.log("SipUDPConnection.getRemotePort()", 256);
		return connection.getRemotePort();
	}

	/**
	 * Send a message through the connection.
	 *
	 * @param message the message
	 * @exception SipException
	 */
	public void send(SipMessage message) throws SipException {
		// The timer is stopped while sending and re-armed afterwards only if it was running, so a
		// send does not start a timer that was off.
		boolean wasSet = resetTimer();
		super.send(message);
		// super.send writes the message into os; the bytes are taken out as one datagram and the
		// buffer is reset so the next message does not resend them.
		if (os instanceof ByteArrayOutputStream) {
			try {
				byte[] b = ((ByteArrayOutputStream)os).toByteArray();
				connection.send(b);
				((ByteArrayOutputStream)os).reset();
			} catch (IOException e) {
				throw new SipException(e.getMessage()+" (thrown by SipUDPConnection.getInputStream())");
			}
		}
		if (wasSet)
			setTimer();
	}

	/**
	 * Send a message through the connection.
	 *
	 * @param message the message
	 * @param host the host to send to
	 * @param port the port to send to
	 * @exception SipException
	 */
	protected void send(SipMessage message, String host, int port) throws SipException {
		boolean wasSet = resetTimer();
		super.send(message);
		if (os instanceof ByteArrayOutputStream) {
			try {
				byte[] b = ((ByteArrayOutputStream)os).toByteArray();
				// The datagram goes to the given host and port instead of the socket's stored
				// remote endpoint.
				connection.send(b, new IPEndpoint(host, port, "udp"));
				((ByteArrayOutputStream)os).reset();
			} catch (IOException e) {
				throw new SipException(e.getMessage()+" (thrown by SipUDPConnection.getInputStream())");
			}
		}
		if (wasSet)
			setTimer();
	}

}
