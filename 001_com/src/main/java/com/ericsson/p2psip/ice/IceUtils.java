/*
 * Builds and handles the Attach and AppAttach exchanges of the overlay. Local candidates, or a
 * single configured endpoint, are packed as AddressInfo entries into PeerInfo attributes; requests
 * go out through the scheduler core, and responses, errors and timeouts come back through the
 * receive and handle methods. Each outgoing or incoming Attach leaves a PendingEntry in the
 * pending attach table. Later steps update that entry by transaction-ID or by peer, and
 * getAddressFromPendingAttachTable removes it. The useICE property is read on every call to pick
 * the plain path or the ICE path, and the ICE path hands connectivity checks to worker threads.
 * Failed Attaches are requeued for retransmission, and AppAttaches are tracked in a separate table
 * keyed by transaction-ID whose callbacks receive the outcome.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipICEConnection;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.ConnectionTable;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.chord.PeerState;
import com.ericsson.p2psip.client.ClientMain2;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.AddressInfo;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.redir.RedirIpServiceProvider;
import com.ericsson.p2psip.statemachine.Transaction;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.transport.P2ppIceIO;
import com.ericsson.p2psip.turn.ServiceDiscovery;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;
import com.selrivex.ice.TransportAddress;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The instance carries the state shared by the Attach flows: the pending attach table, the
 * retransmission queue and AP resend slot, the pending AppAttach table and the STUN slots. Worker
 * threads such as SendAttachWorker, SelectedPairWorker and AttachCallbackWorker are constructed
 * with this instance, so they act on the same tables. The ICE paths therefore synchronize on the
 * pendingAttaches object whenever they add to it, update it or remove from it.
 */
public class IceUtils
{
    /**
     * Role codes for a remote peer. They are stored in PendingEntry records, passed as the peer
     * type of Connect requests, and turned into text by peerRoleToStr.
     */
    public static final int NO_ROLE    = -1;
    public static final int PREDECESSOR    = 0;
    public static final int SUCCESSOR      = 1;
    public static final int FINGER         = 2;
    public static final int BOOTSTRAP_PEER = 3;
    public static final int UNKNOWN_ROLE   = 4;

    /**
     * Byte codes for the transport field of AddressInfo and IceCandidate. strToIceTransportType
     * and iceTransportTypeToStr convert between these codes and the names "udp", "tcp" and "simu",
     * and both throw IllegalArgumentException on anything else.
     */
    public static final int UDP_TRANSPORT  = 0;
    public static final int TCP_TRANSPORT  = 1;
    public static final int SIMU_TRANSPORT = 2;

    private static final int ZERO_VALUE = 0;

    /**
     * The AP path multiplies this base interval in milliseconds by P2ppUtils.getPowerOfTwo of the
     * request count minus one. The shared resend timer log also reports this value.
     */
    private static final int RESEND_ATTACH_INTERVAL_MS = 4000;
    /**
     * Compared with the request's count, which addAttachResendTask increments before scheduling.
     * On the AP path, a count of 6 or more ends retransmission and changes the chord state
     * instead.
     */
    private static final int MAX_ATTACH_RETRIES = 6;

    /**
     * Called with the context when ICE connectivity checks throw or yield no usable remote
     * candidate, so that connectivityChecks can hand over to a different Attach attempt.
     */
    AttachHandler fallbackHandler;

    /**
     * Holds PendingEntry records that are matched by peer, role or Attach transaction-ID. Entries
     * are added when an Attach is sent or received and are consumed by
     * getAddressFromPendingAttachTable or handleAttachError.
     */
    PendingAttachTable pendingAttaches = new PendingAttachTable( );

    /**
     * Indexed STUN server slots read by getStunServers. A slot whose peer has left the routing
     * table is refilled there from the same routing index.
     */
    IndexTable entries;
    Log logger;

    /**
     * Last task scheduled by startResendAttachesTimer. It is replaced each time a task is queued
     * while resendTasks is empty.
     */
    private ScheduledTask attachTimer;

    // An Attach request to the AP needs to be in a special field.
    private ScheduledTask apAttachTimer;
    /**
     * The single AttachContext waiting to be resent to the AP. Every call of
     * scheduleAttachToApRetransmission that reaches scheduling overwrites it, so the field holds
     * one AP retransmission at a time.
     */
    AttachContext apResendTask;

    // Keys = Long, values = PendingAttach objects
    Hashtable pendingAppAttaches;
    /**
     * Receives the connection through onCandidates when an AppAttach connectivity check succeeds
     * but the pending record has no callback of its own.
     */
    ProgressListener listener;

    /**
     * Queue of AttachContext objects, drained front to back by resendAttaches. addAttachResendTask
     * starts the resend timer only when this queue is empty, so one timer run serves a whole batch
     * of queued requests.
     */
    private Vector resendTasks;
    // Used for redirection server

    private Vector chunks;

    /**
     * Both retransmission timers and the AP resend slot start null and are only created when a
     * retransmission is scheduled. The pending tables and the resend queue start empty.
     */
    public IceUtils( AttachHandler fallbackAttachHandler,
                     ProgressListener listener)
    {
        this.fallbackHandler = fallbackAttachHandler;
        this.entries = new IndexTable( );
        this.logger = Log.create( "IceUtils" );
        this.attachTimer = null;
        this.resendTasks = new Vector( );
        this.pendingAppAttaches = new Hashtable( );
        this.listener = listener;
        this.apAttachTimer = null;
        this.apResendTask = null;
        this.chunks = new Vector();
    }

    /**
     * For a connection that is not ICE, adds exactly one AddressInfo built from the configured
     * local address, or from the hipRelayIP property when useHIP is set, together with the
     * connection's local port and the configured transport, and then returns. Only an ICE
     * connection falls through to addCandidates, which demands at least one host candidate. An
     * IOException on the plain path is logged and rethrown as RuntimeException, so callers never
     * see a checked exception.
     */
    public static void addCandidatesFromConnection
        ( PeerInfo pi,
          Log logger,
          P2ppIPConnection con,
          MessageContext context )
    {
        logger.logMethodEntry( "IceUtils.addCandidates( )" );

        if ( con instanceof P2ppICEConnection == false )
        {
            try
            {
                String localIp;
                ConfigData cd = context.getConfig();
                if (cd.getBooleanProperty("useHIP"))
                    localIp = cd.getProperty("hipRelayIP");
                else
                    localIp = cd.getEndpoint().getAddress();

                // The port is taken from the connection's own network I/O rather than from the
                // configuration, so each new connection advertises its own port.
                int localPort = con.getNetworkIO().getLocalPort();

                byte version = IPEndpoint.detectVersion(localIp);
                byte[] ip = IPEndpoint.addressToBytes(localIp);
                // An unknown transport name throws IllegalArgumentException here, and that
                // exception is not caught by the IOException handler below.
                byte transport = strToIceTransportType(
                        context.getConfig().getTransportProtocol());

                // Foundation, component, priority and candidate type are all zero. Zero is the
                // host type in addCandidates, so the remote side sees a single host-style entry
                // without ICE metadata.
                AddressInfo ai = new AddressInfo( 0,
                        ( byte ) 1,
                        ( byte ) 0,
                        version,
                        ( byte ) 0,
                        ( byte ) 0,
                        0,
                        transport,
                        ( byte ) 0,
                        localPort,
                        ip);

                pi.addAddressInfo( ai );
                return;
            }
            catch (IOException ex)
            {
                String errMsg = "IceUtils.addCandidates( ): "
                              + "An exception was caught: " + ex.toString();
                logger.error( errMsg );
                throw new RuntimeException( errMsg );
            }
        }

        P2ppIceIO io = (P2ppIceIO) con.getNetworkIO( );
        addCandidates( io, pi, logger );
    }

    /**
     * Turns each gathered candidate of the ICE I/O into an AddressInfo and appends it to pi. Types
     * 0, 1 and 3 are added and any other type is skipped. The counts are logged afterwards, and if
     * no host candidate was found an IllegalArgumentException is thrown after the other entries
     * are already in pi. For example, two host candidates and one relayed candidate give three
     * AddressInfos and the log text "2 host, 0 reflexive, and 1 relayed".
     */
    public static void addCandidates( P2ppIceIO io, PeerInfo pi, Log logger )
    {
        logger.logMethodEntry( "IceUtils.addCandidates( )" );
        Vector candidates = io.getCandidates( );
        int numOfHost = 0;
        int numOfServerReflexive = 0;
        int numOfRelayed = 0;
        for ( int i = 0; i < candidates.size( ); ++i )
        {
            IceCandidate candidate = ( IceCandidate ) candidates.elementAt( i );
            // Candidate types: 0 = host, 1 = server reflexive, 3 = relayed
            if ( candidate.getType( ) == 0 )
            {
                // Host candidates are encoded inline and never get a related address, unlike the
                // reflexive and relayed ones built by createNonHostAddressInfo.
                byte type = IPEndpoint.detectVersion(candidate.getAddress( ).getHost( ));
                byte[] ip = IPEndpoint.addressToBytes( candidate.getAddress( ).getHost( ) );
                AddressInfo ai = new AddressInfo( 0,
                         ( byte ) 1,
                         ( byte ) 0,
                         type, // v4 or v6
                         candidate.getFoundation( ),
                         candidate.getComponentId( ),
                         candidate.getPriority( ),
                         candidate.getTransport( ),
                         candidate.getType( ),
                         candidate.getAddress( ).getPort( ),
                         ip );

                pi.addAddressInfo( ai );
                ++numOfHost;
            }
            else if ( candidate.getType( ) == 1 )
            {
                // Server reflexive and relayed candidates share one builder, and only the counter
                // they increment differs.
                AddressInfo ai = createNonHostAddressInfo( candidate );
                pi.addAddressInfo( ai );
                ++numOfServerReflexive;
            }
            else if ( candidate.getType( ) == 3 )
            {
                AddressInfo ai = createNonHostAddressInfo( candidate );
                pi.addAddressInfo( ai );
                ++numOfRelayed;
            }
        }

        logger.info( "IceUtils.addCandidates( ): Added " + numOfHost
                   + " host, " + numOfServerReflexive + " reflexive,"
                   + " and " + numOfRelayed + " relayed candidates." );

        if ( numOfHost == 0 )
        {
            final String errMsg = "IceUtils.addCandidates( ): No host "
                                + "candidates provided as an argument!";
            throw new IllegalArgumentException( errMsg );
        }

        logger.logMethodExit( "IceUtils.addCandidates( )" );
    }

    /**
     * Same as the ICE branch of addCandidatesFromConnection, but the I/O comes from a SIP ICE
     * connection. There is no plain-IP branch, so that I/O must hold at least one host candidate
     * or addCandidates throws.
     */
    public static void addCandidatesFromLocator
        ( PeerInfo pi,
          Log logger,
          SipICEConnection clientConnection,
          MessageContext context )
    {
        P2ppIceIO io = clientConnection.getIceIO( );
        addCandidates( io, pi, logger );
    }

    /**
     * Describes the local peer through the endpoint that ChordUtils derives from the node ID and
     * the configuration. The endpoint label must therefore be a transport name that
     * createAddressInfoFromBytes accepts.
     */
    public static AddressInfo createAddressInfo( MessageContext context )
    {
        IPEndpoint localEndpoint = ChordUtils.getSenderPeerIdPlaceholder
                (context.getChord( ).getNodeId( ), context.getConfig( ));

        return createAddressInfoFromEndpoint( localEndpoint );
    }

    /**
     * Builds an AddressInfo for a server reflexive or relayed candidate by copying its ICE fields
     * and, when present, its related address. When detectVersion returns 2, the host string's own
     * bytes are stored instead of being parsed by addressToBytes.
     */
    private static AddressInfo createNonHostAddressInfo( IceCandidate candidate )
    {
        byte version = IPEndpoint.detectVersion(candidate.getAddress( ).getHost( ));
        byte[] ip;
        if ( version == 2 )
            ip = candidate.getAddress().getHost().getBytes();
        else
            ip = IPEndpoint.addressToBytes( candidate.getAddress( ).getHost( ) );
        // Because the method is static, a new logger is created on each call, and the candidate
        // dump is only produced at log level 6 or above.
        Log logger = Log.create( "IceUtils" );
        if ( logger.getLevel( ) >= 6 )
            logger.dev( "IceUtils.createAddressInfoForNonHostCandidate( ): The "
                      + "candidate: " + candidate.toString( ) );

        AddressInfo ai = new AddressInfo( 0,
                                          ( byte ) 1,
                                          ( byte ) 0,
                                          version, // v4 or v6
                                          candidate.getFoundation( ),
                                          candidate.getComponentId( ),
                                          candidate.getPriority( ),
                                          candidate.getTransport( ),
                                          candidate.getType( ),
                                          candidate.getAddress( ).getPort( ),
                                          ip );

        // Without a related address, the AddressInfo keeps the zero relative-address count it was
        // constructed with.
        if ( candidate.getRelatedAddress( ) != null )
            addRelatedAddress( candidate.getRelatedAddress( ), ai );

        return ai;
    }

    /**
     * The transport name comes from the endpoint label. createAddressInfoFromBytes maps "stun" to
     * UDP and rejects unknown names.
     */
    public static AddressInfo createAddressInfoFromEndpoint( IPEndpoint endpoint )
    {
        return createAddressInfoFromBytes(
                    IPEndpoint.addressToBytes(endpoint.getAddress()),
                    endpoint.getPort( ),
                    endpoint.getVersion(),
                    endpoint.getLabel());
    }

    /**
     * Builds an AddressInfo with zero foundation, component, priority and candidate type, which
     * suits a plain endpoint rather than an ICE candidate. The name "stun", in any case, is
     * rewritten to "udp", so a STUN endpoint is advertised with transport code 0. Every other name
     * goes through strToIceTransportType and throws IllegalArgumentException if unknown.
     */
    public static AddressInfo createAddressInfoFromBytes(byte[] address,
                        int port, byte version, String transport)
    {
        byte addressType = 0;
        byte dnsLink = 1;
        byte transportType;
        byte numOfRelAddrs = 0;
        final byte foundation = 0;
        final byte compId = 0;
        final int prio = 0;
        int destPort = port;
        final byte candidateType = 0;

        if (transport.equalsIgnoreCase("stun"))
            transport = "udp";
        transportType = strToIceTransportType(transport);

        AddressInfo ai = new AddressInfo(addressType, dnsLink, numOfRelAddrs,
                        version, foundation, compId, prio,
                        transportType, candidateType, destPort, address);

        return ai;
    }

    /**
     * Inverse of strToIceTransportType. It labels the IPEndpoint objects built from selected or
     * offered candidates, so a candidate whose transport byte is outside 0 to 2 aborts that
     * endpoint assignment with IllegalArgumentException.
     */
    public static String iceTransportTypeToStr( byte type )
    {
        if ( type == TCP_TRANSPORT )
            return "tcp";
        else if ( type == UDP_TRANSPORT )
            return "udp";
        else if ( type == SIMU_TRANSPORT )
            return "simu";
        String errMsg = "IceUtils.iceTransportTypeToStr( ): " + type
                      + " is not a valid transport type!";
        throw new IllegalArgumentException( errMsg );
    }

    /**
     * Matching ignores case, so "TCP", "udp" and "Simu" are all accepted. A null string throws
     * NullPointerException from equalsIgnoreCase before the error branch is reached.
     */
    private static byte strToIceTransportType( final String transport )
    {
        if ( transport.equalsIgnoreCase( "tcp" ) )
            return TCP_TRANSPORT;
        else if ( transport.equalsIgnoreCase( "udp" ) )
            return UDP_TRANSPORT;
        else if ( transport.equalsIgnoreCase( "simu" ) )
            return SIMU_TRANSPORT;
        else
        {
            final String errMsg = "IceUtils.strToIceTransportType( ): '"
                                + transport + "' is not a valid transport "
                                + "protocol!";
            throw new IllegalArgumentException( errMsg );
        }
    }

    /**
     * Stores the candidate's base address in ai, with its own detected IP version and port, which
     * may differ from those of the candidate itself.
     */
    private static void addRelatedAddress
        ( TransportAddress relatedAddr, AddressInfo ai )
    {
        byte version = IPEndpoint.detectVersion(relatedAddr.getHost( ));
        byte[] ip = IPEndpoint.addressToBytes( relatedAddr.getHost( ) );
        ai.setRelAddress( version, relatedAddr.getPort( ), ip );
    }

    /**
     * Builds an Attach request with two PeerInfo attributes in a fixed order: index 0 is this peer
     * with its candidates and index 1 is the target. Other methods rely on this order.
     * getIceCandidates reads index 0, while shouldAttachBeRetried, validateAttachTargetId,
     * handleAttachTimeout, handleAttachError and processAppAttachErrorResponse read index 1 as the
     * target.
     */
    public static P2ppMessage createAttachRequest
        ( MessageContext context, Peer target, P2ppIPConnection con )
    {
        Log logger = Log.create( "IceUtils" );
        logger.logMethodEntry( "IceUtils.createAttachRequest( ): Creating an "
                             + "Attach request." );

        // resendAttach tells AppAttach from Attach only by method code 29, so a request with this
        // code updates the pending attach table when it is retransmitted.
        short methodCode = 25;
        P2ppMessage attach = new P2ppMessage( 0, true,
                                              methodCode );

        Peer ownPeer = context.getChord( ).getNodeId( );
        // The peer-ID bit length serves both as the size argument and, cast to short, as the ID
        // length field of the PeerInfo.
        int size = ownPeer.getPeerId( ).getBitLength( );
        PeerInfo selfInfo = new PeerInfo( 0, size,
                                          ownPeer.getPeerId( ).getBytes( ),
                                          ( short ) size);
        // This adds one configured endpoint for a plain connection, or every gathered host,
        // reflexive and relayed candidate for an ICE connection.
        addCandidatesFromConnection( selfInfo, logger, con, context );
        attach.attributes.addElement( selfInfo );

        PeerInfo targetInfo = new PeerInfo( target, context.getConfig() );
        attach.attributes.addElement( targetInfo );

        logger.logMethodExit( "IceUtils.createAttachRequest( )" );
        return attach;
    }

    /**
     * Same layout as createAttachRequest, with self at index 0 and target at index 1, but it uses
     * method code 29 and takes its candidates from a SIP ICE connection. The code is what routes
     * its retransmissions to the pending AppAttach table.
     */
    public static P2ppMessage createAppAttachRequest
        ( MessageContext context, Peer target, SipICEConnection con )
    {
        Log logger = Log.create( "IceUtils" );
        logger.logMethodEntry( "IceUtils.createAppAttachRequest( ): Creating "
                             + "an AppAttach request." );

        final short methodCode = 29;
        final P2ppMessage attach = new P2ppMessage( 0, true,
                                                    methodCode );

        final Peer ownPeer = context.getChord( ).getNodeId( );
        final int size = ownPeer.getPeerId( ).getBitLength( );
        final PeerInfo selfInfo = new PeerInfo( 0, size,
                                          ownPeer.getPeerId( ).getBytes( ),
                                          ( short ) size);
        IceUtils.addCandidatesFromLocator( selfInfo, logger, con, context );
        attach.attributes.addElement( selfInfo );

        final PeerInfo targetInfo = new PeerInfo( target, context.getConfig( ) );
        attach.attributes.addElement( targetInfo );

        logger.logMethodExit( "IceUtils.createAppAttachRequest( )" );
        return attach;
    }

    /**
     * Builds a 200 response with the request's method code and timestamp and a single PeerInfo for
     * this peer with its candidates. The receiver reads those candidates through getIceCandidates
     * at index 0.
     */
    public static P2ppMessage createAttachResponse
        ( P2ppMessage request, MessageContext context, P2ppIPConnection con )
    {
        Log logger = context.getLog( );
        logger.logMethodEntry( "IceUtils.createAttachResponse( )" );

        short methodCode = request.header.getMethodCode( );
        P2ppMessage response = new P2ppMessage( 2, true,
                                                methodCode,
                                                200);
        // The transaction-ID of the request is not copied to the response.
        response.setTimestamp( request.getTimestamp( ) );
        // The response leaves here with transaction-ID 0. The value the requester matches on is
        // therefore not set by this method.
        response.header.setTransactionId( 0 );

        Peer ownPeer = context.getChord( ).getNodeId( );
        int size = ownPeer.getPeerId( ).getBitLength( );
        PeerInfo selfInfo = new PeerInfo( 0, size,
                                          ownPeer.getPeerId( ).getBytes( ),
                                          ( short ) size);
        IceUtils.addCandidatesFromConnection( selfInfo, logger, con, context );
        response.attributes.addElement( selfInfo );

        logger.logMethodExit( "IceUtils.createAttachResponse( )" );
        return response;
    }

    /**
     * Same as createAttachResponse, but the candidates come from the SIP ICE connection, which
     * must hold a host candidate. The transaction-ID is likewise set to 0.
     */
    public static P2ppMessage createAppAttachResponse
        ( P2ppMessage request, MessageContext context, SipICEConnection con )
    {
        Log logger = context.getLog( );
        logger.logMethodEntry( "IceUtils.createAppAttachResponse( )" );

        final short methodCode = request.header.getMethodCode( );
        final P2ppMessage response = new P2ppMessage( 2, true,
                                                      methodCode,
                                                      200);

        response.setTimestamp( request.getTimestamp( ) );
        response.header.setTransactionId( 0 );

        final Peer ownPeer = context.getChord( ).getNodeId( );
        final int size = ownPeer.getPeerId( ).getBitLength( );
        final PeerInfo selfInfo = new PeerInfo( 0, size,
                                                ownPeer.getPeerId( ).getBytes( ),
                                                ( short ) size);
        IceUtils.addCandidatesFromLocator( selfInfo, logger, con, context );
        response.attributes.addElement( selfInfo );

        logger.logMethodExit( "IceUtils.createAppAttachResponse( )" );
        return response;
    }

    /**
     * Converts the AddressInfos of the first PeerInfo in msg into IceCandidate objects in their
     * order, logging each one. A message without attributes, or whose first PeerInfo has no
     * AddressInfos, throws NullPointerException with a descriptive text instead of returning an
     * empty vector. Callers can therefore take firstElement of the result without checking that it
     * is empty.
     */
    public static Vector getIceCandidates( P2ppMessage msg, Log logger )
    {
        String type = msg.getType();
        String msgName = msg.getMethodName();

        if (msg.attributes != null && !msg.attributes.isEmpty())
        {
            // Element 0 is cast to PeerInfo, so any other attribute type at that position throws
            // ClassCastException.
            PeerInfo pi = (PeerInfo)msg.attributes.elementAt(0);
            Vector candidates = pi.getAddressInfos( );
            if ( candidates == null || candidates.isEmpty())
            {
                String errMsg = "IceUtils.getIceCandidates( ): The first Peer-Info of the "
                            + msgName + " " + type + " does not have any AddressInfo objects!";
                throw new NullPointerException(errMsg);
            }

            Vector iceCandidates = new Vector( );
            for ( int i = 0; i < candidates.size( ); ++i )
            {
                AddressInfo ai = (AddressInfo)candidates.elementAt( i );
                IceCandidate candidate = ai.toIceCandidate( );
                String msgLog = "IceUtils.getIceCandidates( ): Received an "
                              + "ICE candidate (in " + msgName + " " + type
                              + "): " + candidate.toString( );
                logger.info( msgLog );
                iceCandidates.addElement( candidate );
            }
            return iceCandidates;
        }
        else
        {
            String errMsg = "IceUtils.getIceCandidates( ): The " + msgName
                    + " " + type + " does not have any PeerInfo objects!";
            throw new NullPointerException(errMsg);
        }
    }

    /**
     * Decides retransmission from the response status. A fixed set of nine codes always retries,
     * 490 retries unless the responding peer is itself the Attach target, and every other code
     * does not. For example, a 490 sent by the target peer returns false, while a 490 from an
     * intermediate peer returns true.
     */
    public static boolean shouldAttachBeRetried
        ( P2ppMessage errorResponse, P2ppMessage request, MessageContext context )
    {
        short statusCode = errorResponse.header.getStatusCode( );
        if ( statusCode == 491 ||
             statusCode == 493 ||
             statusCode == 494 ||
             statusCode == 497 ||
             statusCode == 492 ||
             statusCode == 496 ||
             statusCode == 410 ||
             statusCode == 495 ||
             statusCode == 418 )

            return true;

        if (statusCode == 490)
        {
            Peer sender = ChordUtils.getSender( errorResponse, context );

            // The 490 case reads the target at index 1, so a request with fewer than two
            // attributes throws ArrayIndexOutOfBoundsException with the count in its message.
            if ( request.attributes.size( ) < 2 )
            {
                String errMsg = "IceUtils.shouldAttachBeRetried( ): The "
                              + "Attach request has invalid amount of "
                              + "PeerInfos: " + request.attributes.size( );
                throw new ArrayIndexOutOfBoundsException( errMsg );
            }
            // Not retried if the responding peer is the target of the Attach
            // request itself.
            PeerInfo targetInfo = ( PeerInfo ) request.attributes.elementAt( 1 );
            Peer target = targetInfo.toPeerRecord( );
            if ( target.compareTo( sender ) == 0 )
                return false;

            return true;
        }

        return false;
    }

    /**
     * Collects STUN server endpoints from the indexed slots. A ClientMain2 stack that already
     * knows its predecessor gets an empty list. A slot whose peer has left the routing table is
     * refilled with the first peer of its index, or cleared if there is none, and only slots with
     * an endpoint add to the result. If nothing is found and bootstrapMode is off, the configured
     * peer-data endpoint becomes the single fallback server.
     */
    public Vector getStunServers( MessageContext context )
    {
        // A client with a known predecessor does not use any STUN servers.
        ChordData chord = context.getChord( );
        if ( chord.getScheduler().getStack( ) instanceof ClientMain2 &&
             chord.getPredecessorId() != null )
            return new Vector( );

        Vector stunServers = new Vector( );
        Enumeration index = entries.elements( );

        ChordRoutingTable routingTables = context.getChord( ).getRoutingTables();
        Log log = context.getLog( );

        while (index.hasMoreElements( ))
        {
            final IndexedPeer cs = (IndexedPeer)index.nextElement( );
            Peer target = cs.getPeer( );
            if ( target != null )
            {
                // Replace a peer that is no longer in the routing table.
                if ( !routingTables.hasPeer(target.getPeerId( )) )
                {
                    // Refilling writes into the slot itself, so later calls start from the
                    // replacement peer instead of searching again.
                    final Vector restorations = routingTables.getPeersOfIndex( cs.getIndex( ), context );

                    target = null;
                    if ( !restorations.isEmpty( ) )
                        target = ( Peer ) restorations.elementAt( 0 );
                    cs.setPeer( target );
                }
            }

            if ( target != null && target.getEndpoint( ) != null )
                stunServers.addElement( target.getEndpoint( ) );
        }
        log.debug( "IceUtils.getStunServer( ): Currently using "
                   + stunServers.size( ) + " STUN servers." );

        // In bootstrap mode an empty result is returned as is, without the fallback endpoint.
        if ( stunServers.isEmpty( ) &&
             !context.getConfig( ).getBooleanProperty( "bootstrapMode" ) )
        {
            log.info( "IceUtils.getStunServer( ): No STUN servers found from "
                    + "the routing table. Using the BP as a STUN server." );
            IPEndpoint ep = context.getConfig( ).getPeerData( ).getEndpoint( );
            stunServers.addElement( ep );
        }

        return stunServers;
    }

   /**
    * Sends an attach request normally or selectively using ICE depending on
    * the value of useICE configuration property.
    */
    public boolean attach
        ( MessageContext context,
          Peer localPeer,
          Peer remotePeer,
          boolean sendConnect,
          int remPeerType )
    {
        // The ICE path always returns true because its work continues in a thread. Only the plain
        // path reports an actual send result.
        if ( context.getConfig( ).getBooleanProperty( "useICE" ) )
        {
            return sendIceAttach
                ( context, localPeer, remotePeer, sendConnect, remPeerType );
        }
        else
        {
            return sendNonIceAttach
                ( context, localPeer, remotePeer, sendConnect, remPeerType );
        }
    }

   /**
    * Sends an AppAttach request asynchronously.
    */
    public void sendAttachAsync
        ( MessageContext context,
          Peer remotePeer,
          Peer localCloud,
          AttachCallback callback,
          String key )
        throws IOException
    {
        // The worker receives this instance, so it acts on the same pending tables. The call
        // returns as soon as the thread has started, and the outcome arrives later through the
        // callback and key.
        AppAttachWorker attach = new AppAttachWorker
            ( this, context, remotePeer, localCloud, callback, key );
        attach.start( );
    }

   /**
    * This method is called when an AppAttach timer expires. The pending
    * AppAttach entry is looked up by the transaction-ID of the message and
    * removed, and its callback is notified of the timeout.
    *
    * @param response The AppAttach message.
    */
    public void handleAppAttachTimeout( P2ppMessage response )
    {
        logger.logMethodEntry( "IceUtils.handleAppAttachTimeout( )" );

        // The key is the transaction-ID boxed as Long, which matches how resendAttach stores
        // records under their new transaction-ID.
        Long transId = new Long( response.header.getTransactionId( ) );
        PendingAttach pa = ( PendingAttach )pendingAppAttaches.remove(transId);
        // A record that is missing only causes a log entry. If the response or an error already
        // removed it, a late timeout does nothing.
        if ( pa == null )
        {
            final String errMsg = "IceUtils.handleAppAttachTimeout( ): Could"
                     + " not find any entry from the pending AppAttach table!";
            logger.error( errMsg );
            return;
        }

        SipICEConnection con = pa.getConnection( );
        // Status 1 marks a timeout. handleAppAttachSendError passes 2, failed AppAttach
        // connectivity checks pass 3, a non-retried error response passes 4 and success passes 0,
        // so one callback can tell these outcomes apart.
        pa.getCallback( ).onAttachReceived(
                                    1,
                                    con, pa.getKey( ) );

        logger.logMethodExit( "IceUtils.handleAppAttachTimeout( )" );
    }
    
   /**
    * This method is called when an AppAttach request could not be sent. The
    * pending AppAttach entry is looked up by the transaction-ID of the message
    * and removed, and its callback is notified of the error.
    *
    * @param msg The AppAttach message.
    */
    public void handleAppAttachSendError( P2ppMessage msg )
    {
        logger.logMethodEntry( "IceUtils.handleAppAttachSendError( )" );

        Long transId = new Long( msg.header.getTransactionId( ) );
        // Removing the record means a later timeout or response for the same transaction-ID finds
        // nothing and only logs.
        PendingAttach pa = ( PendingAttach )pendingAppAttaches.remove(transId);
        if ( pa == null )
        {
            String errMsg = "IceUtils.handleAppAttachSendError( ): Could "
                          + "not find any entry from the pending AppAttach"
                          + " table!";
            logger.error( errMsg );
            return;
        }

        SipICEConnection con = pa.getConnection( );
        pa.getCallback( ).onAttachReceived(
                                    2,
                                    con, pa.getKey( ) );

        logger.logMethodExit( "IceUtils.handleAppAttachSendError( )" );
    }

    /**
     * Adds a placeholder PendingEntry with transaction-ID -1 and no candidate, under the table
     * lock, and then starts SendAttachWorker. Because the entry is added before the thread starts,
     * the worker sees it from its first step. The method itself always returns true.
     */
    public boolean sendIceAttach
       (MessageContext context, Peer localPeer, Peer remotePeer,
        boolean sendConnect, int remPeerType)
    {
        // Put a temporary record to the pending attach table.
        PendingEntry result = new PendingEntry
                 ( localPeer, null, remPeerType, -1L,
                   0, 0,
                   context.getChord( ).getState( ) );

        synchronized ( pendingAttaches ) 
        {
            pendingAttaches.add( result );
        }

        SendAttachWorker saw = new SendAttachWorker
            ( this, context, result, remotePeer, sendConnect, remPeerType );
        saw.start( );

        return true;
    }

    /**
     * Opens a new connection, builds an Attach over it with sendConnect stored as the completed
     * flag, sends it and records a PendingEntry under the returned transaction-ID. The record lets
     * receiveNonIceAttachResponse match the reply. The method returns false only if the connection
     * could not be opened, otherwise the send result's success flag, and the entry is recorded
     * even when the send failed.
     */
    private boolean sendNonIceAttach( MessageContext context,
                                      Peer localPeer,
                                      Peer remotePeer,
                                      boolean sendConnect,
                                      int remPeerType )
    {
        P2ppMessage request = null;
        try
        {
            context.getLog( ).info( "IceUtils.sendNonICEAttach( ): Opening a "
                                  + "new port." );
            ConnectionManager cm = context.getConnectionManager( );
            String transport = context.getConfig( ).getTransportProtocol( );
            final P2ppIPConnection con = cm.createConnection
                                   ( context.getChord( ).getScheduler( ),
                                     localPeer, transport );
            request = IceUtils.createAttachRequest( context, localPeer, con );
            // The completed flag carries sendConnect inside the request, and
            // receiveNonIceAttachRequest copies it into the response.
            request.setCompleted( sendConnect );
        }
        catch ( IOException ex )
        {
            String errMsg = "IceUtils.sendAttach( ): An exception was caught: "
                          + ex.toString( );
            context.getLog( ).error( errMsg );
            ex.printStackTrace( );
            return false;
        }

        // If the connection could not be created, the method has already returned false.
        final SendResult result = sendAttach( context, localPeer, remotePeer, request );

        // Put a temporary record to the pending attach table.
        PendingEntry pe = new PendingEntry
                 ( localPeer, null, remPeerType, result.getTransactionId( ),
                   0, 0,
                   context.getChord( ).getState( ) );
        // The entry is keyed by the transaction-ID the core assigned on sending. resendAttach
        // later moves that key to the transaction-ID of each retransmission.
        pendingAttaches.add( pe );

        return result.isSuccess( );
    }
    
    /**
     * Sends request to remotePeer, the next hop, through the scheduler core. localPeer is the peer
     * the Attach is about, and resendAttach passes its target there. That peer becomes the
     * context's remote peer after the state code is reset to 0. A core status of 1 counts as sent;
     * any other status logs a warning but the result is still returned. A null core throws
     * NullPointerException.
     */
    public static SendResult sendAttach
        ( MessageContext context, Peer localPeer, Peer remotePeer, P2ppMessage request )
    {
        final String msgName = request.getMethodName( );
        context.setRemotePeer( localPeer );
        context.setStateCode( 0 );
        SendResult result;

        P2ppCore core = context.getChord( ).getScheduler( );
        if ( core != null )
        {
            // Try to send the Attach request.
            result = core.sendRequest( request, remotePeer, true );

            // The result is returned on both branches, so callers decide for themselves through
            // isSuccess or the transaction-ID whether a failed send matters.
            if ( result.getStatus( ) != 1 )
            {
                final String warnMsg = "IceUtils.sendAttach( ): WARNING: "
                                     + "Could not send an " + msgName + " request.";
                Log.createDefault( ).warning( warnMsg );
                context.getChord( ).logInfo( "Sending of " + msgName
                                           + " failed.", "IceUtils" );
            }
            else
            {
                Log logger = Log.createDefault( );
                if ( logger.getLevel( ) >= 4 )
                {
                    final String infoMsg = "IceUtils.sendAttach( ): An "
                                     + msgName + " request was sent to the "
                                     + "new neighbor "
                                     + localPeer.getPeerId( ).toStringAt( 2 );
                    logger.info( infoMsg );
                }
                context.getChord( ).logInfo( msgName + " request was sent",
                                             "IceUtils" );
            }
            return result;
        }

        final String errMsg = "IceUtils.sendAttach( ): core is NULL!";
        throw new NullPointerException( errMsg );
    }
    
    /**
     * Answers an Attach without ICE. It opens a connection to the sender and replies with its own
     * endpoint over it, then stores the sender in the pending table with the first offered
     * candidate as its address and role UNKNOWN_ROLE. A later getAddressFromPendingAttachTable
     * call can take that address from the table. If the connection cannot be opened, it returns
     * without sending any reply.
     */
    private void receiveNonIceAttachRequest(P2ppMessage request, MessageContext context)
    {
        Peer remotePeer = ChordUtils.getSender( request, context );

        ConnectionManager connectionManager = context.getConnectionManager( );

        // The candidates are read before any connection is opened, so a request without them
        // throws here and leaves no state behind. Only the first candidate is used.
        IceCandidate remoteCandidate = ( IceCandidate ) getIceCandidates( request, context.getLog( ) ).firstElement( );

        String transport = context.getConfig( ).getTransportProtocol( );
        
        P2ppIPConnection con = null;
        try
        {
            con = connectionManager.createConnection( context.getChord( ).getScheduler( ),
                    remotePeer, transport );
        }
        catch (final IOException ex)
        {
            final String errMsg = "IceUtils.receiveAttachRequest( ): An exception was caught: "
                          + ex.toString( );
            context.getLog( ).error( errMsg );
            ex.printStackTrace( );
            return;
        }

        P2ppMessage response = IceUtils.createAttachResponse( request, context, con ); 
            
        // Copy the same mode (completed or partial) as in the request
        if (request.isCompleted())
            response.setCompleted(true);

        ChordUtils.createResponseAndSend( response, context );

        // The same -2 status and candidate-derived endpoint are set in connectivityChecks and
        // receiveNonIceAttachResponse, so each of these paths leaves the remote peer in the same
        // form before it enters the table.
        remotePeer.setStatus(-2);      
        // The endpoint label is the transport name of the candidate, so an unknown transport byte
        // throws here, after the response has already been sent.
        remotePeer.setEndpoint(new IPEndpoint(remoteCandidate.getAddress().getHost(), 
                    remoteCandidate.getAddress().getPort(), iceTransportTypeToStr(remoteCandidate.getTransport())));  
        // Unlike the ICE paths, this add is not synchronized on the table.
        pendingAttaches.add( new PendingEntry(remotePeer, remoteCandidate, UNKNOWN_ROLE,
                             0, 1, 0, 
                             context.getChord( ).getState( ) ) );
    }

   /**
    * Processes an AppAttach request in a separate worker thread.
    *
    * @param request The received AppAttach request
    * @param context Message context storing, for example, chord data
    */
    public void receiveAppAttachRequest( P2ppMessage request, MessageContext context )
    {
        // The worker gets this instance, the request and the context, and the caller returns
        // without waiting for the AppAttach to be processed.
        AppAttachReceiver receiver = new AppAttachReceiver
                                    ( this, request, context );
        receiver.start( );
    }

    /**
     * Reads the target from attribute index 1, so a request with fewer than two attributes throws
     * ArrayIndexOutOfBoundsException from Vector instead of being rejected with an error response.
     */
    private boolean validateAttachTargetId( P2ppMessage request, MessageContext context )
    {
        // The target is accepted if it is the sender itself or this peer.
        PeerID sender = ChordUtils.getSenderPeerId( request );
        PeerInfo targetInfo = ( PeerInfo ) request.attributes.elementAt( 1 );
        PeerID target = targetInfo.getPeerIdValue( );
        if (sender.compareTo(target) == 0)
            return true;
        
        ChordData chord = context.getChord( );
        Peer localPeer = chord.getNodeId( );
        if ( localPeer.getPeerId( ).compareTo( target ) == 0 )
            return true;

        final String infoMsg = "IceUtils.validateAttachTargetID( ): This peer"
                + " is not the intended final recipient of the Attach request."
                + " Rejecting the Attach.";
        logger.warning( infoMsg );

        return false;
    }

   /**
    * Handles incoming Attach requests. An Attach request that is not intended
    * for this peer is rejected with an error response.
    *
    * @param request An incoming Attach request.
    * @param context Messaging context, which stores the chord object, message
    *                handler, and socket-layer among other objects.
    */
    public void handleAttachRequest( P2ppMessage request, MessageContext context )
    {
        // The target ID is checked here, because a redirected Attach request
        // might not be intended for this peer.
        if ( !validateAttachTargetId( request, context ) )
        {
            // Reject the Attach request with a 495 error response.
            P2ppMessage response = ChordUtils.createResponse
                            ( request, 495, context );
                            
             // Copy the same mode (completed or partial) as in the request
            if (request.isCompleted())
                    response.setCompleted(true);

             // The return stops any pending entry or connection from being created for a rejected
             // request.
             ChordUtils.createResponseAndSend( response, context );
             return;
        }

        // useICE is read per request, so changing the property affects the next Attach handled.
        // The plain path uses only the first offered candidate.
        if ( !context.getConfig( ).getBooleanProperty( "useICE" ) )
        {
            receiveNonIceAttachRequest( request, context );
        }
        else
        {
            receiveIceAttachRequest( request, context );
        }
    }

    /**
     * The peer parameter is only used for its ID, and nothing is registered or returned here.
     */
    private void registerPeerAddress( Peer peer, ConnectionManager cm )
    {
        // Removes the cached connection to the peer.
        cm.removeConnection(peer.getPeerId()); 
    }
    
   /**
    * Processes an Attach request when ICE is used. The remote peer is put to
    * the pending attach table and the rest of the processing is done in a
    * separate worker thread.
    *
    * @param request The received Attach request.
    * @param context Message context storing, for example, chord data.
    */
    public void receiveIceAttachRequest( P2ppMessage request, MessageContext context )
    {
        context.getLog( ).logMethodEntry( "IceUtils.receiveICEAttachRequest( )" );

        // The remote peer is known only by its ID here. Its endpoint stays null until the worker's
        // checks or a later table update supply one.
        final Peer remotePeer = new Peer( ChordUtils.getSenderPeerId( request ), null );

        final PendingEntry pe = new PendingEntry( remotePeer,
                                    null, UNKNOWN_ROLE, 0,
                                    1,
                                    0,
                                    context.getChord( ).getState( ) );
        // The entry is added under the table lock before the worker starts, and the same entry
        // object is handed to SelectedPairWorker.
        synchronized ( pendingAttaches )
        {
            pendingAttaches.add( pe );
        }

        SelectedPairWorker spw = new SelectedPairWorker
                                ( this, request, context, pe );
        spw.start( );

        context.getLog( ).logMethodExit( "IceUtils.handleAttachReception( )" );
    }

    /**
     * For each PeerPort stored with the entry, fills a missing endpoint from an existing
     * connection if possible and sends a Connect. Each Connect is recorded as a new PendingEntry
     * under its transaction-ID. Null targets and targets still without an endpoint are skipped. A
     * failure for one target is logged and does not stop the remaining ones.
     */
    private void sendStoredConnects
        ( PendingEntry pa, MessageContext context )
    {
        // Send Connect requests to all the peers stored in the entry.
        Vector targets = pa.getAttachments( );
        // An empty attachment list returns early; getAttachments must not return null or this line
        // throws.
        if ( targets.isEmpty( ) )
            return; // The list is empty

        for ( int i = 0; i < targets.size( ); ++i )
        {
            PeerPort cbr = ( PeerPort ) targets.elementAt( i );
            Peer cbrTarget = cbr.getPeer( );
            if ( cbrTarget == null )
            {
                String errMsg = "IceUtils.sendStoredConnects( ): cbr.getTarget"
                              + "( ) is NULL!";
                logger.error( errMsg );
                continue;
            }

            if ( cbrTarget.getEndpoint( ) == null )
                ChordUtils.fillIpFromConnection( context, cbrTarget );

            if ( cbrTarget.getEndpoint( ) != null )
            {
                String msgLog = "IceUtils.sendStoredConnects( ): "
                              + "Sending a " + "Connect.";
                logger.info( msgLog );
                // The PeerPort's port value is used as the peer type, both in the Connect request
                // and in the new pending entry.
                int type = cbr.getPort( );
                try
                {
                    SendResult cr = ChordUtils.sendConnectRequest
                        ( context, cbrTarget, "stored connect", type );
                    PendingEntry pe = new PendingEntry( cbrTarget, null, type,
                         cr.getTransactionId( ), 0,
                         1, context.getChord( ).getState( ) );
                    // The entry goes into the table reached through context.getIceUtils(), not
                    // directly through this instance's field.
                    context.getIceUtils( ).getPendingAttachTable( ).add( pe );
                }
                catch ( Exception ex )
                {
                    String errMsg = "IceUtils.sendStoredConnects( ): An "
                                  + "Exception was caught: " + ex.toString( );
                    logger.error( errMsg );
                }
            }
        }
    }

   /**
    * This method takes care of ICE connectivity checks for an AppAttach 
    * request.
    *
    * @param remotePeer Peer entity where the connection is established.
    * @param remoteCandidates remote candidates.
    * @param context Message context storing, for example, chord data.
    * @param pa Pending AppAttach record.
    */
    private void appAttachConnectivityCheck
        ( Peer remotePeer,
          Vector remoteCandidates,
          MessageContext context,
          PendingAttach pa )
    {
        P2ppIceIO io = null;
        CandidatePair selectedPair = null;
        final SipICEConnection con = pa.getConnection( );
        // The local variable listener shadows the field of the same name. The per-request callback
        // is therefore used when present, and this.listener only on the success path when the
        // record has none.
        final AttachCallback listener = pa.getCallback( );

        io = con.getIceIO( );
            
        // The checks run in the calling thread and block until they end. An exception or a missing
        // selected remote candidate reports status 3 to the callback and leaves the receiver
        // thread unstarted.
        try
        {
            selectedPair = io.startConnectivityChecks( remoteCandidates );
        }
        catch ( Exception ex )
        {
            final String errMsg = "IceUtils.AppAttachConnCheckWorker.run(): "
                                + "An exception was caught: " + ex.toString( );
            logger.error( errMsg );
            ex.printStackTrace( );

            // Notify the client that AppAttach failed.
            if ( listener != null )
                listener.onAttachReceived
                    ( 3,
                      con, pa.getKey( ) );
            return;
        }

        if ( selectedPair == null || selectedPair.getRemote( ) == null )
        {
            final String errMsg = "IceUtils.AppAttachConnCheckWoerker.run():"
                                + " The selected pair or the remote candidate"
                                + " is null";
            logger.error( errMsg );
            if ( listener != null )
                listener.onAttachReceived
                    ( 3,
                      con, pa.getKey( ) );
            return;
        }

        final String msgLog = "IceUtils.AppAttachConnCheckWorker.run( ): The "
                            + "selected candidate pair: "
                            + selectedPair.toString( );
        logger.info( msgLog );

        logger.debug( "AppAttachConnCheckWorker.run( ): Starting the receiver"
                    + " thread." );
        // Reached only on success: the receiver thread starts before any notification. The
        // record's callback then gets status 0, or the instance listener gets the connection
        // through onCandidates.
        con.startReceiver( );

        // Notify the client of an accepted AppAttach only after the receiver 
        // thread has been started.
        if ( listener != null )
            listener.onAttachReceived
                    ( 0, con, pa.getKey( ) );
        else
            this.listener.onCandidates( con );
    }

   /**
    * This method performs ICE connectivity checks towards a remote peer.
    *
    * @param context Message context storing, for example, chord data.
    * @param remotePeer Peer entity where the connection is established.
    * @param remoteCandidates remote candidates.
    * @param sendConnect Indicates whether to send a Connect after the
    *                    connectivity checks have succeeded.
    * @param con The ICE connection used for the checks.
    */
    private void connectivityChecks
        ( MessageContext context,
          Peer remotePeer,
          Vector remoteCandidates,
          boolean sendConnect,
          P2ppICEConnection con )
    {
        // The checks run in the calling thread. Every failure calls fallbackHandler.sendAttach and
        // returns before the pending table, the receiver or any Connect is touched.
        logger.info( "ConnectivityCheckWorker.run( ): ICE connectivity checks "
                   + "will be performed" );

        ConnectionManager cm = context.getConnectionManager( );
        CandidatePair selectedPair = null;
        
        // Connectivity checking
        if ( con == null )
        {
            String errMsg = "IceUtils.doConnectivityChecks( ): A null "
                          + "connection was provided as an argument!";
            throw new NullPointerException( errMsg );
        }
        P2ppIceIO io = null;

        // The connection's network I/O must be a P2ppIceIO, or the cast throws ClassCastException.
        io = ( P2ppIceIO)con.getNetworkIO( );
            
        try
        {
            selectedPair = io.startConnectivityChecks( remoteCandidates );
        }
        catch ( Exception ex )
        {
            // All remote candidates are joined with "; " so the error log shows what was tried.
            // With two candidates the text is "c1; c2", with no trailing separator.
            String candidateStr = "";
            for ( int i = 0; i < remoteCandidates.size( ); ++i )
            {
                IceCandidate curr = ( IceCandidate ) remoteCandidates.elementAt( i );
                candidateStr += curr.toString( );
                if ( i < remoteCandidates.size( ) - 1 )
                    candidateStr += "; ";
            }

            final String errMsg = "IceUtils.ConnectivityCheckWorker.run(): "
                                + "An exception was caught: " + ex.toString( )
                                + ". Was " + "connecting to " 
                                + remotePeer.getPeerId( ).toHexString( )
                                + ", remote candidates: " + candidateStr;
            logger.error( errMsg );
            ex.printStackTrace( );

            this.fallbackHandler.sendAttach( context );
            return;
        }

        if ( selectedPair == null || selectedPair.getRemote( ) == null )
        {
            final String errMsg = "IceUtils.ConnectivityCheckWoerker.run():"
                                + " The selected pair or the remote candidate"
                                + " is null";
            logger.error( errMsg );
            this.fallbackHandler.sendAttach( context );
            return;
        }
 
        String msgLog = "IceUtils.ConnectivityCheckWorker.run( ): The "
                      + "selected candidate pair: "
                      + selectedPair.toString( );
        logger.info( msgLog );

        // Select the remote candidate
        IceCandidate remoteCandidate = selectedPair.getRemote( );
        // The peer's endpoint is set from the selected remote candidate before the table update,
        // which receives the same peer and candidate.
        remotePeer.setStatus(-2);
        remotePeer.setEndpoint(new IPEndpoint(remoteCandidate.getAddress().getHost(), 
                remoteCandidate.getAddress().getPort(), iceTransportTypeToStr(remoteCandidate.getTransport())));
        // Update the pending attach table with the selected remote candidate.
        PendingEntry pe;
        // The update is matched by peer and done under the table lock, because other threads add
        // to and remove from the same table.
        synchronized ( pendingAttaches )
        {
            pe = pendingAttaches.updateByPeer
                                 ( remotePeer, remoteCandidate,
                                   1 );
        }

        // A peer with no pending entry ends the method before the receiver starts and before any
        // Connect is sent.
        if ( pe == null )
        {
            final String infoMsg = "ConnectivityCheckWorker.run( ): The "
                                 + "peer was not found from the pending Attach"
                                 + " table. Size of the table: "
                                 + pendingAttaches.size( );
            logger.warning( infoMsg );
            return;
        }

        logger.debug( "ConnectivityCheckWorker.run( ): Starting the receiver"
                    + " thread." );
        con.startReceiver( );

        if ( sendConnect )
        {
            final String infoMsg = "ConnectivityCheckWorker.run( ): Sending a"
                                 + " Connect request to the remote peer";
            logger.info( infoMsg );

            // The Connect uses the peer type stored in the entry, so the role chosen when the
            // Attach began carries over to the Connect.
            final SendResult cr = ChordUtils.sendConnectRequest
                    ( context, remotePeer, "RT entry", pe.getPeerType( ) );
            // The Connect's transaction-ID replaces the entry's Attach transaction-ID, so lookups
            // by transaction-ID now match the Connect rather than the Attach.
            pe.setAttachTransId( cr.getTransactionId( ) );
            
            // Now send also Connect requests to all the peers stored in this
            // pending attach table record.
            sendStoredConnects( pe, context );

        }
 
        // Launch a connection checker thread using the local port.
        Peer localEndpoint = new Peer( remotePeer );      
        
        // A Peer built from remotePeer gets its endpoint port set to this peer's configured port
        // and is handed to ConnCheckRunner. The runner is started and not awaited.
        final int localPort = context.getConfig( ).getPeerData( ).getEndpoint( ).getPort( );
        localEndpoint.getEndpoint( ).setPort( localPort );

        final ConnCheckRunner ccr = new ConnCheckRunner( this, localEndpoint, context );
        ccr.start( );
        logger.logMethodExit( "ConnectivityCheckWorker.run( )" );
    }

    /**
    * This method is called when an Attach response returns with an error code.
    *
    * @param response The response (error) that was received.
    * @return the request of the current transaction, or null if not found.
    */
    private P2ppMessage processAttachErrorResponse(P2ppMessage response, MessageContext context)
    {
        final short methodCode = response.header.getMethodCode( );
        final String methodName = P2ppUtils.getMessageName( methodCode );
        final short statusCode = response.header.getStatusCode( );
        final String statusText = P2ppUtils.getStatusText( statusCode );
        String errMsg = "IceUtils.processAttachErrorResponse( ): The "
                      + methodName + " request failed with a " + statusCode
                      + " (" + statusText + ") error response.";
        logger.warning( errMsg );
        
        // The request is read from the transaction of the context.
        final Transaction ct = context.getHandler( );
        // The request is taken from the context's current transaction handler, so this method must
        // run within the transaction that sent the request. A missing handler or request returns
        // null.
        if (ct == null)
        {
            errMsg = "IceUtils.processAttachErrorResponse( ): "
                           + "context.getTransaction() is null!";
            logger.error( errMsg );
            return null;
        }
        
        P2ppMessage request = ct.getRequest( );
        if ( request == null )
        {
            errMsg = "IceUtils.processAttachErrorResponse( ): "
                           + "context.getTransaction().getRequest() is null!";
            logger.error( errMsg );
            return null;
        }

        return request;
    }
        
   /** 
    * Processes an AppAttach error response. Depending on the response, the
    * AppAttach request is either scheduled for retransmission or the callback
    * is notified of the failure.
    *
    * @param response The error status response.
    * @param pa Pending attach record that requires processing.
    */
    public void processAppAttachErrorResponse
        ( MessageContext context, P2ppMessage response, PendingAttach pa )
    {
        // The original request supplies the target, read from attribute index 1.
        final P2ppMessage request = processAttachErrorResponse( response, context);
        
        final PeerInfo targetInfo = ( PeerInfo ) request.attributes.elementAt( 1 );
        Peer target = targetInfo.toPeerRecord( );
        
        // Retransmission needs both a retryable status and a successful addAttachResendTask.
        // Either failing sends status 4 to the callback. addAttachResendTask increments the
        // request's count even when it then declines.
        if ( shouldAttachBeRetried( response, request, context )
             && addAttachResendTask( context, target, request, pa, response.getSequence( ) ) )
        {
            String infoMsg = "IceUtils.processAppAttachErrorResponse( ): The"
                           + " AppAttach request will be retransmitted.";
            logger.info( infoMsg );
        }
        else
        {
            final SipICEConnection con = pa.getConnection( );
            pa.getCallback( ).onAttachReceived
                ( 4,
                  con, pa.getKey( ) );
        }
    }

    /**
     * Uses the timed-out message itself as the request to resend and reads its target at index 1.
     * It passes no AppAttach record and reason 0, and the boolean result of addAttachResendTask is
     * not used.
     */
    public void handleAttachTimeout( MessageContext context, P2ppMessage response )
    {
        final String infoMsg = "IceUtils.handleAttachTimeout( ): The Attach "
                             + "request will be retransmitted.";
        logger.info( infoMsg );
        final PeerInfo targetInfo = ( PeerInfo ) response.attributes.elementAt( 1 );
        final Peer target = targetInfo.toPeerRecord( );

        addAttachResendTask( context, target, response, null, 0 );
    }
        
   /** 
    * Processes an Attach error response. The Attach request is either
    * scheduled for retransmission or the target peer is removed.
    *
    * @param response The error status response.
    * @return 2 if a retransmission was scheduled, otherwise 0.
    */
    public int handleAttachError( MessageContext context, P2ppMessage response)
    {
        int result = 0;
        final Log logger = context.getLog( );
        final P2ppMessage request = processAttachErrorResponse( response, context);
        // A missing request is logged with context and then thrown as NullPointerException.
        if (request == null)
        {
            String errMsg = "IceUtils.processAttachErrorResponse( ): Could"
                            + " not find the Attach request!";
            logger.logWithContext( errMsg, 1 );
            throw new NullPointerException( errMsg );
        }
        
        final PeerInfo targetInfo = ( PeerInfo ) request.attributes.elementAt( 1 );
        final Peer target = targetInfo.toPeerRecord( );
        
        if ( shouldAttachBeRetried( response, request, context ) )
        {
            final String infoMsg = "IceUtils.processAttachErrorResponse( ): "
                                 + "The Attach request will be retransmitted.";
            logger.info( infoMsg );
            // Result 2 is returned only when the task was actually queued. A retryable status
            // whose pending entry is already gone still returns 0.
            if ( addAttachResendTask( context, target, request, null, response.getSequence( ) ) )
                result = 2;
        }
        else
        {
            // The request is not retried: the pending entry for the target is removed and its
            // connection dropped. A removal message is then logged only when routeRequest returns
            // true.
            pendingAttaches.remove( target.getPeerId( ) );
            
            context.getConnectionManager( ).removeConnection( target.getPeerId( ) );
            context.getChord( ).getRoutingTables( );
            if ( context.getChord( ).routeRequest( target.getPeerId( ), context, false ) )
                context.getChord( ).logMessage("A peer was removed from the " +
                                            "routing table since an Attach " +
                                            "request failed with an error response.");
        }
        return result;
    }

   /**
    * Starts the timer through which queued Attach requests are retransmitted.
    */
    private void startResendAttachesTimer( )
    {
        // A new ResendAttachesTask bound to this instance is scheduled on a new TimerFacade after
        // 4000 ms, the same value as RESEND_ATTACH_INTERVAL_MS in the log text.
        attachTimer = new ResendAttachesTask( this );
        TimerFacade tf = new TimerFacade( );
        tf.schedule( attachTimer, 4000L );
        logger.debug( "IceUtils.startResendAttachesTimer( ): The resend "
                    + "Attaches timer (" + RESEND_ATTACH_INTERVAL_MS
                    + "ms) was started." );
    }

    /**
     * The field is replaced with a new task scheduled once after intervalMs. Each AP
     * retransmission gets its own timer.
     */
    private void startResendAttachToApTimer( int intervalMs )
    {
        // The interval is given in milliseconds.
        apAttachTimer = new ResendAttachToApTask( this );
        TimerFacade tf = new TimerFacade( );
        tf.schedule( apAttachTimer, intervalMs );
        final String logMsg = "IceUtils.startResendAttachToAPTimer( ): The "
                            + "'resend Attach to AP' timer (" + intervalMs
                            + "ms) was started.";
        logger.debug( logMsg );
    }

   /**
    * This function resends a given Attach request. Retransmission of an 
    * AppAttach request is handled differently from a regular Attach.
    *
    * @param aco Request to be resent.
    * @param resend Index of this retransmission.
    * @param total Number of queued retransmissions.
    * @return resent <code>true</code> if the retransmission succeeded.
    */
    private boolean resendAttach
        ( AttachContext aco, int resend, int total )
    {
        final P2ppMessage request = aco.getRequest( );
        if (request == null)
        {
            final String errMsg = "IceUtils.resendAttach( ): A NULL Attach "
                                + "in the ResendAttachTask!";
            logger.logWithContext( errMsg, 1 );
            return false;
        }
        // The old transaction-ID is read before sending, because the pending entry is still keyed
        // by it and must be found to move it to the ID of the new send.
        final long transId = request.getHeader( ).getTransactionId( );
        final String name = request.getMethodName( );

        String infoMsg = "IceUtils.resendAttach( ): Retransmitting an " + name
                       + " request " + ( resend + 1 ) + "/" + total;
        logger.info( infoMsg );

        // Each null check returns false without sending, so a broken task is dropped from the
        // queue without retry.
        final MessageContext context = aco.getSession( );
        if ( context == null )
        {
            final String errMsg = "IceUtils.resendAttach( ): A NULL context "
                                + "in the ResendAttachTask!";
            logger.logWithContext( errMsg, 1 );
            return false;
        }

        final Peer target = aco.getPeer( );
        if ( target == null )
        {
            final String errMsg = "IceUtils.resendAttach( ): A NULL target "
                                + "in the ResendAttachTask!";
            logger.logWithContext( errMsg, 1 );
            return false;
        }


        // Retrieve the next hop peer.
        Peer p = context.getChord( ).getRoutingTables( )
                        .findRemotePeerResponsibleFor
            (target.getPeerId( ), context, request.header.getMethodCode( ) );

        // The next hop is the peer responsible for the target's ID. Only in state 15, joining
        // through the AP, does a missing hop fall back to the bootstrap peer.
        if(p==null && context.getChord().getState()==15)
        {
                 p=context.getChord().getBootstrapPeer();
        }
        else if(p==null)
        {
            logger.error( "IceUtils.resendAttach( ): Next hop peer is NULL." );
        }
        
        try
        {
            SendResult sr = sendAttach( context, target, p, request );

            // A failed send is logged but still goes on to update the tables with the returned
            // transaction-ID.
            if(!sr.isSuccess())
            {
                final String errMsg = "IceUtils.resendAttach( ): An Attach "
                                    + "could not be sent!";
                logger.error( errMsg );
                logger.logWithContext( errMsg, 1, "IceUtils" );
            }

            // Update the transaction ID in the pending tables.
            if ( request.getMethodCode( ) == 29 )
            {
                // AppAttach: update the pending AppAttach table.
                final Long newId = new Long( sr.getTransactionId( ) );
                // The AppAttach record is stored under the new transaction-ID, so a later
                // response, timeout or send error for this send finds it.
                pendingAppAttaches.put( newId, aco.getPending( ) );
            }
            else
            {
                // Attach: update the pending attach table.
                PendingEntry pe;
                // The Attach entry is found by its old ID and moved to the new one. A missing
                // entry counts as failure even though the request has already gone out.
                pe = pendingAttaches.findByAttachTransId( transId );
                if ( pe != null )
                    pe.setAttachTransId( sr.getTransactionId( ) );
                else
                {
                    final String errMsg = "IceUtils.resendAttach( ): Could "
                                        + "not find a PendingPeer using the "
                                        + "previous Attach transaction-ID! "
                                        + "Size of PAT: " 
                                        + pendingAttaches.size( );
                    logger.logWithContext( errMsg, 1 );
                    return false; // Failure
                }

            }
        }
        catch (Exception ex)
        {
            // Any exception, including one from the send, is logged with its stack trace and
            // reported as failure.
            final String errMsg = "IceUtils.resendAttach( ): An exception was"
                                  + " caught: " + ex.toString( );
            logger.logWithContext( errMsg, 1 );
            ex.printStackTrace( );
            return false;
        }
        
        return true; // Success
    }

    /**
    * Retransmits the Attach requests that were queued for retransmission.
    */
    public void resendAttaches( )
    {
        // total is the queue size on entry and only feeds the "n/total" log. The loop runs until
        // the queue is empty, so items added meanwhile are also sent, and the log can then show a
        // number above total.
        int resend = 0;
        final int total = resendTasks.size( );
        while ( !resendTasks.isEmpty( ) )
        {
            AttachContext aco;
            // Each item is taken and removed under the queue lock. The boolean from resendAttach
            // is not used, so a failed item is dropped rather than requeued.
            synchronized ( resendTasks )
            {
                aco = ( AttachContext )resendTasks.firstElement( );
                resendTasks.removeElementAt( 0 );
            }

            resendAttach( aco, resend++, total );
        }
    }

    /**
    * Schedules the retransmission of an Attach request that is targeted to
    * the AP. The retransmission interval grows exponentially with the number
    * of attempts. After too many attempts, the local state is changed, the
    * application is notified and the request is not retransmitted.
    *
    * @param context Message context, such as the chord object.
    * @param target Target peer of the Attach request.
    * @param request Attach request that is scheduled for retransmission.
    * @param pa Pending AppAttach record, if any.
    * @param reason Reason for retransmission.
    * @return True if the Attach request retransmission was scheduled.
    */
    private boolean scheduleAttachToApRetransmission
        ( MessageContext context, Peer target, P2ppMessage request,
          PendingAttach pa, int reason )
    {
        boolean success = false;
        // maxRetries holds the request's count, which addAttachResendTask has already incremented,
        // so the first retransmission sees 1.
        int maxRetries = request.getCount( );
        // At a count of 6 or more, event 28 is sent to the handler, the chord state is set to 1
        // and the core status to 5, and false is returned without scheduling.
        if ( maxRetries >= MAX_ATTACH_RETRIES )
        {
            // Too many attempts: change the local state and notify the
            // application.
            ChordData cd = context.getChord( );
            ClientEvent event = new ClientEvent
                    ( 28 );
            cd.sendHandle( event );
            cd.setState( 1 );
            context.getCore( ).setStatus( 5 );

            final String errMsg = "IceUtils.scheduleAttachToAPRetransmission( ): "
                          + "Too many Attach retransmission attempts! "
                          + "Target: " + ( ( target != null ) ? target.toHexString( ) : "null" )
                          + ", reason: " + reason;
            logger.error( errMsg );
            return success;
       }
       else
       {
           // The pending entry must still exist under the request's current transaction-ID. If it
           // does not, nothing is scheduled and false is returned.
           PendingEntry pe = pendingAttaches
                    .findByAttachTransId( request.getHeader( ).getTransactionId( ) );
           if ( pe != null )
           {
               pe.setTimestamp( TimerFacade.currentTime( ) );
               
            // apResendTask is overwritten, so only the latest AP retransmission is kept for the
            // timer task.
            apResendTask = new AttachContext
                                    ( this, context, target, request, pa );
            // The delay is the base interval times P2ppUtils.getPowerOfTwo of the count minus one.
            // With count 1 that is 4000 × getPowerOfTwo(0) ms, and each later attempt uses a
            // larger argument.
            int delay = RESEND_ATTACH_INTERVAL_MS * P2ppUtils.getPowerOfTwo
                    ( maxRetries - 1 );
            startResendAttachToApTimer( delay );
            success = true; // Retransmission has been scheduled.
           }
           else
           {
                 final String errMsg = "IceUtils.scheduleAttachToAPRetransmission( ): "
                               + "Could not find the PendingPeer! "
                               + "Size of PAT: " + pendingAttaches.size( )
                               + ", state: " + PeerState.getStateName
                                     ( context.getChord( ).getState( ) );
                logger.error( errMsg );
                return success;
           }
       }
       return success;
   }

    /**
    * Adds an Attach request to the retransmission queue. If the queue is
    * empty, the retransmission timer is started first. While joining through
    * the AP, the retransmission is scheduled separately.
    *
    * @param context Message context.
    * @param remotePeer Peer entity where the Attach request was addressed.
    * @param attach An Attach request, which failed because of temporary error.
    * @param pa The pending attach Record
    * @param feedback Reason for retransmission.
    * @return True if the retransmission was scheduled.
    */
    public boolean addAttachResendTask
        ( MessageContext context,
          Peer remotePeer,
          P2ppMessage attach,
          PendingAttach pa,
          int feedback )
    {
        boolean added = false;

        // The count is incremented before any check, so every call counts toward the AP retry
        // limit, even one that ends up scheduling nothing.
        attach.increment( );

        // In state 15 the request bypasses the shared queue and goes to the single AP timer slot.
        ChordData chord = context.getChord( );

        // 15: joining through the AP
        if ( chord.getState( ) == 15 )
        {
           return scheduleAttachToApRetransmission
                   ( context, remotePeer, attach, pa, feedback );
        }
        else
        { 
           // Start the timer for the first queued request.
           if ( resendTasks.isEmpty( ) )
                startResendAttachesTimer( );

           // Make sure that the pending attach entry still exists.
           PendingEntry pe = pendingAttaches
                    .findByAttachTransId( attach.getHeader( ).getTransactionId( ) );
           // The timer has already started by this point, so it runs even if this task is not
           // queued. The entry's timestamp is refreshed only when the entry still exists.
           if ( pe != null )
           {
               pe.setTimestamp( TimerFacade.currentTime( ) );
               AttachContext ac = new AttachContext
                                        ( this, context, remotePeer, attach, pa );
               // Vector.addElement is synchronized on the vector, and resendAttaches takes from it
               // under the same monitor.
               resendTasks.addElement( ac );
               added = true;
           }
           else
           {
               String errMsg = "IceUtils.addAttachResendTask( ): Could "
                             + "not find the PendingPeer! Size of PAT: " 
                             + pendingAttaches.size( ) + ", state: "
                             + PeerState.getStateName
                             ( context.getChord( ).getState( ) );
               logger.error( errMsg );
           }
        }
        
        return added;
    }

   /**
    * This method is the synchronous version of the 
    * IceUtils.receiveAttachResponse( ) function.
    *
    * @param ack The Attach response
    * @param context Session-wise message context
    * @param sendConnect Whether a Connect is sent after the checks.
    * @return status The status of Attach response evaluation
    */
    public int synchReceiveAttachResponse
        ( P2ppMessage ack, MessageContext context, boolean sendConnect )
    {
        final Log logger = context.getLog( );
        logger.logMethodEntry( "IceUtils.synchReceiveAttachResponse( )" );
        
        int status = 0;
        
        final short statCode = ack.header.getStatusCode( );
        
        // Find the Peer entity who sent the response and update the pending
        // attach table.
        Peer target = ChordUtils.getSender( ack, context );

        // The entry is matched by the response's transaction-ID and updated with the sender before
        // the status is checked, so error responses update it as well.
        final long ackID = ack.getHeader( ).getTransactionId( );
        PendingEntry pe = pendingAttaches.updateByAttachTransId
                    ( ackID, target, null, 1 );
        if ( pe == null )
        {
            final String errMsg = "IceUtils.receiveICEAttachResp( ): The peer "
                                + "was not found from the pending Attach table.";
            logger.warning( errMsg );
            return status;
        }

        if (statCode == 200 )
        {
            final String infoMsg = "IceUtils.synchReceiveAttachResponse( ): "
                                 + "The Attach request was successful.";
            logger.info( infoMsg );

            final Vector remoteCandidates = IceUtils.getIceCandidates( ack, context.getLog( ) );

            // 15: joining through the AP
            if ( context.getChord( ).getState( ) == 15 )
            {
                // In state 15, the connection keyed by this peer's ID is re-keyed to the
                // responding peer. The result of changeRemotePeer is not checked here, unlike in
                // receiveNonIceAttachResponse.
                final Peer localPeer = context.getChord( ).getNodeId( );
                final ConnectionManager cm = context.getConnectionManager( );
                cm.changeRemotePeer( localPeer, target );
            }

            context.getChord( ).logInfo(
                        "Attach response was received from AP.", "IceUtils" );

            // The worker's run is called directly, so its checks finish before setFirstSuccessor
            // below. receiveIceAttachResponse starts the same worker as a thread instead.
            AttachCallbackWorker acb = new AttachCallbackWorker
                            ( this, target, remoteCandidates,
                              context, sendConnect, pe.getContext( ) );

            // Run synchronously in the calling thread.
            acb.run( );
            status = 1;

            // The responder is made first successor whatever the chord state.
            context.getChord( ).getRoutingTables( )
                                       .setFirstSuccessor( target, context );
        }
        else
        {
           status = handleAttachError( context, ack );
        }

        logger.logMethodExit( "IceUtils.synchReceiveAttachResponse( )" );
        return status;
    }

   /**
    * Receives an Attach response when ICE is not used.
    *
    * @param ack An Attach response, to which the local peer sent an earlier 
    *            request.
    * @param context Message context storing, for example, the chord object.
    * @return status 0 (unsuccessful) or 1 (successful), or the result of
    *                the error handling for an error response.
    */
    public int receiveNonIceAttachResponse( P2ppMessage ack, MessageContext context )
    {
        int status = 0;

        final Log logger = context.getLog( );

        // Only status 200 takes the success path; any other status goes to handleAttachError,
        // whose 0 or 2 becomes the result.
        if ( ack.header.getStatusCode( ) == 200 )
        {
            final Vector remoteCandidates = IceUtils.getIceCandidates( ack, context.getLog( ) );
            // The peer is built from the first PeerInfo and its endpoint from the first candidate.
            // getIceCandidates has already thrown if there is none.
            final Peer peer = ( ( PeerInfo ) ack.attributes.firstElement( ) ).toPeerRecord( );
            final IceCandidate inputCandidate = ( IceCandidate ) remoteCandidates.firstElement( );
            
            // 15: joining through the AP
            if ( context.getChord( ).getState( ) == 15 )
            {
                final Peer localPeer = context.getChord( ).getNodeId( );
                final ConnectionManager cm = context.getConnectionManager( );
                // If re-keying fails in state 15, the method returns 0 before the peer or the
                // pending table is changed.
                if ( !cm.changeRemotePeer( localPeer, peer ) )
                {
                    final String errMsg = "IceUtils.receiveNonIceAttachResp"
                                        + "( ): Could not change the "
                                        + "connection key!";
                    logger.error( errMsg );
                    logger.logWithContext( errMsg, 1, "IceUtils" );
                    return status;
                }
            }
            
            peer.setStatus(-2);
            peer.setEndpoint(new IPEndpoint(inputCandidate.getAddress().getHost(), 
                    inputCandidate.getAddress().getPort(), iceTransportTypeToStr(inputCandidate.getTransport())));        
        
            // The entry is found by transaction-ID and receives the peer and its chosen candidate,
            // which getAddressFromPendingAttachTable later copies onto other Peer objects.
            PendingEntry pe = pendingAttaches.updateByAttachTransId(
                                            ack.getHeader( ).getTransactionId( ),
                                            peer,
                                            inputCandidate,
                                            1 );
            if ( pe == null )
            {
                final String errMsg = "IceUtils.receiveNonIceAttachResp( )"
                        + ": The peer was not found from the pending Attach"
                        + " table.";
                logger.warning( errMsg );
                // In state 15 the warning adds the table contents and the bootstrap peer to help
                // trace join failures.
                if ( context.getChord( ).getState( ) == 15 )
                {
                    logger.warning( "IceUtils.receiveNonICEAttachResponse( ): "
                            + errMsg + ", response sender: " 
                            + peer.toHexString( ) + ", size of PAT: " 
                            + pendingAttaches.size( ) 
                            + ", PAT: " + pendingAttaches.toString( )
                            + ", BP: " + context.getChord( )
                            .getBootstrapPeer( ).toHexString( ) );
                }
                return status;
            }

            // Outside state 15 a Connect is sent and its transaction-ID replaces the entry's,
            // followed by the stored Connects. In state 15 the peer becomes first successor
            // instead.
            if ( context.getChord( ).getState( ) != 15 )
            {
                final String logMsg = "IceUtils.receiveNonICEAttachResponse( ): "
                                + "Sending a Connect request to the remote peer "
                                + peer.toHexString( );
                if ( logger.getLevel( ) >= 4 )
                    logger.info( logMsg );

                SendResult sr = ChordUtils.sendConnectRequest
                        (context, peer, "RT entry", pe.getPeerType( ));
                pe.setAttachTransId( sr.getTransactionId( ) ); 
            
                // Now send also Connect requests to all the peers stored in
                // this pending attach table record.
                sendStoredConnects( pe, context );
            }
            else
            {
                context.getChord( ).getRoutingTables( )
                                           .setFirstSuccessor( peer, context );
            }

            status = 1;
        }
        else
        {
            status = handleAttachError( context, ack );
        }

        return status;
    }

   /**
    * Receives an AppAttach response. The pending AppAttach record is removed
    * from the table; on success the connectivity checks are started in a
    * separate thread, otherwise the error response is processed.
    *
    * @param response An AppAttach response sent by the remote peer.
    * @param context The session-wise message context.
    */
    public void receiveAppAttachResponse( P2ppMessage response, MessageContext context )
    { 
        logger.logMethodEntry( "IceUtils.receiveAppAttachResponse( )" );

        final Long transId = new Long( response.header.getTransactionId( ) );
        // The record is removed before anything else, so a missing one throws
        // NullPointerException, and a later timeout for the same ID finds nothing.
        final PendingAttach pa = ( PendingAttach )pendingAppAttaches.remove( transId );
        if( pa == null )
        {
            String errMsg = "IceUtils.receiveAppAttachResponse( ): Could "
                          + "not find an AppAttachRecord with transaction-ID "
                          + transId;
            throw new NullPointerException( errMsg );
        }

        pa.getCallback( ).onFailure( );

        SipICEConnection con = pa.getConnection( );

        // A record without a connection returns after the callback's onFailure has already been
        // called.
        if ( con == null )
        {
            String errMsg = "IceUtils.receiveAppAttachResponse( ): Received "
                          + "an AppAttach response, but could not find anything"
                          + " from the pending AppAttach table!";
            logger.error( errMsg );
            return;
        }

        if( response.header.getStatusCode( ) == 200 )
        {
            final String infoMsg = "IceUtils.receiveAppAttachResponse( ): The AppAttach"
                                 + " request was successful.";
            logger.info( infoMsg );

            final Vector remoteCandidates = IceUtils.getIceCandidates
                                                 ( response, context.getLog( ) );

            Peer remotePeer = ChordUtils.getSender( response, context );

            context.getChord( ).logInfo( "AppAttach response was received.", "IceUtils" );

            // The check thread receives the same record, which supplies both the connection and
            // the callback used to report the outcome.
            AppAttachConnCheck con_check = new AppAttachConnCheck
                                (this, remotePeer, remoteCandidates, context, pa );
            con_check.start();

       }
       else
       {
           // The record has already been removed from the table. A scheduled retransmission puts
           // it back under a new ID in resendAttach.
           processAppAttachErrorResponse( context, response, pa );
       }

        logger.logMethodExit( "IceUtils.receiveAppAttachResponse( )" );
    }

   /**
    * Receives an Attach response, with or without ICE depending on the value
    * of the useICE configuration property.
    *
    * @param response An Attach response sent by the remote peer.
    * @param context Message context storing, for example, the chord object.
    * @return status 0 (unsuccessful) or 1 (successful), or the result of
    *                the error handling for an error response.
    */
    public int receiveAttachResponse( P2ppMessage response, MessageContext context )
    {
        if ( !context.getConfig( ).getBooleanProperty( "useICE" ) )
            return receiveNonIceAttachResponse( response, context );
        else
            return receiveIceAttachResponse( response, context );
    }

    /**
     * Matches the entry by transaction-ID and sender before looking at the status, just as
     * synchReceiveAttachResponse does. On 200 it starts AttachCallbackWorker as a thread with
     * sendConnect fixed to true and returns 1 at once, before any checks finish. There is no
     * re-keying or successor update here. On error statuses it returns the result of
     * handleAttachError, and an unmatched response returns 0.
     */
    public int receiveIceAttachResponse( P2ppMessage response, MessageContext context )
    {
        final Log logger = context.getLog( );
        logger.logMethodEntry( "IceUtils.receiveAttachResponse( )" );

        int status = 0;

        final short statCode = response.header.getStatusCode( );
        Peer peer = ChordUtils.getSender(response, context);
        PendingEntry pe = pendingAttaches.updateByAttachTransId
                    (response.getHeader( ).getTransactionId( ), peer, null, 1 );
        if ( pe == null )
        {
            final String errMsg = "IceUtils.receiveICEAttachResp( ): The peer "
                                + "was not found from the pending Attach table.";
            logger.warning( errMsg );
            return status;
        }

        if (statCode == 200 )
        {
            final String infoMsg = "IceUtils.receiveAttachResponse( ): The "
                                 + "Attach request was successful.";
            logger.info( infoMsg );
 
            final Vector remoteCandidates = IceUtils.getIceCandidates( response, context.getLog( ) );
            final Peer senderPeer = ChordUtils.getSender(response, context);
            final String logMsg = "Attach response was received.";
            context.getChord( ).logInfo( logMsg , "IceUtils" );
            AttachCallbackWorker acb = new AttachCallbackWorker(this, senderPeer, remoteCandidates, context, true, pe.getContext( ));
            acb.start( );
            status = 1;
        }
        else
        {
           status = handleAttachError( context, response );
        }

        logger.logMethodExit( "IceUtils.receiveAttachResponse( )" );
        return status;
    }

   /**
    * Looks up the remote peer from the pending attach table and copies the
    * endpoint and status of the found entry to the given peer.
    *
    * @param peer Remote peer entity (ID may be set but IP-address is not).
    * @param context Message context.
    * @param message The incoming message.
    * @param role Role of the remote peer.
    * @return pp The found entry, or null if the peer was not found.
    */
    public PendingEntry getAddressFromPendingAttachTable
            ( Peer peer, MessageContext context, P2ppMessage message, int role )
    {
        PendingEntry pp;
        final short msgCode = message.getHeader( ).getMethodCode( );

        // Lookup and removal are done together under the table lock. Responses or response acks
        // with method code 15 or 3 must also match the transaction-ID; other messages match only
        // peer and role, so the first such message takes the entry.
        synchronized ( pendingAttaches )
        {
            // Responses of methods 15 and 3 are looked up by the
            // transaction-ID as well.
            if ( ( message.isResponse( ) || message.isResponseAck( ) ) &&
                 ( msgCode == 15 ||
                   msgCode == 3 ) )
                pp = pendingAttaches.removeByPeerTransIdRole
                            ( peer.getPeerId( ),
                              message.getHeader( ).getTransactionId( ),
                              role );
            else
                pp = pendingAttaches.removeByPeerAndRole( peer.getPeerId( ), role );
        }

        // An unmatched peer is only an info log and a null return, and the caller's peer is left
        // unchanged.
        if (pp==null)
        {
            final String infoMsg = "IceUtils.getAddressFromPendingAttachTable"
                                 + "( ): The remote peer could not be found "
                                 + "from the pending attach table! Size: "
                                 + pendingAttaches.size( );

            context.getLog( ).info( infoMsg );
            return null;
	}
        else if ( pp.getPeer() == null)
        {
            // An entry without a peer throws NullPointerException, and that entry has already been
            // removed from the table.
            String errMsg = "IceUtils.getAddressFromPendingAttachTable( ): "
                    + "pp.getRemotePeer() is NULL! Message: "
                    + P2ppUtils.getMessageName(msgCode);

            throw new NullPointerException(errMsg);
	}
        else if ( pp.getPeer( ).getEndpoint( ) == null )
        {
            // An entry without an endpoint is reported to the logger and to standard error, and
            // then NullPointerException is thrown with a second, more detailed message. The entry
            // is already removed at this point.
            String errMsg = "IceUtils.getAddressFromPAT( ): Null IPEndpoint"
                          + " in PAT. Remote peer-ID: " + peer.toHexString( )
                          + ", " + "Message: " + message.toLogString( ) + ", "
                          + "Transaction-ID: " + message.getHeader( )
                          .getTransactionId( ) + ", my role: "
                          + PendingEntry.roleName( role ) + ", contents of"
                          + " PAT: " + pendingAttaches.toString( );
            logger.error(errMsg);
            System.err.println(errMsg);
	    errMsg = "IceUtils." + "getAddressFromPendingAttachTable( ): "
                   + "pp.getRemotePeer().getIPEndpoint() is NULL! Message: "
                   + message.getMethodName( ) + " " + message.getType( )
                   + ", entries for this peer-ID: " + pendingAttaches
                   .countPeer( pp.getPeer( ).getPeerId( ) ) + ", "
                   + "transaction-ID: " + pp.getAttachTransId( ) + ", updated:"
                   + " " + pp.isUpdated( ) + ", "
                   + "state: " + PeerState.getStateName
                     ( context.getChord( ).getState( ) );

            throw new NullPointerException( errMsg );
	}

	context.getLog().info( "IceUtils.getAddressFromPendingAttachTable( )"
                             + ": The remote peer was found. IP address: "
                             + pp.getPeer( ).getEndpoint( ).toString( )
                             + ", size of PAT: "
                             + pendingAttaches.size( ) );

        // The entry's endpoint and status are copied onto the caller's peer. This is how a peer
        // known only by ID receives the address stored when the Attach completed.
        peer.setEndpoint( pp.getPeer().getEndpoint() );
        peer.setStatus( pp.getPeer().getStatus() );

	return pp;
    }
    
    public PendingAttachTable getPendingAttachTable( )
    {
        return pendingAttaches;
    }

   /**
    * Checks whether all server reflexive addresses of the ICE connections
    * equal the perceived IP address of the local peer.
    *
    * @param cm connection table.
    * @param context Message context
    * @param log logging handler.
    * @return sr_ip true if SR-IP = perceived IP address.
    */
    private boolean srAsEqualToPerceivedIp
        ( ConnectionTable cm, MessageContext context, Log log )
    {
        final Enumeration iter = cm.getConnectionLists( );
        boolean sr_ip = true;

        // The perceived address comes from the configured endpoint and is compared as a string
        // with each candidate host.
        final IPEndpoint myEndpoint = context.getConfig( ).getEndpoint( );
        final String myPublicAddress = myEndpoint.getAddress( );
        log.info( "IceUtils.SRAsEqualToPerceivedIP( ): Perceived IP address"
                + ": " + myPublicAddress );
        
        // A private perceived address is only accepted with broadcast BP
        // discovery.
        ConfigData config = context.getConfig( );
        // A private perceived address returns false before any connection is examined, unless
        // broadcastBPDiscovery is set.
        if ( myEndpoint.isPrivate( ) )
        {
            log.info( "IceUtils.SRAsEqualToPerceivedIP( ): "
                    + "The perceived IP address is private." );

            if ( !config.getBooleanProperty( "broadcastBPDiscovery" ) )
                return false;
        }
            
        // Scans every ICE connection in every list and ignores other connections. The first server
        // reflexive host that is not exactly equal as a string returns false. With no ICE
        // connections or no reflexive candidates, the result stays true.
        while ( iter.hasMoreElements( ) )
        {
            final Vector list = ( Vector )iter.nextElement( );
            
            for ( int i = 0; i < list.size( ); ++i )
            {
                final P2ppIPConnection con = ( P2ppIPConnection )list.elementAt( i );

                if ( con instanceof P2ppICEConnection )
                {
                    P2ppICEConnection iceCon = ( P2ppICEConnection )con;
                    P2ppIceIO iceIo = ( P2ppIceIO )iceCon.getNetworkIO( );
		    Vector candidates = iceIo.getCandidates( );

                    for ( int j = 0; j < candidates.size( ); ++j )
                    {
                        final IceCandidate tc = ( IceCandidate )candidates.elementAt( j );
                        // 1: server reflexive candidate
                        if ( tc.getType( ) == 1 )
                        {
                            final String srip = tc.getAddress( ).getHost( );
                            log.debug( "IceUtils.SRAsEqualToPerceivedIP( ): "
                                     + "Server reflexive address: " + srip );
                            if ( !myPublicAddress.equals( srip ) )
                            {
                                log.info( "IceUtils.SRAsEqualToPerceivedIP(): "
                                        + "A server reflexive address does not"
                                        + " equal the perceived IP address. "
                                        + "The local peer is not a TURN server"
                                        + " candidate." );
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return sr_ip;
    }

   /**
    * Checks if the local peer qualifies to be a TURN server candidate based 
    * on its server reflexive addresses.
    *
    * @param context Message context.
    * @return candidate True if node seems to be able to qualify as a TURN
    *                   server candidate.
    */
    public boolean isTurnServerCandidate( MessageContext context )
    {
        boolean candidate;

        final Log log = context.getLog( );
        
        // With the simulated transport a private address does not qualify.
        if ( context.getConfig( ).isSimuTransport( ) &&
             context.getConfig( ).getEndpoint( ).isPrivate( ) )
            return false;

        final ConnectionTable cm = context.getConnectionManager( ).getTable( );
              
        // The scan holds the connection table's lock, so code that synchronizes on the same lock
        // cannot change the lists during the iteration.
        synchronized ( cm.getLock( ) )
        {
            candidate = srAsEqualToPerceivedIp( cm, context, log );
        }

        return candidate;
    }

   /**
    * Requests a relay through the service discovery.
    *
    * @param context Message context.
    * @param ap Peer used as the starting point.
    */
    public void requestRelay( MessageContext context, Peer ap )
    { 
        final int floods = 1;

        // The search starts at ap with a flood count of 1. Nothing is returned or recorded here.
        ServiceDiscovery.findService( context, ap, floods, true );
    }

   /**
    * Stores the service pointers using the configured worst case TURN
    * density.
    * @param context message context.
    * @return number of tickets
    */
    public int refreshTurnAllocation( MessageContext context )
    {
        // The density is read as a double from worstCaseTURNDensity and passed with count 1. The
        // number from storeServicePointers is returned unchanged.
        final double density = context.getConfig( ).getDoubleProperty
                               ( "worstCaseTURNDensity" );
        return ServiceDiscovery.storeServicePointers( context, density, 1 );
    }

   /**
    * Registers or refreshes the stored message chunks at the redirection
    * service.
    * @param redir Redirection object.
    * @param rsip Service provider of the registration.
    * @param anycastId Anycast identifier.
    * @param refresh If false, the service is registered; otherwise the
    *              registration is refreshed.
    */
    public void sendMessageChunks( ReDiR redir, RedirIpServiceProvider rsip, 
                          String anycastId, boolean refresh )
    {
        // The start time is taken once, so registration and refresh receive the moment this method
        // began.
        final long startTime = TimerFacade.currentTime( );
        final int numOfChunks = 1;
        
        final byte[] message = ( byte[] )chunks.firstElement( );

        // A new registration passes the anycast ID as String.getBytes in the platform default
        // charset, while a refresh passes the string itself.
        if ( !refresh )
            redir.registerService( anycastId.getBytes( ),
                                   message, rsip, startTime );
        else
            redir.refreshRegistration( anycastId, message, rsip, startTime );

        // The remaining chunks are registered with a delay.
        for ( int i = 1; i < numOfChunks; ++i )
        {
            final int delay = i * 500;
            final byte[] chunk = ( byte[] )chunks.elementAt( i );

            final RedirIpServiceProvider clone = new RedirIpServiceProvider( rsip );

            RedirRegistrationLauncher rrl = new RedirRegistrationLauncher
                                                   ( this, redir, chunk, clone );
            rrl.start( delay );
        }
    }

   /**
    * Removes the service pointers of the local peer at the current lookup
    * level.
    */
    public void sendRelayKeepAlive( MessageContext context )
    {
        final int floods = 1;
        // The current lookup level is read at call time, so the pointers removed are those at
        // whatever level the chord is using at that moment.
        final int level = context.getChord( ).getLookupLevel( );
        ServiceDiscovery.removeServicePointers( context, floods, level );
    }
  
    /**
     * Maps the role constants to text for logs. NO_ROLE (-1) and any value above 4 fall to
     * "invalid", so a PendingEntry that was never given a role prints as "invalid".
     */
    public static String peerRoleToStr(int role)
    {
        String roleStr;
        
        switch(role)
        {
            case PREDECESSOR:
                roleStr = "predecessor";
                break;
            case SUCCESSOR:
                roleStr = "successor";
                break;
            case FINGER:
                roleStr = "finger";
                break;
            case BOOTSTRAP_PEER:
                roleStr = "bootstrap peer";
                break;
            case UNKNOWN_ROLE:
                roleStr = "unknown";
                break;                  
            default:
                roleStr = "invalid";
                break;
        }
        
        return roleStr;
    }
}
