/*
 * Implements SocketIO on top of a com.selrivex.ice.e agent. The constructor turns the STUN and
 * TURN endpoints into the agent's address objects, creates the agent and wraps the candidate list
 * it returns as IceCandidate objects grouped by IP address. startConnectivityChecks hands remote
 * candidates to the agent, wraps the returned pair and stores its remote address in
 * remoteEndpoint, which the remote getters read. send and receive both go through the agent, and
 * receive also fills remoteEndpoint from the first datagram's source while it is still unset.
 * close sets the closed flag before calling the agent.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.ice.IcePair;
import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A SocketIO implementation that uses the ICE protocol to gather local
 * addresses and select a single target address for sending data. The close()
 * method can be called at any time to stop ICE. This class should be
 * considered as a wrapper class for com.selrivex.ice.e .
 */
public class P2ppIceIO implements SocketIO {

    private Logger logger = Logger.getLogger("P2ppIceIO");

    private com.selrivex.ice.e iceAgent;
    /**
     * Null until receive sees a datagram or startConnectivityChecks selects a pair; the checks
     * always overwrite it, while receive only fills it when it is null.
     */
    private IPEndpoint remoteEndpoint;

    private Vector localCandidates;

    /**
     * Set by close and read only to add context to the failure message in receive.
     */
    private boolean closed = false;

    private static final int DEFAULT_GROUP = 0;
    
    public static final int DEFAULT_TIMEOUT_MS = 500; 

    public static final int MAX_CANDIDATES = 20;
    
    private void log(String description, int level) {
        logger.log(description, level);
    }

    /**
     * Joins the endpoints in their toStringWithoutTransport form with ", " between them and
     * nothing after the last, so A and B give "A, B" and an empty Vector gives an empty string.
     */
    private static String joinEndpoints(Vector stuns) {
        String str = "";
        for (int i = 0; i < stuns.size(); i++) {
            IPEndpoint ipe = (IPEndpoint) stuns.elementAt(i);
            str += ipe.toStringWithoutTransport();
            if (i < stuns.size() - 1)
                str += ", ";
        }
        return str;
    }

    /**
     * Creates a new processing unit for gathering and running the Ice protocol.
     * Starts the candidate gathering process immediately.
     * 
     * @param stunServers
     *            STUN servers
     * @param turnServer
     *            TURN server
     * @param props
     *            Configuration data
     * @param isControlling
     *            if controlling ICE role is to be taken
     * @param iceTimer
     *            A timer value passed to the ICE agent
     * @throws IOException
     */
    public P2ppIceIO(Vector stunServers, IPEndpoint turnServer,
            ConfigData props, boolean isControlling, int iceTimer)
            throws IOException {

        // Used for logging only; it reports n/a when there is no TURN server.
        String ts = "n/a";
        if (turnServer != null)
            ts = turnServer.toString();
        if (stunServers != null) {
            log("P2ppIceIO.<init>: Got " + stunServers.size()
                    + " STUN servers: {" + joinEndpoints(stunServers)
                    + "}. TURN server: " + ts, 4);
        } else {
            log("P2ppIceIO.<init>: TURN server: " + ts + ", no STUN servers.",
                    4);
        }

        logger.debug("P2ppIceIO.<init>: Is controlling: " + isControlling);

        localCandidates = new Vector();

        // The agent gets one local address, the configured local IP, and one port entry of 0; the
        // address list is passed only in the Java version 1 branch below.
        Vector localAddresses = new Vector();
        localAddresses.addElement(props.getLocalIP().getIpAddress());
        Vector intf = null;
        short[] ports = new short[1];
        ports[0] = 0;

        Vector remoteCandidates = null;
        // A null STUN list gives an empty Vector, so the TURN entry can still be added to it.
        if (stunServers != null) {
            remoteCandidates = toTransportAddresses(stunServers);
        } else {
            remoteCandidates = new Vector();
        }
        // The TURN server is added only when one is given and the disableTURN property is false.
        // It is tagged with byte 2, while toTransportAddresses tags STUN entries with byte 1.
        if (turnServer != null && !props.getBooleanProperty("disableTURN")) {
            remoteCandidates.addElement(new com.selrivex.ice.a(turnServer.getIpAddress(),
                    turnServer.getPort(), (byte) 2));
        }

        // On Java version 1 the local address list goes to the agent; otherwise the agent is
        // created without it.
        if (MyDatagramSocket.getJavaVersion() == 1) {
            iceAgent = new com.selrivex.ice.e(remoteCandidates,
                    localAddresses, ports, isControlling);
        } else {
            iceAgent = new com.selrivex.ice.e(remoteCandidates, ports, isControlling);
        }
        // Passes iceTimer to the agent before the candidate list is requested.
        iceAgent.a(iceTimer);
        try {
            log("P2ppIceIO.<init>: ICE candidate gathering is started.", 4);
            // The elements are cast to com.selrivex.ice.b in assignGroups. Any exception here or
            // in assignGroups becomes an IOException, so the constructor fails.
            Vector candidates = iceAgent.a();
            assignGroups(candidates);
            log("P2ppIceIO.<init>: ICE candidate gathering finished.", 4);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException("P2ppIceIO.<init>: An Exception was caught: "
                    + ex.toString());
        }
        // No remote side is known yet; the remote getters return null and -2 until receive or
        // startConnectivityChecks sets one.
        remoteEndpoint = null;

        logger.exit("P2ppIceIO.<init>");
    }
    
    /**
     * Wraps the gathered candidates and gives candidates sharing an IP
     * address the same group number.
     */
    private void assignGroups(Vector list) {
        // First wraps every raw candidate, then gives each distinct IP address its own group
        // number.
        for (int i = 0; i < list.size(); i++) {
            com.selrivex.ice.b ic = (com.selrivex.ice.b) list.elementAt(i);
            IceCandidate ice = new IceCandidate(ic);
            localCandidates.addElement(ice);
        }
        // Groups start at DEFAULT_GROUP + 1, that is 1. Because group is a byte, the 128th
        // distinct address would get -128 after wrapping.
        byte group = DEFAULT_GROUP + 1;
		for (int i = 0; i < localCandidates.size(); i++) {
			IceCandidate current = (IceCandidate) localCandidates.elementAt(i);
			// Only candidates whose group is still negative are handled, and a candidate already
			// tagged by an earlier pass is skipped. For example, IPs A, B, A give groups 1, 2, 1,
			// because the pass for the first A also tags the third.
			if (current.getGroup() < 0) {
				String ipAddress = current.getIpAddress();
				current.setGroup(group);

				// Starts at i, so the current candidate is set again; every earlier index already
				// holds a group.
				for (int j = i; j < localCandidates.size(); j++) {
					IceCandidate next = (IceCandidate) localCandidates.elementAt(j);
					if (next.getIpAddress().equals(ipAddress)) {
						next.setGroup(group);
					}
				}
				group++;
			}
		}
    }
    
	public Vector getLocalCandidates() {
		return localCandidates;
	}

    /**
     * Returns the local IP address that this P2ppIceIO is locally bound to.
     * 
     * @see com.ericsson.p2psip.io.SocketIO#getLocalAddress()
     */
    @Override
    public String getLocalAddress() throws IOException {
        // Returns the address of the first candidate with type 0. It returns null when there is no
        // such candidate, or when a null entry or a null transport address is met first.
        if (localCandidates == null) {
            logger.error("P2ppIceIO.getLocalAddress( ): localCandidates is NULL!");
            return null;
        }
        for (int i = 0; i < localCandidates.size(); i++) {
            IceCandidate ic = (IceCandidate) localCandidates.elementAt(i);
            if (ic == null) {
                logger
                        .error("P2ppIceIO.getLocalAddress( ): localCandidates.elementAt("
                                + i + ") is NULL!");
                return null;
            }
            if (ic.getType() == 0) {
                com.selrivex.ice.a ta = ic.getTransportAddress();
                if (ta == null) {
                    logger
                            .error("P2ppIceIO.getLocalAddress( ): ic.getTransportAddress() is NULL!");
                    return null;
                }
                return ta.a();
            }
        }
        return null;
    }

    public IPEndpoint getLocalEndpoint() {
        // Reads the address straight from the agent, not from localCandidates, and does not check
        // it for null.
        com.selrivex.ice.a ta = iceAgent.d(0);
        return new IPEndpoint(ta.a(), ta.b());
    }

    @Override
    public int getLocalPort() throws IOException {
        // Uses the same search as getLocalAddress but without its null checks; -2 means no
        // candidate of type 0 was found.
        for (int i = 0; i < localCandidates.size(); i++) {
            IceCandidate ic = (IceCandidate) localCandidates.elementAt(i);
            if (ic.getType() == 0) {
                com.selrivex.ice.a ta = ic.getTransportAddress();
                return ta.b();
            }
        }
        return -2;
    }

    @Override
    public String getRemoteAddress() throws IOException {
        if (remoteEndpoint != null)
            return remoteEndpoint.getIpAddress();
        else
            return null;
    }

    @Override
    public int getRemotePort() throws IOException {
        if (remoteEndpoint != null)
            return remoteEndpoint.getPort();
        else
            return -2;
    }

    @Override
    public IPEndpoint getRemoteIPEndpoint() {
        // Returns the stored object itself, or null before any remote side is known.
        return remoteEndpoint;
    }

    /**
     * Sends the given data through the ICE agent.
     * 
     * @param data
     *            Data belonging to a datagram message
     * @param receiver Unused
     */
    @Override
    public void send(byte[] data, IPEndpoint receiver) throws IOException {
        try {
            // The receiver argument is ignored and 0 is always passed, so the caller cannot choose
            // the destination.
            iceAgent.a(data, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(
                    "P2ppIceIO.send( ): An Exception was caught: "
                            + ex.toString());
        }
    }

    /**
     * Closes the ICE agent
     */
    @Override
    public void close() throws IOException {
        try {
            // Set before the agent call so that a receive failing during the close can report it.
            closed = true;
            iceAgent.b();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(
                    "P2ppIceIO.close(): An Exception was caught: "
                            + ex.toString());
        }
    }

    @Override
    public byte[] receive() throws ReceiveException {
        logger.enter("P2ppIceIO.receive()");
        // A null result ends in ReceiveException, whose message tells whether close had been
        // called.
        com.selrivex.ice.d datagram = iceAgent.b(0);
        if (datagram == null) {
            throw new ReceiveException(
                    "P2ppIceIO.receive(): A null datagram was received from the Stun object! Was connection being closed: "
                            + closed);
        }

        logger
                .debug("P2ppIceIO.receive(): A datagram was received from address: "
                        + datagram.b());
        IPEndpoint ipe = IOUtils.parseDatagramSourceUri(datagram.b());
        // The first sender becomes the remote endpoint when neither the checks nor an earlier
        // receive have set one.
        if (remoteEndpoint == null) {
            logger.debug("P2ppIceIO.receive( ): Remote address has not been set yet. "
                    + "Setting it to " + ipe.toString());
            remoteEndpoint = ipe;
        }
        // A sender other than the stored endpoint is only logged; its data is still returned and
        // remoteEndpoint stays unchanged.
        if (!ipe.equals(remoteEndpoint)) {
            logger.warning("P2ppIceIO.receive( ): WARNING: The source address of the datagram ("
                    + ipe.toString()
                    + ") does not equal the remote target address ("
                    + remoteEndpoint.toString() + ").");
        }
        logger.exit("P2ppIceIO.receive()");
        return datagram.a();
    }

    /**
     * Starts connectivity checks on the given candidates to select a suitable
     * target address.
     * 
     * @param remoteCandidates
     *            Remote candidates with which connectivity checks are to be
     *            run. Vector contains IceCandidate elements.
     */
    public IcePair startConnectivityChecks(Vector remoteCandidates)
            throws Exception {

        log("Entering method P2ppIceIO.startConnectivityChecks( ): "
                + "remote candidates: " + remoteCandidates.size(), 4);

        // Unwraps each IceCandidate into the agent's own candidate object before handing the list
        // over.
        Vector list = new Vector();
        for (int i = 0; i < remoteCandidates.size(); i++) {
            IceCandidate cand = (IceCandidate) remoteCandidates.elementAt(i);
            list.addElement(cand.getIceCandidate());
        }
        Hashtable table = iceAgent.a(list);
        // Only the entry under key "0" is used. When it is missing, the method throws
        // NullPointerException and remoteEndpoint keeps its old value.
        com.selrivex.ice.c cp = (com.selrivex.ice.c) table.get(String.valueOf(0));
        if (cp == null) {
            throw new NullPointerException(
                    "P2ppIceIO.startConnectivityChecks( ): "
                            + "The candidate pair returned by ICE is null!");
        }

        IcePair pair = new IcePair(cp);
        com.selrivex.ice.a ta = pair.getRemoteCandidate().a();
        // Replaces any endpoint learned by receive with the selected remote candidate's address
        // and port, marked with transport "stun".
        remoteEndpoint = new IPEndpoint(ta.a(), ta.b(), "stun");

        log("Exiting method P2ppIceIO.startConnectivityChecks( ): "
                + "Selected pair: " + pair, 4);

        return pair;
    }

    /**
     * Converts each IPEndpoint to the agent's address type, keeping the order, and tags each with
     * byte 1. The list must hold only IPEndpoint objects, or the cast throws ClassCastException.
     */
    private Vector toTransportAddresses(Vector ipeList) {
        Vector taList = new Vector();
        for (int i = 0; i < ipeList.size(); i++) {
            IPEndpoint ipe = (IPEndpoint) ipeList.elementAt(i);
            com.selrivex.ice.a ta = new com.selrivex.ice.a(
                    ipe.getIpAddress(), ipe.getPort());
            ta.a((byte) 1);
            taList.addElement(ta);
        }
        return taList;
    }
}
