package com.ericsson.p2psip;

import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.tasks.BagOfTasks;
import com.ericsson.p2psip.tasks.MessageTask;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.ListCursor;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.Sha1;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the functionality of keeping a connection table.
 * Moreover, there is a method via which incoming message tasks can be enqueued.
 */
public class ConnectionManager {
	/**
	 * This class keeps a table of all active connections.
	 */
	ConnectionTable connectionTable = new ConnectionTable();

	/**
	 * Logger of this connection manager (identified by owner engine type)
	 */
	Log log = Log.create("ConnMngr");

	/**
	 * The queue in which the incoming messages are enqueued.
	 */
	private BagOfTasks incomingQueue = null;

	/**
	 * The UDP connection bound to the broadcast port.
	 */
	private P2ppIPConnection broadcastConnection = null;

	/**
	 * The port number of the server port.
	 */
	private int serverPort = -3;

	/**
	 * A flag to indicate that the connections have been closed.
	 */
	private boolean closed = false;

	/**
	 * A boolean to see if local debug mode should be used.
	 */
	private static final boolean VERBOSE = true;
	/**
	 * The timer for sending keep-alive messages.
	 */
	private ScheduledTask keepAliveTimer;

	/**
	 * Cycle interval for keep-alive message sending.
	 */
	int keepAliveInterval;

	/**
	 * Reference to the configuration data.
	 */
	private ConfigData settings;

    /**
     * Constructor initializes the connection manager keep-alive timer.
     */
    public ConnectionManager(ConfigData settings) {

        // The interval is read before the timer starts because startKeepAliveTimer schedules with
        // keepAliveInterval; swapping these lines would schedule with 0.
        this.keepAliveInterval = settings.getIntProperty("keepaliveInterval");

		// The timer is started before settings is assigned, so nothing the timer calls during
		// construction may rely on this.settings.
		startKeepAliveTimer();

		this.settings = settings;
    }

    /**
     * Gets the connection table.
     *
     * @return The connection table contained by this.
     */
    public ConnectionTable getTable() {
    	return this.connectionTable;
    }

    /**
     * Searches the connections mapped to the Peer-ID of the specified remote peer,
     * and returns the connection object if a connection could be found.
     * Otherwise, returns null.
     */
    public P2ppIPConnection getConnection2(Peer remotePeer) {
        if (remotePeer == null) {
            this.log.logMessage("ConnectionManager..getConnection( ): WARNING: remotePeer provided as an argument is NULL!", 2);
            return null;
        }

        PeerID remotePeerId = remotePeer.getPeerId();
        if (remotePeerId == null) {
            this.log.logMessage("ConnectionManager.getConnection( ): WARNING: remote peer-ID provided as an argument is NULL!", 2);
            return null;
        }

        PeerID key = remotePeerId;

        // All lookups and changes to the table hold the table's lock, so a connection cannot be
        // added or removed while the vector is being walked.
        synchronized (this.connectionTable.getLock()) {
        	Vector mappedConnections = this.connectionTable.getConnections(key);

        	//For the case that there are no connections to the destination peer
        	if (mappedConnections == null) {
        		return null;
        	}

        	//Iterate over the connections to look for a connection to that peer
        	for (int i = 0; i < mappedConnections.size(); i++) {
        		P2ppIPConnection conn = (P2ppIPConnection)mappedConnections.elementAt(i);

        		PeerID peerID = conn.getRemotePeerId();
        		// A connection with no remote peer-ID cannot match; it is only logged when it is
        		// neither the local server connection nor in state 0.
        		if (peerID == null) {
        			if(    (conn.localServerConn == false)
        					&&(conn.getState() != 0)) {
        				if (this.log.getLevel() >= 2) {
        					this.log.logMessage("ConnectionManager.getConnection(Peer): WARNING: remote peer-ID is null for a connection which is not the local server connection, key: " + conn.getConnectionKey(), 2);
        				}
        			}
        		}
        		else {
        			//Check whether the peer-ID of this connection matches the one that is looked for
        			if (peerID.compareTo(remotePeerId) == 0) {
        				// When the key maps to several connections, the choice is passed to
        				// selectConnection, so the result may not be the connection that matched
        				// here.
        				if (mappedConnections.size() > 1) {
                    					//There was more than one connection to the remote peer
        					return selectConnection(mappedConnections, remotePeer.getEndpoint());
        				}
        				return conn;
        			}
        		}
        	}
        	return null;
        }
    }

    /**
     * Returns the connection to the specified destination peer.
     *
     * @param remotePeer The peer that you want to find a connection for.
     */
    public P2ppIPConnection findConnection(Peer remotePeer) {
		// With the simulated transport, connections are keyed by the remote Peer-ID, so a direct
		// key lookup is enough; other transports may key them by a hashed address, which calls for
		// a scan of the whole table.
		if (this.settings.isSimuTransport()) {
			return getConnection2(remotePeer);
		}
		return searchConnection(remotePeer);
    }

    /**
     * Same as ConnectionManager.getConnection2(), except it looks at all connections in
     * the entire table, not only those mapped to the destination Peer-ID.
     * If the remote peer-ID of a connection is null, that connection is not checked.
     */
    public P2ppIPConnection searchConnection(Peer remotePeer) {
        //Make resilient
        if (remotePeer == null) {
            this.log.logMessage("ConnectionManager..getConnection( ): WARNING: remotePeer provided as an argument is NULL!", 2);
            return null;
        }

        PeerID remotePeerId = remotePeer.getPeerId();
        if (remotePeerId == null) {
            this.log.logMessage("ConnectionManager.getConnection( ): WARNING: remote peer-ID provided as an argument is NULL!", 2);
            return null;
        }

        // This is a full scan over every vector in the table, so its cost grows with the total
        // number of connections.
        synchronized (this.connectionTable.getLock()) {
        	Enumeration connectionLists = this.connectionTable.getConnectionLists();
        	//For each ConnectionRegistry
        	while(connectionLists.hasMoreElements()) {
        		Vector vector = (Vector)connectionLists.nextElement();
        		for (int i = 0; i < vector.size(); i++) {
        			P2ppIPConnection   conn = (P2ppIPConnection)vector.elementAt(i);
        			PeerID             peerID  = conn.getRemotePeerId();

        			//Check whether peer-ID is null or not
        			if (peerID == null) {
        				if(    (conn.localServerConn == false)
        						&&(conn.getState() != 0)) {
        					if (this.log.getLevel() >= 2) {
        						this.log.logMessage("ConnectionManager.getConnection(Peer): WARNING: remote peer-ID is null for a connection which is not the local server connection, key: " + conn.getConnectionKey(), 2);
        					}
        				}
        			}
        			else {
        				//Check whether 'peerID' is the one that is looked for
        				if (peerID.compareTo(remotePeerId) == 0) {
        					// The size check applies to the vector that holds the match, and
        					// selectConnection then picks from that whole vector by endpoint.
        					if (vector.size() > 1) {
        						//There was more than one connection to that remote peer
        						return selectConnection(vector, remotePeer.getEndpoint());
        					}
        					return conn;
        				}
        			}//endif (peerID == null)

        		}//endfor (i = 0; i < vector.size(); i++)

        	}//endwhile(connectionLists.hasMoreElements())

        	return null;
        }

    }

    /**
     * Finds a P2P-IP (i.e. P2PP) connection to the specified destination peer.
     * This method should not be executed when ICE is used.
     *
     * @param core             The reference to the P2PP Core.
     *                         This is used to get the current transport information.
     *
     * @param destinationIPEP  The <i>IPEndpoint</i> of the remote peer (transport address used in the lower layer).
     * @param destinationPeer  The remote peer. Its Peer-ID is used as the KEY to the connection table.
     * @param transport        Transport of the P2P-IP connection to be returned.
     * @param message          The message to be sent over the connection.
     * @return                 If a connection to the destination peer is found, such a connection is returned.
     *                         Otherwise, this method tries to create a new P2P-IP connection
     *                         to the destination peer.
     *
     * @exception NullPointerException  If the IP address of destinationIPEP is null.
     * @exception IOException           If connecting fails.
     * @exception ConnectionException   If no connection to the destination peer may be created.
     */
    public P2ppIPConnection getConnectionTo(
    		P2ppCore    core,
    		IPEndpoint  destinationIPEP,
    		Peer        destinationPeer,
    		String      transport,
    		P2ppMessage message)
    		throws IOException, ConnectionException {

    	Log conLog = Log.createDefault();
    	P2ppIPConnection conn = null;
    	String overlayTransport = core.getTransportInfo().getOverlayTransport();

    	// With ICE ("stun"), connections are created through createIceConnection and found through
    	// getIceConnection, never through this path.
    	if (overlayTransport.equalsIgnoreCase("stun")) {
        	throw new IllegalArgumentException("ConnectionManager.getConnection( ): This method should not be called when ICE is being used.");
    	}

    	//for statistics
    	core.getStatistics().setStatistic(
    			0,
				this.connectionTable.getConnectionCount());

		// The address is checked before any lookup because makeConnectionId would otherwise hash
		// the empty string in place of a null address.
		String remoteAddress = destinationIPEP.getAddress();
		if (remoteAddress == null) {
			String errorStr = "ConnectionManager.getConnection( ): IP address provided as an argument is NULL!";
			throw new NullPointerException(errorStr);
		}

		int    port     = destinationIPEP.getPort();

		PeerID destPeerID = destinationPeer.getPeerId();
		// A peer whose ID is not yet known is reached over TCP by its address-derived key; on any
		// other transport the local server connection is returned.
		if (destPeerID == null) {
            conLog.debug("ConnectionManager.getConnection( ): destPeerID==null");
			if (overlayTransport.equalsIgnoreCase("tcp")){
				PeerID connId = ConnectionManager.makeConnectionId(remoteAddress, port, overlayTransport);
				conn = findConnectionForPeer(connId, destinationPeer);
			}
			else {
				conLog.debug("ConnectionManager.getConnection( ): Returning the local server connection.");
				conn = this.getServerConnection();
			}
		}
		else {
			// Try to find a connection to the destPeerID
			conn = findConnection(destinationPeer);
			if (conn != null) {
				if(conLog.getLevel() >= 5) {
					conLog.debug("ConnectionManager.getConnection( ): The connection was found. Remote peer: " + conn.getRemotePeerId().toStringAt(2) + ", connection key: " + conn.getConnectionKey());
				}
			}
			else {
				if (conLog.getLevel() >= 5) {
					conLog.logMessage("ConnectionManager.getConnection( ): No connection with peer " + destinationPeer.getPeerId().toHexString() + " exists. A new one will be created.", 5);
				}

				// TCP connections are keyed by the hash of address, port and transport, not by the
				// Peer-ID, so they are found by searchConnection and not by getConnection2.
				if ("tcp".equalsIgnoreCase(overlayTransport)) {
					PeerID connId = makeConnectionId(remoteAddress, port, overlayTransport);

	                conn = new TcpConnection(core, remoteAddress, port, destPeerID, connId);

					synchronized (this.connectionTable.getLock()) {
						this.connectionTable.addConnection(connId, conn);
					}
				}
				else {
					// Only the bootstrap peer, bootstrap mode or a bootstrap message of type 8 may create a new connection
					if (        (destinationPeer.compareTo(core.getTransportInfo().getBootstrapPeer()) == 0)
							|| (core.getTransportInfo().getBooleanProperty("bootstrapMode") == true)
							|| (    (message.getHeader().getMessageType() == 8)
								&& (message.isRequest() == false ))) {
						conn = createConnection(core, destinationPeer, overlayTransport );
					}

					else {
						throw new ConnectionException("ConnectionManager.getConnection( ): Could not find connection to peer " + destinationPeer.toHexString());
					}
				}

			}
		}

		return conn;
    }

    /**
     * Finds a connection mapped to the specified key in the connection table.
     *
     * @param keyPeerID       The connection key.
     * @param destinationPeer The peer whose endpoint is used to select among several connections.
     * @return The connection matching that search, null if cannot be found.
     */
    public P2ppIPConnection findConnectionForPeer(PeerID keyPeerID, Peer destinationPeer) {
        P2ppIPConnection conn = null;

        synchronized (this.connectionTable.getLock()) {
        	Vector mappedConnections = this.connectionTable.getConnections(keyPeerID);

        	//For the case that there are no connections to the destination peer
        	if (mappedConnections == null) {
        		return null;
        	}
        	// selectConnection needs a vector with at least one element; the null check above
        	// covers the case of no vector, but not the case of an empty one.
        	conn = selectConnection(mappedConnections,destinationPeer.getEndpoint());

        }

        return conn;
    }

	/**
	 * Try to select connection with the same port, or one that is not
	 * being closed, or one that has an IP endpoint.
	 */
	private P2ppIPConnection selectConnection(
			Vector mappedConnections,
			IPEndpoint destinationPeerEP) {

		/* If there is only one connection associated with the PeerID */
		if (mappedConnections.size() == 1) {
			return (P2ppIPConnection)mappedConnections.firstElement();
		}

		/* First, lets try to find a connection with the destination peer's port */
		for (int i = 0; i < mappedConnections.size(); i++) {

			P2ppIPConnection conn = (P2ppIPConnection)mappedConnections.elementAt(i);
			// The remote endpoint can be null while the network layer is not yet up, so such
			// connections are skipped in the port match.
			IPEndpoint remoteEP = conn.getNetworkIO().getRemoteEndpoint();
			if (remoteEP != null && destinationPeerEP != null) {
				//If the network layer is up and running
				if (remoteEP.getPort() == destinationPeerEP.getPort()) {
					// the port of the remote endpoint is the same
					// as that of destinationPeerEP
					return conn;
				}
			}
		}

		/* Otherwise, try to find a connection that is not being closed */
		for (int i = 0; i < mappedConnections.size(); i++) {
			P2ppIPConnection p2pconn = (P2ppIPConnection)mappedConnections.elementAt(i);
			if (p2pconn.isDelayedCloseOngoing() == false) {
				return p2pconn;
			}
		}

		/* If such a connection could not be found, try to find one that has an IP endpoint */
		for (int i = 0; i < mappedConnections.size(); i++) {
			P2ppIPConnection p2pconn = (P2ppIPConnection)mappedConnections.elementAt(i);
			if (p2pconn.getNetworkIO().getRemoteEndpoint() != null) {
				return p2pconn;
			}
		}
		/* If no reasonable connection was found, just return the first */
		return (P2ppIPConnection)mappedConnections.firstElement();
    }

    /**
     * Returns the existing connection to the specified destination peer.
     * If a connection does not exist, null is returned.
     *
     * @return The connection to the peer specified by 'destinationPeer'. If connection does not
     *         exist, null is returned.
     */
    public P2ppIPConnection getIceConnection(
    		Peer          destinationPeer,
    		NetworkConfig networkConfig) {

    	Log lg = Log.create("P2ppIPConn");
    	//for statistics
    	networkConfig.setStatistic(
    			0,
    			this.connectionTable.getConnectionCount());

    	if (destinationPeer == null) {
    		String errorStr = "ConnectionManager.getIceConnection( ): destination peer is NULL!";
    		throw new NullPointerException(errorStr);
    	}

    	PeerID destPeerID = destinationPeer.getPeerId();
    	if (destPeerID == null) {
    		throw new NullPointerException("ConnectionManager.getIceConnection(): destPeerID is NULL!");
    	}

    	PeerID connKey = destPeerID;
    	P2ppIPConnection conn = null;
    	// Try to find a connection to the destPeerID
    	conn = findConnectionForPeer(connKey, destinationPeer);
    	if (conn != null) {
    		if(lg.getLevel() >= 5) {
    			lg.debug("ConnectionManager.getIceConnection( ): The connection was found. Remote peer: " + conn.getRemotePeerId().toStringAt(2) + ", connection key: " + conn.getConnectionKey());
    		}
    	} else {
    		if (lg.getLevel() >= 5) {
    			lg.debug("ConnectionManager.getIceConnection( ): No connection with key " + connKey.toBitString() + " was found. Number of connections in connection table: " + this.connectionTable.getConnectionCount());
    		}
    	}

    	return conn;
    }

    /**
     * Creates a UDP/SIMU connection and adds that to the connection table.
     *
     * @param core       Reference to the P2P-P Core.
     * @param destinationPeer   The destination to create a connection to.
     * @param transport  Transport of this connection.
     * @return           The reference of the created connection.
     */
    public P2ppIPConnection createConnection(
    		P2ppCore core,
    		Peer     destinationPeer,
    		String   transport )
    		throws IOException {

    	P2ppIPConnection conn = null;

    	if (destinationPeer == null) {
    		String errorStr = "ConnectionManager.createUnreliableConnection( ): Destination peer is null!";
    		throw new IllegalArgumentException(errorStr);
    	} else {
    		PeerID destPeerID = destinationPeer.getPeerId();
    		if (destPeerID == null) {
    			String errorStr = "ConnectionManager.createUnreliable Connection( ): Destination peer-ID is null!";
    			throw new IllegalArgumentException(errorStr);
    		}

            PeerID connKey = null;

    		// A copy of the Peer-ID is used as the key, so the key does not share its object with
    		// the caller's peer.
    		connKey = new PeerID(destPeerID);
    		if (log.getLevel() >= 5) {
    			log.debug( "ConnectionManager.getConnection( ): Creating a connection to peer '" +
    					destPeerID.toHexString() + "'. Connection-ID: '" + connKey.toBitString() + "'.");
    		}

    		if ("simu".equalsIgnoreCase(transport)) {
    			conn = new SimuConnection(core, destPeerID, connKey);
    		} else if ("udp".equalsIgnoreCase(transport)) {
    			conn = new UdpConnection(core, destPeerID, connKey);
    		} else {
    			throw new IllegalArgumentException("ConnectionManager.createUnreliableConnection( ): invalid transport: " + transport);
    		}

    		// This is to prevent two threads from creating a connection at the same time
    		synchronized (this.connectionTable.getLock()) {
    			this.connectionTable.addConnection(connKey, conn);
    		}

    	}
    	return conn;
    }

    /**
     * Creates an ICE connection and adds that to the connection table.
     *
     * @param destinationPeer      The destination to create a connection to.
     * @return                     The reference of the created connection, which is an instance of
     *                             <i>P2ppICEConnection</i>.
     */
    public P2ppICEConnection createIceConnection(
    		P2ppCore     core,
    		Peer         destinationPeer,
    		Vector       iceUDPCandidates,
    		IPEndpoint   reflexiveIPEP,
    		boolean      publicPNS) throws IOException {

    	this.log.logMethodEntry("ConnectionManager.createIceConnection( )");

    	P2ppICEConnection conn = null;

    	if (destinationPeer == null) {
    		String errorStr = "ConnectionManager.createIceConnection( ): Destination peer is null!";
    		throw new IllegalArgumentException(errorStr);
    	}
    	if (log.getLevel() >= 5) {
    		this.log.debug( "ConnectionManager.createIceConnection( ): target peer: " +
    				destinationPeer.toDisplayString());
    	}

    	PeerID destPeerID = destinationPeer.getPeerId();

    	if(destPeerID == null) {
    		String errorStr = "ConnectionManager.createIceConnection( ): Destination peer-ID is null!";
    		throw new IllegalArgumentException(errorStr);
    	}

    	PeerID connKey = destPeerID;

        // Check whether a connection to 'destPeerID' already exists or not
    	boolean connExisted = hasUsableConnection(destinationPeer);

    	conn = new P2ppICEConnection(
    			core,
    			destPeerID,
    			connKey,
    			iceUDPCandidates,
    			reflexiveIPEP,
    			publicPNS);

    	// This is to prevent two threads from creating a connection at the same time.
    	synchronized (this.connectionTable.getLock()) {
    		this.connectionTable.addConnection(connKey, conn);
    	}
        if (log.getLevel() >= 5) {
        	this.log.debug( "ConnectionManager.createIceConnection( ): Connection with key " +
        			connKey.toBitString() + " was added to the connection table. " +
        	"Connection existed: " + connExisted);
        }

        if (log.getLevel() >= 6) {
        	this.log.logMethodExit( "P2ppICEConnection.createIceConnection( ): Destination peer: " +
        			destinationPeer.toDisplayString());
        }

        return conn;
    }

    /**
     * Checks whether communication can take place to the specified destination peer.
     * The connection table is searched for a connection to that peer.
     *
     * @param destinationPeer The destination peer.
     *
     * @return True if a usable connection exists to the specified destination.
     *         False is returned if a usable connection to that destination <b>does not</b> exist.
     */
    public boolean hasUsableConnection(Peer destinationPeer) {
    	// Whether a connection is found depends on the transport, as findConnection uses a keyed
    	// lookup or a full scan.
    	P2ppIPConnection conn = findConnection(destinationPeer);

    	if(conn == null) {
    		return false;
    	}

    	//A connection that is being closed is not usable
    	if(conn.isDelayedCloseOngoing()) {
    		return false;
    	}

    	return true;

    }

    /**
     * Constructs a <i>Connection-ID</i> out of a given address (IP address, hostname, URL, ...),
     * port number, and protocol.
     * The resulting <i>Connection-ID</i> will have a length of 20 bytes.
     *
     * @param address  Destination address of a connection. This address is associated
     *                 with a UDP or TCP connection. May be null.
     * @param port     Destination port.
     * @param protocol Transport (TCP or UDP).
     *
     * @return The Connection-ID of the connection to be created. This is used as the
     * connection manager key for the connection. The Connection-ID is a SHA-1
     * bit string, so it has a fixed, known key size.
     *
     * @throws NullPointerException if protocol is null.
     */
    protected static PeerID makeConnectionId(String address, int port, String protocol) {
    	// A null address becomes the empty string, so the server key for a port is the hash of
    	// ":port/transport". For example, (null, 5060, "TCP") hashes the string ":5060/tcp".
    	StringBuffer sb = new StringBuffer(address != null ? address : "");
    	sb.append(":");
    	sb.append(port);
    	sb.append("/");
    	// The protocol is lower-cased so that "TCP" and "tcp" give the same key.
    	sb.append(protocol.toLowerCase());

    	byte[] sha1 = new byte[20];
    	// getBytes uses the platform's default charset, so a non-ASCII address can hash to
    	// different keys on different platforms.
    	byte[] tmp  = sb.toString().getBytes();
    	// SHA-1 always yields 20 bytes, which gives every key the same fixed length.
    	Sha1.computeSha1(tmp, tmp.length, sha1);
    	return new PeerID(sha1);
    }

    /**
     * Finds and returns the local server connection.
     *
     * @return The connection object of the connection towards the local server.
     */
    public P2ppIPConnection getServerConnection() {
        synchronized (this.connectionTable.getLock()) {
        	Enumeration connectionLists2 = this.connectionTable.getConnectionLists();
        	//For each ConnectionRegistry
        	while(connectionLists2.hasMoreElements()) {
        		Vector vector = (Vector)connectionLists2.nextElement();

        		for (int i = 0; i < vector.size(); i++) {
        			P2ppIPConnection conn = (P2ppIPConnection)vector.elementAt(i);

        			//Check which one is the local server connection
        			if (conn.isLocalServerConn()) {
        				return conn;
        			}

        		}//endfor (i = 0; i < vector.size(); i++)

        	}//endwhile(connectionLists.hasMoreElements())

        	return null;
        }
    }

    /**
     * Closes and removes the connections to the specified peer from the connection table.
     * Connections with active transactions are closed later.
     *
     * @param key The remote peer-ID of the connections.
     *
     * @return    True if the last matching connection was closed and removed.
     *            False otherwise.
     */
    public boolean removeConnection(PeerID key) {

    	Log lg = Log.createDefault();

    	if (lg.getLevel() >= 5 && key != null) {
    		lg.logMessage("Entering ConnectionManager.removeConnection(PeerID): Peer-ID: " + key.toHexString(), 5);
    	}

    	if (key == null) {
    		lg.warning("ConnectionManager.removeConnection( ): The Peer-ID provided as an argument is NULL!");
    		return false;
    	}

    	boolean removed = false;

        synchronized (this.connectionTable.getLock()) {
        	Enumeration connectionLists2 = this.connectionTable.getConnectionLists();
        	//For each ConnectionRegistry

        	while(connectionLists2.hasMoreElements()) {
        		Vector vector = (Vector)connectionLists2.nextElement();
        		// closeConnection is called inside this loop while the table's lock is held;
        		// anything it removes from the table can change the vector as it is being walked.
        		for (int i = 0; i < vector.size(); i++) {
        			P2ppIPConnection conn = (P2ppIPConnection)vector.elementAt(i);

        			if(conn.getRemotePeerId() == null) {
        				if(conn.localServerConn == false) {
            					lg.logMessage("ConnectionManager.removeConnection(PeerID): WARNING: conn.remotePeerID is NULL for one of the connections!.", 2);
        				}
        			}
        			else {
        				if(conn.getRemotePeerId().compareTo(key) == 0) {
                        			try {
        						// A connection with active transactions is not closed now; it gets
        						// a delayed close timer and its attempt count is raised.
        						if(conn.hasActiveTransactions()) {
        							conn.startDelayedCloseTimer();
        							lg.logMessage("ConnectionManager.removeConnection(PeerID): The connection has active transactions using it, so closing will be delayed.", 5);
        							conn.incrementDelayedCloseAttempts();
        						}
        						else {
        							lg.logMessage("ConnectionManager.removeConnection(PeerID): The connection was found and will be closed and removed.", 5);

        							conn.closeConnection(false, true, false, false);
        							// The result only tells about the last matching connection: a
        							// later delayed or failing match sets it back to false.
        							removed = true;
        						}
                        			} catch (Exception e) {
        							lg.logMessage("ConnectionManager.removeConnection(PeerID): ERROR: An exception was caught: " + e.toString(), 1);
        							e.printStackTrace();
        							removed = false; }
        				}
        			}
        			//endif connection object has local and remote peer-IDs non-null
        		} //vector loop
        	} // Registry loop
        }// synch

        return removed;
    }

    /**
     * Opens the server port for the given transport and, if enabled, the broadcast UDP port.
     *
     * @param portNo The server port number.
     * @throws IOException If opening the port fails.
     */
    public void openServerPort(
    		P2ppCore   core,
    		int        portNo,
    		String     overlayTransport)
    throws IOException {
    	// The simulated transport gets no incoming queue, so enqueueMessage must not be called
    	// with it, and getQueueSize returns -1.
    	if (!overlayTransport.equalsIgnoreCase("simu")) {
    		incomingQueue = new BagOfTasks(1, core, core.getStatistics(), "cm");
    	}
    	// The server key uses a null address, so it matches what makeConnectionId gives for (null,
    	// port, transport) and not any remote address.
    	PeerID key = makeConnectionId(null, portNo, overlayTransport);
    	this.serverPort = portNo;

    	this.log.logMessage("Entering method ConnectionManager.openServerPort( ): key = '" + key + "', port: " + portNo, 4);

    	synchronized (this.connectionTable.getLock()) {
    		//If there is no existing vector of connections with the key
    		if (this.connectionTable.getConnections(key) == null) {
    			if ("tcp".equalsIgnoreCase(overlayTransport)) {
    				P2ppIPConnection tcpConn = new TcpConnection(core, portNo);
    				this.connectionTable.addConnection(key, tcpConn);
    			} else if ("udp".equalsIgnoreCase(overlayTransport)) {
    				P2ppIPConnection udpConn = new UdpConnection(core, portNo);
    				this.connectionTable.addConnection(key, udpConn);
    			} else if ("stun".equalsIgnoreCase(overlayTransport)) {
    				TurnServerConnection stunServerConn = new TurnServerConnection(core, portNo);
    				this.connectionTable.addConnection(key, stunServerConn);
    			} else if ("simu".equalsIgnoreCase(overlayTransport)) {
    				SimuConnection simuConn = new SimuConnection(core, portNo);
    				this.connectionTable.addConnection(key, simuConn);
    			} else {
    				throw new RuntimeException("ConnectionManager.openServerPort( ): WARNING: Unsupported " +
    						"transport " + overlayTransport);
    			}
    		}
    	}//endsynch

    	/* Create a UDP connection on the broadcast port */
    	if (core.getTransportInfo().getBooleanProperty("broadcastBPDiscovery")) {
    		int broadcastPort = core.getTransportInfo().getIntProperty("broadcastPort");
    		this.broadcastConnection = new UdpConnection(core, broadcastPort);
    		this.log.info("ConnectionManager.openServerPort( ): The broadcast UDP port was opened. Port: " +  broadcastPort);
    	}

    	this.log.logMessage("Exiting method ConnectionManager.openServerPort( )", 5);
    }


    /**
     * Changes the key of an ICE connection in the connection table.
     * The connections mapped to the old peer are removed and re-added
     * with the Peer-ID of the new peer as remote peer-ID and key.
     *
     * @return True if an existing connection could be found and its key changed.
     *         False if a connection with the key 'oldPeer' could not be found.
     */
    public boolean changeRemotePeer(Peer oldPeerObj, Peer peerObj) {
        PeerID oldPeer = oldPeerObj.getPeerId();
        P2ppIPConnection conn = null;

        synchronized (this.connectionTable.getLock()) {
        	// The old vector is taken out of the table before its connections are re-added under
        	// the new key, so the same key never holds them twice.
        	Vector vectorOfConns = this.connectionTable.removeConnections(oldPeer);
        	if (vectorOfConns == null) {
        		this.log.warning("ConnectionManager.changeRemotePeerOfICEConnection( ): Could not find the specified peer from the connection table!");
        		return false;
        	}

        	// All moved connections share this one new PeerID object as both their remote peer-ID
        	// and their key.
        	PeerID newPeerId = new PeerID(peerObj.getPeerId());
        	for (int i = 0; i < vectorOfConns.size(); i++) {
        		conn = (P2ppIPConnection)vectorOfConns.elementAt(i);
        		conn.setRemotePeerId(newPeerId);
        		conn.setConnectionKey(newPeerId);
        		this.connectionTable.addConnection(newPeerId, conn);
        		if(this.log.getLevel() >= 6) {
					this.log.dev(
						"ConnectionManager.changeKeyOfICEConnection( ): Changing the key from " +
						oldPeerObj.getPeerId().toHexString() + " to " + peerObj.getPeerId().toHexString());

        		}// end if
        	}
        	return true;
        }
    }

    /**
     * Unregisters a connection. This means that it is removed
     * from the connection table.
     *
     * @param conn The connection to be unregistered.
     */
    protected void unregisterConnection(P2ppIPConnection conn) {
        this.connectionTable.unregisterConnection(conn);
    }

    /**
     * Closes all the connections, but keeps the server socket (port) open.
     *
     * @throws IOException If the close operation fails.
     */
    public void startListening() throws IOException {
    	// Both close paths set the flag, so isClosed cannot tell a restart of listening apart from
    	// a full stop.
    	this.closed = true;
    	// Passing true closes the connections but leaves the server socket open.
    	this.connectionTable.closeAllConnections(true);
    }

    /**
     * Cancels all transactions and closes all the connections including the server port(socket).
     *
     * @throws IOException If the close operation fails.
     */
    public void stopListening() throws IOException {

    	this.closed = true;
    	// Transactions are cancelled before the connections close, so no transaction keeps a
    	// connection from closing.
    	this.connectionTable.cancelAllTransactions();

    	this.connectionTable.closeAllConnections(false);
    }

    public Vector getConnections() {
    	return this.connectionTable.getAllRemotePeers();
    }

    public void clearConnections() {
    	this.connectionTable.printConnections();
    }

    /**
     * Enqueue a message task to the queue of the received messages.
     *
     * @param task The received message task.
     */
    public void enqueueMessage(MessageTask task) {
        // This locks on the queue itself, which matches the lock used in printMessageTypesInQueue.
        synchronized (this.incomingQueue) {
        	this.incomingQueue.put(task);
        	// The warning is logged on every put while the queue holds more than 100 entries; the
        	// queue keeps growing.
        	if(incomingQueue.size() > 100) {
        		this.log.warning("ConnectionManager.addToIncomingMessageQueue( ): queue size larger than 100: " + this.incomingQueue.size());
        	}
        }
    }

    /**
     * Adds a connection to the connection hash table.
     *
     * @param id           The connection ID (e.g. SHA-1 hash) of the new connection.
     * @param connection   The new connection.
     */
    public void addConnection(PeerID id, P2ppIPConnection connection) {
        synchronized (this.connectionTable.getLock()) {
        	this.connectionTable.addConnection(id, connection);
        }
    }

    public P2ppIPConnection getBroadcastConnection() {
    	return this.broadcastConnection;
    }

    public int getServerPort() {
    	return this.serverPort;
    }

    public int getConnectionCount() {
    	return this.connectionTable.getConnectionCount();
    }

    /**
     * @return The size of the incoming message queue, or -1 if there is no queue.
     */
    public int getQueueSize() {
    	if(this.incomingQueue == null) {
    		return -1;
    	}
    	else {
    		return this.incomingQueue.size();
    	}
    }

    public boolean isClosed() {
    	return this.closed;
    }

    /**
     * Logs the number of queued incoming messages per message type.
     */
    public void printMessageTypesInQueue() {

    	if(this.incomingQueue == null) {
            this.log.log("ConnectionManager.printMessageTypesInQueue( ): The queue is null.", 3);
    		return;
    	}
        synchronized (this.incomingQueue) {
        	ListCursor listCursor = this.incomingQueue.getQueue().getCursor();
        	// Counters are kept for message types 0 to 32; a type outside that range would throw
        	// ArrayIndexOutOfBoundsException.
        	int[] messages = new int[33];
        	while(listCursor.isAtEnd() == false) {
        		messages[((MessageTask)listCursor.getValue()).getMessage().header.getMessageType()]++;
        		listCursor.moveNext();
        	}
        	this.log.log("ConnectionManager.printMessageTypesInQueue( ): " + this.incomingQueue.size() + " messages in queue.", 3);
        	for(int t = 0; t < messages.length; t++) {
        		this.log.log(P2ppUtils.getMessageName(t) + ": " + messages[t], 3);
        	}
        }
    }

    /**
     * Cancels the timer that sends keep-alive messages.
     */
    public void cancelKeepAlive() {
    	if (this.keepAliveTimer != null) {
    		this.keepAliveTimer.cancel();
    	}
    }

    /**
     * Starts the timer that sends keep-alive messages.
     */
    final void startKeepAliveTimer() {

		// Each call builds a new task and a new TimerFacade; the previous task is not cancelled
		// here.
		this.keepAliveTimer = new KeepAliveTimerTask(this);
		try {
			TimerFacade tFacade = new TimerFacade();
			// This schedules a single run; periodic sending relies on each run calling this method
			// again.
			tFacade.schedule2(this.keepAliveTimer, this.keepAliveInterval);
			log.debug("ConnectionManager.sendKeepAlivesTimer( ): The 'send keepalives' timer was started.");
		} catch (Exception e) {
			log.error("ConnectionManager.sendKeepAlivesTimer( ): An exception was caught: " + e.toString());
			e.printStackTrace();
		}

     }
}
