package com.ericsson.jiam.sip;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.util.MyServerSocket;
import com.ericsson.p2psip.util.MySocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SipTCPConnection
        extends SipIPConnection
{

	/**
	 * Scheme prefix passed to every MyServerSocket and MySocket this class opens.
	 */
	private static final String SCHEMA = "socket://";

	/**
	 * This ServerSocket is used for accepting client connections.
	 */
	protected MyServerSocket serverSocket;

	/**
	 * This Socket is used for sending and receiving data to/from the server.
	 */
	protected MySocket clientSocket;

	/**
	 * At most one accept thread per connection; startAcceptor does nothing once it is set.
	 */
	protected Acceptor acceptor;

	/**
	 * An InputStream object obtained from clientSocket
	 */
	protected InputStream is;

	/**
	 * Constructor for opening a server port that accepts TCP connections.
	 *
	 * @param core
	 *            Core owning the connection
	 * @param port
	 *            Port on which the server listens.
	 * @param timeout
	 *            whether the connection timer is started
	 * @throws SipException
	 */
	protected SipTCPConnection(SipCore core,
	        int port,
	        boolean timeout)
	        throws SipException
	{

		super(core);

		try {
			Logger.log("SipTCPConnection.<init>(core, port, timeout): "
			        + "About to open port: " + port, 256);

			// The acceptor must start only after the server socket exists, since its loop calls
			// serverSocket.accept().
			serverSocket = new MyServerSocket(SCHEMA, port);

			// Start the accept thread(s)
			startAcceptor();

			Logger.log("Opened " + this + " [" + getLocalAddress() + ":"
			        + getLocalPort() + "]", 256);

		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}

		// A listening port gets its timer only when asked, while outgoing and accepted connections
		// always start one.
		if (timeout) {
			setTimer();
		}
	}

	/**
	 * Constructor for creating a new SipTCPConnection to a server.
	 *
	 * @param core
	 *            Core owning the connection
	 * @param host
	 *            Hostname of the server (DNS name or IP address).
	 * @param port
	 *            Port on which the server listens.
	 * @throws SipException
	 */
	protected SipTCPConnection(SipCore core,
	        String host,
	        int port)
	        throws SipException
	{

		super(core);

		try {
			clientSocket = new MySocket(SCHEMA, host, port);

			// Start the receiver thread
			startReceiver();

			Logger.log("Opened " + this + " [" + getLocalAddress() + ":"
			        + getLocalPort() + "]<=>[" + getRemoteAddress() + ":"
			        + getRemotePort() + "]", 256);

		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}

		setTimer();
	}

	/**
	 * Constructor for creating a SipTCPConnection for a connection accepted by a
	 * server
	 * 
	 * @param core
	 * @param sc
	 * @throws SipException
	 */
	protected SipTCPConnection(SipCore core,
	        MySocket sc)
	        throws SipException
	{

		super(core);
		clientSocket = sc;

		// Start the receiver thread
		startReceiver();

		Logger.log("Accepted " + this + " connection [" + getLocalAddress()
		        + ":" + getLocalPort() + "]<=>[" + getRemoteAddress() + ":"
		        + getRemotePort() + "]", 256);

		setTimer();
	}

	public String getTransport()
	{
		return "tcp";
	}

	protected void startAcceptor()
	{
		if (acceptor == null) {
			// Cleared before the thread starts so the accept loop does not exit at once after an
			// earlier stop.
			receiverStopping = false;
			acceptor = new Acceptor();
			acceptor.start();
		}
	}

	/**
	 * This thread accepts new clients on the associated server port.
	 */
	protected class Acceptor
	        extends Thread
	{

		public void run()
		{

			try {
				while (!receiverStopping) {

					MySocket soc = serverSocket.accept();

					// A null socket or a stop request ends the loop without registering anything.
					if (soc == null || receiverStopping) {
						return;
					}

					try {
						// Register the accepted connection
						String key = SipTCPConnection.getConnectionKey(soc
						        .getAddress(), soc.getPort(), getTransport());

						// Each accepted socket becomes its own connection, keyed by the remote
						// address, port and "tcp", and starts its own receiver thread.
						connectionTable.put(key, new SipTCPConnection(core, soc));
					} catch (Exception e) {
						// A client that cannot be set up is logged and dropped; accepting goes on.
						Logger.log("SipTCPConnection.Acceptor: could not set up accepted connection: "
						        + e.getMessage(), 256);
						try {
							soc.close();
						} catch (IOException ce) {
							// Nothing more to do for this client.
						}
					}
				}
			} catch (Exception e) {
				// An error while accepting ends the accept loop.
				Logger.log("SipTCPConnection.Acceptor: accept loop ended: "
				        + e.getMessage(), 256);
			}
		}
	}

	/**
	 * Closes streams before sockets; the first close that fails throws, leaving the later
	 * resources open.
	 */
	public void terminate()
	        throws SipException
	{

		// Close the input stream...
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
			is = null;
		}

		// and the output stream
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
			os = null;
		}

		// and the client socket
		if (clientSocket != null) {
			try {
				clientSocket.close();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
			clientSocket = null;
		}

		// and the server socket
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
			serverSocket = null;
		}
	}

	public void send(SipMessage message)
	        throws SipException
	{
		// The timer is paused during the send and restarted only if it was running, so sending
		// restarts an active timer but never starts one.
		boolean wasSet = resetTimer();
		super.send(message);
		if (wasSet) {
			setTimer();
		}
	}

	protected InputStream getInputStream()
	        throws IOException
	{
		// The input stream is opened once and cached; later calls return the same stream until
		// terminate clears it.
		if (is != null) {
			return is;
		}
		if (clientSocket != null) {
			return is = clientSocket.openInputStream();
		}
		throw new IOException("TCP socket is null");
	}

	protected OutputStream getOutputStream()
	        throws SipException
	{
		if (os != null) {
			return os;
		}
		if (clientSocket != null) {
			try {
				return os = clientSocket.openOutputStream();
			} catch (IOException e) {
				throw new SipException(e.getMessage());
			}
		}
		throw new SipException("TCP socket is closed");
	}

	protected String getLocalAddress()
	        throws SipException
	{
		try {
			if (clientSocket != null) {
				return clientSocket.getLocalAddress();
			}
			if (serverSocket != null) {
				return serverSocket.getLocalAddress();
			}
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}
		// With neither socket open, falls back to the configured local IP address.
		return SipIPConnection.getLocalIPAddress(core.getP2PConfig());

	}

	protected int getLocalPort()
	        throws SipException
	{
		try {
			if (clientSocket != null) {
				return clientSocket.getLocalPort();
			}
			if (serverSocket == null) {
				// -2 marks that no socket is open, as in getRemotePort.
				return -2;
			}
			return serverSocket.getLocalPort();
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}
	}

	public String getRemoteAddress()
	        throws SipException
	{
		try {
			if (clientSocket == null) {
				return "unknown";
			}
			return clientSocket.getAddress();
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}
	}

	public int getRemotePort()
	        throws SipException
	{
		try {
			if (clientSocket == null) {
				return -2;
			}
			return clientSocket.getPort();
		} catch (IOException e) {
			throw new SipException(e.getMessage());
		}
	}
}
