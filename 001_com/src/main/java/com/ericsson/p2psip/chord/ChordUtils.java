package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.Scheduler;
import com.ericsson.p2psip.hip.HostIdentityTag;
import com.ericsson.p2psip.hip.Hip;
import com.ericsson.p2psip.crawler.NetworkConfig;
import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.ice.PendingEntry;
import com.ericsson.p2psip.ice.PeerPort;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.ConnectInfo;
import com.ericsson.p2psip.message.NeighborTable;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.RequestOptions;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.message.UnhashedId;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

public class ChordUtils 
{

  /** The constructor of the class is made private so that no instances of this class can be created. */
  private ChordUtils()
  {    // NOP
  }


  /**
   * Creates a PeerInfo object that contains all the info of the local peer.
   * @param ctx The ChordContext instance.
   * @return The local peer info as a PeerInfo object.
   */
  public static PeerInfo createLocalPeerInfo( ChordContext ctx )
  {
    ChordData data = ctx.getChord();
    return createPeerInfo( data.getNodeId( ), data.getConfig( ) );
  }


  /**
   * Creates a PeerInfo object based on the given Peer instance.
   * @param peer The Peer instance.
   * @param config The ConfigData instance.
   * @return The Peer's info as a PeerInfo object.
   */
  public static PeerInfo createPeerInfo( Peer peer, ConfigData config )
  {
    PeerInfo  peerInfo;
    IPEndpoint endpoint;
    
    peerInfo = new PeerInfo( 0, peer.getPeerId( ).getBitLength( ),
                             peer.getPeerId( ).getBytes( ), (short)peer.getPeerId( ).getBitLength( ) );

    // Add the address info only if TCP is used
    if ( config.usesTcp( ) ) {
      endpoint = ChordUtils.resolveRelayAddress( peer, config );
      peerInfo.addAddressInfo( IceUtils.createAddressInfoFromBytes( IPEndpoint.addressToBytes( endpoint.getAddress( ) ), endpoint.getPort( ),
                                                                    endpoint.getVersion( ), endpoint.getLabel( ) ) );
    }
    // When unhashed IDs are enabled, the peer's unhashed ID is attached as the resource;
    // getTargetPeerId later reads the resource from the second PeerInfo.
    if ( config.getBooleanProperty( "useUnhashedIdInPeerIds" ) ) {
      byte[] bytes = peer.getUnhashedId( ).getBytes( );
      peerInfo.setResource( new UnhashedId( 1, bytes.length, bytes ) );
    }
    return peerInfo;
  }


  /**
   * Returns the endpoint to be put into the PeerInfo.
   * If HIP is in use, the configured HIP relay IP is combined with the peer's
   * port and label; otherwise the peer's own endpoint is returned.
   * @param peer The peer for which the endpoint to be put into the PeerInfo is resolved.
   * @param config The configuration data instance.
   * @return The endpoint to be put into the PeerInfo.
   */
  public static IPEndpoint resolveRelayAddress( Peer peer, ConfigData config )
  {
    int port;
    String ipToPut = "";
    int addrPri = -1;
    
    // With HIP the advertised address is the configured relay IP, combined with the peer's own
    // port and label, so remote peers reach this node through the relay.
    if ( config.getBooleanProperty( "useHIP" ) ) {
      port = peer.getEndpoint( ).getPort( );
      ipToPut = config.getProperty( "hipRelayIP" );
      IPEndpoint.detectVersion( ipToPut );
      return new IPEndpoint( ipToPut, port, peer.getEndpoint( ).getLabel( ) );
    }
    else {
      return peer.getEndpoint( );
    }
  }


  /**
   * Describe action. This method is used in log messages. 
   * @param action The action whose human readable description is needed.
   * @return The description as a string. 
   */
  public static String describeAction( int action )
  {
    String  str = "";
    
    switch ( action ) {
      case 1:
        str = "stabilize()";
        break;
      case 2:
        str = "check_predecessor()";
        break;
      case 3:
        str = "fix_fingers()";
        break;
      case 4:
        str = "leave";
        break;
      case 5:
        str = "remove object";
        break;
      case 12:
        str = "do self-lookup";
        break;
      case 13:
        str = "poll DNS timeout";
        break;
      default:
        str = "UNKNOWN";
        break;
    }
    return str;
  }


  /**
   * Returns the sender/source Peer of the message.
   * @param message The P2ppMessage whose content is analyzed.
   * @param ctx The ChordContext instance.
   * @return The Peer of the PeerInfo object in position zero in the TLV attributes contained in the message.
   *         For datagram transports, the matching routing table entry is returned if one exists.
   */
  public static Peer getSender( P2ppMessage message, ChordContext ctx )
  {
    Peer        peer;
    Peer        knownPeer;
    PeerID      id;
    Vector      attrs = message.attributes;

    if ( attrs == null || attrs.isEmpty( ) ) {
      Log.createDefault( ).logMessage( "ChordUtils.getSender( ): WARNING: The "
                                       + P2ppUtils.getMessageName( message.header.getMessageType( ) )
                                       + " " + message.getType() + " does not contain any Peer-Infos!", 2 );
      return null;
    }

    // Get the PeerInfo and convert it to a Peer instance
    peer = (( PeerInfo ) attrs.firstElement( )).toPeerRecord( );

    // For datagram transports, use the routing table's entry so that the sender's IP address is known
    if ( ctx.getConfig( ).usesDatagramTransport( ) ) {
      id = peer.getPeerId();
      knownPeer = ctx.getChord( ).getRoutingTables( ).getPeer( id );
      if ( knownPeer != null ) {
        peer = knownPeer;
      }
      else {
        ctx.getLog( ).debug( "ChordUtils.getSender( ): Could not find the sender from the routing table, so cannot fill the sender's IP address. Message: " + message.getMethodName( ) + " " + message.getType( ) );
      }
    }
    return peer;
  }


  /**
   * Returns the Peer ID associated with the sender/source Peer of the message. This method is used to simply
   * find out the ID of the remote peer, whereas the method <tt>getSender( )</tt> should be used when the
   * IP address associated with the peer is also desired.
   * @param message The P2ppMessage whose content is analyzed.
   * @return The Peer ID of the PeerInfo object in position zero in the TLV attributes contained in the message.
   */
  public static PeerID getSenderPeerId( P2ppMessage message )
  {
    Vector      attrs = message.attributes;

    if ( attrs == null || attrs.isEmpty( ) ) {
      Log.createDefault( ).logMessage( "ChordUtils.getSendersPeerID( ): WARNING: The "
                                       + P2ppUtils.getMessageName( message.header.getMessageType( ) )
                                       + " " + message.getType() + " does not contain"
                                       + " any Peer-Infos!", 2 );
      return null;
    }

    // Get the PeerInfo and convert it to a Peer instance
    return (( PeerInfo ) attrs.firstElement( )).toPeerRecord( ).getPeerId( );
  }


  /**
   * Returns the IP address of the sender Peer of the message.
   * @param message The message whose sender's IP address is extracted.
   * @param ctx The ChordContext instance.
   * @return The IP address of the sender.
   */
  public static String getSenderIp( P2ppMessage message, ChordContext ctx )
  {
    Peer        fullPeer;
    // Returns an empty string when the sender or its endpoint is unknown, never null.
    String      ip = "";

    fullPeer = getSender( message, ctx );
    if ( fullPeer != null ) {
      IPEndpoint  endpoint;

      endpoint= fullPeer.getEndpoint( );
      if( endpoint != null )
      {
        ip = endpoint.toHostPortString( );
      }
    }
    return ip;
  }


  /**
   * Adds the peers in the predecessor table to the Hint of the message.
   * @param ctx  The ChordContext instance.
   * @param message  The message where the predecessor table is added.
   * @param peer  The Peer instance whose predecessors are queried from the routing table.
   */
  public static void addPredecessors( ChordContext ctx, P2ppMessage message, Peer peer )
  {
    Vector  peers, peerInfos;
    Log     log = Log.createDefault( );

    peers = ctx.getChord( ).getRoutingTables( ).getPredecessors( peer, ctx );
    log.logMessage( "ChordUtils.addPredecessorTableToResponse( ): Size of predecessor table: "
                    + peers.size( ), 5 );
    peerInfos = wrapPeers( peers, ctx );
    message.hints.addElement( new NeighborTable( 0, peerInfos ) );

    if ( message.isResponse( ) )
      log.logMessage( "ChordUtils.addPredecessorTableToMessage( ): " + peerInfos.size( )
                      + " predecessors were added to a " + P2ppUtils.getMessageName( message.header.getMessageType( ) )
                      + " response.", 5 );
    else
      log.logMessage( "ChordUtils.addPredecessorTableToMessage( ): " + peerInfos.size( )
                      + " predecessors were added to a " + P2ppUtils.getMessageName( message.header.getMessageType( ) )
                      + " request.", 5 );
  }


  /**
   * Adds the PeerInfo of the predecessor from the routing table to the Hint of the message.
   * @param ctx The ChordContext instance.
   * @param message The message where the PeerInfo is added.
   */
  public static void addPredecessorToMessage( ChordContext ctx, P2ppMessage message )
  {
    Peer            peer;

    // A null predecessor is passed straight to the PeerInfo constructor.
    peer = ctx.getChord( ).getRoutingTables( ).getPredecessor( );
    PeerInfo  peerInfo = new PeerInfo( peer, ctx.getConfig( ) );
    Vector vec = new Vector( );
    vec.addElement( peerInfo );
    NeighborTable hint = new NeighborTable( 0, vec );
    message.hints.addElement( hint );
  }


  /**
   * The method <code>wrapPeers( )</code> creates PeerInfo objects and
   * wraps the Peer instances into them.
   * @param peers The vector containing the Peers.
   * @param ctx The ChordContext instance.
   * @return The vector containing the PeerInfo's.
   */
  public static Vector wrapPeers( Vector peers, ChordContext ctx )
  {
    int         i;
    Peer        peer;
    Vector      infos = new Vector( );

    for ( i=0; i<peers.size( ); i++ ) {
      peer = ( Peer ) peers.elementAt( i );
      // Null peers are dropped, so the result can be shorter than the input and indexes need not
      // match.
      if ( peer != null )
        infos.addElement( new PeerInfo( peer, ctx.getConfig( ) ) );
    }
    return infos;
  }


  /**
   * The method <code>extractPeers( )</code> converts the vector containing PeerInfo
   * instances into another vector containing Peer instances.
   * @param peerInfos The vector containing PeerInfo 's.
   * @return The vector containing Peer instances.
   */
  public static Vector extractPeers( Vector peerInfos )
  {
    Vector      peers;

    // A null vector is rejected, but null elements are skipped, so the output may be shorter than
    // the input.
    if ( peerInfos == null )
      throw new IllegalArgumentException( "ChordUtils.corvertPeerInfoTableToPeers( ):"
                                          + " A null Vector provided as an argument!" );
    peers = new Vector( peerInfos.size( ) );
    for ( int i=0; i<peerInfos.size( ); i++  ) {
      PeerInfo    peerInfo = ( PeerInfo ) peerInfos.elementAt( i );
      if ( peerInfo != null )
        peers.addElement( peerInfo.toPeerRecord( ) );
    }
    return peers;
  }


  /**
   * Returns the index of the indicated peer within the Vector holding the peers.
   * @param peer  The Peer whose index in the Vector is queried.
   * @param peers The Vector holding the Peers.
   * @return The index of the peer. Return -1 in case this peer does not exist
   *         in the vector itself.
   */
  public static int indexOfPeer( Peer peer, Vector peers )
  {
    int         i, index;

    index = -1;
    for ( i=0; i<peers.size( ); i++  ) {
      // The first element equal to the peer under compareTo is returned; a null element in the
      // vector throws, unlike containsPeer, which skips nulls.
      if ( (( Peer) peers.elementAt( i ) ).compareTo( peer ) == 0 ) {
        index = i;
        break;
      }
    }
    return index;
  }


  /**
   * Returns the first peer within the appropriate range, starting from the given
   * index (or the end, if the index is negative) and iterating until the start of the vector.
   * @param peers The vector containing Peers.
   * @param lowerLimit  The lower limit of the scope.
   * @param upperLimit  The node beyond the upper limit of the scope.
   * @param iterStart Index where the search should start.
   * @return  The peer found within the range. Returns null if the
   *          peer could not be found.
   */
  public static Peer getFirstPeerBetween( Vector peers, Peer lowerLimit,
                                                 Peer upperLimit,
                                                 int iterStart )
  {
    int         i;
    Peer        peer, peerFound;
    PeerID      lower, upper;
    Log         log;

    lower = lowerLimit.getPeerId( );
    upper = upperLimit.getPeerId( );
    peerFound = null;
    // A negative start index means searching from the last element; the search runs toward index 0
    // and returns the first peer whose ID is within range of the limits.
    if ( iterStart < 0 )
      iterStart = peers.size() - 1;
    for ( i=iterStart; i>=0; i-- ) {
      peer = ( Peer ) peers.elementAt( i );
      if ( peer.getPeerId( ).isWithinRange( lower, upper ) ) {
        peerFound = peer;    // match found
        log = Log.createDefault( );
        log.logMessage( "ChordUtils.getFirstPeerBetween( ): Returning peer at position "
                        + i + ".", 5 );
        break;
      }
    }
    return peerFound;
  }


  /**
   * Adds the peers in the successor table to the Hint of the message.
   * @param ctx  The ChordContext instance.
   * @param message The message where the successor table is added.
   */
  public static void addSuccessors( ChordContext ctx, P2ppMessage message )
  {
    Vector  peers, peerInfos;
    Log     log;

    peers = ctx.getChord( ).getRoutingTables( ).getSuccessors( ctx );

    log = Log.createDefault( );
    log.logMessage( "ChordUtils.addSuccessorTableToMessage(): Size of successor table: "
                    + peers.size( ), 5 );

    peerInfos = wrapPeers( peers, ctx );
    message.hints.addElement( new NeighborTable( 0, peerInfos ) );

    if ( message.isResponse( ) )
      log.logMessage( "ChordUtils.addSuccessorTableToMessage( ): " + peerInfos.size( )
                      + " successors were added to a " + P2ppUtils.getMessageName( message.header.getMessageType( ) )
                      + " response.", 5 );
    else
      log.logMessage( "ChordUtils.addSuccessorTableToMessage( ): " + peerInfos.size( )
                      + " successors were added to a " + P2ppUtils.getMessageName( message.header.getMessageType( ) )
                      + " request.", 5 );
  }


  /**
   * Creates the response to a received request. The generated response
   * includes a PeerInfo with the local peer info.
   * @param message   The Message that was received
   * @param pingType  The type value of the response.
   * @param ctx The ChordContext instance.
   * @return  The P2ppMessage that reflects the semantics of the input param message
   */
  public static P2ppMessage createResponse( P2ppMessage message, int pingType,
                                               ChordContext ctx )
  {
    P2ppMessage result;

    result = ChordUtils.createResponse( message, pingType, ctx.getChord( ).getNodeId( ),
                                        ctx.getConfig( ), true );
    return result;
  }


  /**
   * Creates the response to a received request. The generated
   * response includes the locally passed Peer info.
   * @param message   The Message that was received.
   * @param pingType  The type value of the response.
   * @param localPeer The Peer instance holding the local peer's info.
   * @param config The ConfigData instance.
   * @return  The P2ppMessage that reflects the semantics of the input param message
   */
  public static P2ppMessage createResponse( P2ppMessage message, int pingType,
                                               Peer localPeer, ConfigData config )
  {
    return ChordUtils.createResponse( message, pingType, localPeer, config, true );
  }


  /**
   * Creates the response to a received request. The generated
   * response includes the locally passed Peer info.
   * @param message       The Message that was received.
   * @param pingType      The type value of the response.
   * @param localPeer     The Peer instance holding the local peer's info.
   * @param config        The ConfigData instance.
   * @param containsInfo  The flag passed on to the response message.
   *
   * @return  The P2ppMessage that reflects the semantics of the input param message.
   */
  public static P2ppMessage createResponse( P2ppMessage message, int pingType,
                                               Peer localPeer, ConfigData config,
                                               boolean containsInfo )
  {
    short       msgType;
    P2ppMessage result;
    PeerInfo    peerInfo;
    Log         log = Log.createDefault( );

    msgType = message.header.getMessageType( );
    log.logMessage( "ChordUtils.createResponse( ): Generating a response to a " +
                    P2ppUtils.getMessageName( msgType ) + " request.", 6 );
    // The response repeats the request's message type so the receiver can match it; the header
    // timestamp is cleared while the request's origination time is carried over for latency
    // measurement.
    result = new P2ppMessage( 2, containsInfo, msgType, pingType );
    result.header.setTimestamp( 0L );

    // Add the local peer info
    peerInfo = createPeerInfo( localPeer, config );
    result.attributes.addElement( peerInfo );
    // Copy origination time
    result.setTimestamp( message.getTimestamp( ) );
    // The discardable flag is only propagated when set, so a response to a non-discardable request
    // is never discardable.
    if ( message.isDiscardable( ) ) {
      result.setDiscardable( true );
    }
    return result;
  }


  /**
   * Hands the received response to the scheduler and records the elapsed time
   * since the timestamp of the message.
   *
   * @param message   The Message that was received.
   * @param ctx The ChordContext instance.
   */
  public static void recordResponseLatency( P2ppMessage message, ChordContext ctx )
  {
    ChordData    data = ctx.getChord( );

    // The request is completed with the scheduler before the latency is recorded, so the elapsed
    // time includes this bookkeeping.
    data.getScheduler( ).completeRequest( message, ctx.getDescription( ) );
    long timeNow = TimerFacade.currentTime( );
    long elapsed = timeNow - message.getTimestamp( );
    NetworkConfig netConf = ctx.getNetworkConfig( );
    netConf.recordLatency( ( int ) elapsed, message.header.getMethodName( ), message.header.getMessageType( ) );
  }


  /**
   * Records the elapsed time since the timestamp of the message.
   * @param message   The Message that was received.
   * @param networkConfig The statistics instance used to record the time.
   */
  public static void recordLatency( P2ppMessage message, NetworkConfig networkConfig )
  {
    long timeNow = TimerFacade.currentTime( );
    long elapsed = timeNow - message.getTimestamp( );
    networkConfig.recordLatency( ( int ) elapsed, message.header.getMethodName( ), message.header.getMessageType( ) );
  }


  /**
   * Records the elapsed time since the timestamp of the message using the
   * statistics instance of the context.
   * @param message The Message that was received.
   * @param ctx The ChordContext instance.
   */
  public static void recordLatency( P2ppMessage message, ChordContext ctx )
  {
    ChordUtils.recordLatency( message, ctx.getNetworkConfig( ) );
  }


  /**
   * Records the elapsed time since the last timestamp, or since the start time
   * if there is no last timestamp.
   * @param data The ChordData instance.
   */
  public static void recordElapsedTime( ChordData data )
  {
    long timeNow = TimerFacade.currentTime( );
    long elapsed;
    long origin = data.getLastTimestamp( );

    // A negative last timestamp means none was recorded; the interval is then measured from the
    // start time instead.
    if ( origin >= 0 ) {
      elapsed = timeNow - origin;
    }
    else {
      // No previous timestamp; measure from the start time
      origin = data.getStartTime( );
      elapsed = timeNow - origin;
    }
    data.getNetworkConfig( ).recordElapsed( ( int ) elapsed );
  }


  public static P2ppMessage createAttachMessage( ChordContext ctx, Peer target,
                                                    int connectRes )
  {
    P2ppMessage   msg;
    PeerInfo      info;

    // Create the request message
    msg = new P2ppMessage( 0, true, 15 );

    // Put the SenderPeerInfo and TargetPeerInfo to the message as the first and second block.
    info = createLocalPeerInfo( ctx );
    msg.attributes.addElement( info );
    info = new PeerInfo( target, ctx.getConfig( ) );
    msg.attributes.addElement( info );

    msg.setExtension( new ConnectInfo( 1, connectRes ) );
    return msg;
  }


  public static void fillIpFromConnection( ChordContext ctx, Peer target )
  {
    P2ppIPConnection  conn;
    IPEndpoint        endpoint;
    Log               log;

    log = ctx.getLog( );
    conn = ctx.getConnectionManager( ).getConnection( target );
    if( conn == null) {
      // Missing connections and endpoints are expected under the simulated transport, so the
      // warnings are only logged for real transports.
      if ( !ctx.getConfig( ).isSimuTransport( ) ) {
        log.warning( "ChordUtils.getIPOfExistingConn( ):"
                     + " Could not find a connection to target peer "
                     + target.toHexString( ) );
      }
      return;
    }

    endpoint = conn.getNetworkIO( ).getRemoteEndpoint( );
    if( endpoint == null ) {
      if ( !ctx.getConfig( ).isSimuTransport( ) ) {
        String  str;

        str = "ChordUtils.getIPOfExistConn( ): The IP from SocketIO: empty."
                     + " Dest peer: "
                     + target.getPeerId( ).toHexString( ) + ". Not sending"
                     + " Connect";
        ctx.getLog( ).warning( str );
      }
      return;
    }
    target.setEndpoint( endpoint );
  }

  private static void storeOrSendConnect( ChordContext ctx, Peer target,
                                          int connectRes, String loc )
  {
    SendResult        result;
    Log               log;
    PendingEntry      pendingEntry;

    log = ctx.getLog( );
    if( log.getLevel( ) >= 4 ) {
      ctx.getLog( ).info( "ChordUtils.storeOrSendConnect( ): Not sending an Attach,"
                          + " but a Connect since a connection to the target peer"
                          + " already exists. Peer: " + target.getPeerId( ).toHexString( ) );
    }

    // If IP address is empty, fill it from the connection
    if( target.getEndpoint( ) == null ) {
      fillIpFromConnection( ctx, target );
    }

    pendingEntry = ctx.getIceUtils( ).getPendingAttachTable( ).
                   getPendingEntry( target.getPeerId( ) );
    // While an entry is pending, a second Connect is never sent: pending method 0 buffers it as an
    // attachment to be sent later, any other method drops it.
    if( pendingEntry != null ) {
      // Ongoing negotiation with that peer: buffer the Connect or drop it
      if( pendingEntry.getPendingMethod( ) == 0 ) {
        log.info( "ChordUtils.storeOrSendConnect( ): The Connect will be"
                  + " buffered since there is an ICE negotiation ongoing"
                  + " with the peer." );
        pendingEntry.addAttachment( new PeerPort( target, connectRes ) );
      }
      else {
        log.warning( "ChordUtils.storeOrSendConnect( ): The Connect will be"
                     + " neither sent nor buffered." );
      }
      return;
    }
    log.debug( "ChordUtils.storeOrSendConnect( ): Sending a Connect." );
    result = sendConnectRequest( ctx, target, loc, connectRes );
    // The new pending entry stores the transaction ID so later Connects for the same peer are
    // buffered instead of duplicated.
    pendingEntry = new PendingEntry( target, null, connectRes,
                                     result.getTransactionId( ),
                                     0,
                                     1,
                                     ctx.getChord( ).getState( ) );
    ctx.getIceUtils( ).getPendingAttachTable( ).add( pendingEntry );

  }

  public static void connectToPeer( ChordContext ctx, Peer target,
                                       String loc, int connectRes )
  {
    IceUtils          lookupService;
    SendResult        result;
    ConfigData        config;
    PendingEntry      pendingEntry;

    config = ctx.getConfig( );
    lookupService = ctx.getChord( ).getLookupService( );
    // Datagram transports need an existing connection or a running ICE negotiation before a
    // Connect can be sent; without either, an Attach is sent toward the peer responsible for the
    // target's ID first.
    if( config.usesDatagramTransport( ) ) {
      // With an existing connection or a pending entry for the target peer,
      // a Connect is stored or sent; otherwise an Attach is sent.
      if ( ctx.getConnectionManager( ).hasConnection( target ) ||
           lookupService.getPendingAttachTable( ).
           getPendingEntry( target.getPeerId( ) ) != null ) {
        ChordUtils.storeOrSendConnect( ctx, target, connectRes, loc );
      }
      else {
        lookupService.attach( ctx, target,
                              ctx.getChord( ).getRoutingTables( ).
                              findRemotePeerResponsibleFor( target.getPeerId( ),
                                                            ctx,
                                                            25 ),
                              false, connectRes );
      }
    }
    else {
      // Stream transports send the Connect directly and record a pending entry so the response can
      // be matched by transaction ID.
      result = ChordUtils.sendConnectRequest( ctx, target, loc, connectRes );
      pendingEntry = new PendingEntry( target, null, connectRes,
                                       result.getTransactionId( ),
                                       0,
                                       1,
                                       ctx.getChord( ).getState( ) );
      ctx.getIceUtils( ).getPendingAttachTable( ).add( pendingEntry );
    }
  }

  /**
   * Sends a Connect request to the target Peer using the corresponding
   * scheduler object.
   * @param ctx The ChordContext instance.
   * @param target The Peer instance holding the target peer's data.
   * @param loc Location of the peer. Used in status messsages.
   * @param connectRes The value for the Connect Code Field.
   * @return The SendResult that contains the status of the Request sending.
   */
  public static SendResult sendConnectRequest( ChordContext ctx,
                                                  Peer target,
                                                  String loc,
                                                  int connectRes )
  {
    String       str;
    P2ppMessage   msg;
    SendResult    result = null;
    ChordData     data;
    Log           log;

    data = ctx.getChord( );

    if ( ctx.getConfig( ).getBooleanProperty( "useHIP" ) ) {
      // Register the target's HIT and endpoint at the HIP resolver
      HostIdentityTag     remoteHit;
      Hip                 hip;

      // The HIT is taken from the peer ID before the null checks below run, so a null peer ID
      // fails here with a plain NullPointerException rather than the descriptive one.
      remoteHit = target.getPeerId( ).toPacketData( );
      if ( target.getPeerId( ) == null )
        throw new NullPointerException( "ChordUtils.sendConnect( ): target.peerID is NULL!" );
      if ( target.getEndpoint( ) == null )
        throw new NullPointerException( "ChordUtils.sendConnect( ): target.ipEndpoint is NULL!" );
      if ( remoteHit == null )
        throw new NullPointerException( "ChordUtils.sendConnect( ): remoteHit is NULL! Target peer: " + target.toString( ) );
      ctx.getLog( ).debug( "ChordUtils.sendConnect( ): Setting a HIP resolver entry: "
                           + remoteHit.toString( ) +" -> " + target.getEndpoint( ).toHostPortString( ) );
      hip = Hip.getInstance( );
      hip.setResolverEntry( remoteHit, target.getEndpoint( ) );
    }

    msg = createAttachMessage( ctx, target, connectRes );

    ctx.setRemotePeer( target );
    ctx.setStateCode( 0 );

    Scheduler scheduler = data.getScheduler( );
    if ( scheduler != null )
      result = scheduler.sendRequest( msg, target, true );
    // The result is read without a null check, so this line throws NullPointerException when the
    // scheduler is null and no SendResult was assigned.
    if ( result.getStatusCode( ) != 1 ) {
      Log.createDefault( ).logMessage( "ChordUtils.sendConnect( ): WARNING: Could not send a Connect request.", 2 );
      str = "Sending of Connect to new " + loc + " failed.";
      data.logInfo( str, "ChordUtils" );
    } else {
      log = Log.createDefault( );
      if ( log.getLevel( ) >= 5 )
        log.debug( "ChordUtils.sendConnect( ): A Connect request was sent to the"
                   + " new neighbor " + target.getPeerId( ).toStringAt( 2 ) );
      str = "Connect request was sent to the new " + loc + ".";
      data.logInfo( str, "ChordUtils" );
    }
    return result;
  }


  /**
   * The method <code>doTurnServerDiscovery</code> starts the TURN server discovery
   * by running the configured number of parallel relay lookups.
   * @param ctx The ChordContext instance.
   * @param nodeToJoinTo The Peer instance the lookups are started with.
   */
  public static void doTurnServerDiscovery( ChordContext ctx,
                                               Peer nodeToJoinTo )
  {
    ChordData    data;
    int         i, blStorms, maxLookups;
    ConfigData  config;
    Log         log;
    String      str;

    data = ctx.getChord( );
    str = "Doing TURN server discovery.";
    data.sendText( str );

    log = ctx.getLog( );
    log.logMethodEntry("ChordUtils.doTURNServerDiscovery( )");

    data.setState( 16 );

    try {
      config = ctx.getConfig( );
      blStorms = config.getIntProperty( "bubbleStormParallel" );
      maxLookups = config.getIntProperty( "bubbleStormMaxLookups" );
      // The number of parallel lookups is capped at the configured maximum; for example, parallel
      // 5 with max 3 gives 3 requestRelay calls.
      if ( blStorms > maxLookups ) {
        blStorms = maxLookups;
      }
      log.debug("ChordUtils.doTURNServerDiscovery( ): Doing " + blStorms
               + " parallel TURN server lookups.");
      
      for(i = 0; i < blStorms; i++) {
		  data.getLookupService( ).requestRelay( ctx, nodeToJoinTo);
      }
    }
    catch ( Exception e ) {
      log.error("ChordUtils.doTURNServerDiscovery( ):"
                + " An exception was caught: " + e.toString());
      e.printStackTrace( );
      data.sendStatus( 30 );
      data.setState( 1 );
      str = "TURN server discovery failed.";
      data.logMessage(str);
      data.getNetworkConfig( ).recordFailure( 5 );
    }
    log.logMethodExit("ChordUtils.doTURNServerDiscovery( )");
  }



  /**
   * Sends an Attach request to the admitting peer specified in the input argument.
   * The state is set to attaching before the request is sent.
   * @param admittingPeer The admitting peer.
   * @param ctx The ChordContext instance.
   */
  public static void sendAttachToAdmittingPeer( ChordContext ctx, Peer admittingPeer )
  {
    ChordData  data;
    Log         log = ctx.getLog( );
    Peer        nodeToJoinTo;

    log.logMethodEntry( "ChordUtils.sendAttachToAdmittingPeer( )" );
    // The local node is passed as the Attach target so the admitting peer negotiates a connection
    // back to this node.
    nodeToJoinTo = ctx.getChord( ).getNodeId( );
    data = ctx.getChord( );
    data.sendText( "Sending an Attach to the admitting peer" );
    // State 15 is set before the Attach is sent so that responses arriving during the send already
    // find the attaching state.
    data.setState( 15 );

    ctx.getChord( ).getLookupService( ).attach( ctx, nodeToJoinTo, admittingPeer, true,
                                                1 );
    log.logMethodExit( "ChordUtils.sendAttachToAdmittingPeer( )" );
  }


  /**
   * Creates a Join request instance.
   * @param ctx The ChordContext instance.
   * @param jointTo The peer the Join request is sent to.
   */
  private static P2ppMessage createJoinMessage( ChordContext ctx, Peer jointTo )
  {
    P2ppMessage reqMsg;
    PeerInfo localPeerInfo;

    RequestOptions ops = new RequestOptions( 0, true, false, false,
                                             false, false, false,
                                             false );
    reqMsg = new P2ppMessage( 0, true, 3 );
    reqMsg.routingOptions = ops;

    // add the information about the local peer to the
    // first position of the attributes array
    localPeerInfo = ChordUtils.createLocalPeerInfo( ctx );
    reqMsg.attributes.addElement( localPeerInfo );

    ctx.setRemotePeer( jointTo );
    ctx.setStateCode( 0 );

    return reqMsg;
  }

  public static void joinNetwork( ChordContext ctx )
  {
    ChordData    data;
    Peer nodeToJoinTo;
    data = ctx.getChord( );
    nodeToJoinTo = null;
    // Datagram transports take the successor from the routing table, since only those entries
    // carry the learned IP address; stream transports use the stored successor ID.
    if ( ctx.getConfig( ).usesDatagramTransport( ) ) 
    {
      nodeToJoinTo = data.getRoutingTables( ).getSuccessor( );
    }
    else {
      nodeToJoinTo = data.getSuccessorId( );
    }
    sendJoin(ctx, nodeToJoinTo);
  }

  public static SendResult sendJoin( ChordContext ctx, Peer joinTo )
  {
    P2ppMessage      joinMsg;
    SendResult    result;
    String        s;
    Log           log;
    ChordData     data;

    log = Log.createDefault( );
    s = "Entering method ChordUtils.sendJoin( ).";
	  
    log.logMessage( s, 5 );
    data = ctx.getChord( );

    s = "Sending a Join request.";
    data.sendText( s );

    joinMsg = ChordUtils.createJoinMessage( ctx, joinTo );
    result = data.getScheduler( ).sendRequest( joinMsg, joinTo, true );
    // Status 1 means the Join was sent; any other status resets the state to 1 and records failure
    // 5, while success moves the state to 4.
    if ( result.getStatusCode( ) != 1 ) {
      data.sendStatus( 18 );
      data.setState( 1 );
      ctx.getNetworkConfig( ).recordFailure( 5 );
    } else {
      data.setState( 4 );
    }
    s = "Exiting method ChordUtils.sendJoin( ).";
    log.logMessage( s, 5 );
    return result;
  }

  /**
   * Starts the admission again, either with the successor or, in bootstrap mode,
   * with the remote peer responsible for the local node's ID.
   * @param ctx The ChordContext instance.
   */
  public static void rejoin( ChordContext ctx )
  {
    ChordRoutingTable neighbors;
    Log           log;
    Peer          joinTo;

    log = Log.createDefault( );
    log.logMessage("Entering method ChordUtils.reJoin( ).", 6);

    neighbors = ctx.getChord( ).getRoutingTables( );
    neighbors.getSuccessorList( );
    neighbors.getPredecessorList( );
    joinTo = neighbors.findRemotePeerResponsibleFor( ctx.getChord( ).getNodeId( ).getPeerId( ),
                                                                ctx, 3 );

    // Outside bootstrap mode the stored successor is always used; in bootstrap mode the admission
    // is skipped when no remote peer is responsible for the local ID.
    if( !ctx.getConfig( ).getBooleanProperty( "bootstrapMode" ) ) {
      ChordUtils.startAdmission( ctx, ctx.getChord( ).
                                 getSuccessorId( ) );
    }
    else if( joinTo != null) {
      ChordUtils.startAdmission( ctx, joinTo );
    }
    log.logMessage("Exiting method ChordUtils.reJoin( ).", 6);
  }

  public static void dropBootstrapConnectionIfUnneeded( ChordContext ctx )
  {
    Peer      bootstrapPeer;
    ChordRoutingTable neighbors;
    Log         log = Log.createDefault( );

    bootstrapPeer = ctx.getChord( ).getSuccessorId( );
    if ( bootstrapPeer == null ) {
      log.logMessage( "ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): WARNING:"
                      + " Bootstrap peer is NULL!", 2 );
      return;
    }
    if ( bootstrapPeer.getPeerId( ) == null ) {
      log.logMessage( "ChordUtils.removeConnWithBootstrapPeerIfNecessary( ): WARNING:"
                      + " Bootstrap peer's Peer-ID is NULL!", 2 );
      return;
    }
    // A pending Attach or Connect entry for the bootstrap peer means a negotiation still needs
    // this connection, so it is kept regardless of the routing table.
    if ( ctx.getIceUtils( ).getPendingAttachTable( ).indexOf
         ( bootstrapPeer.getPeerId( ) ) >=0 )
      return; // Ongoing session require the connection to be alive
    neighbors = ctx.getChord( ).getRoutingTables( );      
    // The connection is closed only when the bootstrap peer is neither a neighbor nor a finger;
    // otherwise it still carries routing traffic.
    if ( !neighbors.isNeighbor( bootstrapPeer ) &&
         !neighbors.isFinger( bootstrapPeer, ctx)) {
      log.logMessage( "ChordUtils.removeConnWithBootstrapPeerIfNecessary( ):"
                      + " Closing the connection to the bootstrap peer.",
                      6 );
      if ( !ctx.getConnectionManager( ).removeConnection( bootstrapPeer.getPeerId( ) ) )
         log.logMessage( "ChordUtils.removeConnWithBootstrapPeerIfNecessary( ):"
                         + " WARNING: Failed to remove the connection with"
                         + " the bootstrap peer.", 2 );
    }
    else {
      log.logMessage( "ChordUtils.removeConnWithBootstrapPeerIfNecessary( ):"
                      + " The connection to the bootstrap peer will be kept.",
                      6 );
    }
  }


  /**
   * <p>The method <code>containsPeer</code> checks if the peer array
   * <code>peers</code> contains the <code>peer</code>, i.e. if any
   * element in the peer array points at the same node as what <code>peer</code> does.
   * </p>
   * @param peers An array of Peer objects.
   * @param peer The peer being looked for.
   * @return true if the peer exists in the peers array, otherwise false.
   */
  public static boolean containsPeer( Vector peers, Peer peer )
  {
    Peer  arrayPeer;

    for ( int i=0; i<peers.size(); i++ ) {
      arrayPeer = (Peer) peers.elementAt( i );
      // Null entries are skipped so vectors with gaps can be searched.
      if ( arrayPeer == null )
        continue;
      if ( arrayPeer.compareTo( peer ) == 0 ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the peers that exist in peersToBeRemoved from the array <code>peers</code>.
   * Peers that are neighbors in the routing table are kept.
   * @param peers The peers from which certain entries are removed.
   * @param peersToBeRemoved The peers that are removed from <code>peers</code>.
   * @param ctx The ChordContext instance.
   * @return The new vector of peers.
   */
  public static Vector removePeers( Vector peers, Vector peersToBeRemoved, ChordContext ctx )
  {
    Vector          newPeers;
    Log             log;
    ChordRoutingTable routingTable;
    int             i, prevSize;
    Peer            peer;

    log = Log.createDefault();
    log.logMessage("Entering method ChordUtils.removePeerFromPeerArray( ).",
                   5);
    routingTable = ctx.getChord( ).getRoutingTables( );
    newPeers = new Vector( );

    // The size is taken once so the removal count in the log compares against the original length;
    // peers is only read, never modified, and a new vector is returned.
    prevSize = peers.size();
    for ( i=0; i<prevSize; i++ ) {
      peer = (Peer) peers.elementAt( i );
      if ( !containsPeer( peersToBeRemoved, peer ) ) {
        newPeers.addElement( peer );
      }
      else if ( routingTable.isNeighbor( peer ) ) {
        newPeers.addElement( peer );
      }
    }

    log.debug( "Exiting method ChordUtils.removePeerFromPeerArray( ): "
               + ( prevSize - newPeers.size() ) + " peers were removed ("
               + peersToBeRemoved.size() + " were supposed to be removed)." );
    return newPeers;
  }


  /**
   * The method <code>getTargetPeerId( )</code> returns an identification string
   * of the target peer of the current overlay message, taken from the resource
   * of the second PeerInfo of the message.
   * @param message The message whose destination peer identification is returned.
   * @return The identification string representing the target peer, or "UNKNOWN".
   */
  public static String getTargetPeerId( P2ppMessage message )
  {
    String        id;
    PeerInfo      peerInfo;

    id = "UNKNOWN";
    if ( message.attributes.size( ) > 1 ) {
      peerInfo = (PeerInfo) message.attributes.elementAt( 1 );
      // Builds the identifier from the resource bytes using the platform default charset; only the
      // second attribute is read, and it must be a PeerInfo with a non-null resource.
      id = new String( peerInfo.getResource( ).getId( ) );
    }
    return id;
  }


  /**
   * The action to take if there is nothing to do on incoming overlay messages.
   * @param ctx The ChordContext instance.
   * @param message The message that is discarded.
   */
  public static void ignore( ChordContext ctx, P2ppMessage message )
  {
    // Does nothing on purpose, so that messages with no required action can still be dispatched to
    // a handler.
    return;
  }

  /**
   * Sends a data removal request to the remote peer, or removes the object
   * locally if the local peer is responsible for the key.
   * @param ctx The ChordContext instance.
   * @param peerId The key of the object that is to be removed.
   * @param chordState The value of the local peer's state.
   * @return The SendResult reference associated with the sendRequest, or null if
   *         the removal was done locally.
   */
  public static SendResult sendRemoveObject( ChordContext ctx, PeerID peerId, int chordState)
  {
    P2ppMessage     request;
    SendResult      result;
    PeerInfo        localPeerInfo;
    Log             log;
    ResourceObject  rsrc;
    ChordData       data;
    Peer            remotePeer;

    log = ctx.getLog( );
    data = ctx.getChord( );
    result = null;

    // When the local node is responsible for the key, the object is removed from the route cache
    // and null is returned, so callers must accept a null result.
    if ( ctx.getChord( ).getRoutingTables( ).isLocalNodeResponsibleFor( peerId, ctx) ) {
      log.debug("ChordUtils.sendRemoveObject( ): Remove is done"
                   + " locally (local peer responsible for the key)");
      data.getRouteCache( ).removeObject( peerId, data.getNetworkConfig( ), chordState );
      return result;
    }

    log.debug("ChordUtils.sendRemoveObject( ): RemoveObject request will be sent.");
    localPeerInfo = ChordUtils.createPeerInfo( data.getNodeId( ),
                                               data.getConfig( ) );
    request = new P2ppMessage( 0, true, 11 );
    request.attributes.addElement( localPeerInfo );

    rsrc = new ResourceObject( 0, false, (short)chordState,
                               peerId.getBytes( ), null, 20 );
    request.resources.addElement( rsrc );

    // Get the remote peer we should contact with
    remotePeer = data.getRoutingTables( ).findRemotePeerResponsibleFor( peerId, ctx, 11 );
    // No responsible remote peer yields a SendResult with status 2 and transaction ID -1 instead
    // of null, which keeps it apart from the local-removal case.
    if ( remotePeer == null ) {
      log.logMessage("ChordUtils.sendRemoveObject(): WARNING: Could not find the remote peer"
                     + " responsible for the local node's ID.", 2);
      result = new SendResult( 2, -1L );
      return result;
    }
    // The remote peer and state code are set on the context before sending so the response handler
    // can relate the reply to this request.
    ctx.setRemotePeer( remotePeer );
    ctx.setStateCode( 0 );
    result = data.getScheduler( ).sendRequest( request, remotePeer, true );
    return result;
  }


  public static void startAdmission( ChordContext ctx, Peer admittingPeer )
  {
  	ConfigData      config;

    config = ctx.getConfig( );
    // TURN discovery takes precedence when it is enabled and not skipped; otherwise datagram
    // transports start with an Attach and stream transports send the Join directly.
    if (config.getBooleanProperty( "useTURNServerDiscovery" ) && !config.getBooleanProperty( "skipTURNSrvrDiscovery") )
    {
      ChordUtils.doTurnServerDiscovery( ctx, admittingPeer );
    }
    else if ( ctx.getConfig( ).usesDatagramTransport( ) ) {
	  ChordUtils.sendAttachToAdmittingPeer( ctx, admittingPeer );
	}
	else {
      // use the admitting peer as the peer to join to
      ChordUtils.sendJoin( ctx, admittingPeer );
    }
  }


}
