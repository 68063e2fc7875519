package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.util.ListeningSocket;
import com.ericsson.p2psip.util.PeerSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * TCP connection for SIP messages.
 */
public class TcpConnection extends SipIPConnection {

	/**
	 * Prefix handed to every socket opened by this class, listening or outgoing.
	 */
	private static final String SOCKET_PREFIX = "socket://";

	protected ListeningSocket client;
	protected PeerSocket socket;
	protected AcceptThread acceptor;
	protected InputStream input;

	/**
	 * Opens a listening TCP socket on the given port and starts accepting
	 * connections.
	 */
	protected TcpConnection(SipCore owner, int port, boolean serverTransaction)
			throws SipException {
		super(owner);

		try {
			SipLog.logInfo("SipTCPConnection.<init>(core, port, timeout): "
					+ "About to open port: " + port, 256);
			// A connection made this way owns only the listening socket; socket stays null until
			// this object is used for an accepted peer.
			client = new ListeningSocket(SOCKET_PREFIX, port);
			// Starts the accept thread, so peers can connect as soon as the port is open.
			getSourceIp();
			SipLog.logInfo("Opened " + this + " [" + getLocalAddress() + ":"
					+ getLocalPort() + "]", 256);
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}

		// Only server transactions arm the idle timer on a listening connection; outgoing and
		// accepted connections always arm it.
		if (serverTransaction) {
			setTimer();
		}
	}

	/**
	 * Opens a TCP connection to the given destination.
	 */
	protected TcpConnection(SipCore owner, String destIP, int destPort)
			throws SipException {
		super(owner);

		try {
			socket = new PeerSocket(SOCKET_PREFIX, destIP, destPort);
			// The receiver needs the socket, so it starts only after the connect has succeeded.
			startReceiver();
			SipLog.logInfo("Opened " + this + " [" + getLocalAddress() + ":"
					+ getLocalPort() + "]<=>[" + getRemoteAddress() + ":"
					+ getRemotePort() + "]", 256);
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}

		// Reached only when the connect succeeded; a failed connect throws before any timer is
		// set.
		setTimer();
	}

	/**
	 * Constructor for accepted connections from clients.
	 */
	protected TcpConnection(SipCore owner, PeerSocket socket)
			throws SipException {
		super(owner);

		// The socket comes from the accept thread and this connection owns it from here on,
		// closing it in closeTransport.
		this.socket = socket;
		startReceiver();
		SipLog.logInfo("Accepted " + this + " connection [" + getLocalAddress()
				+ ":" + getLocalPort() + "]<=>[" + getRemoteAddress() + ":"
				+ getRemotePort() + "]", 256);

		setTimer();
	}

	/**
	 * Overrides this method in SipIPConnection. This method returns the
	 * transport name for the TCP connection for the Via header.
	 * 
	 * @return Returns "tcp", which is the transport value for a TCP transport
	 *         in the Via header.
	 */
	@Override
	public String getTransport() {
		return "tcp";
	}

	/**
	 * Launches the <code>AcceptThread</code>.
	 */
	protected void getSourceIp() {
		// Guard so repeated calls never start a second accept thread on the same listening socket.
		if (acceptor == null) {
			//
			// Create a thread to wait for and accept connections.
			//
			receiverStopping = false;
			acceptor = new AcceptThread(this);
			acceptor.start();
		}
	}

	/**
	 * Closes the streams and sockets of this connection.
	 */
	@Override
	public void terminate() throws SipException {
		// Streams are closed before the socket that backs them. The first close that fails throws,
		// so the resources after it stay open and their fields stay set.
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
			input = null;
		}

		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
			os = null;
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
			socket = null;
		}

		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
			client = null;
		}
	}

	/**
	 * If the timer thread is sleeping then it is awoken, the timer is reset and
	 * then the timer thread is put to sleep again.
	 * 
	 * @param message
	 *            the request or response to send
	 */
	@Override
	public void send(SipMessage message) throws SipException {
		// The timer is stopped while sending so a long write cannot be taken for idle time; it is
		// restarted only if it was running before.
		final boolean needToReset = resetTimer();

		super.send(message);

		if (needToReset) {
			setTimer();
		}
	}

	/**
	 * Returns the <code>InputStream</code> of the connection (the pipe sent
	 * through).
	 * 
	 * @return the <code>InputStream</code> of the connection
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	@Override
	protected InputStream getInputStream() throws IOException {
		// The stream is fetched once and cached, so every read goes through the same InputStream.
		if (input != null) {
			return input;
		}

		if (socket != null) {
			return input = socket.getInputStream();
		} else {
			throw new IOException("TCP socket is null");
		}
	}

	@Override
	protected OutputStream getOutputStream() throws SipException {
		// Cached like the input stream; closeTransport clears it so a closed connection cannot
		// write through it.
		if (os != null) {
			return os;
		}

		if (socket != null) {
			try {
				return os = socket.getOutputStream();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
		}

		throw new SipException("TCP socket is closed");
	}

	/**
	 * Returns the Internet address of the network interface of the host to
	 * which this connection is bound, as a String.
	 * 
	 * @return The local interface host address.
	 * @exception SipException
	 *                if an I/O error occurs.
	 */
	@Override
	protected String getLocalAddress() throws SipException {
		try {
			// A connected socket wins over the listening one; with neither, the configured local
			// address is used.
			if (socket != null) {
				return socket.getLocalHost();
			} else if (client != null) {
				return client.getHostAddress2();
			}
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}

		// Here, there is no socket available.
		return SipIPConnection.getLocalIPAddress(core.getP2PConfig());
	}

	/**
	 * Returns the local port number of the connection.
	 * 
	 * @return The local port number of the connection.
	 * @exception SipException
	 *                if an I/O error occurs.
	 */
	@Override
	protected int getLocalPort() throws SipException {
		try {
			if (socket != null) {
				return socket.getLocalPort();
			} else if (client != null) {
				return client.getLocalPort();
			} else {
				// -2 marks that no socket is open, and it differs from any valid port.
				return -2;
			}
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}
	}

	/**
	 * Returns the address of the other entity involved in the connection.
	 * 
	 * @return The remote host address.
	 * @exception SipException
	 *                if an I/O error occurs.
	 */
	@Override
	public String getRemoteAddress() throws SipException {
		try {
			if (socket != null) {
				return socket.getRemoteHost();
			} else {
				// A listening-only connection has no peer, so a placeholder is returned instead of
				// failing.
				return "unknown";
			}
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}
	}

	/**
	 * Returns the port of the other entity involved in the connection.
	 * 
	 * @return The remote host port.
	 * @exception SipException
	 *                if an I/O error occurs.
	 */
	@Override
	public int getRemotePort() throws SipException {
		try {
			if (socket != null) {
				return socket.getRemotePort();
			} else {
				// Same -2 marker as getLocalPort when there is no peer socket.
				return -2;
			}
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}
	}
}
