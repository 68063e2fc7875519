package com.ericsson.p2psip;

import com.ericsson.p2psip.bagoftasks.BagOfTasks;
import com.ericsson.p2psip.bagoftasks.P2ppReceiveTask;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LinkedList;
import com.ericsson.p2psip.util.LinkedListItr;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SecureHashAlgorithm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Owns the connection table and hands out connections to remote Peers. Every read or write of the
 * table is done while holding connectionTable.getLock(), so lookups never see a half-updated set
 * of connections. A key maps to a Vector of connections, because several connections to the same
 * Peer can exist at once.
 */
public class
ConnectionManager
{
  /** Controls whether the 'send keepalives' timer is started. */
  private static final boolean SEND_PERIODIC_KEEPALIVES = true;


  /**
   * A connection table can also be understood as a "connection cache".
   */
  ConnectionTable connectionTable = new ConnectionTable();
  P2pSipLogger logger = P2pSipLogger.getInstance("ConnMngr");
  private BagOfTasks incomingMessagesQueue = null;

  /** The UDP socket used for broadcasting out BP Discovery messages. This value is null
      when the broadcast BP discovery feature has not been enabled. */
  private P2ppIPConnection broadcastSocket = null;

  /** This variable stores the local port number of the thread listening for TCP/UDP connections from
      other Peers. The port is initialized to -3, so we can tell that it has not been initialized. */
  private int localServerPort = -3;

  /** Set to true once all connections are being closed or crashed. */
  private boolean shuttingDown = false;

  /** Every time when sendKeepAlivesTimer fires, keep-alives are sent over the connections
      in the connection table. */
  private MyTimerTask sendKeepAlivesTimer;

  /** The time interval in milliseconds with which the sendKeepAlivesTimer is scheduled. */
  int keepaliveInterval;

  /** A reference to the config data */
  private ConfigData cfgData;


  /**
   *  Creates a new ConnectionManager.
   */
  public
  ConnectionManager( ConfigData cfgData )
  {
    // This must be read before the timer is started, because the timer schedules itself with
    // keepaliveInterval.
    this.keepaliveInterval = cfgData.getIntProperty( "keepaliveInterval" );

    if( SEND_PERIODIC_KEEPALIVES )
    {
      // The timer starts from the constructor, so keep-alives begin before any server port is
      // opened.
      sendKeepAlivesTimer( );
    }

    // cfgData is assigned after the timer has started, so the first timer run must not use
    // cfgData.
    this.cfgData = cfgData;

  } /* Constructor */


  /**
  * @return This Peer's connection table.
  */
  public ConnectionTable
  getConnectionTable( )
  {
    return connectionTable;
  }




  /**
  * Looks for an existing connection to the remote Peer.
  * 
  * <p>The connection is looked up from the connection table using the 
  *   binary peer-ID of the remote Peer as the key.</p>
  * <p>If more than one connection to the remote Peer exists at the same time, 
  *    the <code>getBestConnToReturn</code> method is used to pick the connection which is returned by this method.</p>
  * <p>If simulation is true, then this method is called instead of <code>getConnectionReal(Peer)</code>.</p>
  *
  * @param remotePeer
  *    The Peer whose connection must be found.
  *
  * @return
  *    <ul>
  *      <li>The connection, if a connection to the remote Peer is found.</li>
  *      <li>Null if no connection to the remote Peer exists in the 
  *      connection table, the <code>remotePeer</code> is null, or the 
  *      peer-ID is null.</li>
  *    </ul>
  */
  public P2ppIPConnection
  getConnectionSim(
    Peer remotePeer
  )
  {
    if( remotePeer == null )
    {
        logger.log("ConnectionManager..getConnection( ): WARNING: remotePeer provided as an argument is NULL!", 2 );
        return null;
    }

    PeerID remotePeerID = remotePeer.getPeerID( );

    if( remotePeerID == null )
    {
        logger.log( "ConnectionManager.getConnection( ): WARNING: remote peer-ID provided as an argument is NULL!", 2 );
        return null;
    }

    P2ppIPConnection conn = null;
    
    
    // In simulation the table is keyed by the remote peer-ID itself, so a direct lookup is enough
    // here and no scan is needed.
    PeerID key = remotePeerID;
    
    synchronized ( this.connectionTable.getLock() )
    {
      Vector connV = connectionTable.get( key );

      if( connV == null )
      {
        return( null );
      }

      for( int i = 0; i < connV.size( ); i++ )
      {
        conn = (P2ppIPConnection) connV.elementAt(i);

        PeerID current = conn.getRemotePeerID( );

        // A connection with no remote peer-ID is skipped. Only a non-local-server connection whose
        // state is not 0 is reported, because the others are expected to have no ID.
        if( current == null )
        {
          if( ! conn.localServerConnection && conn.getState() != 0 )
          {
            if( logger.checkLevel( ) >= 2 )
            {
              logger.log("ConnectionManager.getConnection(Peer): WARNING: " +
                "remote peer-ID is null for a connection which is not the " +
                "local server connection, key: " + conn.getKey(), 2 );
            }
          }

          continue;
        }

        if( current.compareTo( remotePeerID ) == 0 )
        {
          // When the Vector holds several connections, the choice goes to getBestConnToReturn
          // rather than to the first one that matched.
          if( connV.size() > 1 )
          {
            return( getBestConnToReturn( connV, remotePeer.getIpEndpoint() ) );
          }
          else
          {
            return( conn );
          }
        }
      }

      return( null );
    }
  }
  
  /**
   * Calls either <code>getConnectionSim</code> or <code>getConnectionReal</code>, 
   *  depending of the value of the <code>simulation</code> parameter.
   */
  public P2ppIPConnection
  getConnection( Peer remotePeer )
  {
	// Simulation keys the table by peer-ID. Real transports key it by a hash of address, port and
	// transport, so they have to be scanned.
	if (cfgData.isSimulation()) {
          return getConnectionSim(remotePeer);
	} else {
          return getConnectionReal(remotePeer);
	}
  }

  /**
  * Looks for an existing connection to the remote Peer.
  * 
  * <p>All connections in the connection table are scanned for one whose 
  *   remote peer-ID matches that of the remote Peer.</p>
  * <p>If more than one connection to the remote Peer exists at the same time, 
  *    the <code>getBestConnToReturn</code> method is used to pick the connection which is returned by this method.</p>
  *
  * @param remotePeer
  *    The Peer whose connection must be found.
  *
  * @return
  *    <ul>
  *      <li>The connection, if a connection to the remote Peer is found.</li>
  *      <li>Null if no connection to the remote Peer exists in the 
  *      connection table, the <code>remotePeer</code> is null, or the 
  *      peer-ID is null.</li>
  *    </ul>
  */
  public P2ppIPConnection
  getConnectionReal(
    Peer remotePeer
  )
  {
    if( remotePeer == null )
    {
        logger.log("ConnectionManager..getConnection( ): WARNING: remotePeer provided as an argument is NULL!", 2 );
        return null;
    }

    PeerID remotePeerID = remotePeer.getPeerID( );

    if( remotePeerID == null )
    {
        logger.log( "ConnectionManager.getConnection( ): WARNING: remote peer-ID provided as an argument is NULL!", 2 );
        return null;
    }

    // Real connection keys are hashes of the endpoint, not peer-IDs, so every Vector in the table
    // is searched for a matching remote peer-ID.
    synchronized ( this.connectionTable.getLock() )
    {
      Enumeration e = connectionTable.getElements( );

      while( e.hasMoreElements( ) )
      {
        Vector connV = (Vector) e.nextElement( );

        for( int i = 0; i < connV.size( ); i++ )
        {
          P2ppIPConnection conn = (P2ppIPConnection) connV.elementAt(i);

          PeerID current = conn.getRemotePeerID( );

          if( current == null )
          {
            if( ! conn.localServerConnection && conn.getState() != 0 )
            {
              if( logger.checkLevel( ) >= 2 )
              {
                logger.log("ConnectionManager.getConnection(Peer): WARNING: " +
                           "remote peer-ID is null for a connection which is not the " +
                           "local server connection, key: " + conn.getKey(), 2 );
              }
            }

            continue;
          }

          if( current.compareTo( remotePeerID ) == 0 )
          {
            if( connV.size() > 1 )
            {
              return( getBestConnToReturn( connV, remotePeer.getIpEndpoint() ) );
            }
            else
            {
              return( conn );
            }
          }
        }
      }

      return( null );
    }
  }


  /**
   * Retrieves an existing connection or creates a new connection to the specified
   *   destination Peer. 
   * 
   * <p>This method must not be used when ICE is in use (TURN server or STUN server).</p>
   */
  public P2ppIPConnection
  getConnection(
    P2ppCore core,
    IPEndpoint ipEndpoint,
    Peer destPeer,
    String msgType,
    P2ppMessage msg )
    throws IOException, ConnectionNotFoundException
  {
    P2pSipLogger logger = P2pSipLogger.getInstance( );
    
    String transport = core.getConfigData().getTransport();
    
    // With ICE, connections are keyed by peer-ID and created through createIceConnection, so this
    // path is refused.
    if( transport.equalsIgnoreCase( "stun" ) )
    {
      throw new IllegalArgumentException( "ConnectionManager.getConnection( ): " +
        "This method should not be called when ICE is being used." );
    }

    // Records the connection-table size into measurement average slot 0 on every lookup.
    core.getMeasurementData().updateAverage( 0,
                                             connectionTable.size() );


    String ipaddr = ipEndpoint.getIpAddress( );

    if( ipaddr == null )
    {
      throw new NullPointerException( "ConnectionManager.getConnection( ): IP " +
        "address provided as an argument is NULL!" );
    }

    int port = ipEndpoint.getPort( );
    PeerID destPeerID = destPeer.getPeerID( );

    // With no peer-ID, TCP can still be found by its endpoint key. Any other transport falls back
    // to the shared local server connection.
    if( destPeerID == null )
    {
        logger.debug( "ConnectionManager.getConnection( ): destPeerID==null" );

      if( transport.equalsIgnoreCase( "tcp" ) )
      {
        PeerID connKey = createConnectionKey( ipaddr, port, transport );
        P2ppIPConnection conn = getConnection( connKey, destPeer );

        // E.g. the Query to the bootstrap peer, whose peer-ID is not known yet: the connection is
        // opened here and learns the peer-ID from the first message it receives.
        if( conn == null )
        {
          conn = new P2ppTCPConnection( core, ipaddr, port, null, connKey );

          synchronized (connectionTable.getLock())
          {
            connectionTable.put( connKey, conn );
          }
        }

        return( conn );
      }
      else
      {
        logger.debug( "ConnectionManager.getConnection( ): Returning the local " +
          "server connection." );

        return( getLocalServerConnection() );
      }
    }

    // Look up an existing connection to the destination peer specified as an argument.
    P2ppIPConnection conn = getConnection( destPeer );

    if( conn == null )
    {
      if( logger.checkLevel( ) >= 5 )
        logger.log( "ConnectionManager.getConnection( ): No connection with peer "
                    + destPeer.getPeerID( ).toShortHexString( ) + " exists. A"
                    + " new one will be created.", 5 );

      // A new TCP connection is created to any Peer, but an unreliable transport gets a new
      // connection only under the conditions below. In every other case
      // ConnectionNotFoundException is thrown.
      if( "tcp".equalsIgnoreCase( transport ) )
      {
        PeerID connKey = createConnectionKey( ipaddr, port, transport );
        conn = new P2ppTCPConnection( core, ipaddr, port, destPeerID, connKey );

        synchronized (connectionTable.getLock())
        {
          connectionTable.put( connKey, conn );
        }
      }
      else
      {
        // A new connection is created only to the Bootstrap Peer, in bootstrap
        // mode, or when a response to a request of type 8 is being sent.

        Peer bp = core.getConfigData().getBootstrapPeer();

        // msg is dereferenced only when neither of the first two conditions holds, so msg may be
        // null for a connection to the Bootstrap Peer or in bootstrap mode.
        if( destPeer.compareTo( bp ) == 0 ||
            core.getConfigData().getBooleanProperty( "bootstrapMode" ) ||
            ( msg.getCommonHeader().requestType() == P2ppConstants.QUERY &&
              ! msg.isRequest() ) )
        {
          conn = createUnreliableConnection( core, destPeer, transport );
        }
        else
        {
          throw new ConnectionNotFoundException(
            "ConnectionManager.getConnection( ): Could not find connection to " +
            "peer " + destPeer.toShortHexString() );
        }
      }

    }
    else if( logger.checkLevel( ) >= 5)
      logger.debug( "ConnectionManager.getConnection( ): The connection was "
                      + "found. Remote peer: "
                      + conn.getRemotePeerID( ).toString(2) + ", connection key: " +
                      conn.getKey() );

    return( conn );

  } // getConnection( )


  /**
   * Retrieves a connection whose key has the same value as <em>connKey</em> from the connection 
   *   table.
   *   
   * <p>If there are no connection whose key has the same value as <em>connKey</em>, null is returned.</p>
   * <p>If multiple connections exist for the same remote Peer, the <code>getBestConnToReturn</code> 
   *   method is called to select which connection is finally returned by this method.</p>
   *
   * @param connKey
   *   The key of the connection which will be returned.
   * 
   * @param destPeer
   *   The destination Peer of the connection.
   *
   * @return
   *   The connection with the key specified as an argument, or null if no such connections exist.
   */
  public P2ppIPConnection
  getConnection(
    PeerID connKey,
    Peer destPeer
  )
  {
    P2ppIPConnection conn = null;

    synchronized ( this.connectionTable.getLock() )
    {
      Vector connV = this.connectionTable.get( connKey );

      if( connV == null )
      {
        return( null );
      }
      
      IPEndpoint destIP = destPeer.getIpEndpoint();
      
      conn = getBestConnToReturn( connV, destIP );
      
      return( conn );
    }
  }


  /**
   * This method is called when multiple connections are found for the same remote peer.
   *  <ol>
   *    <li>First, it is checked if the remote port of one of the connections matches that of 
   *      the <code>destIP</code> field of the remote Peer.</li>
   *    <li>If that does not succeed, it is checked if one of the connections does not have an ongoing 
   *      delayed close. If found, such connection is returned.</li>
   *    <li>If that neither does not succeed, it is checked if the remote IP address field of one of the 
   *      connections is not null. If found, such connection is returned.</li>
   *    <li>If also that fails, the first connection is returned.</li>
   *  </ol>
   * 
   * @param connV
   *   A <code>Vector</code> consisting of the connections found for the same remote Peer.
   *   
   * @param destIP
   *   The <code>destIP</code> parameter of the destination Peer.
   *
   * @return The connection which best matches and should be returned by the <code>getConnection</code> method.
   */
  private P2ppIPConnection
  getBestConnToReturn( Vector connV, IPEndpoint destIP )
  {
	    
    // The tests below run in a fixed order: a matching remote port first, then no delayed close,
    // then a known remote IP, then the first element. For example, with one connection on port
    // 5060 that is closing and another on 6000, a destIP port of 5060 still returns the closing
    // one.
    if( connV.size() == 1 )
    {
      return( (P2ppIPConnection) connV.firstElement() );
    }
    else
    {
      // Find the connection whose remoteIP.getPort( ) == destPeer.getIPEndpoint().getPort( )
      
      for( int i = 0; i < connV.size( ); i ++ )
      {
        P2ppIPConnection conn = (P2ppIPConnection) connV.elementAt( i );
        IPEndpoint remoteIP = conn.getSocketIO().getRemoteIPEndpoint();
        
        if( remoteIP != null && destIP != null )
        {
          if( remoteIP.getPort() == destIP.getPort() )
          {
            return( conn );
          }
        }
      }
      
      // Return the connection which does not have a delayed close ongoing.
      
      for( int i = 0; i < connV.size( ); i ++ )
      {
        P2ppIPConnection conn = (P2ppIPConnection) connV.elementAt( i );
        
        if( ! conn.isDelayedCloseOngoing( ) )
        {
          return( conn );
        }
      }
      
      for( int i = 0; i < connV.size( ); i ++ )
      {
        P2ppIPConnection conn = (P2ppIPConnection) connV.elementAt( i );
        IPEndpoint remoteIP = conn.getSocketIO().getRemoteIPEndpoint();
        
        if( remoteIP != null )
        {
          return( conn );
        }
      }
      
    } // Unable to pick a suitable connection
    
    // If none of the above applies, return the first connection.
    
    return( (P2ppIPConnection) connV.firstElement() );

  } // getBestConnToReturn( )



  /**
   * Retrieves a connection from the connection table using the ICE peer ID as a key.
   * 
   * @param destPeer
   *   The destination Peer whose connection must be found. Must not be null.
   *   
   * @param md
   *   The Measurement Handler instance of this Peer.
   * 
   * @return
   *   The connection, or null if the connection was not found.
   */
  public P2ppIPConnection
  getIceConnection( Peer destPeer, MeasurementData md )
  {
    // Locking goes through getConnection(PeerID, Peer), which holds the table lock itself.
    P2pSipLogger logger = P2pSipLogger.getInstance( "P2ppIPConn" );

    md.updateAverage( 0,
                      connectionTable.size() );


    if( destPeer == null )
    {
      throw new NullPointerException( "ConnectionManager.getIceConnection( " +
        "): destination peer is NULL!" );
    }

    PeerID destPeerID = destPeer.getPeerID( );

    if( destPeerID == null )
    {
      throw new NullPointerException(
        "ConnectionManager.getIceConnection(): destPeerID is NULL!" );
    }

    // ICE connections are stored under the destination peer-ID, as set up by createIceConnection
    // and changeKeyOfICEConnection.
    PeerID connKey =  destPeerID;

    P2ppIPConnection conn = getConnection( connKey, destPeer );

    if( conn != null )
    {
      if( logger.checkLevel( ) >= 5)
        logger.debug( "ConnectionManager.getIceConnection( ): The " +
          "connection was found. Remote peer: " +
          conn.getRemotePeerID( ).toString( 2 ) + ", connection key: " +
          conn.getKey() );
    }
    else if( logger.checkLevel( ) >= 5 )
    {
      logger.debug( "ConnectionManager.getIceConnection( ): No connection " +
        "with key " + connKey.toHexString() + " was found. Number of " +
        "connections in connection table: " + connectionTable.size() );
    }

    return( conn );

  } // getIceConnection( )


  /**
   * This method is used to create a connection to the specified destination Peer
   * and to add it to the connection table.
   *
   * @param core
   *    A reference to the P2PP Core.
   *
   * @param destPeer
   *    The destination Peer.
   *
   * @param transport
   *    The transport protocol of the connection.
   *
   * @return A new connection.
   */
  public P2ppIPConnection
  createUnreliableConnection(
    P2ppCore core,
    Peer destPeer,
    String transport
  )
  throws IOException
  {
    if( destPeer == null )
    {
      throw new IllegalArgumentException( "ConnectionManager." +
        "createUnreliableConnection( ): Destination peer is null!" );
    }

    PeerID destPeerID = destPeer.getPeerID( );

    if( destPeerID == null )
    {
      throw new IllegalArgumentException( "ConnectionManager." +
        "createUnreliable Connection( ): Destination peer-ID is null!" );
    }

    P2ppIPConnection conn = null;
    
    // The key is a new PeerID built from destPeerID, so that a later setKey or setRemotePeerID
    // does not share the object with the caller's Peer.
    PeerID connKey = new PeerID( destPeerID );

    if( logger.checkLevel( ) >= 5 )
    {
      logger.debug( "ConnectionManager.getConnection( ): Creating a connection to " +
        "peer '" + destPeerID.toShortHexString() + "'. " +
          "Connection-ID: '" + connKey.toHexString() + "'." );
    }

    if( "simu".equalsIgnoreCase( transport ) )
    {
      conn = new P2ppSimuConnection( core, destPeerID, connKey );
    }
    else if( "udp".equalsIgnoreCase( transport ) )
    {
      conn = new P2ppUDPConnection( core, destPeerID, connKey );
    }
    else
    {
      throw new IllegalArgumentException( "ConnectionManager." +
        "createUnreliableConnection( ): invalid transport: " + transport );
    }

    // put adds to the Vector for this key, so an existing connection to the same Peer is kept
    // beside the new one.
    synchronized( this.connectionTable.getLock() )
    {
      this.connectionTable.put( connKey, conn );
    }

    return( conn );

  } // createUnreliableConnection( )


  /**
   * This method is called to initiate a new ICE connection. A new P2ppICEConnection
   * instance is created and saved into the connection table using the peer-ID of
   * the destination Peer as the key.
   *
   * @param core
   *    A reference to the P2PP Core object.
   *
   * @param destPeer
   *    The destination Peer.
   *
   * @param stunServers
   *   The STUN servers provided to this method.
   *
   * @param turnServer
   *   The IP endpoint of the TURN server.
   *
   * @param isControlling
   *    This flag is used to determine which role to allocate to a peer.
   *
   * @return
   *   A new P2ppICEConnection object.
   *
   */
  public P2ppICEConnection
  createIceConnection(
    P2ppCore core,
    Peer destPeer,
    Vector stunServers,
    IPEndpoint turnServer,
    boolean isControlling
  )
  throws IOException
  {
    logger.enter( "ConnectionManager.createIceConnection( )" );

    if( destPeer == null )
    {
      throw new IllegalArgumentException( "ConnectionManager.createIceConnection( ): " +
        "Destination peer is null!" );
    }

    if( logger.checkLevel() >= 5 )
      logger.debug( "ConnectionManager.createIceConnection( ): target peer: " +
        destPeer.toHexString() );


    PeerID destPeerID = destPeer.getPeerID( );

    if( destPeerID == null )
    {
      throw new IllegalArgumentException( "ConnectionManager.createIceConnection( ): " +
        "Destination peer-ID is null!" );
    }

    PeerID connKey = destPeerID;


    // This check is only used for the log line below. A new ICE connection is added even when one
    // already exists.
    boolean connExists = connectionExists( destPeer );

	P2ppICEConnection conn = new P2ppICEConnection( core, destPeerID, connKey,
                                                    stunServers, turnServer, isControlling );

    synchronized( this.connectionTable.getLock() )
    {
      this.connectionTable.put( connKey, conn );
    }

    if( logger.checkLevel( ) >= 5 )
    {
      logger.debug( "ConnectionManager.createIceConnection( ): Connection " +
                    "with key " + connKey.toHexString() + " was added to " +
                    "the connection table. Connection existed: " + connExists );
    }

    if( logger.checkLevel() >= 6 )
    {
      logger.exit( "P2ppICEConnection.createIceConnection( ): Destination peer: " +
        destPeer.toHexString() );
    }

    return( conn );

  } // createIceConnection( )



  /**
   * Returns true if there is a connection to the remote Peer which does not have
   *   a delayed close ongoing; otherwise, false.
   * @param remotePeer The Peer whose connection is being looked for. If null, false is returned.
   * @return
   *   True if a usable connection to <b>remotePeer</b> exists, or false otherwise.
   */
  public boolean
  connectionExists( Peer remotePeer )
  {
    // Goes through the simulation or real lookup, so the cost depends on the mode.
    P2ppIPConnection conn = getConnection( remotePeer );

    if( conn == null )
    {
      return( false );
    }
    else if( conn.isDelayedCloseOngoing() )
    {
      // A connection which is being closed does not count.
      return( false );
    }

    return( true );

  } // connectionExists( )


  /**
   * This method hashes the connection key into a 20 byte array. This facilitates efficient searching in the hash table.
   * The hashed connection key is returned in the object of the PeerID class.
   *
   * @param ipaddr
   *    The IP address of the remote peer in String form. This parameter may be null.
   * @param port
   *    The destination port of the remote peer.
   * @param transport
   *    The transport protocol of the connection to the remote peer.
   * @return
   *    A 20 byte long hashed connection key.
   *
   */
  protected static PeerID
  createConnectionKey(
    String ipaddr,
    int port,
    String transport
  )
  {
    // A null address gives a key such as ":5060/udp". This is the form openServerPort uses for the
    // local server connection.
    StringBuffer sb = new StringBuffer( (ipaddr != null) ? ipaddr : "" );

    sb.append( ":" );
    sb.append( port );
    sb.append( "/" );
    // The transport is lower-cased so that "TCP" and "tcp" give the same key.
    sb.append( transport.toLowerCase() );

    byte[] hash = new byte[20];

    byte[] input = sb.toString().getBytes();

    // SHA-1 yields 20 bytes, which makes the key the same length as a peer-ID.
    SecureHashAlgorithm.computeMessageDigest( input, input.length, hash );

    return( new PeerID( hash ) );

  }  // createConnectionKey( )



  /**
   * Looks for the local server connection from the connection table.
   *
   * @return
   *    The connection or null if it was not found.
   *
   */
  public P2ppIPConnection
  getLocalServerConnection( )
  {
    // This scans the whole table. It returns null until openServerPort has run.
    synchronized ( this.connectionTable.getLock() )
    {
        Enumeration e = connectionTable.getElements( );

        while( e.hasMoreElements( ) )
        {
            Vector connV = (Vector) e.nextElement( );

            for( int i = 0; i < connV.size( ); i++ )
            {
                P2ppIPConnection conn = (P2ppIPConnection) connV.elementAt(i);

                if( conn.isLocalServerConnection() )
                {
                    return( conn );
                }
            }
        }

        return( null );
    }

  } // getLocalServerConnection( )



  /**
   * Removes the connection which remote peer-ID matches the peer-ID provided as an argument.
   *
   * @param peerID
   *    The peer-ID of the remote peer whose connection should be removed.
   *
   * @return
   *    False, if the connection was not found in the Connection Table or its closing was delayed.
   *
   */
  public boolean
  removeConnection(
    PeerID peerID
  )
  {
    P2pSipLogger logger = P2pSipLogger.getInstance( );

    if( peerID != null && logger.checkLevel( ) >= 5 )
      logger.log( "Entering ConnectionManager.removeConnection(PeerID): Peer-ID: " +
        peerID.toShortHexString(), 5 );


    if( peerID == null )
    {
      logger.warning( "ConnectionManager.removeConnection( ): The Peer-ID provided" +
        " as an argument is NULL!" );

      return( false );
    }

    boolean result = false;

    synchronized ( this.connectionTable.getLock() )
    {
      Enumeration e = connectionTable.getElements( );

      while( e.hasMoreElements( ) )
      {
        Vector connV = (Vector) e.nextElement( );

        // Every connection to the Peer is handled, not just the first one. result reflects only
        // the last one processed.
        for( int i = 0; i < connV.size(); i++ )
        {
          P2ppIPConnection conn = (P2ppIPConnection) connV.elementAt( i );

          if( conn.getRemotePeerID( ) == null )
          {
            if( ! conn.localServerConnection )
            {
              logger.log("ConnectionManager.removeConnection(PeerID): WARNING: " +
                         "conn.remotePeerID is NULL for one of the connections!.", 2 );
            }

            continue;
          }

          if( conn.getRemotePeerID( ).compareTo( peerID ) == 0 )
          {
            try
            {
              // A connection with transactions still using it is not closed here. A close timer is
              // started and the attempt is counted instead.
              if( conn.hasActiveTransactions( ) )
              {
                conn.startCloseTimer( );

                logger.log("ConnectionManager.removeConnection(PeerID): " +
                           "The connection has active transactions using it, " +
                           "so closing will be delayed.", 5 );

                conn.incrementCloseAttempts( );
                result = false;
              }
              else
              {
                logger.log( "ConnectionManager.removeConnection(PeerID): The " +
                  "connection was found and will be closed and removed.", 5 );

                // The exception handler keeps one failing connection from stopping the scan of the
                // rest.
                conn.close( false, true, false, false );

                result = true;
              }
            }
            catch( Exception exp )
            {
              logger.log( "ConnectionManager.removeConnection(PeerID): " +
                "ERROR: An exception was caught: " + exp.toString(), 1 );

              exp.printStackTrace();
              result = false;
            }
          }

        } // for( i )
      } // while( elements )

      return( result );

    } // synchronized

  } // removeConnection( )




  /**
   * Opens the server port and creates the 'local server connection' for the given
   * transport, unless a connection with the same key already exists in the
   * connection table. If broadcast BP discovery is enabled, the broadcast UDP port
   * is opened as well.
   * 
   * @param core
   *   A reference to the P2PP Core object.
   * @param port
   *   The port number on which the server should be opened.
   * @param transport
   *   The transport protocol that should be used for this connection.
   *
   * @exception IOException
   *   Thrown when opening the port fails.
   *   
   */
  public void
  openServerPort(
    P2ppCore core,
    int port,
    String transport
  )
  throws IOException
  {
    // The simulation transport gets no incoming queue. addToIncomingMessageQueue would then fail
    // on a null queue, and getMessageQueueSize returns -1.
    if( ! transport.equalsIgnoreCase( "simu" ) )
    {
      incomingMessagesQueue = new BagOfTasks( 1, core, core.getMeasurementData(), "cm" );
    }


    PeerID key = createConnectionKey( (String) null,
                                      port, transport );

    // The port is recorded even when a server connection with this key already exists, in which
    // case no new one is created.
    this.localServerPort = port;

    logger.log( "Entering method ConnectionManager.openServerPort( ): key = '"
      + key + "', port: " + port, 4 );

    synchronized( this.connectionTable.getLock() )
    {

      /* Create the local server connection. Only create a connection
         if there is no connection with the same key already in the
         connection table. */
      if( this.connectionTable.get( key ) == null )
      {
        // An unsupported transport is only rejected when the key is not yet in the table.
        if( "tcp".equalsIgnoreCase( transport ) )
        {
          P2ppTCPConnection psc = new P2ppTCPConnection( core, port );
          connectionTable.put( key, psc );
        }
        else if( "udp".equalsIgnoreCase( transport ) )
        {
          P2ppUDPConnection psc = new P2ppUDPConnection( core, port );
          connectionTable.put( key, psc );
        }
        else if( "stun".equalsIgnoreCase( transport ) )
        {
          P2ppTURNServerConnection psc = new P2ppTURNServerConnection( core, port );
          connectionTable.put( key, psc );
        }
        else if( "simu".equalsIgnoreCase( transport ) )
        {
          P2ppSimuConnection psc = new P2ppSimuConnection( core, port );
          connectionTable.put( key, psc );
        }
        else
        {
          throw new RuntimeException( "ConnectionManager.openServerPort( ): " +
                                      "WARNING: Unsupported transport " + transport );
        }
      }
    }

    // The broadcast socket is kept outside the connection table, so keep-alives and
    // closeAllConnections do not reach it.
    if( core.getConfigData().getBooleanProperty( "broadcastBPDiscovery" ) )
    {
      int bcPort = core.getConfigData().getIntProperty( "broadcastPort" );
      this.broadcastSocket = new P2ppUDPConnection( core, bcPort );

      logger.info( "ConnectionManager.openServerPort( ): The broadcast UDP port was " +
        "opened. Port: " + bcPort );
    }

    logger.log( "Exiting method ConnectionManager.openServerPort( )", 5 );

  } // openServerPort( )



  /**
   * Removes the connection from the Hashtable and puts it back with a new key which is
   * equal to the remote peer-ID.
   *
   * @param oldPeer
   *    The old 'temporary ICE Peer' which is to be removed.
   * @param newPeer
   *    The new 'real ICE Peer', whose Peer-ID should be used as the connection key.
   * @return
   *    False, if the connection was not found from the connection table.
   *
   */
  public boolean
  changeKeyOfICEConnection(
    Peer oldPeer,
    Peer newPeer
  )
  {
    PeerID connKey = oldPeer.getPeerID( );
    Vector connV = null;

    synchronized( this.connectionTable.getLock() )
    {
      // Removing the old key and adding the new one inside one lock keeps any lookup from seeing
      // the connection under neither key.
      connV = this.connectionTable.remove( connKey );

      if( connV == null )
      {
        logger.warning( "ConnectionManager.changeRemotePeerOfICEConnection( " +
          "): Could not find the specified peer from the connection table!" );

        return( false );
      }


      PeerID newConnKey = new PeerID( newPeer.getPeerID( ) );

      for( int i = 0; i < connV.size(); i++ )
      {
        P2ppIPConnection conn = (P2ppIPConnection) connV.elementAt( i );

        // The remote peer-ID and the key are changed together, so that lookups by key and scans by
        // remote peer-ID agree.
        conn.setRemotePeerID( newConnKey ); // The remotePeerID field must be changed at the same time.
        conn.setKey( newConnKey ); // This method changes the connection key.

        this.connectionTable.put( newConnKey, conn );

        if( logger.checkLevel( ) >= 6 )
          logger.dev( "ConnectionManager.changeKeyOfICEConnection( ): Changing " +
            "the key from " + oldPeer.getPeerID().toShortHexString() + " to " +
            newPeer.getPeerID().toShortHexString() );

      } // for( i )

      return( true );

    } // synchronized

  } // changeKeyOfICEConnection( )



  /**
   * Unregisters the specified connection from the connection table.
   * 
   * @param connection
   *   The connection to be unregistered.
   */
  protected void
  unregisterConnection( P2ppIPConnection connection )
  {
    this.connectionTable.unregisterConnection( connection );
  }


  /**
  * Closes all connections.
  *
  * @exception IOException
  *     Thrown when closing any of the connections in the connection
  *     table fails.
  *
  */
  public void
  closeAllConnections( )
  throws IOException
  {
    // The flag is set before closing, so code run during the close can see through isShuttingDown
    // that a shutdown is in progress.
    shuttingDown = true;

    connectionTable.closeAllConnections( true );
  }



  /**
  * Crashes all connections. This method is called to simulate a Peer failure, so all open transactions
  * are cancelled before the connections are closed.
  *
  * @exception IOException
  *     Thrown when closing any of the connections in the connection
  *     table fails.
  *
  */
  public void crashAllConnections( ) throws IOException
  {
    shuttingDown = true;

    // Transactions are cancelled first, so that close(false) does not wait for them as a normal
    // close would.
    connectionTable.cancelTransactionsOnAllConnections();

    connectionTable.closeAllConnections( false );
  }

  /**
   * Returns a Vector containing the remote peers to which this Peer currently
   * has a connection.
   */
  public Vector
  getAllRemotePeers( )
  {
    return( connectionTable.getAllRemotePeers( ) );

  } // getAllRemotePeers( )


  /**
   * Prints out the contents of the connection table.
   */
  public void
  printConnectionTable( )
  {
    connectionTable.print( );
  }


  /**
   * Adds the specified task to the incoming requests queue.
   *
   * @param task
   *   The message to be added to the queue.
   */
  public void
  addToIncomingMessageQueue( P2ppReceiveTask task )
  {
    // This locks the queue object itself, the same lock printMessageTypesInQueue uses. It fails if
    // openServerPort has not created the queue.
    synchronized( this.incomingMessagesQueue )
    {
      this.incomingMessagesQueue.put( task );

      if( incomingMessagesQueue.size() > 100 )
      {
        logger.warning( "ConnectionManager.addToIncomingMessageQueue( ): " +
          "queue size larger than 100: " + incomingMessagesQueue.size() );
      }
    }
  }


  /**
   * Adds the specified connection to the connection table using the specified key.
   *
   * @param key
   *   The key under which the connection is stored, in most cases the 'binary'
   *   peer ID of the remote Peer.
   *
   * @param conn
   *   The connection thread.
   */
  public void
  addToConnectionTable(
    PeerID key,
    P2ppIPConnection conn )
  {
    synchronized( this.connectionTable.getLock() )
    {
      this.connectionTable.put( key, conn );
    }
  }


  /**
   * Returns the broadcast connection, or null if the broadcast P2PP discovery feature has not
   * been enabled.
   */
  public P2ppIPConnection
  getBroadcastConnection()
  {
    return( this.broadcastSocket );
  }


  /**
   * Returns the local server port number.
   */
  public int
  getLocalServerPort()
  {
    return( this.localServerPort );
  }

  /**
   * Returns the amount of connections in the connection table, including P2ppTURNServerConnection objects
   */
  public int
  getConnTableSize()
  {
    return( this.connectionTable.size() );
  }


  /**
   * Returns the size of the incoming message queue, or -1 if it has not been initialized.
   */
  public int getMessageQueueSize()
  {
    if( incomingMessagesQueue == null )
    {
      // CAUTION: Magic value.
      return( -1 );
    }
    else
    {
      return( this.incomingMessagesQueue.size() );
    }
  }


  /**
   * Returns the <code>shuttingDown</code> flag.
   */
  public boolean
  isShuttingDown()
  {
    return( this.shuttingDown );
  }



  /**
   * Prints the message types of the requests in the bag-of-tasks queue. This is useful for debugging bottlenecks
   * in the queue. This method instantly returns if the queue has not been initialized.
   */
  public void
  printMessageTypesInQueue()
  {
    if( this.incomingMessagesQueue == null )
    {
      logger.logToConsole( "ConnectionManager.printMessageTypesInQueue( ): The queue is null.", 3 );
      return;
    }

    synchronized( this.incomingMessagesQueue )
    {
      LinkedList list = this.incomingMessagesQueue.getList();
      LinkedListItr iter = list.first();

      // Sized to 33 so that request types 0 to 32 can be counted directly by index.
      int[] msgCounts = new int[ 33 ];

      while( ! iter.isPastEnd() )
      {
        P2ppReceiveTask task = (P2ppReceiveTask) iter.retrieve();

        int reqType = task.getMessage().commonHeader.requestType();
        msgCounts[ reqType ] ++;

        iter.advance();
      }

      logger.logToConsole( "ConnectionManager.printMessageTypesInQueue( ): " + this.incomingMessagesQueue.size() +
          " messages in queue.", 3 );

      for( int i = 0; i < msgCounts.length; i++ )
      {
        logger.logToConsole( P2ppUtils.getMessageName( i ) + ": " + msgCounts[ i ], 3 );
      }
    } // synchronized( incomingMessagesQueue )

  } // printMessageTypesInQueue()


  /**
   * Cancels the <code>sendKeepAlivesTimer</code> if it has been set.
   */
  public void stopSendKeepAlivesTimer( )
  {
    if( sendKeepAlivesTimer != null )
    {
      sendKeepAlivesTimer.cancel( );
    }
  } // stopSendKeepAlivesTimer( )


  /**
   * Schedules the 'send keepalives' timer. When it fires, keep-alives are sent
   * over the connection table and the timer is scheduled again.
   */
  void sendKeepAlivesTimer( )
  {
    // A one-shot task that reschedules itself through this method after each run. The field is
    // replaced each time, so stopSendKeepAlivesTimer cancels only the most recently scheduled
    // task.
    this.sendKeepAlivesTimer = new MyTimerTask( )
    {
      public void
      run( )
      {
        try
        {
          logger.debug( "ConnectionManager.sendKeepAlivesTimer(): The 'send "
                        + "keepalives' timer fired." );

          connectionTable.sendKeepAlives( keepaliveInterval );
        }
        catch( Exception e )
        {
          logger.error( "ConnectionManager.sendKeepAlivesTimer( ): An "
                        + "Exception was caught: " + e );
          e.printStackTrace( );
        }

        // The task is rescheduled even when sending fails, so keep-alives continue after errors.
        sendKeepAlivesTimer( );
      }
    };

    try
    {
      // A new MyTimer is created for each scheduling.
      MyTimer timer = new MyTimer( );
      timer.schedule( this.sendKeepAlivesTimer, this.keepaliveInterval );

      logger.debug( "ConnectionManager.sendKeepAlivesTimer( ): The 'send "
                    + "keepalives' timer was started." );
    }
    catch( Exception e )
    {
      logger.error( "ConnectionManager.sendKeepAlivesTimer( ): An exception "
                    + "was caught: " + e.toString( ) );
      e.printStackTrace( );
    }
  } // sendKeepAlivesTimer( )

} // class ConnectionManager
