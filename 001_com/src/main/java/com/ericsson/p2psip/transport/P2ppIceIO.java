package com.ericsson.p2psip.transport;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.p2psip.ice.CandidatePair;
import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DatagramConnection;
import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.ice.Candidate;
import com.selrivex.ice.DataMessage;
import com.selrivex.ice.Address;
import com.selrivex.ice.Ice;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * PeerIO implemented on an ICE agent. All traffic goes through the single component 0, and the
 * remote endpoint is learned from ICE or from the first datagram received.
 */
public class P2ppIceIO implements PeerIO {
	// Variables
	/** A vector of the ICE Candidates gathered. */
	private Vector candidates;

	/** The IceAgent object is used to perform all kinds of ICE operations. In
	 * this Peer-IO implementation, it is used to send packets through. */
	private Ice iceAgent;
	
	/** This ICE stream component represents the P2P-socket ID. */
	private static final int LOCAL_COMPONENT = 0;

	/** How long we wait, in milliseconds, before concluding we're done with gathering local
	 * ICE candidates. */
	public static final int GATHER_TIMEOUT_MS = 500;

	/** How many ICE candidates we get at max.. */
	public static final int MAX_CANDIDATES = 20;

	/** Log object for this class. */
	private P2pSipLogger log = P2pSipLogger.getInstance("P2ppIceIO");

	/** The other peer's actual transport address as indicated by ICE. This
	 * is returned in my getRemoteAddress method, as well as in other similar methods. */
	private IPEndpoint remoteAddress;

	/** Set to true when the connection is being closed. */
	private boolean closed = false;


	/** Convert a Vector of IPEndpoint objects to a human-readable string. */
	private static String candidatesToString(Vector iceCandidates) {
		String s = "";
		for (int i = 0; i < iceCandidates.size(); i++) {
			IPEndpoint ipe1 = (IPEndpoint) iceCandidates.elementAt(i);
			s += ipe1.toStringWithoutTransport();
			if (i < iceCandidates.size() - 1)
				s += ", ";
		}
		return s;
	}
	
	private void log(String msg, int level) {
		this.log.logWithoutTimestamp(msg, level);
	}

	/** Constructor. Creates a new instance of the class. Creates an ice agent and
	 * gathers the local ICE candidates.
	 * 
	 * @param stunServers The STUN servers to be used in ICE, or null.
	 * @param turnServer The TURN server to be used in ICE, or null.
	 * @param config The configuration data.
	 * @param controlling Whether the local agent is controlling.
	 * @param iceMillis The pacing of the ICE agent in milliseconds.
	 * @throws IOException
	 */
	public P2ppIceIO(Vector stunServers, IPEndpoint turnServer, ConfigData config, boolean controlling, int iceMillis) throws IOException {
		
		String ip1 = "n/a";
		if (turnServer != null)
			ip1 = turnServer.toString();
		if (stunServers != null) {
			log("P2ppIceIO.<init>: Got " + stunServers.size() + " STUN servers: {" + candidatesToString(stunServers) + "}. " +
					"TURN server: " + ip1, 4);
		}
		else
			log("P2ppIceIO.<init>: TURN server: " + ip1  + ", no STUN servers.", 4);

		log.info("P2ppIceIO.<init>: Is controlling: " + controlling);

		// Create the vector of local candidates.
		candidates = new Vector();

		// The local address of this host, taken from the configuration.
		Vector localAddresses = new Vector();
		// Only the configured endpoint address is offered as a local address, and only under
		// protocol version 1.
		localAddresses.addElement(config.getLocalIP().getIpAddress());

		// Exactly one component is used, so LOCAL_COMPONENT must stay 0 to index this array.
		short componentIds[] = new short[1];
		componentIds[LOCAL_COMPONENT] = LOCAL_COMPONENT; // The P2P-SIP socket ID.

		Vector addresses = null;
		
		if (stunServers != null)
			addresses = toIceAddresses(stunServers);
		else
			addresses = new Vector();
		
		// The TURN server is left out when the disableTURN property is true, even if one was
		// passed.
		if (turnServer != null && !config.getBooleanProperty("disableTURN")) 
			addresses.addElement(new Address(turnServer.getIpAddress(), turnServer.getPort(), (byte) 2));

		// Create the IceAgent object; with protocol version 1 the local addresses are given explicitly.
		if(DatagramConnection.getProtocolVersion()==1) {
		iceAgent = new Ice(addresses, localAddresses, componentIds,controlling);
		} else {
		// Without protocol version 1 the agent is built without explicit local addresses.
		iceAgent = new Ice(addresses, componentIds,controlling);
		}
		// This configures maximum transmitting rate (millisecs/message)
		iceAgent.setTimeBetweenChecks(iceMillis);

		// Perform the ICE gathering.
		Vector allCandidates = null;
		try {
			log("P2ppIceIO.<init>: ICE candidate gathering is started.", 4);
			allCandidates = iceAgent.gatherCandidates();
			// Candidates are copied into the candidates vector here; if gathering fails the
			// constructor throws and no object is made.
			assignPriorities(allCandidates);
			log("P2ppIceIO.<init>: ICE candidate gathering finished.", 4);

		} catch (Exception e) {
			e.printStackTrace();
			// Any gathering error is rethrown as IOException, so callers handle one exception
			// type.
			throw new IOException("P2ppIceIO.<init>: An Exception was caught: " + e.toString());
		}
		remoteAddress = null;
		log.exit("P2ppIceIO.<init>");
	}

	/** The foundation is used by the ICE process to check if two candidates identify the same base.
	 *
	 * The method converts the given Candidate objects to IceCandidate objects, saves them in the
	 * instance variable candidates and assigns foundations to them: candidates with the same
	 * description get the same foundation. It does not order the candidates in any way. */
	private void assignPriorities(Vector iceCandidates)
	{
		// Convert Candidate objects into IceCandidates
		for (int i = 0; i < iceCandidates.size(); i++) {
			Candidate c = (Candidate) iceCandidates.elementAt(i);
			IceCandidate ic = new IceCandidate(c);
			candidates.addElement(ic);
		}
		/* For each candidate in the list of all candidates */
		byte f = 1;
		for (int cCntr = 0; cCntr < candidates.size(); cCntr++) {

			/* Assign foundation of ic1 if it hasn't yet been assigned. */
			IceCandidate ic1 = (IceCandidate) candidates.elementAt(cCntr);
			// Candidates already given a foundation by an earlier match are skipped, so each
			// description gets one value.
			if (ic1.getFoundation() < 0) {
				String addr = ic1.getFoundationStr();
				ic1.setFoundation(f);

				/* Goes through ic1 and all the candidates following it and assigns
				 * them the same foundation if they have the same description. */
				for (int i = cCntr; i < candidates.size(); i++) {
					IceCandidate ic2 = (IceCandidate) candidates.elementAt(i);
					String addr2 = ic2.getFoundationStr();
					if (addr2.equals(addr))
						ic2.setFoundation(f);
				}
				// f is a byte, so more than 127 distinct descriptions would wrap to negative
				// values; MAX_CANDIDATES is 20.
				f++;
			}
		}
	}

	/** Return the vector of ICE candidates of this peer.
	 *
	 * @return The vector of local candidates stored in the class. */
	public Vector getCandidates() {
		return candidates;
	}

	/** Return the local address of this peer, taken from the first host candidate.
	 * @throws IOException */
	public String getLocalAddress() throws IOException {
		if (candidates == null) {
			log.error("P2ppIceIO.getLocalAddress( ): localCandidates is NULL!");
			return null;
		}
		for (int i = 0; i < candidates.size(); i++) {
			IceCandidate ic = (IceCandidate) candidates.elementAt(i);
			if (ic == null) {
				log.error("P2ppIceIO.getLocalAddress( ): localCandidates.elementAt(" + i + ") is NULL!");
				return null;
			}
			// Type 0 is taken as the host candidate; the first such candidate gives the local
			// address.
			if (ic.getAddressType() == 0) {
				Address ta = ic.getTransportAddress();
				if (ta == null) {
					log.error(
							"P2ppIceIO.getLocalAddress( ): ic.getTransportAddress() is NULL!");
					return null;
				}
				return ta.getAddress();
			}
		}
		return null;
	}
	
	/** Return the local IPEndpoint of this peer. */
	public IPEndpoint getLocalEndpoint() {
		// Reads from the ICE agent instead of the candidate list, unlike getLocalAddress and
		// getLocalPort.
		Address ta = iceAgent.getTransportAddress(LOCAL_COMPONENT);
		return new IPEndpoint(ta.getAddress(), ta.getPort());
	}

	/** Return the local port of this peer.
	 * @throws IOException */
	public int getLocalPort() throws IOException {
		for (int i = 0; i < candidates.size(); i++) {
			IceCandidate ic = (IceCandidate) candidates.elementAt(i);
			if (ic.getAddressType() == 0)
				return ic.getTransportAddress().getPort();
		}
		// -2 when no type-0 candidate exists, matching the "no port" value elsewhere.
		return -2;
	}

	/** Return the remote address of the remote peer.
	 * @throws IOException */
	public String getRemoteAddress() throws IOException {
		if (remoteAddress != null)
			return remoteAddress.getIpAddress();
		else
			return null;
	}

	/** Return the remote port of the remote peer.
	 * @throws IOException */
	public int getRemotePort() throws IOException {
		if (remoteAddress != null)
			return remoteAddress.getPort();
		else
			return -2;
	}
	
	/** Return the remote endpoint of the connection, or null if it has not
	 * been set yet. */
	public IPEndpoint getRemoteIPEndpoint() {
		return remoteAddress;
	}

	/** Send a message through the ICE agent.
	 *
	 * @param data The data to be sent.
	 * @param remoteEndpoint Not used; the data is sent on the local component.
	 * @throws IOException
	 */
	public void send(byte[] data, IPEndpoint remoteEndpoint) throws IOException {
		try {
			// remoteEndpoint is ignored; the agent picks the destination for the component.
			iceAgent.send(data, LOCAL_COMPONENT);

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("P2ppIceIO.send( ): An Exception was caught: " + e.toString());
		}
	}

	/** Closes the IceReceiver through iceAgent.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException {
		try {
			// Set before closing so that a receive interrupted by the close can report it in its
			// exception text.
			closed = true;
			iceAgent.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("P2ppIceIO.close(): An Exception was caught: " + e.toString());
		}
	}

	/** Return a byte array that came from the ICE agent. If a null datagram is returned
	 * from the agent, a TransportException is thrown.
	 */
	public byte[] receive() throws TransportException {
		log.enter("P2ppIceIO.receive()");
		DataMessage dm = iceAgent.receive(LOCAL_COMPONENT);
		// A null message usually follows closeAll; the closed flag is put into the exception text
		// to tell that apart.
		if (dm == null) {
			throw new TransportException("P2ppIceIO.receive(): A null datagram " +
					                     "was received from the Stun object! Was connection being " +
					                     "closed: " + closed);
		}
		
		log.info("P2ppIceIO.receive(): A datagram was received from address: " + dm.getDescription());
		
		IPEndpoint dmAddress = IOUtils.parseDatagramSource(dm.getDescription());
		
		// Set the destination address to the endpoint of the source address of the first datagram.
		if (remoteAddress == null) {
			log.info("P2ppIceIO.receive( ): Remote address has not been set " +
					"yet. Setting it to " + dmAddress.toString());
			remoteAddress = dmAddress;
		}
		// A datagram from another source is only logged; its data is still returned.
		if (!dmAddress.equals(remoteAddress)) {
			log.warning("P2ppIceIO.receive( ): WARNING: The source address of the " +
					               "datagram (" + dmAddress.toString() + ") does not equal the remote " +
					               "target address (" + remoteAddress.toString() + ").");
		}
		log.exit("P2ppIceIO.receive()");
		return dm.getData();
	}
	
	/** Start the ICE connectivity checks with the given remote candidates. 
	 * 
	 * @param remoteCandidates The remote candidates.
	 * 				
	 * @return The CandidatePair object selected by the ICE stack for the local component.
	 * */
	public CandidatePair startConnectivityChecks(Vector remoteCandidates) throws Exception {
		log("Entering method P2ppIceIO.startConnectivityChecks( ): remote candidates: " + remoteCandidates.size(), 4);
		Vector remoteC = new Vector();
		
		// Convert IceCandidate objects to Candidate objects.
		for (int i = 0; i < remoteCandidates.size(); i++) {
			IceCandidate ic = (IceCandidate) remoteCandidates.elementAt(i);
			remoteC.addElement(ic.toCandidate());
		}
		
		Hashtable pairs = iceAgent.startConnectivityChecks(remoteC);
		// The pairs table is keyed by the component number as a string, so "0" selects the only
		// component.
		com.selrivex.ice.CandidatePair scp = (com.selrivex.ice.CandidatePair) pairs.get(String.valueOf(LOCAL_COMPONENT));
		if (scp == null) {
			throw new NullPointerException(
					"P2ppIceIO.startConnectivityChecks( ): The candidate pair returned by ICE is null!");
		}

		CandidatePair selCandidatePair = new CandidatePair(scp);
		
		Address ta = selCandidatePair.getRemote().getTransportAddress();
		// The remote endpoint is replaced by the selected pair's remote address, so later
		// datagrams are compared against it.
		this.remoteAddress = new IPEndpoint(ta.getAddress(), ta.getPort(), "stun");
		log("Exiting method P2ppIceIO.startConnectivityChecks( ): Selected pair: " + selCandidatePair, 4);
		return selCandidatePair;		
	}
	
	/** Convert a Vector of IPEndpoint objects to Address objects. */
	private Vector toIceAddresses(Vector stunServers) 
	{
		Vector v = new Vector();
		for (int i = 0; i < stunServers.size(); i++) {
			IPEndpoint ipe = (IPEndpoint) stunServers.elementAt(i);
			Address ta = new Address(ipe.getIpAddress(), ipe.getPort());
			// Type byte 1 marks STUN servers, while the TURN entry uses 2.
			ta.setServerType((byte) 1);
			v.addElement(ta);
		}
		
		return v;
	}
}
