/*
 * Carries SIP messages over a P2ppIceIO channel opened from ICE candidates and a remote endpoint,
 * in place of a socket stream. To send, the parent's send serializes the message into the
 * in-memory buffer that getOutputStream returns. The bytes are then taken out, passed to
 * iceIO.send and the buffer is cleared. To receive, getInputStream wraps the bytes of one
 * iceIO.receive call in a stream. The inherited timer is armed by the constructor on request and
 * rearmed after each send when resetTimer allows it.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.transport.P2ppIceIO;
import com.ericsson.p2psip.transport.TransportException;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SipICEConnection extends SipIPConnection {

	private P2ppIceIO iceIO;

	private PeerID request;

	public SipICEConnection(boolean starttimer, PeerID request,
			Vector candidates, IPEndpoint remote, boolean controlling,
			ConfigData configData) throws com.ericsson.jiam.sip.SipException {

		super();

		this.request = request;

		try {
			// Any IOException while opening the channel becomes a SipException, so the constructor
			// fails and no connection object is returned.
			this.iceIO = new P2ppIceIO(candidates, remote, configData,
					controlling, 500);
		} catch (IOException iOException) {

			iOException.printStackTrace();

			throw new SipException(
					"SipICEConnection.<init>( ): An exception was caught: "
							+ iOException.toString());
		}

		com.ericsson.p2psip.log.Log
				.create("SipICEConn")
				.info(
						"SipICEConnection.<init>( ): Opened a new SipICEConnection.");

		// finally set the timer if necessary
		if (starttimer) {

			// The timer starts only when the caller asks for it, after the channel is open.
			this.setTimer();
		}
	}

	@Override
	public String getTransport() {

		// The transport name is fixed, whatever path ICE has chosen.
		return "udp";
	}

	@Override
	public void closeTransport() throws SipException {
		try {
			this.iceIO.close();
		}

		catch (IOException iOException) {

			com.ericsson.p2psip.log.Log
					.create("SipICEConn")
					.warning(
							"SipICEConnection.terminate(): An exception was caught: "
									+ iOException.toString());

			iOException.printStackTrace();

			// Close failures are logged and then rethrown as SipException, so callers still see
			// that closing failed.
			throw new SipException(iOException.getMessage()
					+ " (thrown by SipICEConnection.terminate())");
		}
	}

	@Override
	protected InputStream getInputStream() throws IOException {

		// A null channel is reported as a closed connection rather than a NullPointerException.
		if (this.iceIO != null) {

			byte[] bytes = null;

			try {
				// Each call returns the payload of a single receive, so one stream holds the bytes
				// of exactly one received unit.
				bytes = this.iceIO.receive();
			} catch (TransportException iceException) {

				// The transport failure is rewrapped because this method may only throw
				// IOException.
				throw new IOException(
						"SipICEConnection.getInputStream( ): A P2pSipIOException was caught: "
								+ iceException.getMessage());
			}

			com.ericsson.p2psip.log.Log.createDefault().debug(
					"SipICEConnection.getInputStream( ): " + bytes.length
							+ " bytes were received.");

			return new ByteArrayInputStream(bytes);
		} else {

			throw new IOException(
					"SipICEConnection.getInputStream( ): Connection is closed.");
		}
	}

	@Override
	protected OutputStream getOutputStream() throws SipException {
		// Each call gives a fresh in-memory buffer. send and sendTo forward bytes over ICE only
		// when the stream is such a buffer.
		return new ByteArrayOutputStream();
	}

	public IPEndpoint getSourceIp() {
		return this.iceIO.getLocalEndpoint();
	}

	@Override
	protected String getLocalAddress() throws SipException {

		if (this.iceIO == null) {
			throw new NullPointerException(
					"SipICEConnection.getLocalAddress( ): iceIO is NULL!");
		}

		try {
			return this.iceIO.getLocalAddress();
		} catch (IOException e) {
			throw new SipException(
					"SipICEConnection.getLocalAddress( ): An IOException was caught: "
							+ e.getMessage());
		}
	}

	@Override
	protected int getLocalPort() throws SipException {

		try {
			return this.iceIO.getLocalPort();
		} catch (IOException iOException) {
			throw new SipException(iOException.getMessage()
					+ " (thrown by SipICEConnection.getInputStream())");
		}
	}

	@Override
	public String getRemoteAddress() throws SipException {

		SipLog.logDebug("SipICEConnection.getRemoteAddress()", 256);

		try {
			return this.iceIO.getRemoteAddress();
		} catch (IOException iOException) {
			throw new SipException(
					"SipICEConnection.getRemoteAddress( ): An IOException was caught: "
							+ iOException.toString());
		}
	}

	@Override
	public int getRemotePort() throws SipException {

		SipLog.logDebug("SipICEConnection.getRemotePort()",
				256);

		try {
			return this.iceIO.getRemotePort();
		} catch (IOException iOException) {
			throw new SipException(
					"SipICEConnection.getRemotePort( ): An IOException was caught: "
							+ iOException.toString());
		}
	}

	@Override
	protected void send(SipMessage message) throws SipException {

		// resetTimer is called before writing, and its result decides whether setTimer runs after
		// the send. If the send throws, the timer is not set again.
		final boolean resetTimer = this.resetTimer();

		super.send(message);

		// The serialized bytes are copied out and the buffer is reset. Without the reset, the next
		// message would carry this one's bytes in front of it.
		if (this.outputStream instanceof ByteArrayOutputStream) {

			try {
				final byte[] bytes = ((ByteArrayOutputStream) this.outputStream)
						.toByteArray();

				// The destination is the channel's own remote endpoint.
				this.iceIO.send(bytes, this.iceIO.getRemoteIPEndpoint());

				((ByteArrayOutputStream) this.outputStream).reset();
			} catch (IOException iOException) {
				throw new SipException(iOException.getMessage()
						+ " (thrown by SipICEConnection.getInputStream())");
			}
		}

		if (resetTimer) {

			this.setTimer();
		}
	}

	/**
	 * Same steps as send, except the bytes go to the given address and port with "udp" as the
	 * transport.
	 */
	protected void sendTo(SipMessage message, String addrTo, int portTo)
			throws SipException {

		final boolean resetTimer = this.resetTimer();

		super.send(message);

		if (this.outputStream instanceof ByteArrayOutputStream) {

			try {
				final byte[] bytes = ((ByteArrayOutputStream) this.outputStream)
						.toByteArray();

				this.iceIO.send(bytes, new IPEndpoint(addrTo, portTo, "udp"));

				((ByteArrayOutputStream) this.outputStream).reset();
			} catch (IOException iOException) {
				throw new SipException(iOException.getMessage()
						+ " (thrown by SipICEConnection.getInputStream())");
			}
		}

		if (resetTimer) {

			this.setTimer();
		}
	}

	public void setListener(SipCore core) {

		// Stores the core in the inherited field, replacing any core set before.
		this.core = core;
	}

	public P2ppIceIO getIceIO() {
		return iceIO;
	}

	@Override
	public void startReceiver() {

		super.startReceiver();
	}

	public PeerID getRequest() {
		return request;
	}

}
