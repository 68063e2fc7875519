package com.ericsson.jiam.sip;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.io.P2pSipIOException;
import com.ericsson.p2psip.io.P2ppIceIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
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
	/**
	 * IO component to handle the ICE connection between the local and the remote peer.
	 */
	private P2ppIceIO iceIO;
	/**
	 * The peer ID of the remote peer in this P2P SIP call.
	 */
	private PeerID remotePeerID;
	
	/**
	 * Creates a new SipICEConnection and establish a data stream between the local and remote peer.
	 * Parameters:
	 * 		timeout 	A boolean telling whether the corresponding SipConnection should be timed out
	 * 					after a period of non reception of new SIP messages.
	 * 		destID		The peer ID of the remote peer in the call for which this connection is going to be used.
	 * 		stunServers	IP endpoints of stun servers. This is used to get the 
	 * 					so called server reflexive candidates.
	 * 		turnServer	IP endpoint of a turn server to be used for media traversal scenarios.
	 * 		isControlling	If true, then the transport service will act as controlling ICE agent. If false
	 * 						the transport service will act as controlled ICE agent.
	 * 		p2pConfig	Configuration data used by P2P-SIP.
	 */
	public SipICEConnection(boolean timeout, PeerID destID, Vector stunServers, IPEndpoint turnServer, boolean isControlling, ConfigData p2pConfig) throws SipException{
		remotePeerID = destID;
		try {
			// The final argument, 500, is passed straight to P2ppIceIO; what it means is defined
			// there.
			iceIO = new P2ppIceIO(stunServers, turnServer, p2pConfig, isControlling, 500);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SipException("SipICEConnection.<init>( ): An exception was caught: "+e.toString());
		}
		P2pSipLogger.getInstance("SipICEConn").info("SipICEConnection.<init>( ): Opened a new SipICEConnection.");
		
		// Started only after the ICE IO exists, so a construction failure never leaves a running
		// timer.
		if (timeout)
			setTimer();
	}
	
	@Override
	public String getTransport() {
		// The ICE path carries SIP as datagrams, so "udp" is reported whatever transport the
		// candidates use.
		return "udp";
	}

	/**
	 * Terminates this SipICEConnection stopping all communications streams between local and remote peer.
	 */
	@Override
	public void terminate() throws SipException {
		try {
			iceIO.close();
		} catch (IOException e) {
			P2pSipLogger.getInstance("SipICEConn").warning("SipICEConnection.terminate(): An exception was caught: "+e.toString());
			e.printStackTrace();
			throw new SipException(e.getMessage()+" (thrown by SipICEConnection.terminate())");
		}
	}

	/**
	 * Returns a stream with the next received data. This method blocks until data can be read.
	 */
	@Override
	protected InputStream getInputStream() throws IOException {
		if(iceIO != null){
			byte recvBuf[] = null;
			try {
				// Blocks until a datagram arrives; each received datagram becomes its own stream.
				recvBuf = iceIO.receive();
			} catch (P2pSipIOException e) {
				throw new IOException("SipICEConnection.getInputStream( ): A P2pSipIOException was caught: "+e.getMessage());
			}
			P2pSipLogger.getInstance().debug("SipICEConnection.getInputStream( ): "+recvBuf.length+" bytes were received.");
			return new ByteArrayInputStream(recvBuf);
		}
		throw new IOException("SipICEConnection.getInputStream( ): Connection is closed.");
	}

	/**
	 * Returns an OutputStream for writing data to this connection.
	 */
	@Override
	protected OutputStream getOutputStream() throws SipException {
		// A fresh buffer on every call; send() takes what super.send wrote into os and passes it
		// to iceIO as one datagram.
		return new ByteArrayOutputStream();
	}
	
	/**
	 * Returns the ipe of the local candidate that was selected for this connection.
	 */
	public IPEndpoint getIPEOfSelectedLocalCandidate(){
		return iceIO.getIPEOfSelectedLocalCandidate();
	}

	/**
	 * @return The local address of its transport connection if this connection is open
	 */
	@Override
	protected String getLocalAddress() throws SipException {
		if(iceIO == null)
			throw new NullPointerException("SipICEConnection.getLocalAddress( ): iceIO is NULL!");
		
		try {
			return iceIO.getLocalAddress();
		} catch (IOException e) {
			throw new SipException("SipICEConnection.getLocalAddress( ): An IOException was caught: " + e.getMessage());
		}
	}

	/**
	 * @return The local port of its transport connection if this connection is open
	 */
	@Override
	protected int getLocalPort() throws SipException {
		try {
			return iceIO.getLocalPort();
		} catch (IOException e) {
			throw new SipException(e.getMessage() + " (thrown by SipICEConnection.getInputStream())");
		}
	}
	
	/**
	 * @return The remote address of its transport connection if this connection is open
	 */
	@Override
	public String getRemoteAddress() throws SipException {
		Logger.log("SipICEConnection.getRemoteAddress()", 256);
		try {
			return iceIO.getRemoteAddress();
		} catch (IOException e) {
			throw new SipException("SipICEConnection.getRemoteAddress( ): An IOException was caught: "+e.toString());
		}
	}

	@Override
	public int getRemotePort() throws SipException {
		Logger.log("SipICEConnection.getRemotePort()", 256);
		try {
			return iceIO.getRemotePort();
		} catch (IOException e) {
			throw new SipException("SipICEConnection.getRemotePort( ): An IOException was caught: "+e.toString());
		}
	}
	
	/**
	 * Sends the specified message to the remote end point of this connection.
	 */
	@Override
	public void send(SipMessage message) throws SipException{
		// The idle timer is paused during the send and restarted afterwards only if it had been
		// running.
		boolean wasSet = resetTimer();
		
		super.send(message);
		
		// Only a ByteArrayOutputStream is sent out; any other os type receives the bytes from
		// super.send but nothing goes to iceIO.
		if (this.os instanceof ByteArrayOutputStream) {
		    try {
				byte b[] = ((ByteArrayOutputStream)os).toByteArray();
				iceIO.send(b, iceIO.getRemoteIPEndpoint());
				((ByteArrayOutputStream)os).reset();
			} catch (IOException e) {
				throw new SipException(e.getMessage() + " (thrown by SipICEConnection.getInputStream())");
			}
		}
		if (wasSet)
			setTimer();
	}
	
	/**
	 * Sends the specified message to the given host and port through this connection.
	 */
	protected void send(SipMessage message, String host, int port) throws SipException{
		boolean wasSet = resetTimer();

		super.send(message);
		
		if (this.os instanceof ByteArrayOutputStream)
		{
		    try {
		    	byte b[] = ((ByteArrayOutputStream)os).toByteArray();
		    	// Sends to the given host and port instead of the ICE-selected remote endpoint,
		    	// still labelled "udp".
		    	iceIO.send(b, new IPEndpoint(host, port, "udp"));
		    	((ByteArrayOutputStream)os).reset();
			} catch (IOException e) {
				throw new SipException(e.getMessage() + " (thrown by SipICEConnection.getInputStream())");
			}
		}
		if (wasSet)
			setTimer(); // create new timer
	}
	
	/**
	 * Changes the reference to the SipCore that is responsible for this SipConnection.
	 */
	public void setCore(SipCore core){
		this.core = core;
	}

	public P2ppIceIO getIceIO() {
		return iceIO;
	}
	
	/**
	 * Creates a new thread receiving incoming SIP messages and handing them to the core.
	 */
	@Override
	public void startReceiver(){
		super.startReceiver();
	}
	
	public PeerID getRemotePeerID() {
		return remotePeerID;
	}
}
