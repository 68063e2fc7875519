package com.ericsson.p2psip;

import com.ericsson.p2psip.crawler.CrawlerListener;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.task.BagOfTasks;
import com.ericsson.p2psip.task.ReceiveTask;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LinkedListItr;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SecureHashAlgorithm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/* This class manages P2P-IP connections.
 * It contains a table of objects which 
 * represent connections. Each entry of the 
 * table is keyed by a peer-ID or by a 
 * connection-ID and holds the connections 
 * stored under that key.
 */
public class ConnectionManager 
{
    /**
     * ENABLED is not read by any code in this class.
     */
    private static final boolean ENABLED = true;

    /**
     * All lookups and changes of this table are made while holding connectionTable.getLock(), so
     * that the Vectors stored under a key are not changed while they are iterated.
     */
    ConnectionTable connectionTable = new ConnectionTable(); 

    Logger logger = Logger.getLogger("ConnMngr");

    /**
     * This queue is created by openServerPort for every transport but "simu"; until then, and in
     * simulation, it stays null.
     */
    private BagOfTasks incomingQueue = null;

    // This connection is used for sending messages
    // to the broadcast address.
    // It is created only when broadcast discovery is enabled.
    private P2ppIPConnection broadcastConnection = null;

    /**
     * -3 is kept until openServerPort is called, and getServerPort returns it until then.
     */
    private  int serverPort = -3;

    private ConfigData config;

    private boolean stopped = false;

    /** The amount of time between sending keepalives. */
    int keepaliveInterval;

    /** Timer task which sends the keepalives. */
    private ScheduledTask keepAliveTask;

    /** Constructor */
    public ConnectionManager(ConfigData config) 
    {
	// The interval is read before the timer is started, because startKeepAliveTimer schedules with
	// keepaliveInterval; swapping these two lines would schedule with 0.
	keepaliveInterval = config.getIntProperty( "keepaliveInterval" );
	// The timer starts before this.config is assigned, so nothing reached from startKeepAliveTimer
	// may use config; a failure to schedule is only logged and the constructor still completes.
	startKeepAliveTimer();
	// Until this line config is null, and getConnection2 and hasConnection would throw a
	// NullPointerException if called through it.
	this.config = config;
    }

    public ConnectionTable getConnectionTable() {
        return connectionTable;
    }
    
    /** Finds an existing connection, if one exists to the specified 
     * remote peer.
     *
     * @param remotePeer  Info of remote peer the connection to which 
     *          should be found.
     *  @return P2ppIPConnection Returns the found connection, 
     *             null if not found.
     */
    public P2ppIPConnection findConnection( Peer remotePeer ) 
    {
        if( remotePeer == null ) {
            logger.log( "ConnectionManager..getConnection( ): WARNING: "
                            + "remotePeer provided as an argument is NULL!", 2 );
            return null;
        }

        PeerID remotePeerID = remotePeer.getPeerID();

        if( remotePeerID == null ) {
            logger.log( "ConnectionManager.getConnection( ): WARNING: "
                            + "remote peer-ID provided as an argument is NULL!", 2 );
            return null;
        }

        PeerID destPeerID = remotePeerID;

        // The peer-ID itself is used as the table key here; connections stored under a
        // connection-ID hash (TCP, server ports) are not reached by this lookup.
        synchronized( connectionTable.getLock() ) {
        	// Get all connections stored under this peer's key
            Vector keyConnections = connectionTable.getConnections( destPeerID );
            if( keyConnections == null ) {
                return null;
            }
            // Search for the only peer connection, if one exists, to the provided peer.
            for( int i = 0; i < keyConnections.size(); i++ ) {
                P2ppIPConnection conn = ( P2ppIPConnection )keyConnections.elementAt( i );

                PeerID remotePeerID2 = conn.getRemotePeerID();

                // A null remote peer-ID is expected on the local server connection and on
                // connections in state 0; only other cases are logged, and these entries are
                // always skipped.
                if( remotePeerID2 == null ) {
                    if( !conn.localServerConn &&
                                    conn.getState() != 0 &&
                                    logger.getLevel() >= 2 ) {
                        logger.log( "ConnectionManager.getConnection(Peer): "
                            + "WARNING: remote peer-ID is null "
                            + "for a connection which is not the "
                            + "local server connection, key: "
                            + conn.getConnectionKey(), 2 );
                    }
                }
                else if( remotePeerID2.compareTo( remotePeerID ) == 0 )
                {
                    // With several connections under the key, the choice is left to
                    // selectConnection, which may return a different element than conn, picked by
                    // the endpoint port.
                    if(keyConnections.size() > 1 ) return  selectConnection( keyConnections, remotePeer.getIpEndpoint() );
                    return conn;
                }
            }
            return null;
        }
    } 

    
    /**
     * Finds a connection to the specified remote peer.
     * In simulation mode the lookup is done by key with
     * findConnection( Peer ), otherwise all the connections
     * of the connection table are searched.
     *
     * @param remotePeer  Info of remote peer which is used to find
     *                    the connection.
     *
     * @return P2ppIPConnection or null
     *         Returns the found connection, null if the connection was not found.
     */
    public P2ppIPConnection getConnection2(Peer remotePeer) 
    {
    	// In simulation, lookup is done directly by the peer-ID key; otherwise every key is
    	// scanned, so that connections stored under a connection-ID hash are found as well.
    	if(config.isSimulation()){
    		return findConnection(remotePeer);
    	}
    	return searchConnection(remotePeer);
    }
    
    /**
     * Searches all the connections of the connection table to find
     * one that belongs to the specified remote peer.
     *
     * @param remotePeer  Info of remote peer which is used to find
     *                    the connection.
     *
     * @return The found connection, null if the connection was not found.
     */
    public P2ppIPConnection searchConnection( Peer remotePeer ) 
    {
        if( remotePeer == null ) {
            logger.log( "ConnectionManager..getConnection( ): WARNING: "
                      + "remotePeer provided as an argument is NULL!", 2 );
            return null;
        }

        PeerID remotePeerID = remotePeer.getPeerID();

        if( remotePeerID == null ) {
            logger.log( "ConnectionManager.getConnection( ): WARNING: "
                            + "remote peer-ID provided as an argument is NULL!", 2 );
            return null;
        }

        synchronized( connectionTable.getLock() ) 
        {
        	// get all the connections from the connection table 
            Enumeration v2 = connectionTable.getAllConnections();
            // v2 = P2ppIPConnections from one or more remote peers
            while( v2.hasMoreElements() ) 
            {
            	// keyConnections = P2ppIPConnections stored under the same key. 
                Vector keyConnections = ( Vector )v2.nextElement();
                // Search for the only peer connection, if one exists, to the provided peer.
                for( int i = 0; i < keyConnections.size(); i++ ) 
                {
                    P2ppIPConnection conn = ( P2ppIPConnection )keyConnections.elementAt( i );

                    PeerID remotePeerID2 = conn.getRemotePeerID();

                    if( remotePeerID2 == null ) {
                        if( !conn.localServerConn &&
                            conn.getState() != 0 &&
                            logger.getLevel() >= 2 ) {
                            logger.log( "ConnectionManager.getConnection(Peer): "
                                            + "WARNING: remote peer-ID is null "
                                            + "for a connection which is not the "
                                            + "local server connection, key: "
                                            + conn.getConnectionKey(), 2 );
                        }
                    }
                    else if( remotePeerID2.compareTo( remotePeerID ) == 0 )
                    {
                        // The selection is made only among the connections under the key where the
                        // first match was found, not across all keys.
                        if(keyConnections.size() > 1 ) return  selectConnection( keyConnections, remotePeer.getIpEndpoint() );
                        return conn;
                    }
                }
            }
            return null;
        }
    } 

    /** Returns an existing connection, if one exists, to 
     * the specified remote peer. 
     * Otherwise, creates one and returns it.
     *
     * @param core   The P2ppCore object of the local peer.
     * @param ipEp   The IP endpoint of the remote peer.
     * @param remotePeer  Info of remote peer the connection to which 
     *          should be found/created.
     * @param transport Not used; the transport is taken from
     *          the configuration of the local peer.
     * @param message The message which is going to be sent.
     *
     * @exception IOException 
     *
     * @exception P2ppException 
     */
    public P2ppIPConnection getConnection3( P2ppCore core, 
                    IPEndpoint ipEp, 
                    Peer remotePeer,
                    String transport, // tcp, udp, stun
                    P2ppMessage message ) 
                    throws IOException, P2ppException 
    {
        // This local logger hides the field logger for the rest of the method.
        Logger logger = Logger.getLogger();

        // gets the transport from the config data ['stun', 'tcp', etc]
        String transport2 = core.getConfig().getTransport();

        // The "stun" transport is refused here; ICE connections come from getIceConnection and
        // createIceConnection instead.
        if( transport2.equalsIgnoreCase( "stun" ) ) {
            throw new IllegalArgumentException( "ConnectionManager.getConnection( ): "
                            + "This method should not be called when ICE "
                            + "is being used." );
        }

        // Updates the statistics with the number of connections.
        core.getStatistics().updateCounts( 0, connectionTable.getConnectionCount() );

        String ipAddress = ipEp.getIpAddress();
        if( ipAddress == null ) {
            throw new NullPointerException( "ConnectionManager.getConnection( ): "
                            + "IP address provided as an argument is NULL!" );
        }
        int port = ipEp.getPort();

        // Get the peer that will receive the message
        PeerID destPeerID = remotePeer.getPeerID();

        // If the destination peer is unknown, e.g. the peer the contact details
        // of which were given as a start peer, search if a connection from it
        // already exists when the transport is TCP. Otherwise the local
        // server connection is returned.
        if( destPeerID == null ) {
            logger.debug( "ConnectionManager.getConnection( ): destPeerID==null" );

            if( transport2.equalsIgnoreCase( "tcp" ) ) {
                // create a connection-ID from the IP address and port of the peer.
                PeerID peerID = computeConnectionId( ipAddress, port,
                                transport2 );

                return findConnectionByPeerId( peerID, remotePeer );
            }
            else {
                logger.debug( "ConnectionManager.getConnection( ): "
                                + "Returning the local server connection." );
                return findLocalServerConnection();
            }
        }

        // Search for an existing connection to the peer
        P2ppIPConnection conn = getConnection2( remotePeer );

        // If a connection to that peer exists, return it.
        if( conn != null ) {
            if( logger.getLevel() >= 5 ) {
                logger.debug( "ConnectionManager.getConnection( ): "
                                + "The connection was found. "
                                + "Remote peer: "
                                + conn.getRemotePeerID().toString( 2 )
                                + ", connection key: "
                                + conn.getConnectionKey() );
            }
            return conn;
        }

        // if a connection does not exist, create a new one.
        if( logger.getLevel() >= 5 ) {
            logger.log( "ConnectionManager.getConnection( ): "
                            + "No connection with peer "
                            + remotePeer.getPeerID().toShortHexString()
                            + " exists. A new one will be created.", 5 );
        }

        // create a connection-ID from the IP address and port of the peer.
        PeerID peerID = computeConnectionId( ipAddress, port, transport2 );

        P2ppIPConnection newConn;

        if( "tcp".equalsIgnoreCase( transport2 ) ) 
        {
            newConn = new TcpConnection( core, 
                            ipAddress,
                            port,
                            destPeerID,
                            peerID );

            // A new TCP connection is stored under the address hash, not under the peer-ID;
            // findConnection and the simulation branch of getConnection2 do not find it by
            // peer-ID.
            synchronized( connectionTable.getLock() ) {
                connectionTable.addConnection( peerID, newConn );
            }
            return newConn;
        }

        else 
        {
        	// Do not allow to send a messages to peers we are not currently connected. 
        	// Boot peers only.
            if( remotePeer.compareTo( core.getConfig().getBootstrapPeer() ) != 0 &&
                (( !core.getConfig().getBooleanProperty( "bootstrapMode" ) ) ) &&
                ( ( ( message.getCommonHeader().requestType() != 8 ) ||
                                message.isRequest() ) )
                ) 
            {
            	// Throw an exception: the peer is not recognised
                throw new P2ppException("ConnectionManager.getConnection( ): "
                                        + "Could not find connection to "
                                        + "peer " + remotePeer.toShortHexString());
            }
            newConn = createUnreliableConnection( core,
                            remotePeer,
                            transport2 );
            return newConn;
        }

    }

    /**
     * Finds a connection in the connection table by 
     * the connection key.
     *
     * @param connectionKey   The connection-ID of a connection
     * @param remotePeer      The remote peer, the IP endpoint of which
     *                        is used to select among several connections.
     *
     * @return P2ppIPConnection
     *             Returns the found connection, null if the 
     *             connection was not found.
     */
    public P2ppIPConnection findConnectionByPeerId( PeerID connectionKey, Peer remotePeer ) {
        Vector v = null;

        synchronized( connectionTable.getLock() ) {
            v = connectionTable.getConnections( connectionKey );
            if( v == null ) {
                return null;
            }
            // v is never empty when returned from the table here, so selectConnection can always
            // return an element.
            return selectConnection(v, remotePeer.getIpEndpoint());
        }
    }

    // Prefers a connection whose remote port matches the endpoint, then one
    // without a delayed close timer, then one with a known remote endpoint.
    private P2ppIPConnection selectConnection( Vector v, IPEndpoint ep) {
        // With one candidate, no checks are made; getSocket() is only called when there are two or
        // more.
        if(v.size() == 1)
            return ( P2ppIPConnection )v.firstElement();
        
        // Only the remote port is compared, not the address, because candidates under one key are
        // taken to belong to the same peer.
        for( int i = 0; i < v.size(); i++ ) {
            P2ppIPConnection conn2 = ( P2ppIPConnection )v.elementAt( i );
            IPEndpoint addr = conn2.getSocket().getRemoteEndpoint();
            if(addr != null && ep != null) {
                if( addr.getPort() == ep.getPort() ) {
                    return conn2;
                }
            }
          }
 
          // Second choice is a connection that is not waiting for a delayed close, since
          // hasConnection treats those as no longer usable.
          for( int i = 0; i < v.size(); i++ ) {
            P2ppIPConnection conn2 = ( P2ppIPConnection )v.elementAt( i );
            if(!conn2.hasDelayedCloseTimer())
                return conn2;
          }
          for( int i = 0; i < v.size(); i++ ) {
            P2ppIPConnection conn2 = ( P2ppIPConnection )v.elementAt( i );
            IPEndpoint addr = conn2.getSocket().getRemoteEndpoint();
            if(addr != null) {
                return conn2;
            }
          }

        // If no rule matches, the first element is returned, so a non-empty vector always gives a
        // result.
        return ( P2ppIPConnection )v.firstElement();
    }

    /** Finds an UDP-ICE connection over which messages
     * for a destination peer can be sent.
     *
     * @param remotePeer The destination peer for which a connection
     *          will be found.
     * @param crawlerListener The crawler listener. Updated with
     *          the number of connections.
     *                    
     * @return The ICE connection, or null if none was found.
     */
    public P2ppIPConnection getIceConnection( Peer remotePeer, 
                    CrawlerListener crawlerListener ) {
        Logger logger = Logger.getLogger( "P2ppIPConn" );

        // The counts are updated before the argument checks, so this happens even when a
        // NullPointerException is thrown next.
        crawlerListener.updateCounts( 0, connectionTable.getConnectionCount() );

        if( remotePeer == null ) {
            throw new NullPointerException( "ConnectionManager.getIceConnection( ): "
                            + "destination peer is NULL!" );
        }

        // Get the peer that will receive the message
        PeerID destPeerID = remotePeer.getPeerID();

        if( destPeerID == null ) {
            throw new NullPointerException( "ConnectionManager.getIceConnection(): "
                            + "destPeerID is NULL!" );
        }

        PeerID key = destPeerID;

        // Find an existing connection by its key.
        P2ppIPConnection conn = findConnectionByPeerId( key, remotePeer );

        if( conn != null ) {
            if( logger.getLevel() >= 5 ) {
                logger.debug( "ConnectionManager.getIceConnection( ): "
                                + "The connection was found. "
                                + "Remote peer: "
                                + conn.getRemotePeerID().toString( 2 )
                                + ", connection key: "
                                + conn.getConnectionKey() );
            }
        }
        else {
            if( logger.getLevel() >= 5 ) {
                logger.debug( "ConnectionManager.getIceConnection( ): "
                                + "No connection with key "
                                + key.toHexString()
                                + " was found. Number of "
                                + "connections in connection table: "
                                + connectionTable.getConnectionCount() );
            }
        }
        return conn;
    }

    /** Creates an unreliable connection.
     *
     * @param core The P2ppCore object of the local peer.
     *
     * @param remotePeer The destination peer for which the connection will
     *                 be created. This argument is provided for being 
     *                 stored in the connection.
     *
     * @param transport UDP or simu.
     *
     * @return  Returns the newly created connection.
     *           
     * @exception IOException Thrown in case of 
     *           an error while opening a connection to a destination
     *           peer.
     */
    public P2ppIPConnection createUnreliableConnection( P2ppCore core, 
                    Peer remotePeer,
                    String transport ) 
                    throws IOException 
    {
        if( remotePeer == null ) {
            throw new IllegalArgumentException( "ConnectionManager.createUnreliableConnection( ): "
                            + "Destination peer is null!" );
        }

        PeerID remotePeerID = remotePeer.getPeerID();

        if( remotePeerID == null ) {
            throw new IllegalArgumentException( "ConnectionManager.createUnreliable "
                            + "Connection( ): "
                            + "Destination peer-ID is null!" );
        }

        P2ppIPConnection conn = null;

        // The connection-ID is a copy of the destination peer-ID
        PeerID conId = null;
        {
            // A new PeerID is built from remotePeerID so that the key is a separate object from
            // the peer's ID.
            conId = new PeerID( remotePeerID);
        }

        P2ppIPConnection retVal = null;

        if( logger.getLevel() >= 5 ) {
            logger.debug( "ConnectionManager.getConnection( ): Creating a connection to "
                            + "peer '"
                            + remotePeerID.toShortHexString()
                            + '\''
                            + ". Connection-ID: '"
                            + conId.toHexString()
                            + "'." );
        }

        // Create the connection for the transport
        if("simu".equalsIgnoreCase(transport)){
        	retVal = new SimuConnection( core, 
        			remotePeerID,
        			conId );
        }
        else if( "udp".equalsIgnoreCase( transport ) ) {
            retVal = new UdpConnection( core, 
                            remotePeerID,
                            conId );
        }
        else {
            // Only "simu" and "udp" are accepted; the table is not changed when another transport
            // is given.
            throw new IllegalArgumentException( "ConnectionManager.createUnrelia"
                            + "bleConnection( ): invalid transport: "
                            + transport );
        }

        // add the connection to the connection table

        synchronized( connectionTable.getLock() ) {
            // The connection is added even when one already exists under the same key, so a key
            // may then hold several connections.
            connectionTable.addConnection( conId, retVal );
        }	
        
        return retVal;
    }

    /** Creates a UDP-ICE connection.
     *
     * @param core The P2ppCore object of the local peer.
     *
     * @param remotePeer The destination peer for which the connection will 
     *                   be created. This peer will be stored as the
     *                   destination peer to which ICE traversal will be
     *                   done.
     *
     * @param remoteAddresses The addresses of the destination peer.
     *
     * @param remoteIP The IP endpoint of the destination peer.
     *
     * @param isTCP Passed on to the created connection.
     *
     * @return  Returns the newly created connection.
     *           
     * @exception IOException Thrown in case of 
     *           an error while opening a connection to a destination
     *           peer.
     */
    public P2ppICEConnection createIceConnection( P2ppCore core, 
                    Peer remotePeer, 
                    Vector remoteAddresses,
                    IPEndpoint remoteIP,
                    boolean isTCP ) 
        throws IOException { 
            logger.enter( "ConnectionManager.createIceConnection( )" );
    
            if( remotePeer == null ) {
                throw new IllegalArgumentException( "ConnectionManager.createIceConnec"
                                                    + "tion( ): Destination peer is null!" );
            }
    
            if( logger.getLevel() >= 5 ) {
                logger.debug( "ConnectionManager.createIceConnection( ): target peer: "
                          + remotePeer.toHexString() );
            }
    
            PeerID remotePeerID = remotePeer.getPeerID();
    
            if( remotePeerID == null ) {
                throw new IllegalArgumentException(
                            "ConnectionManager.createIceConnection( ): Destination peer-ID is null!" );
            }
    
            // exists is only used in the debug log; a new connection is created and added whether
            // or not one was found.
            boolean exists = hasConnection( remotePeer );
    
            P2ppICEConnection retVal = new P2ppICEConnection( core,
                                                              remotePeerID,
                                                              // This variable is the key 
                                                              // for the connection table
                                                              remotePeerID, 
                                                              remoteAddresses,
                                                              remoteIP,
                                                              isTCP );
    
            // Set the connection in the connection table
            synchronized( connectionTable.getLock() ) {
                  // The ICE connection is added under the peer-ID, next to any connections already
                  // under that key.
                  connectionTable.addConnection( remotePeerID, retVal );
            }
	
            if( logger.getLevel() >= 5 ) {
                logger.debug( "ConnectionManager.createIceConnection( ): Connection with "
                                + "key "
                                + remotePeerID.toHexString()
                                + " was added to the connection "
                                + "table. "
                                + "Connection existed: "
                                + exists );
                }
        
            if( logger.getLevel() >= 6 ) {
                logger.verbose( "P2ppIC"
                                + "EConnection.createIceConnection( ): Destination peer: " +
                                remotePeer.toHexString() );
            }
    
            return retVal;
        }

    /** Checks if a usable connection to the specified remote peer exists.
     *
     * @param remotePeer Info of the remote peer.
     *
     *  @return True if a connection to the specified peer exists and
     *          has no delayed close timer.
     */
    public boolean hasConnection( Peer remotePeer ) 
    {
        P2ppIPConnection conn = getConnection2( remotePeer );

        if( conn == null ) {
            return false;
        }

        // A connection waiting for a delayed close counts as absent, so callers may create a new
        // one in its place.
        if( !conn.hasDelayedCloseTimer() ) {
        	return true;
        }
        else {
            return false;
        }
    }

    /** Computes the connection ID of a connection to a peer.
     *
     * @param ipAddress The IP address of the peer.
     *
     * @param port The port at which the peer listens to.
     *
     * @param transport TCP or UDP.
     *
     * @return The connection-ID, which serves as the key for the peer.
     */
    protected static PeerID computeConnectionId( String ipAddress, 
                    int port,
                    String transport ) 
    {
        // A null address is hashed as "", so server ports get keys like ":5060/udp" that do not
        // depend on an address.
        StringBuffer connectionKeyBuf = new StringBuffer( ( ipAddress != null ) ? ipAddress : "" );
        connectionKeyBuf.append( ":" );
        connectionKeyBuf.append( port );
        connectionKeyBuf.append( "/" );
        // The transport is lowercased so that "TCP" and "tcp" give the same key; transport must
        // not be null.
        connectionKeyBuf.append( transport.toLowerCase() );
        byte[] hashBuf = new byte[20];

        // getBytes() uses the platform default charset, so keys depend on that charset for
        // non-ASCII text.
        byte[] connectionKeyArray = connectionKeyBuf.toString().getBytes();
        // The SHA-1 digest is 20 bytes, the size of hashBuf.
        SecureHashAlgorithm.computeMessageDigest( connectionKeyArray, connectionKeyArray.length, hashBuf );

        PeerID keyPeerId = new PeerID( hashBuf );

        return keyPeerId;
    }

    /** Returns the P2ppIPConnection which receives messages
     * always.
     *
     * @return The local server connection.
     */
    public P2ppIPConnection findLocalServerConnection() 
    {
        synchronized( connectionTable.getLock() ) {
            Enumeration v2 = connectionTable.getAllConnections();

            while( v2.hasMoreElements() ) {
                Vector v = ( Vector )v2.nextElement();

                for( int j = 0; j < v.size(); j++ ) {
                    P2ppIPConnection conn = ( P2ppIPConnection )v.elementAt( j );
                    if( conn.isLocalServerConn() ) {
                        return conn;
                    }
                }
            }
            return null;
        }
    }

    /** Removes a connection to a peer.
     *
     * @param remotePeerId PeerID of the peer to which the 
     *        connection should be removed.
     *
     * @return True if a connection was removed.
     */
    public boolean removeConnection( PeerID remotePeerId ) 
    {
        Logger logger = Logger.getLogger();

        if( remotePeerId != null && logger.getLevel() >= 5 ) {
            logger.log(   "Entering ConnectionManager.removeConnection(PeerID): "
                            + "Peer-ID: "
                            + remotePeerId.toShortHexString(), 5 );
        }

        if( remotePeerId == null ) {
            logger.warning(   "ConnectionManager.removeConnection( ): "
                            + "The Peer-ID provided as an argument is NULL!" );
            return false;
        }

        synchronized( connectionTable.getLock() ) {
            boolean removed = false;
            Enumeration v2 = connectionTable.getAllConnections();

            while( v2.hasMoreElements() ) {
                Vector v = ( Vector )v2.nextElement();

                for( int j = 0; j < v.size(); j++ ) {
                    P2ppIPConnection conn = ( P2ppIPConnection )v.elementAt( j );

                    // Connections without a remote peer-ID are never removed here.
                    if( conn.getRemotePeerID() == null ) {
                        if( !conn.localServerConn ) {
                            logger.log(   "ConnectionManager.removeConnection("
                                            + "PeerID): "
                                            + "WARNING: conn.remotePeerID is NULL "
                                            + "for one of the connections!.", 2 );
                        }
                    }
                    else if( conn.getRemotePeerID().compareTo( remotePeerId ) == 0 ) {
                        // Every matching connection across all keys is handled, but the result
                        // reflects only the last one handled.
                        try {
                            // A connection that is still used by active transactions
                            // is closed later.
                            if( conn.hasActiveTransactions() ) {
                                // The connection stays in the table; it is counted as not removed,
                                // and its delayed close count is incremented.
                                conn.startDelayedCloseTimer();

                                logger.log(   "ConnectionManager.removeConnection(PeerID): "
                                                + "The connection has active transactions using it, "
                                                + "so closing will be delayed.", 5 );

                                conn.incrementDelayedCloseCount();
                                removed = false;
                            }
                            else {
                                logger.log(   "ConnectionManager.removeConnection(PeerID): "
                                                + "The connection was found "
                                                + "and will be closed and removed.", 5 );

                                // The connection will be closed immediately.
                                conn.close( false, true, false,false );
                                removed = true;
                            }
                        }
                        catch( Exception e ) {
                            logger.log(   "ConnectionManager.removeConnection(Peer"
                                            + "ID): "
                                            + "ERROR: An exception was caught: "
                                            + e, 1 );
                            e.printStackTrace();
                            removed = false;
                        }
                    }
                }
            }
            return removed;
        }
    }

    /** Adds a connection for an incoming server port.
     *
     * @param core The P2ppCore of the local peer.
     *
     * @param port The server port that the end point listens to.
     *
     * @param transport tcp, udp, stun or simu.
     *
     * @exception IOException The exception is 
     *           thrown if the server connection
     *           cannot be opened.
     */
    public void openServerPort( P2ppCore core, 
                    int port, 
                    String transport ) 
        throws IOException { 
                    // In simulation no incoming queue is made, so enqueueIncomingMessage would
                    // throw a NullPointerException there.
                    if( !transport.equalsIgnoreCase( "simu" ) ) {
        	incomingQueue = new BagOfTasks( 1, core, core.getStatistics(), "cm" );
    	}
        
        PeerID connectionId = computeConnectionId( null,
                        port,
                        transport );
        
        // The port is recorded before the server connection is opened, so it is set even if
        // opening fails.
        this.serverPort = port;
        
        logger.log( "Entering method ConnectionManager.openServerPort( ): key = '"
                + connectionId
                + "', port: " + port, 4 );
    	
        synchronized( connectionTable.getLock() ) {
            Vector keyConnections = connectionTable.getConnections( connectionId );
            // A second call for the same port and transport reuses the existing entry and does not
            // open another socket.
            if( keyConnections == null ) {
                P2ppIPConnection serverConn;
                if( "tcp".equalsIgnoreCase( transport ) ) {
                    serverConn = new TcpConnection( core, port );
                    connectionTable.addConnection( connectionId, serverConn );
                }
                else if( "udp".equalsIgnoreCase( transport ) ) {
                    serverConn = new UdpConnection( core, port );
                    connectionTable.addConnection( connectionId, serverConn );
                }
                else if( "stun".equalsIgnoreCase( transport ) ) 
                {
                    serverConn = new TurnServerConnection( core, port );
                    connectionTable.addConnection( connectionId, serverConn );
                }
                else if( "simu".equalsIgnoreCase( transport ) ) 
                {
                	serverConn = new SimuConnection( core, port );
                    connectionTable.addConnection( connectionId, serverConn );
                }
                else {
                    // An unsupported transport throws after incomingQueue and serverPort are
                    // already set.
                    throw new RuntimeException( "ConnectionManager.openServerPort( ): "
                                    + "WARNING: Unsupported trans"
                                    + "port " + transport );
                }
            }
        }

        // Open the broadcast port
        if( core.getConfig().getBooleanProperty( "broadcastBPDiscovery" ) ) {
            int broadcastPort = core.getConfig().getIntProperty( "broadcastPort" );
            this.broadcastConnection = new UdpConnection( core, broadcastPort );
            logger.info( "ConnectionManager."
            				+ "openServerPort( ): "
            				+ "The broadcast UDP port was opened. Port: "
            				+ broadcastPort );
        }

        logger.log( "Exiting method ConnectionManager.openServerPort( )", 5 );
    }
    
    /** Changes the key of the connections stored under the peer-ID of
     * <code>oldRemotePeer</code> to the peer-ID of
     * <code>newRemotePeer</code>.
     *
     * @param oldRemotePeer The key of the connection to be changed.
     *
     * @param newRemotePeer The key to which the connection's key 
     *            should be changed.
     *
     * @return False if no connection with the old key was found.
     */
    public boolean changeRemotePeerOfIceConnection( Peer oldRemotePeer, Peer newRemotePeer) {
        // oldRemotePeer and newRemotePeer must have non-null peer-IDs.
        PeerID peerID = oldRemotePeer.getPeerID();
        P2ppIPConnection conn;
        Vector v = null;
        synchronized( connectionTable.getLock() ) {
            // All connections are removed from the old key first and then added back under the new
            // key, both while the lock is held, so no lookup can see them under both keys.
            v = connectionTable.removeConnections( peerID );
            if( v == null ) {
                logger.warning( "ConnectionManager.changeRemotePeerOfIC"
                                + "EConnection( ): "
                                + "Could not find the specified peer from "
                                + "the connection table!" );
                return false;
            }

            // Update the peer-ID of the controlling peer
            // of each connection.
            PeerID remotePeerId = new PeerID( newRemotePeer.getPeerID() );
            for( int i = 0; i < v.size(); i++ ) {
                conn = ( P2ppIPConnection )v.elementAt( i );
                conn.setRemotePeerID( remotePeerId );
                conn.setConnectionKey( remotePeerId );
                connectionTable.addConnection( remotePeerId, conn );
                if( logger.getLevel() >= 6 ) {
                    logger.logMessage( "ConnectionManager.ch"
                                    + "angeKeyOfICE"
                                    + "Connection( ): Changing the key from "
                                    + oldRemotePeer.getPeerID().toShortHexString()
                                    + " to "
                                    + newRemotePeer.getPeerID().toShortHexString() );
                }
            }
            return true;
        }
    }

    /** Removes a connection from the connection table,
     * as requested by the connection, in case that the
     * connection was ordered to be closed.
     *
     * @param conn The connection to be removed.
     */
    protected void unregisterConnection( P2ppIPConnection conn ) {
        this.connectionTable.unregisterConnection(conn);
    }

    public void startConnections() throws IOException {
        // This method clears stopped and calls closeAllConnections with true passed.
        this.stopped = false; 
        connectionTable.closeAllConnections( true );
    }

    /** Stops all existing connections.
     */
    public void stopConnections() throws IOException 
    {    
        this.stopped = true;
        // Transactions are cancelled before the connections are closed.
        connectionTable.cancelTransactionsOnAllConnections();
        connectionTable.closeAllConnections( false );
    }

    /**
     * Returns all connections currently in the connection table.
     *
     *  @return Vector Vector of the peers the connections to which
     *            are sorted into the connection table.
     */
    public Vector getAllConnections() 
    {	
        // This returns the table's remote peers, not the connection objects.
        return connectionTable.getAllRemotePeers();
    }

    /** Closes all existing connections.
     */
    public void closeAllConnections() 
    {
        // This only prints the table; no connection is closed.
        connectionTable.printConnections();
    }

    /** Puts a message in the queue of messages to be
     * processed.
     * @param message The task, which signals the 
     *                queued message.
     */
    public void enqueueIncomingMessage( ReceiveTask message ) 
    {
        // incomingQueue must be non-null, so openServerPort must have been called with a transport
        // other than "simu".
        synchronized( incomingQueue ) {
            incomingQueue.put( message );

            // Above 100 queued messages, each further put logs a warning; the message is still
            // queued.
            if( incomingQueue.size() > 100 ) {
                logger.warning(   "ConnectionManager.addToIncomingMessageQueue( ): queue size"
                                + " larger than 100: "
                                + incomingQueue.size() );
            }
        }
    }

    /** Registers a connection in the connection table.
     *
     * @param key The key of the Connection
     * @param conn The connection, which should 
     *         be registered in the connection table.
     */
    public void registerConnection( PeerID key, P2ppIPConnection conn ) {
        synchronized( connectionTable.getLock() ) {
            connectionTable.addConnection( key, conn );
        }
    }

    /** Returns the connection that is used for broadcast
     * communication.
     *
     * @return The connection that is used for broadcast communication.
     *              If broadcast mode is not enabled, this 
     *              method returns null.
     */
    public P2ppIPConnection getBroadcastConnection() 
    {
        return broadcastConnection;
    }

    /** Returns the port number at which the server listens.
     *
     * @return The port number at which the server listens to.
     */
    public int getServerPort() 
    {	
        return serverPort;
    }

    /** Returns the number of connections currently allocated.
     *
     * @return The number of connections currently allocated.
     */
    public int getConnectionCount() 
    {
        return connectionTable.getConnectionCount();
    }

    /** Returns the number of messages currently in the
     * in queue.
     *
     * @return int The number of messages currently in the
     *               in queue, or -1 if there is no queue.
     */
    public int getIncomingQueueSize() 
    {
        if( incomingQueue == null ) {
            return -1;
        }

        return incomingQueue.size();
    }
    
    public boolean isStopped() {
	return stopped;
    }

    /**
     * Goes over all the tasks in the input queue of the connection manager and counts the transactions for each kind of message type.
     */
    public void printMessageTypesInQueue() {
        if( incomingQueue == null ) {
            logger.print(   "ConnectionManager.printMessageTypesInQueue( ): The queue is "
                            + "null.", 3 );
            return;
        }
        synchronized( incomingQueue ) {

            LinkedListItr taskItr = incomingQueue.getTasks().first();
            // Counts are kept for request types 0 to 32; a higher type would throw
            // ArrayIndexOutOfBoundsException.
            int[] messageTypes = new int[33];
            while( ! taskItr.isPastEnd() ) {
                ReceiveTask task = ( ReceiveTask )taskItr.retrieve();
                messageTypes[task.getMessage().commonHeader.requestType()]++;
                taskItr.advance();
            }
            logger.print( "ConnectionManager."
                                + "printMessageTypesInQueue( ): "
                                + incomingQueue.size() + " messages in queue.", 3 );
            for( int i = 0; i < messageTypes.length; i++ ) {
                logger.print( P2ppUtils.getMessageName( i ) + ": " + messageTypes[i], 3 );
            }
        }

    }

   /** Stops the keepalive timer that sends "Keep-Alive" messages 
     * over active connections.
     */
    public void cancelKeepAlive() {
        if( keepAliveTask != null ) {
            keepAliveTask.cancel();
        }
    }

    /**
     * Starts the "send keepalives" timer, which fires after
     * 'this.keepaliveInterval'.
     */
    final void startKeepAliveTimer() {
        // A new task is made on each start; cancelKeepAlive cancels only the most recent one.
        keepAliveTask = new KeepAliveTask( this );
        try {
            // Each start makes a new Clock.
            Clock timer = new Clock();
            timer.schedule2( keepAliveTask, keepaliveInterval );
            logger.debug( "ConnectionManager.sendKeepAlivesTimer( ): The 'send keepalives' timer was started." );
        }
        catch( Exception e ) {
            logger.error( "ConnectionManager.sendKeepAlivesTimer( ): An exception "
                            + "was caught: " + e.toString() );
            e.printStackTrace();
        }
    }

}
