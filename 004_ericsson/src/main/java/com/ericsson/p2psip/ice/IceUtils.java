package com.ericsson.p2psip.ice;

import com.ericsson.jiam.transport.IceSession;
import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.ConnectionTable;
import com.ericsson.p2psip.P2ppCore;
import com.ericsson.p2psip.P2ppICEConnection;
import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.chord.StateNames;
import com.ericsson.p2psip.client.Client;
import com.ericsson.p2psip.io.IceAgent;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.measurement.Measurements;
import com.ericsson.p2psip.registration.RegistrationInfo;
import com.ericsson.p2psip.registration.ResourceResolver;
import com.ericsson.p2psip.statemachine.P2ppTransaction;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.p2ppparser.AddressInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IceUtils {
    public static final int    NONE_VALUE                = -1;
    
    public static final int    PREDECESSOR_ROLE          = 0;
    public static final int    SUCCESSOR_ROLE            = 1;
    public static final int    FINGER_ROLE               = 2;
    public static final int    BOOTSTRAP_PEER_ROLE       = 3;
    public static final int    UNKNOWN_ROLE              = 4;
    
    public static final int    HOST_CANDIDATE_TYPE            = 0;
    public static final int    REFLEXIVE_CANDIDATE_TYPE       = 1;
    public static final int    PEER_REFLEXIVE_CANDIDATE_TYPE  = 2;
    
    private static final int   INITIAL_GROUP             = 0;
    
    private static final int   RESEND_ATTACH_INTERVAL_MS = 4000;
    private static final int   MAX_ATTACH_TIMEOUTS       = 6;

    PendingAttachTable pendingPeers         = new PendingAttachTable();
    AttachHandler      failureHandler;
    StunServerList     stunServers;
    Logger             logger;

    private ScheduledTask resendAttachesTask; 
    private Vector              attachResendQueue;
    
    // Application-specific things:
    
    // Table containing information about the sent application specific Attaches
    // (key: transaction-ID, value: AttachSession).
    Hashtable             pendingAppAttachTable;

    // A handler for an incoming Application Attach.
    IncomingAttachListener incomingHandler;
    
    // Information about the retried Attach to AP: stored here while the 'retry' timer runs.
    private ScheduledTask resendToApTask;
    AttachContext               scheduledApRetry;
 
    private Vector              fragments;

    // ----------------------------
    // Constructors and initializers
    // ----------------------------
    
    public IceUtils(AttachHandler failureHandler, IncomingAttachListener attachListener) {
        this.failureHandler = failureHandler;
        stunServers = new StunServerList( );
        logger = Logger.getLogger("IceUtils");

        resendAttachesTask = null;
        attachResendQueue = new Vector( );

        pendingAppAttachTable = new Hashtable( );
        incomingHandler = attachListener;
        resendToApTask = null;
        scheduledApRetry = null;
        
        fragments = new Vector( );
    } // end constructor

    
    // ----------------------------
    // Public methods
    // ----------------------------

    /**
     * Adds candidate info in the form of AddressInfos for the given PeerInfo.
     * 
     * @param pi
     *            is the PeerInfo to which the candidate info is added.
     */
    public static void addLocalCandidates(PeerInfo pi,
            Logger logger, P2ppIPConnection con, StateContext context) {
        // The PeerInfo holds local connectivity information. It is populated 
        // with local candidate data offered by the ICE agent. The 
        // PeerInfo must always be populated.

        logger.enter("IceUtils.addCandidates( )");
        
        // Without ICE, a single host AddressInfo is built from the configured address. With HIP,
        // that is the relay IP; otherwise it is the local IP. In both cases the port is the
        // connection's local port.
        if(con instanceof P2ppICEConnection == false) { // not ICE
            IPEndpoint    localPointer = null;
            
            // form the local pointer and finish this work.
            try {
                ConfigData config = context.getConfig( );

                String ipAddress;
                if (config.getBooleanProperty("useHIP")){
                    ipAddress = config.getProperty("hipRelayIP");
                }
                else{
                    localPointer = config.getLocalIP( );
                    ipAddress    = localPointer.getIpAddress( );
                }
                int       port     = con.getSocket( ).getLocalPort( );
                byte     pntrVersn = IPEndpoint.getIpVersion(ipAddress);
                byte[] ipAddrBytes = IPEndpoint.ipStrToBytes(ipAddress);
                String        strTp = context.getConfig( ).getTransport( );
                byte    transptPtcl = strToIceTransportType(strTp);
                
                //
                // Local AddressInfo
                //
                // ICE NEGOTIATION = (0)
                // LOCAL OR REMOTE = (1)
                // ICE OPTION LIST = (0)
                // IP ADDRESS VERSION = pntrVersn
                // FOUNDATION = (0)
                // COMPONENT-ID = (0)
                // PRIORITY = (0)
                // TRANSPORT PROTOCOL IDENTIFIER = transptPtcl
                // CANDIDATE TYPE = (0);
                // PORT = port
                // IP ADDRESS = ipAddrBytes

                pi.add( new AddressInfo((byte)0,   // is negotiation
                                            (byte)1,   // is local
                                            (byte)0,   // option list
                                            pntrVersn, // ip version
                                            (byte)0,   // foundation
                                            (byte)0,   // component-ID
                                                   0,  // priority
                                            transptPtcl, // transport
                                            (byte)0,   // candidate type
                                              port, // port
                                            ipAddrBytes)); // ip address
            }
            catch (IOException ex) {
                String msg = "IceUtils.addCandidates( ): An exception was caught: " + ex.toString( );
                logger.error(msg);
                // Configuration errors are turned into an unchecked exception, so callers that
                // build messages do not handle IOException.
                throw new RuntimeException(msg);
            }            
        } // end if not ICE
        else {
            // The P2p connection is ICE and uses an ICE agent.
            IceAgent        agent = (IceAgent)con.getSocket( );
            addIceCandidates(agent, pi, logger);
        } // end if ICE
    } // end addCandidates( )

    /**
     * Adds the ICE candidates of an ICE agent to the given PeerInfo.
     * 
     * @param agent is an ICE agent from which the candidates are fetched.
     * @param pi is the PeerInfo to which the candidate info is added.
     */
    public static void addIceCandidates(IceAgent agent, PeerInfo pi, Logger logger) {
        logger.enter("IceUtils.addCandidates( )");
        Vector           candidates = agent.getLocalCandidates( );
        int                     loop;
        IceCandidate             cnd;
        byte                pntrVersn; // Pointer version
        byte[]            ipAddrBytes;
        byte                ipVersion;    
        
        // Host, server reflexive and relayed candidates are added; other
        // candidate types are skipped.
        int             hostCndCnt = 0;
        int        reflexiveCndCnt = 0;
        int           relayedCndCnt = 0;
        for (loop = 0; loop < candidates.size( ); loop++){
            cnd               = (IceCandidate)candidates.elementAt(loop);       
            // Type 0 is a host candidate and types 1 and 3 are added as non-host. Any other type,
            // such as peer reflexive, is left out of the message.
            if(cnd.getType( ) == 0){
                ipVersion         = IPEndpoint.getIpVersion(cnd.getAddress( ).a( ));
                pntrVersn         = ipVersion;
                ipAddrBytes       = IPEndpoint.ipStrToBytes(cnd.getAddress( ).a( ));
                //
                // Local AddressInfo
                //
                // ICE NEGOTIATION = (0)
                // LOCAL OR REMOTE = (1)
                // ICE OPTION LIST = (0)
                // PNTR VERSION = pntrVersn
                // FOUNDATION = cnd.getFoundation( )
                // COMPONENT-ID = cnd.getComponentId( )
                // PRIORITY = cnd.getPriority( )
                // TRANSPORT PROTOCOL IDENTIFIER = cnd.getTransport( )
                // CANDIDATE TYPE = (0);
                // PORT = port
                // IP ADDRESS = ipAddrBytes
                
                pi.add(new AddressInfo(
                                                         (byte)0,   // is negotiation
                                                         (byte)1,   // is local
                                                         (byte)0,   // is option list
                                                         pntrVersn, // pointer version
                              cnd.getFoundation( ), // foundation
                              cnd.getComponentId(), // component-ID
                              cnd.getPriority(), // priority
                              cnd.getTransport( ), // transport
                                          cnd.getType( ), // candidate type
                              cnd.getAddress( ).b( ), // port
                                          ipAddrBytes)); //ip address
                hostCndCnt++;

            }
            else if(cnd.getType( ) == 1){
                // Server reflexive candidate
                AddressInfo addrField = createNonHostAddressInfo(cnd);
                pi.add(addrField);
                reflexiveCndCnt++;

            }
            else if(cnd.getType( ) == 3){
                // Relayed candidate
                AddressInfo addrField = createNonHostAddressInfo(cnd);
                pi.add(addrField);
                relayedCndCnt++;

            }
        } // end for all candidates
        logger.debug("IceUtils.addCandidates( ): Added " + hostCndCnt +
            " host, " +
            reflexiveCndCnt + " reflexive, and " + relayedCndCnt +
            " relayed candidates.");
        // There must be at least one host candidate.
        if (hostCndCnt == 0)
            throw new IllegalArgumentException("IceUtils.addCandidates( ): "
                    + "No host candidates provided as an argument!");
        logger.exit("IceUtils.addCandidates( )");
    } // end addIceCandidates( )

    public static void addAppAttachCandidates(PeerInfo pi,
            Logger logger, IceSession ses, StateContext ctx)
    {
        // The ICE session always uses an ICE agent.
        addIceCandidates(ses.getIceAgent(), pi, logger);
    } // end addAppAttachCandidates( )

    
    // ----------------------------
    // Helper methods
    // ----------------------------

    /**
     * Creates an IP address object based on this peer's information.
     */
    public static AddressInfo createAddressInfo(StateContext context) {
        IPEndpoint p = ChordUtils.getConnectEndpoint(context.getChord( )
                .getLocalPeer( ), context.getConfig( ));
        return createAddressInfoFromEndpoint(p);
    } // end createAddressInfo( )

    /**
     * Creates an IP address object based on a server reflexive, peer reflexive, or relayed stored as an ICE candidate.
     */
    private static AddressInfo createNonHostAddressInfo(IceCandidate cnd){
        byte    ipVersion   = IPEndpoint.getIpVersion(cnd.getAddress( ).a( ));
        byte[] ipAddrBytes;
        // For IP version 2 the address string's own bytes are used instead of a parsed IP address.
        if(ipVersion == 2) {
            ipAddrBytes = cnd.getAddress( ).a( ).getBytes( );
        }
        else {
            ipAddrBytes = IPEndpoint.ipStrToBytes(cnd.getAddress( ).a( ));
        }
        Logger logger = Logger.getLogger( "IceUtils" );
        if( logger.getLevel( ) >= 6 )
            logger.trace( "IceUtils.createAddressInfoForNonHostCandidate( ): "
                    + "The candidate: " + cnd.toString( ) );
        AddressInfo retObj = new AddressInfo(
                                0,   // is negotiation
                                (byte)1,   // is local
                                (byte)0,   // is option list
                                ipVersion, // ip version
                                cnd.getFoundation( ), // foundation
                                cnd.getComponentId(), // component-ID
                                cnd.getPriority(), // priority
                                cnd.getTransport( ), // transport
                                cnd.getType( ), // candidate type
                                cnd.getAddress( ).b( ), // port
                                ipAddrBytes);         //ip address
        // The related address is attached only when the candidate has one, which host candidates
        // do not.
        if(cnd.getRelatedAddress( ) != null){
            setRelayedAddress(cnd.getRelatedAddress( ), retObj);
        }
        return retObj;
    } // end createNonHostAddressInfo( )

    /**
     * Creates an IP address object, using the given IP endpoint information.
     */
    public static AddressInfo createAddressInfoFromEndpoint(IPEndpoint p)
    {
        return createAddressInfoFromBytes(IPEndpoint.ipStrToBytes(p.getIpAddress( )),
                p.getPort( ),
                p.getVersion( ),
                p.getTransport( )
                );
    } // end createAddressInfo.

    public static AddressInfo createAddressInfoFromBytes(byte[] rawBytes, int port,
            byte pointerVersion, String transport)
    {
        byte isLocal          = (byte)1;
        byte isOptionList     = (byte)0;
        byte foundation       = (byte)0; // No foundation
        byte componentId      = (byte)0;
        int     priority      = 0;
        byte candidateType    = (byte)0; // host candidate

        // 'stun' is considered to be 'udp'.
        if (transport.equalsIgnoreCase("stun")) {
            transport = "udp";
        }
        byte transptPtcl        = strToIceTransportType(transport);
        return new AddressInfo
        (
        0,              // is negotiation
        isLocal,
        isOptionList,
        pointerVersion, // Pointer version
        foundation,
        componentId,
        priority,
        transptPtcl,
        candidateType,
        port,
        rawBytes);
    }

    /**
     *  Converts an ICE transport type into a more readable form.
     */
    public static String iceTransportTypeToStr(byte tptTp) {
        if (tptTp == (byte)1) {
            return "tcp";
        }
        if (tptTp == (byte)0) {
            return "udp";
        }
        if (tptTp == (byte)2) {
            return "simu";
        }
        
        // Only the values 0, 1 and 2 are valid. Any other byte throws instead of returning a
        // default.
        throw new IllegalArgumentException("IceUtils.iceTransportTypeToStr( ): "
                + tptTp + " is not a valid transport type!");
    } // end iceTransportTypeToStr( ).

    /**
     *  Converts a string into an ICE transport type.
     */
    private static byte strToIceTransportType(String tptcl) {
        if (tptcl.equalsIgnoreCase("tcp")) {
            return (byte)1;
        }
        if (tptcl.equalsIgnoreCase("udp")) {
            return (byte)0;
        }
        if (tptcl.equalsIgnoreCase("simu")) {
            return (byte)2;
        }
        
        // Matching is case-insensitive. An unknown name throws, which also stops message building.
        throw new IllegalArgumentException("IceUtils.strToIceTransportType( ): '"
                + tptcl + "' is not a valid transport protocol!");
    } // end strToIceTransportType( ).

    private static void setRelayedAddress(com.selrivex.ice.a relAddr, AddressInfo info) {
        byte relayedVersn        = IPEndpoint.getIpVersion(relAddr.a( )); 
        byte[] relayedIpAdrsBytes = IPEndpoint.ipStrToBytes(relAddr.a( )); 
        info.setRelAddr(relayedVersn, relAddr.b( ), relayedIpAdrsBytes);
    } // end setRelayedAddress( )

    /**
     * Creates an Attach request.
     */
    public static P2ppMessage createAttachRequest(StateContext context, Peer target,
            P2ppIPConnection con)
    {
        Logger logger = Logger.getLogger("IceUtils");
        logger.enter("IceUtils.createAttachRequest( ): Creating an Attach request.");
        P2ppMessage  msg = new P2ppMessage(0, true, 25);
        ChordData    cd  = context.getChord( );
        Peer  localPeer  = cd.getLocalPeer( );

        // InfoField 0: local PeerID, AddressInfo
        // MUST ALWAYS BE PRESENT
        int         plen = localPeer.getPeerID( ).getLength( );
        // PeerInfo 0 must come first and carry the local candidates; receivers read candidates
        // only from the first PeerInfo.
        PeerInfo     pi0 = new PeerInfo((byte)0 /* local PeerID, AddressInfos */,
                                            plen, localPeer.getPeerID( ).getBytes( ),
                                            (short)plen);
        addLocalCandidates(pi0, logger, con, context);
        msg.peerInfos.addElement(pi0);

        // InfoField 1: remote PeerID
        // MUST ALWAYS BE PRESENT
        PeerInfo pi1 = new PeerInfo(target, context.getConfig()); // Remote Peer
        msg.peerInfos.addElement(pi1);

        logger.exit("IceUtils.createAttachRequest( )");
        return msg;
    } // end createAttachRequest( )
    
    /**
     * Creates an Application Attach message.
     * 
     * @param context contains chord data for the local peer.
     * @param target is the destination of the Attach message.
     * @param session is the ICE session to be used in the Application service.
     */
    public static P2ppMessage createAppAttachRequest(StateContext context, Peer target,
                                                     IceSession session)
    {
        Logger logger = Logger.getLogger("IceUtils");
        logger.enter("IceUtils.createAppAttachRequest( ): Creating "
                     + "an AppAttach request.");
        // Create the Application Attach request.
        P2ppMessage msg =
            new P2ppMessage(0, true, 29);
        ChordData cd        = context.getChord( );
        Peer      localPeer = cd.getLocalPeer( );

        // InfoField 0: local PeerID, AddressInfo list
        int         plen = localPeer.getPeerID( ).getLength( );
        PeerInfo     pi0 = new PeerInfo((byte)0 /* local PeerID, AddressInfos */,
                                            plen, localPeer.getPeerID( ).getBytes( ),
                                            (short)plen);
        addAppAttachCandidates(pi0, logger, session, context);
        msg.peerInfos.addElement(pi0);

        // InfoField 1: remote PeerID
        PeerInfo pi1 = new PeerInfo(target, context.getConfig( ));
        msg.peerInfos.addElement(pi1);

        logger.exit("IceUtils.createAppAttachRequest( )");
        return msg;
    } // end createAppAttachRequest( )

    /**
     * Creates an Attach response (a P2pp message).
     */
    public static P2ppMessage createAttachResponse(P2ppMessage msg, StateContext context,
            P2ppIPConnection con)
    {
        Logger logger = context.getLogger( );
        logger.enter("IceUtils.createAttachResponse( )");
        short rqt = (msg.commonHeader.requestType( ));
        P2ppMessage  resp = new P2ppMessage(2, true,
                                                rqt,
                                                200);
        resp.setTimestamp(msg.getTimestamp( )); 
        // The response uses transaction-ID 0 and keeps the request's timestamp.
        resp.commonHeader.transactionId(0);
        ChordData  cd = context.getChord( );
        // InfoField 0: local PeerID, AddressInfos
        Peer          localPeer = cd.getLocalPeer( );
        int        peerIDLength = localPeer.getPeerID( ).getLength( );
        byte[]    localPeerIDBytes = localPeer.getPeerID( ).getBytes( );
        PeerInfo  pi = new PeerInfo((byte)0 /* local PeerID, AddressInfos */,
                                  peerIDLength,
                                  localPeerIDBytes,
                                  (short)peerIDLength);
        addLocalCandidates(pi, logger, con, context);
        resp.peerInfos.addElement(pi);
        logger.exit("IceUtils.createAttachResponse( )");
        return resp;
    } // end createAttachResponse( )

    /**
     * Creates an Application Attach response (a P2pp message).
     */
    public static P2ppMessage createAppAttachResponse(P2ppMessage msg, StateContext context,
                                                          IceSession session)
    {
        Logger logger = context.getLogger( );
        logger.enter("IceUtils.createAppAttachResponse( )");
        short rqt = (msg.commonHeader.requestType( ));
        P2ppMessage resp = new P2ppMessage(2, true,
                                               rqt,
                                               200);
        resp.setTimestamp(msg.getTimestamp( ));
        resp.commonHeader.transactionId(0);
        ChordData  cd = context.getChord( );
        // InfoField 0: local PeerID, AddressInfos
        Peer          localPeer = cd.getLocalPeer( );
        int        peerIDLength = localPeer.getPeerID( ).getLength( );
        byte[]    localPeerIDBytes = localPeer.getPeerID( ).getBytes( );
        PeerInfo  pi = new PeerInfo((byte)0 /* local PeerID, AddressInfos */,
                                  peerIDLength,
                                  localPeerIDBytes,
                                  (short)peerIDLength);
        addAppAttachCandidates(pi, logger, session, context);
        resp.peerInfos.addElement(pi);
        logger.exit("IceUtils.createAppAttachResponse( )");
        return resp;
    } // end createAppAttachResponse( )

    /**
     * Extracts ICE candidate data for a single peer from a P2pp message,
     * and returns a vector of IceCandidate objects.
     * <p>
     * The function takes the first PeerInfo of the message, and reads its
     * AddressInfos to find ICE candidate data.
     * <p>
     * @param msg is the P2pp message from which the candidate data is retrieved.
     * @return        a vector of IceCandidate objects, representing a single peer.
     */
    public static Vector getIceCandidates(P2ppMessage msg, Logger logger)
    {
        // Use this data in error messages:
        String msgType = msg.getReqOrRespString( );
        String msgName = msg.getRequestTypeAsStr( );

        // Both checks raise NullPointerException, so callers get an exception and never an empty
        // vector.
        if (msg.peerInfos == null || msg.peerInfos.isEmpty( )) {
            throw new NullPointerException("IceUtils.getIceCandidates( ): "
                                           + "The " + msgName + " " + msgType
                                           + " does not have any "
                                           + "PeerInfo objects!"); 
        }

        // Get the first PeerInfo. The remaining objects can be ignored.
        PeerInfo peerInfo = (PeerInfo)msg.peerInfos.elementAt(0);
        Vector aifl = peerInfo.getAddressInfos( );
        if (aifl == null || aifl.isEmpty( )) {
            throw new NullPointerException("IceUtils.getIceCandidates( ): "
                                           + "The first Peer-Info of the "
                                           + msgName + " " + msgType
                                           + " does not have any AddressInfo objects!"); 
        }

        Vector remoteCands = new Vector( );
        // Parse addr info.
        for (int l = 0; l < aifl.size( ); l++) {
            // An IceCandidate object will be constructed out of each AddressInfo object:
            AddressInfo addrField = null;
            IceCandidate candidate   = null;
            addrField = (AddressInfo)aifl.elementAt(l);
            candidate =
                addrField.getIceCandidate( );
            logger.debug("IceUtils.getIceCandidates( ): Received an ICE candidate (in "
                          + msgName + " " + msgType + "): " + candidate.toString( ));
            remoteCands.addElement(candidate);
        } // end for all candidates
        return remoteCands;
    } // end getIceCandidates( )

    /**
     * Checks if an Attach sending needs to be retried, based on the Attach response's
     * error code and the information in the Attach request.
     * <p>
     * Note that this method applies to both regular and Application-specific
     * Attaches.
     * 
     * @param err is the P2pp error response.
     * @param attach is the P2pp Attach request (regular or Application-specific).
     * @param context contains chord data for the local peer.
     * @return 'true' if the Attach request is to be retried, 'false' otherwise.
     */
    public static boolean shouldAttachBeRetried(P2ppMessage err, P2ppMessage attach,
                                                StateContext context)
    {
        short errCode = err.commonHeader.responseCode( );

        // These response codes are always treated as retryable, whatever the request contained.
        if (errCode == 491 ||
            errCode == 493 ||
            errCode == 494 ||
            errCode == 497 ||
            errCode == 492 ||
            errCode == 496 ||
            errCode == 410 ||
            errCode == 495 ||
            errCode == 418)
        {
            return true;
        } // end if
        // For code 490 the retry depends on who answered. If the target itself sent the error, the
        // request is not retried; if an intermediate peer answered, it is retried.
        if (errCode == 490) {
            // Determine the sending peer.
            Peer sender = ChordUtils.getSender(err, context);
            
            // The target peer is the second peer info in the Attach message.
            if (attach.peerInfos.size( ) < 2) {
                throw new ArrayIndexOutOfBoundsException("IceUtils.shouldAttachBeRetried( ): "
                                                        + "The Attach request has invalid amount "
                                                        + "of PeerInfos: " + attach.peerInfos.size( ));
            }
            Peer targetPeer = ((PeerInfo)attach.peerInfos.elementAt(1)).getPeerObject( );
            // If the sender is the target, the message is not retried.
            if (targetPeer.compareTo(sender) == 0) {
                return false;
            }
            return true;
        } // end if
        // Any other code ends the Attach without retry.
        return false;
    } // end shouldAttachBeRetried( )

    /**
     * Extracts the current set of STUN servers used by this peer.
     * 
     * @param    context is the chord state context.
     * @return is the STUN server data as a vector of IPEndpoints.
     */
    public Vector getStunServers(StateContext context) {
        ChordData    chord = context.getChord( );
        // A client with a saved peer uses no STUN servers.
        if (chord.getTransport().getStack() instanceof Client && chord.getSavedPeer()!=null){
            return new Vector();
        }
        Vector                  ret = new Vector( );
        Enumeration               e = stunServers.elements( );
        ChordRoutingTable rt        = context.getChord().getFingerTable();
        Logger logger = context.getLogger();
        
        // Loop the server group information vector.
        while (e.hasMoreElements( )) {
            ServerGroup       sg = (ServerGroup)e.nextElement( );
            Peer        sPeer = sg.getPeer( );
            
            // if the peer is not in the routing table, find the new peer
            if (sPeer != null && !rt.hasPeer(sPeer.getPeerID( ))) {
                Vector pv = rt.isLocalNodeResponsibleFor(sg.getGroup( ), context);
                if (pv.isEmpty( )) {
                    sPeer = null;
                }
                else {
                    sPeer = (Peer)pv.elementAt(0);
                }
                sg.setPeer(sPeer);
            }
            if (sPeer != null && sPeer.getIpEndpoint( ) != null) {
                ret.addElement(sPeer.getIpEndpoint( ));
            }
        } // end while ( )
        logger.info("IceUtils.getStunServer( ): Currently using "+ ret.size()+" STUN servers."); 
        // The bootstrap peer is used only when no server was found and this peer is not in
        // bootstrap mode. A bootstrap node can therefore get an empty list.
        if (ret.isEmpty( ) && !context.getConfig( ).getBooleanProperty("bootstrapMode")) {
            // If still nothing, use this peer's bootstrap peer:
            logger.debug("IceUtils.getStunServer( ): No STUN servers found from the routing table. "
                    + "Using the BP as a STUN server.");
            ret.addElement(context.getConfig( ).getBootstrapPeer( ).getIpEndpoint( ));
        }
        
        return ret;
    } // end getStunServers( )

    /** Sends an Attach, with or without ICE connectivity checks depending on
     * the configuration.
     * 
     * @param context is the state context from which the source peer is retrieved.
     * @param target is the destination of the Attach message.
     * @param nextPeer is the optimal routing peer.
     * @param useServerPort is 'true' if the Attach is to be sent
     *        on the server port, and 'false' if an ephemeral port is used.
     * @param role is this peer's role in the overlay, regarding the other peer.
     * @return 'true' if the sending was successful, 'false' otherwise.
     */
    public boolean attachWithIceCheck(StateContext context, Peer target, Peer nextPeer, boolean useServerPort,
                                      int role)
    {    
        if (context.getConfig( ).getBooleanProperty("useICE") == false) {
            return sendNonIceAttach(context, target, nextPeer, useServerPort, role);
        }
        else {
            return sendIceAttach(context, target, nextPeer, useServerPort, role);
        }
    } // end attachWithIceCheck( ).

    /**
     * Starts a thread for Application Attach sending.
     * 
     * @param context is the state context from which the source peer is retrieved.
     * @param target is the destination of the Attach message.
     * @param nextHop is the optimal routing peer.
     * @param listener is an object to be notified when the attach has been processed.
     * @param tag is a textual tag passed to 'listener' upon attach completion.
     */
    public void startAttachThread(StateContext context, Peer target, Peer nextHop, PeerAddress listener,
                                         String tag)
    throws IOException
    {
        SendAppAttachWorker cbw = new SendAppAttachWorker(this, context, target, nextHop,
                                                               listener, tag);
        cbw.start( );
    } // end startAttachThread( )

    /** 
     * Handles a timeout of an Application-specific Attach.
     * 
     * @param request is the Attach request that timed out.
     */
    public void handleAppAttachTimeout(P2ppMessage request) {
        logger.enter("IceUtils.handleAppAttachTimeout( )");
        Long tid = new Long(request.commonHeader.transactionId( ));
        // The record is removed rather than read, so a late response for the same transaction-ID
        // is no longer found.
        AttachSession     record = (AttachSession)pendingAppAttachTable.remove(tid);
        if (record == null) {
            logger.error("IceUtils.handleAppAttachTimeout( ): "
                         + "Could not find any entry from the pending AppAttach table!");
            return;
        }

        IceSession session = record.getIceSession( );
        // Indicate failure in the Attach attempt:
        record.getListener( ).notifyResult(1,
                                                session, record.getTag( ));
        logger.exit("IceUtils.handleAppAttachTimeout( )");  
    } // end handleAppAttachTimeout( )

    /**
     * Handles an Application Attach sending error.
     * 
     * @param request is the Attach request that could not be sent.
     */
    public void handleAppAttachSendError(P2ppMessage request) {
        logger.enter("IceUtils.handleAppAttachSendError( )");      
        // The transaction has ended: find and remove the record:
        Long tid = new Long(request.commonHeader.transactionId( ));
        AttachSession record = (AttachSession)pendingAppAttachTable.remove(tid);
        if (record == null) {
            logger.error("IceUtils.handleAppAttachSendError( ): "
                         + "Could not find any entry from the pending AppAttach "
                         + "table!");
            return;
        }

        IceSession session = record.getIceSession( );
        // Failure code 2 is used for a send error.
        record.getListener( ).notifyResult(2,
                                                session, record.getTag( ));
        logger.exit("IceUtils.handleAppAttachSendError( )"); 
    } // end handleAppAttachSendError( )

    /**
     * Sends an ICE-compatible Attach and runs connectivity checks.
     * 
     * @param context is the state context from which the source peer is retrieved.
     * @param target is the destination of the Attach message.
     * @param nextPeer is the optimal routing peer.
     * @param useServerPort is 'true' if the Attach is to be sent
     *        on the server port, and 'false' if an ephemeral port is used.
     * @param role is this peer's role in the overlay, regarding the other peer.
     * @return always 'true'; the sending is done in a separate thread.
     */
    public boolean sendIceAttach(StateContext context, Peer target, Peer nextPeer, boolean useServerPort,
                                 int role)
    {
        PendingAttach pendPeer = new PendingAttach(target, null, role,       // role
                                                 -1,   // transaction-id
                                                 0,       // updated
                                                 0,       // attach type
                                                 context.getChord( ).getState( )); // state
        // The entry is added before the worker starts, so that the worker and later responses can
        // find it. Its transaction-ID is -1 until a real one is set.
        synchronized(pendingPeers) {pendingPeers.add(pendPeer);}
        SendAttachWorker cbw = new SendAttachWorker(this, context, pendPeer,
                                                         nextPeer, useServerPort,
                                                         role);
        cbw.start( );
        // This returns true before anything is sent. Failures are reported later through
        // failureHandler or the pending table.
        return true;
    } // end sendIceAttach( ).

    /**
     * Sends a non-ICE Attach.
     * 
     * @param context is the state context from which the source peer is retrieved.
     * @param target is the destination of the Attach message.
     * @param nextPeer is the optimal routing peer.
     * @param useServerPort is 'true' if the Attach is to be sent
     *        on the server port, and 'false' if an ephemeral port is used.
     * @param role is this peer's role in the overlay, regarding the other peer.
     * @return 'true' if the sending was successful, 'false' otherwise.
     */
    private boolean sendNonIceAttach(StateContext context, Peer target, Peer nextPeer, boolean useServerPort,
                                        int role)
    {
        P2ppMessage            msg  = null;
        P2ppIPConnection con = null;
        ConnectionManager hipSupport = null;
        String   tpStr = null;
        try {
            context.getLogger().debug("IceUtils.sendNonICEAttach( ): Opening a new port.");
            hipSupport = context.getHipSupport();
            tpStr = context.getConfig().getTransport();
            con = hipSupport.createUnreliableConnection(context.getChord( ).getTransport( ),
                                                              target, tpStr);
            msg = createAttachRequest(context, target, con);
            msg.setSendOnServerPort(useServerPort);
        } // end try
        catch (IOException ex) {
            context.getLogger().error("IceUtils.sendAttach( ): An exception was caught: "
                                      + ex.toString( ));
            ex.printStackTrace( );
            return false;
        } // end catch
        
        // Finally, send the message.
        SendResult tid = sendAttach(context,target,nextPeer,msg);
        // Mark this peer as pending. Put this peer to the list of peers that have
        // an on-going connection attempt and as such, have not been added to the
        // finger table.
        pendingPeers.add(new PendingAttach(target,
                                                     null,
                                                     role,
                                                     tid.getTransactionID( ),
                                                     0,
                                                     0,
                                                     context.getChord( ).getState( )));
        // The entry is added to the pending table even when the send did not succeed.
        return tid.isSuccessful();
    } // end sendNonIceAttach( )

    /**
     * Sends an Attach message towards the target.
     * 
     * @param context contains chord data for the local peer.
     * @param target is the destination of the Attach message.
     * @param nextRoutingPeer is the optimal hop to forward messages towards the target.
     * @param msg is the Attach message to be sent.
     * @throws NullPointerException if the P2pp core is not available.
     */
    public static SendResult sendAttach(StateContext context, Peer target, Peer nextRoutingPeer,
                                   P2ppMessage msg)
    {
        SendResult returnVal = null;
        String msgName = msg.getRequestTypeAsStr( );
        
        // The context is pointed at the target with sequence 0 before sending. The transport reads
        // both as the current request state.
        context.setPeer(target);
        context.setSequence(0);
        
        P2ppCore p2ppCore;
        p2ppCore = context.getChord( ).getTransport( ); //Get the P2P Core
        if (p2ppCore != null) {
            //Send the message
            boolean rt = true;
            returnVal = p2ppCore.sendRequest((P2ppMessage) msg, nextRoutingPeer, rt);
            // Only a result of 1 counts as sent. Any other value is logged and reported, and the
            // SendResult is still returned to the caller.
            if (returnVal.getResult( ) != 1) {
                Logger.getLogger( ).warn("IceUtils.sendAttach( ): "
                                               + "WARNING: Could not send an "
                                               +msgName+" request.");
                context.getChord().showInfo("Sending of "+msgName+" failed.","IceUtils" );
            } else {
                Logger sendLogger = Logger.getLogger( );
                if (sendLogger.getLevel( ) >= 4) {
                    sendLogger.debug("IceUtils.sendAttach( ): An "
                                               + msgName + " request was sent to the new "
                                               + "neighbor "
                                               + target.getPeerID( ).
                                                   toString(2));
                }
                context.getChord().showInfo(msgName+" request was sent","IceUtils");
            }
          }else{
            // A missing core is raised as an exception instead of being returned, so callers never
            // receive a null result.
            throw new NullPointerException("IceUtils.sendAttach( ): core is NULL!");
         }
        
        return returnVal;
    } // end sendAttach( )


    /**
     * Processes a non-ICE Attach request.
     * <p>
     * An ephemeral connection is created, an Attach response is sent to the
     * requester and the requester is recorded to the pending Attach table.
     * <p>
     * @param msg is the Attach request received from the network.
     * @param context is the state context from which the source peer is retrieved.
     */
    private void receiveAttachRequest(P2ppMessage msg, StateContext context) {
        // Get the sender of the request.
        Peer sourcePeer = ChordUtils.getSender(msg, context);
        
        // Create an (ephemeral) P2pp connection which is maintained only until sending
        // an (successful) Attach response:
    	
    	P2ppIPConnection con = null;
    	ConnectionManager hipSupport = null;
    	String   tpStr = null;
    	hipSupport = context.getHipSupport();
    	// Get the first remote candidate
    	IceCandidate remoteCand =
    		(IceCandidate)getIceCandidates(msg, context.getLogger( ))
    		.firstElement( );
    	// Create an unreliable connection.    
    	tpStr = context.getConfig().getTransport();
    	try{
    		con = hipSupport.createUnreliableConnection(context.getChord().getTransport(),
    				sourcePeer,
    				tpStr);
    	}
    	catch (IOException ex) {
    		context.getLogger().error("IceUtils.receiveAttachRequest( ): An exception was caught: "
    				+ ex.toString( ));
    		
    		ex.printStackTrace();
    		
    		// When the connection cannot be created, no response is sent and the peer is not
    		// recorded as pending.
    		return;
    	} // end catch
        
        // Send the correct Attach response.
        P2ppMessage  resp = createAttachResponse(msg, context, con);
        // If the Attach was received on server port - send the response on
        // server port as well 
        if(msg.getUseServerPort()){resp.setSendOnServerPort(true);}
        ChordUtils.reportResponseTime(resp, context);
        
        //	giving default peer group id in order to avoid comparison with ref-peer for further connect
        sourcePeer.setGroup(-2);
        // copy the reflexive candidate to ipendpoint in order to store and for further connect
        sourcePeer.setIpEndpoint(new IPEndpoint(remoteCand.getAddress( ).a( ),
        		remoteCand.getAddress( ).b( ), iceTransportTypeToStr(remoteCand.getTransport( ))));
        
        // Mark this peer as pending. Put this peer to the list of peers that have
        // an on-going connection attempt and as such, have not been added to the
        // finger table. The peer is added as 'updated'.
        PendingAttach newItem = new PendingAttach(sourcePeer, remoteCand,UNKNOWN_ROLE,0,1,0, context.getChord( ).getState( ));               
        pendingPeers.add(newItem);
    } // end receiveAttachRequest( ).

    /**
     * Initiates an asynchronous Attach-Reception procedure in a new thread.
     * 
     * @param msg is the received Attach request or Attach ACK.
     * @param context is the state context from which the source peer is retrieved.
     */
    public void startAttachReceptionThread(P2ppMessage msg, StateContext context) {
        ReceiveAppAttachWorker cbw = new ReceiveAppAttachWorker(this, msg, context);
        cbw.start( );
    } // end startAttachReceptionThread( )

    /**
     * Returns 'true' if the target of the Attach matches this peer's PeerID
     * or the sender's PeerID, and 'false' otherwise. This can be evaluated from
     * the Attach request which contains the target PeerData field as the second PeerInfo.
     * 
     * @param msg is the received Attach request.
     * @param context contains chord data for the local peer.
     * @return true if the Attach request is valid (targeted to this peer),
     *         and 'false' otherwise.
     */
    private boolean validateAttachTargetId(P2ppMessage msg, StateContext context)
    {
        PeerID sender = ChordUtils.getSendersPeerID(msg);
        PeerID targetPeerID =
            ((PeerInfo)msg.peerInfos.elementAt(1)).getPeerIDObject( );
        // A target equal to the sender is accepted, as is a target equal to the local peer.
        if (sender.compareTo(targetPeerID) == 0) {
            return true;
        }
        if (context.getChord( ).getLocalPeer( ).getPeerID( )
            .compareTo(targetPeerID) == 0) {
            return true;
        }
        logger.warn("IceUtils.validateAttachTargetID( ): This peer is not the "
                    + "intended final recipient of the Attach request. "
                    + "Rejecting the Attach.");
        return false;
    } // end validateAttachTargetPeerID( )

    /**
     * Handles the reception of a (non-Application-specific) Attach request.
     * 
     * @param msg is the Attach request message received from the network.
     * @param context is the state context from which the source peer is retrieved.
     */
    public void handleAttachRequest(P2ppMessage msg, StateContext context) {
        // An Attach not addressed to this peer, or to the sender itself, is answered with 495 and
        // is not processed further.
        if(!validateAttachTargetId(msg,context)){
            // Send an error response (495)
            P2ppMessage err = ChordUtils.createResponse(msg, 495, context);
            // The error goes back on the server port when the request arrived on it.
            if(msg.getUseServerPort( )){
                err.setSendOnServerPort(true);
            }
            ChordUtils.reportResponseTime(err, context);
            return;
        }
        if (context.getConfig( ).getBooleanProperty("useICE") == false) {
            receiveAttachRequest(msg, context);
        }
        else {
            receiveIceAttachRequest(msg, context);
        }
    } // end handleAttachRequest( ).

    /**
     * Release the connection to the given peer.
     * @param pr     - the peer which is used to identify the connection to be closed
     */
    
    private void releaseConnection(Peer pr, ConnectionManager hipSupport) {
    	hipSupport.removeConnection(pr.getPeerID());
    	
    	return;
    }
    
    /**
     * Receives an ICE Attach(Ack) request sent by another peer. Starts a thread to asynchronously gather ICE candidates. 
     * <p>
     * @param msg is the received Attach(Ack) request.
     * @param context contains chord data for the local peer.
     */
    public void receiveIceAttachRequest(P2ppMessage msg, StateContext context) {   
    	context.getLogger().enter("IceUtils.receiveICEAttachRequest( )");       
        Peer reqSndr = new Peer(ChordUtils.getSendersPeerID(msg), null);
        
        // The entry is marked as updated (1) immediately, because this side received the request.
        PendingAttach pendPeer = new PendingAttach(reqSndr, 
                                                 null,
                                                 IceUtils.UNKNOWN_ROLE, 
                                                 0, // transaction-id
                                                 1,  // updated
                                                 0,
                                                 context.getChord( ).getState( ));
        // The entry is added before candidate gathering starts, so that the worker's update by
        // peer can find it.
        synchronized(pendingPeers) {pendingPeers.add(pendPeer);}
        GatherCandidatesWorker cgw = new GatherCandidatesWorker(this, msg, context, pendPeer);
        cgw.start( );
        
        context.getLogger().exit("IceUtils.handleAttachReception( )");
    } // end receiveICEAttachRequest( ).

    /**
     * Sends the stored Connect requests to the given peer. These are request which could not 
     * be forwarded originally due to lack of connection.
     * 
     * @param peer contains the stored Connect records.
     * @param context contains chord data for the local peer.
     */
    private void sendStoredConnects(PendingAttach peer, StateContext context) {
	Vector    cbrs = peer.getRecords( );
        CBRecord       cbr;
        if( !cbrs.isEmpty( )) {
            for (int i = 0; i != cbrs.size( ); i++) {
                cbr = (CBRecord)cbrs.elementAt(i);
                Peer           t = cbr.getPeer( );
                // A record without a peer is logged and skipped, and the remaining records are
                // still sent.
                if(t == null) {
                        logger.error("IceUtils.sendStoredConnects( ): cbr.getTarget( ) is NULL!");
		}
		else {
                    // When the peer has no endpoint, one is looked up from an existing connection.
                    // Peers that still have none are skipped without an error.
                    if (t.getIpEndpoint( ) == null) {
                        ChordUtils.updateIpFromConnection(context,t);
                    } // end if
                    if(t.getIpEndpoint( ) != null){
                        logger.debug("IceUtils.sendStoredConnects( ): Sending a Connect."); 
                        int    role = cbr.getRole( );
                        try {
                            SendResult tid = ChordUtils.sendConnectMessage(context,
                                                                                     t,
                                                                                     "stored connect",
                                                                                     role);	 
                            PendingAttach pp = new PendingAttach(
                            t,                            
                                                                              null, 
                            role,                         
                                                                              tid.getTransactionID( ),
                            0,                            
                                                                              1,                             
                            context.getChord( ).getState( ));
                         // Each stored Connect is recorded in the routing table's pending table
                         // with its own transaction-ID and marked as updated (1).
                         context.getRoutingTable( ).getPendingAttachTable( ).add(pp);
                        }
                        catch (Exception e) {
                            logger.error("IceUtils.sendStoredConnects( ): An Exception was caught: "
                                                   + e.toString( ));
                        } // end catch
                    } // end if
		} // end else	
            } // end for 
        } // end if

    } // end sendStoredConnects( ).

    /**
     * Runs connectivity checks for an Application Attach operation.
     * 
     * @param sndr is the Peer object whose connectivity will be checked.
     * @param candidates contains the Application-specific ICE candidate data.
     * @param context contains chord data for the local peer.
     * @param session is the ongoing application session.
     */
    private void runAppAttachConnCheck(Peer sndr, Vector candidates,
                                          StateContext context, AttachSession session) {
        IceSession iceSession = session.getIceSession( );
        PeerAddress listener = session.getListener( );

        IceAgent agent = iceSession.getIceAgent( );
        CheckResult checkResult = null;

        try {
            checkResult = agent.runConnectivityChecks(candidates);
        }
        catch (Exception exc2) {
            logger.error("IceUtils.AppAttachConnCheckWorker.run(): "
                         + "An exception was caught: "
                         + exc2.toString( ));
            exc2.printStackTrace( );
            if (listener != null) {
                listener.notifyResult(3, iceSession,
                                           session.getTag( ));
            }
            return;
        }

        // Check if a pair was found all right.
        if (checkResult == null || checkResult.getRemoteCandidate( ) == null) {
            logger.error("IceUtils.AppAttachConnCheckWoerker.run(): "
                         + "The selected pair or the remote candidate is null");
            if (listener != null) {
                listener.notifyResult(3, iceSession,
                                           session.getTag( ));
            }
            return;
        }
        logger.debug("IceUtils.AppAttachConnCheckWorker.run( ): "
                     + "The selected candidate pair: " + checkResult.toString( ));

        // Start the ICE session's receiver thread:
        logger.info("AppAttachConnCheckWorker.run( ): "
                    + "Starting the receiver thread.");
        // The receiver is started before the listener is notified, so the session can receive data
        // as soon as the listener gets it.
        iceSession.startReceiving( );

        // Indicate the success to the polling thread.
        if (listener != null) {
            listener.notifyResult(0, iceSession,
                                       session.getTag( ));           
        }
        else {
            // This session was received from somebody and there
            // is no thread polling for it. Move the session to
            // a higher layer:
            incomingHandler.incomingAppAttach(iceSession);
        }
    } // end runAppAttachConnCheck( )

    /**
     * Runs connectivity checks for a given connection.
     * 
     * @param context contains chord data for the local peer.
     * @param sndr is the peer that must be connected.
     * @param candidates contains the ICE candidate data.
     * @param connect is 'true' if a Connect and the stored Connects are to be
     *        sent after the connection is established. 
     * @param con is the ICE connection whose agent is used in connectivity checks.
     */
    private void doConnectivityChecks(StateContext context, Peer sndr, Vector candidates,
                                           boolean connect, P2ppICEConnection con)
    {
        logger.debug("ConnectivityCheckWorker.run( ): ICE connectivity checks "+
        "will be performed");
        CheckResult checkResult = null;

        context.getHipSupport();
        
        // Start the connectivity checks (run this in the current thread):
        
        if(con == null) {
        	throw new NullPointerException("IceUtils.doConnectivityChecks( ): A null connection was provided as an argument!");
        }
        IceAgent agent = (IceAgent)con.getSocket( );
        try {
            checkResult = agent.runConnectivityChecks(candidates);
            
        }
        catch (Exception exc2) {
        	String candidatesStr = "";
        	for (int index = 0; index < candidates.size( ); index++) {
				IceCandidate can = (IceCandidate)candidates.elementAt(index);
				candidatesStr += can.toString( );
				if (index < candidates.size( ) - 1) {
					candidatesStr += "; ";
				}
        	}   
            logger.error("IceUtils.ConnectivityCheckWorker.run(): "
                         + "An exception was caught: "
                         + exc2.toString( ) + ". Was connecting to " 
                         + sndr.getPeerID( ).toShortHexString( ) + ", remote candidates: "
                         + candidatesStr);
            exc2.printStackTrace( );
            // Both a thrown exception and an empty result are reported through failureHandler, and
            // nothing further is done for this peer.
            failureHandler.onAttach(context);
            return;
        }

        // Check if a pair was found all right.
        if (checkResult == null || checkResult.getRemoteCandidate( ) == null) {
            logger.error("IceUtils.ConnectivityCheckWoerker.run(): "
                         + "The selected pair or the remote candidate is null");
            failureHandler.onAttach(context);
            return;
        }
        logger.debug("IceUtils.ConnectivityCheckWorker.run( ): "
                     + "The selected candidate pair: " + checkResult.toString( ));

        // Get the remote candidate. 
        IceCandidate remoteCand =
            (IceCandidate)checkResult.getRemoteCandidate( );
        //	giving default peer group id in order to avoid comparison with ref-peer for further connect
        sndr.setGroup(-2);
        // copy the reflexive candidate to ipendpoint in order to store and for further connect
        sndr.setIpEndpoint(new IPEndpoint(remoteCand.getAddress( ).a( ),
                                          remoteCand.getAddress( ).b( ),
                                          iceTransportTypeToStr(remoteCand.getTransport( ))));
                                                                          
        // Update the peer info (change peer to updated state and store the
        // remote candidate).
        PendingAttach pp; 
        synchronized(pendingPeers) {         
            // The pending entry is matched by peer and marked as updated (1). If it is missing,
            // the receiver is never started and no Connect is sent.
            pp = pendingPeers.updateByPeer(sndr, remoteCand, 1);
        }
        if (pp == null) {
            logger.warn("ConnectivityCheckWorker.run( ): "
                        + "The peer was not found from the pending Attach table. Size "
                        + "of the table: " + pendingPeers.size( ));
            return;
        }
        
        // Start the connection's receiver thread:
        logger.info("ConnectivityCheckWorker.run( ): Starting the receiver thread.");
        con.startReceiver( );

        // Send a Connect request and the stored Connects if requested.
        if (connect == true) {
            logger.debug("ConnectivityCheckWorker.run( ): "
                          + "Sending a Connect request to the remote peer");
            SendResult resp = ChordUtils.sendConnectMessage(context,
                                                                         sndr,
                                                                         "RT entry",
                                                                         pp.getAttachType( ));                    
            // Store the transaction-ID for possible error lookups.
            pp.setTransactionId(resp.getTransactionID( ));

            // If there are stored Connects to this peer, send them.
            sendStoredConnects(pp, context);             
        } // end if			
        
        // Start a STUN server checker towards the peer, using the bootstrap
        // peer's port.
        Peer targetPeer = new Peer(sndr);
        int    port = context.getConfig( ).getBootstrapPeer( )
                          .getIpEndpoint( ).getPort( );
        targetPeer.getIpEndpoint( ).setPort(port);

        StunServerCheckWorker cw = new StunServerCheckWorker(this, targetPeer, context);
        cw.start( ); 
        logger.exit("ConnectivityCheckWorker.run( )");

    } // end doConnectivityChecks( ).

    /**
     * Processes an Attach error response.
     * <p>
     * Logs the error and finds the Attach request of the current transaction.
     * 
     * @param err is the Attach error response.
     * @param context contains chord data for the local peer.
     * @return the Attach request that caused the given error response,
     *         or 'null' if such request could not be found.
     */
    private P2ppMessage processAttachErrorResponse(P2ppMessage err, StateContext context)
    {
        // Get request type, error code and reason phrase.
        String     reqName  = P2ppUtils.getMessageName(err.commonHeader.requestType( ));
        short      errCode  = err.commonHeader.responseCode( );
        String reasonPhr = P2ppUtils.getRespReasonPhrase(errCode);

        logger.warn("IceUtils.processAttachErrorResponse( ): "
                    + "The " + reqName + " request failed with a "
                    + errCode + " ("
                    + reasonPhr
                    + ") error response.");
            
        P2ppTransaction tran = context.getTransaction( );
        if (tran == null) {
            logger.error("IceUtils.processAttachErrorResponse( ): "
                         + "context.getTransaction() is null!");
            return null;
        }
        P2ppMessage decodedMsg = tran.getRequest( );
        if (decodedMsg == null) {
            logger.error("IceUtils.processAttachErrorResponse( ): "
                         + "context.getTransaction().getRequest() is null!");
            return null;
        }
        return decodedMsg;
    } // end processAttachErrorResponse( ).

    /**
     * Processes an Application Attach error response.
     * <p>
     * The Application Attach request is resent if appropriate; otherwise the
     * listener is notified of the failure.
     * 
     * @param context contains chord data for the local peer.
     * @param err is the Attach error response.
     * @param session contains information of the ongoing Attach operation.
     */
    public void processAppAttachErrorResponse(StateContext context, P2ppMessage err,
                                                      AttachSession session)
    {   
        // Find the actual Application Attach request message:
        P2ppMessage msg = processAttachErrorResponse(err, context);       
        // The target is taken from the second PeerInfo, like in the other Attach handlers.
        Peer target =
            ((PeerInfo)msg.peerInfos.elementAt(1)).getPeerObject( );

        // Resend the Attach request if appropriate:
        if (shouldAttachBeRetried(err, msg, context) == true) {
            logger.debug("IceUtils.processAppAttachErrorResponse( ): "
                         + "The AppAttach request will be retransmitted.");
            if (addAttachResendTask(context, target, msg, session, err.responseCode( ))) {
                return;
            }
        }
        
        IceSession iSession = session.getIceSession( );
        // Code 4 reports a non-retryable error response to the listener. Code 1 means a timeout, 2
        // a send error and 3 a connectivity failure.
        session.getListener( ).notifyResult(4, iSession,
                                                     session.getTag( )); 
    } // end processAppAttachErrorResponse( ).

    /**
     * Handles a timeout of a non-Application-specific Attach.
     * A retransmission is scheduled.
     * 
     * @param context is the chord state context in use.
     * @param request is the Attach request that timed out.
     */
    public void handleAttachTimeout(StateContext context, P2ppMessage request) {
        logger.debug("IceUtils.handleAttachTimeout( ): "
                     + "The Attach request will be retransmitted.");
        Peer target =
            ((PeerInfo)request.peerInfos.elementAt(1)).getPeerObject( );
        addAttachResendTask(context, target, request, null, 0);
    } // end handleAttachTimeout( )

    /**
     * Handles an Attach error response.
     * <p>
     * The Attach is either scheduled for retransmission, or the target is
     * removed from the pending Attach table, its connection is closed and it
     * is removed from the routing table.
     * @param context is the chord state context in use.
     * @param err is the P2pp error response to the Attach request.
     * @return 0 if the Attach is not retried, 2 if the Attach retry was 
     *         scheduled for later 
     * @throws NullPointerException if the Attach request could not be found.
     */
    public int handleAttachError(StateContext context, P2ppMessage err) {
        Logger logger = context.getLogger( );
        
        // A missing request is fatal here: the target is needed for the retry or the cleanup.
        P2ppMessage msg = processAttachErrorResponse(err, context);        
        if (msg==null) {
            String errMsg = "IceUtils.processAttachErrorResponse( ): Could not find the Attach request!";
            logger.log(errMsg,1);
            throw new NullPointerException(errMsg);
        }
        // Get the target of the Attach. This data is needed in case the
        // Attach is to be resent:
        Peer target =
            ((PeerInfo)msg.peerInfos.elementAt(1)).getPeerObject( );

        // Resend the Attach request if appropriate:
        if (shouldAttachBeRetried(err, msg, context) == true) {
            logger.debug("IceUtils.processAttachErrorResponse( ): The Attach request "
                         + "will be retransmitted.");
            // 2 means the retry is queued. 0 means a retry was wanted but could not be scheduled,
            // which the caller sees the same as "not retried".
            if(addAttachResendTask(context, target, msg, null, err.responseCode( ))){return 2;}
            else {return 0;}
        }
    
        //Remove this peer from the pending attach table
        pendingPeers.remove(target.getPeerID());
    
        //Close the connection
        ConnectionManager hipSupport = context.getHipSupport();
        hipSupport.removeConnection(target.getPeerID());
        
        // Remove the peer from the routing table as well (if it's there).
        context.getChord().getFingerTable( );
        // routeToPeer returns true only when the peer was there to remove, so the user is told
        // only in that case.
        if (context.getChord( ).routeToPeer(target.getPeerID( ), context, false)) {
            // Show dialog to the user.
            context.getChord( ).showMessage("A peer was removed from the routing "
                                                 + "table since an Attach request "
                                                 + "failed with an error response.");
              
        } // end if 
        return 0;
    } // end handleAttachError( )

    
    /**
     * Starts a retransmission timer for the queued Attach requests.
     * <p>
     * The timer is to be started when the first Attach is queued for retransmission.
     * When the timer is triggered, all existing Attaches waiting for retransmission 
     * are resent.
     * <p>
     */
    private void startResendAttachesTimer( ) {
        // A new task and a new Clock are created on each start. Each one is a one-shot run after
        // RESEND_ATTACH_INTERVAL_MS (4000 ms).
        resendAttachesTask = new ResendAttachesTask(this);
        Clock timer = new Clock( ); 
        timer.schedule2(resendAttachesTask, RESEND_ATTACH_INTERVAL_MS);
        logger.info("IceUtils.startResendAttachesTimer( ): "
                    + "The resend Attaches timer (" + RESEND_ATTACH_INTERVAL_MS
                    + "ms) was started.");
    } // end startResendAttachesTimer( )

    /**
     * Starts a retransmission timer for the queued Attach-to-AP requests.
     * <p>
     * Only one such timer needs to be maintained.
     * @param interval           - the time interval at which the timer will be scheduled
     * <p>
     */
    private void startResendAttachToApTimer(int interval) {
        resendToApTask = new ResendAttachToApTask(this);
        Clock timer = new Clock( ); 
        timer.schedule2(resendToApTask, interval);
        logger.info("IceUtils.startResendAttachToAPTimer( ): "
                    + "The 'resend Attach to AP' timer (" + interval
                    + "ms) was started.");
    } // end startResendAttachToAPTimer( )

    /**
     * Sends a queued Attach request and updates the 'pending attach' table (PAT). 
     * <p>
     * @param attachContext is the AttachContext object for the attach occurrence
     *        and always contains full attach request and target information.
     * @param attemptCount is the index of this attempt among the scheduled ones.
     * @param totalCount is the total number of attempts scheduled.
     * @return 'true' on success, or 'false' on failure.
     */
    private boolean resendAttach(AttachContext attachContext, int attemptCount, int totalCount) {
        // Use this data for older Attach's contents:
        P2ppMessage  msg = attachContext.getMessage( );
        if (msg == null) {
            logger.log("IceUtils.resendAttach( ): A NULL Attach in the "
                         + "ResendAttachTask!",1);
            return false;
        }
        long       transId = msg.getCommonHeader( ).transactionId( );
        
        String     msgName = msg.getRequestTypeAsStr( );

        logger.debug("IceUtils.resendAttach( ): Retransmitting an " + msgName
                             + " request " + (attemptCount + 1) + "/"
                             + totalCount);

        StateContext      context = attachContext.getAttach( );
        if (context == null) {
            logger.log("IceUtils.resendAttach( ): A NULL context in the "
                         + "ResendAttachTask!",1);
            return false;
        }

        Peer       target = attachContext.getPeer( );
        if (target == null) {
            logger.log("IceUtils.resendAttach( ): A NULL target in the "
                         + "ResendAttachTask!",1);
            return false;
        }

        // The next peer to forward a message is resolved and provided to the send
        // method.
        ChordRoutingTable opt = context.getChord().getFingerTable();
        Peer nextPeer = opt.findRemotePeerResponsibleFor(target.getPeerID( ),
                                                          context,
                                                          msg.commonHeader.requestType( ));
        // In state 15 with no routing peer, the predecessor is used as the next hop. In other
        // states the send goes ahead with a null next hop after logging.
        if(nextPeer == null && context.getChord( ).getState( ) == 15) {
            nextPeer = context.getChord( ).getPredecessor( );
        }
        else if(nextPeer == null) {
            logger.error("IceUtils.resendAttach( ): Next hop peer is NULL.");
        }
        
 
        try {
            //Send the Attach.
            SendResult rl = sendAttach(context,target,nextPeer,msg);
            // A failed send is only logged. The pending entry is still moved to the returned
            // transaction-ID below.
            if(! rl.isSuccessful()){
                String errMsg = "IceUtils.resendAttach( ): An Attach could not be sent!";
                logger.error(errMsg);
                logger.logWithSource(errMsg,1,"IceUtils");     
            }

            // Application Attaches are tracked by transaction-ID in pendingAppAttachTable instead
            // of in the pending Attach table. The new ID is stored so that the response can find
            // its session.
            if (msg.requestType( ) == 29) {                             
                // Application Attach: record it with the new transaction-ID
                Long lTid = new Long(rl.getTransactionID( ));
                pendingAppAttachTable.put(lTid,
                                                  attachContext.getCallback( ));                
                return true;
            } // end if

            //Get the pending peer record for the old transaction ID.
            PendingAttach pp = pendingPeers.findByTransaction(transId);
            if( pp != null) {
                // set the new transaction-id of the routing peer
                pp.setTransactionId(rl.getTransactionID( ));
                return true;
            } // end if found

            String errMsg = "IceUtils.resendAttach( ): Could not find a PendingPeer using "+
                      "the previous Attach transaction-ID! Size of PAT: " +
                      pendingPeers.size( );
            logger.log(errMsg,1);     
            return false;
        }
        catch (Exception e) { 
            logger.log("IceUtils.resendAttach( ): An exception was caught: "+
                                     e.toString( ),1);                            
            e.printStackTrace( );
            return false;
        }
    } // end resendAttach( )

    /**
     * Resends all Attaches currently on the retransmission queue.
     * <p>
     * This method is activated when the resend Attaches timer or the resend
     * Attach to AP timer expires.
     */
    public void resendQueuedAttaches( ){
        int count = 0;
        // The total is taken once before draining and is used only for the "n/total" log text.
        // Entries added while draining are still sent, but they make the count exceed the total.
        int max   = this.attachResendQueue.size( );

        while (!this.attachResendQueue.isEmpty( ))   {   
            // Get the (oldest) Attach currently on the queue and remove it
            // from the queue.
            AttachContext attc;
            // Removal from the head is synchronized so that the oldest entry is taken and removed
            // as one step. The emptiness check outside the lock is not part of that step.
            synchronized(this.attachResendQueue) {
                attc = (AttachContext)this.attachResendQueue.firstElement( );
                this.attachResendQueue.removeElementAt(0);
            }

            // The result is ignored. A failed resend is logged inside resendAttach and is not
            // queued again here.
            resendAttach(attc, count, max);
            count++;
        } // end while
    } // end resendQueuedAttaches( )

    /**
     * Schedules an Attach-to-AP retransmission.
     * <p>
     * If the Attach has timed out too many times, it is not resent and
     * the state is set to NPS.
     * <p>
     * @param context is the chord state context in use.
     * @param target is the peer to which the Attach is resent. 
     * @param msg is the Attach request that timed out.
     * @param session is the ongoing application session (or 'null' if this
     *        Attach was a regular one).
     * @param reason is the reason for the retransmission (error code in case
     *        of an error response, zero for timeout).
     */
    private boolean scheduleAttachToApRetransmission(StateContext context, Peer target,
                                                        P2ppMessage msg, AttachSession session,
                                                        int reason)
    {
        // Check if the Attach needs resending:
        int timeoutCount = msg.getTimeouts( );
        // The count already includes the current timeout, since addAttachResendTask increments it
        // first. With MAX_ATTACH_TIMEOUTS = 6, five retries are scheduled and the sixth timeout
        // ends the attempt.
        if (timeoutCount >= MAX_ATTACH_TIMEOUTS) {
            // Attach failed out:
            ChordData cd = context.getChord( );
            // Giving up changes the overlay state: a DHT event is fired, and both the chord state
            // and the state machine are moved before returning false.
            cd.fireDhtEvent(new DHTEvent(28));
            cd.setState(1);
            context.getStateMachine( ).setState(5);
            String tStr = "null";
            if (target != null) {
                tStr = target.toHexString( );
            }
            String errMsg;
            errMsg = "IceUtils.scheduleAttachToAPRetransmission( ): Too many Attach retransmission"
                + " attempts! Target: " + tStr + ", reason: " + reason;
            logger.error(errMsg);
            return false; 
        }
        // This Attach's state needs to have the timeout timestamp set
        // to the 'pending Attach' table.
        PendingAttach pp;
        long transId = msg.getCommonHeader( ).transactionId( );
        pp = pendingPeers.findByTransaction(transId);
        if (pp != null) {
            pp.setTimestamp(Clock.now( ));
        }
        else {
           String errMsg;
           errMsg = "IceUtils.scheduleAttachToAPRetransmission( ): Could not find the "+
             "PendingPeer! Size of PAT: "+pendingPeers.size( )+", state: "+
              StateNames.getStateName(context.getChord( ).getState( ));
           logger.error(errMsg);      
           return false;
        } // end else

        // Only one AP retry is held at a time. A second scheduled retry replaces the stored
        // context and starts another timer.
        scheduledApRetry = new AttachContext(this, context, target, msg, session);
        
        // Start a Resend Attach To AP timer with an exponentially increasing
        // retransmission time:
        int retryDelay = P2ppUtils.twoToPowerOptimized(timeoutCount - 1) * RESEND_ATTACH_INTERVAL_MS;
        startResendAttachToApTimer(retryDelay);

        // Return success.
        return true;
    } // end scheduleAttachToAPRetransmission( )

    /**
     * Adds an Attach to the retransmission queue.
     * <p>
     * A timer for running the batch Attach retransmissions is also started
     * here if needed.
     * <p>
     * @param context is the chord state context in use.
     * @param target is the peer to which the Attach is resent. 
     * @param msg is the Attach request that timed out.
     * @param session is the ongoing application session (or 'null' if this
     *        Attach was a regular one).
     * @param reason is the reason for the retransmission (error code in case
     *        of an error response, zero for timeout).
     */
    public boolean addAttachResendTask(StateContext context, Peer target, P2ppMessage msg,
                                          AttachSession session, int reason)
    {
        // Check if the Attach needs resending:
        msg.incrementTimeouts( );

        // Make a special case out of APs:
        if (context.getChord( ).getState( ) == 15) {
            return scheduleAttachToApRetransmission(context, target, msg, session, reason);
        }

        // If this is the first Attach request in the queue, the Attach resend
        // timer is started.
        if (this.attachResendQueue.isEmpty( )) {
            startResendAttachesTimer( );
        }
        
        // This Attach's state needs to have the timeout timestamp set
        // to the 'pending Attach' table.
        long transId = msg.getCommonHeader( ).transactionId( );
        PendingAttach pAtt   = this.pendingPeers.findByTransaction(transId);
        if (pAtt != null) {
            pAtt.setTimestamp(Clock.now( ));
        }
        else {
            String errMsg;
            errMsg = "IceUtils.addAttachResendTask( ): Could not find the "+
                   "PendingPeer! Size of PAT: "+this.pendingPeers.size( )+
                   ", state: "+
              StateNames.getStateName(context.getChord( ).getState( ));
            logger.error(errMsg);
            // When no pending entry exists, nothing is queued, and the caller treats false as "not
            // retried".
            return false;
        } // end else
        
        // Create an AttachContext object and add it to the queue.
        P2ppMessage clone = msg;
        AttachContext actx = new AttachContext(this, context, target, clone, session);
        // The same message object is queued, not a copy, so its timeout counter carries over to
        // later retries.
        this.attachResendQueue.addElement(actx);
        // Return success.
        return true;
    } // end addAttachResendTask( ).

    /**
     * Receives and processes the initial Attach response sent by AP. 
     * <p>
     * @param msg is a P2pp Attach response received from the network.
     * @param context contains chord data for the local peer.
     * @param useServerPort is 'true' if the Connect should be sent
     *        on the server port, and 'false' if an ephemeral port is used. 
     * @returns  1 if the response was received correctly, 2 if the attach was scheduled
     *           to be retarnsmitted later on. In any other case returns 0.
     */
    public int synchReceiveAttachResponse(P2ppMessage msg, StateContext context,
    		boolean useServerPort) {

		Logger logger = context.getLogger( );
		logger.enter("IceUtils.synchReceiveAttachResponse( )");
		short errCode = msg.commonHeader.responseCode( );
		// Process the response code normally.
		Peer senderPeer = ChordUtils.getSender(msg, context);			
		PendingAttach pp;
		pp = pendingPeers.updateByTransaction(msg.getCommonHeader( ).transactionId( ),
				senderPeer, null, 1);
		if ( pp == null )
		{
			logger.warn("IceUtils.receiveICEAttachResp( ): The peer was not found "+
					"from the pending Attach table.");
			return 0;
		} // end if
		int resp;
		// Continue processing appropriately:
		if (errCode == 200) {
			logger.debug("IceUtils.synchReceiveAttachResponse( ): The Attach "
					+ "request was successful."); 
			// Information about ICE candidates is included in the response message.
			Vector candidates = getIceCandidates(msg, context.getLogger( ));
			// In APS state, the connection key created earlier used the local peer;
			// change it to the sender of this response.
			if( context.getChord().getState() == 15){
				Peer fakeRemotePeer = context.getChord( ).getLocalPeer( );
				context.getHipSupport().changeRemotePeerOfIceConnection(fakeRemotePeer, senderPeer);
			}
			context.getChord( ).showInfo("Attach response was received from AP.","IceUtils");
			
			ConnCheckWorker ccw = new ConnCheckWorker(this, senderPeer, candidates, context, useServerPort, pp.getRole( ));
			// run() is used instead of start(), so connectivity checks complete in this thread
			// before the successor is set below.
			ccw.run();
			resp = 1;
			
			// Set this peer to finger table after creating connection 
			context.getChord().getFingerTable().setFirstSuccessor(senderPeer, context);
		}
		else {
			resp = handleAttachError(context, msg);
		}
		logger.exit("IceUtils.synchReceiveAttachResponse( )");
		return resp;
	}


    /**
     * Receives and processes a non-ICE Attach response. 
     * <p>
     * @param msg is a P2pp Attach response received from the network.
     * @param context contains chord data for the local peer.
     * @returns  1 if the response was received correctly, 2 if the attach was scheduled
     *           to be retarnsmitted later on. In any other case returns 0.
     */
    public int receiveNonIceAttachResponse(P2ppMessage msg, StateContext context){
        Logger logger = context.getLogger( );
        int resp = 0;
       
        short errCode = msg.commonHeader.responseCode( );

        // Information about ICE candidates is included in the response message.
        if ( errCode == 200 ) {
            Vector candidates = getIceCandidates(msg, context.getLogger( ));
            Peer   senderPeer =
                (Peer)((PeerInfo)msg.peerInfos.firstElement( )).getPeerObject( );
            IceCandidate remoteCnd = (IceCandidate)candidates.firstElement( );
            // The connection must be re-keyed before the pending table is updated. If re-keying
            // fails, the method returns 0 and leaves the table untouched.
            if(context.getChord( ).getState( ) == 15) {
                Peer fakeRemotePeer = context.getChord( ).getLocalPeer( );
                ConnectionManager hipSupport = context.getHipSupport();
                boolean dbgBol = hipSupport.changeRemotePeerOfIceConnection( fakeRemotePeer, senderPeer );
                if (!dbgBol) {            
                    String errMsg;
                    errMsg = "IceUtils.receiveNonIceAttachResp( ): "
                        + "Could not change the connection key!";
                    logger.error(errMsg);
                    logger.logWithSource(errMsg,1,"IceUtils"); 
                    return resp;
                }
            } // end if
            // Group -2 marks the peer so that later Connect handling skips the group comparison,
            // as the matching comment in receiveAttachRequest says.
            senderPeer.setGroup(-2);
            // copy the reflexive candidate to ipendpoint in order to store and for further connect
            senderPeer.setIpEndpoint(new IPEndpoint(remoteCnd.getAddress( ).a( ),
                                                    remoteCnd.getAddress( ).b( ),
                                                    iceTransportTypeToStr(remoteCnd.getTransport( ))));
                          
            PendingAttach pp;

            //update the pending attach table
            pp = pendingPeers.updateByTransaction(msg.getCommonHeader( ).transactionId( ),
                                                 senderPeer, remoteCnd, 1);
            if ( pp == null ) {
                String warnMsg;             
                warnMsg = "IceUtils.receiveNonIceAttachResp( ): The peer was not found "+
                         "from the pending Attach table.";
                logger.warn(warnMsg);
                if(context.getChord( ).getState( ) == 15) {
                    logger.warn("IceUtils.receiveNonICEAttachResponse( ): " +
                             warnMsg + ", response sender: " + senderPeer.toHexString( ) +
                             ", size of PAT: " + pendingPeers.size( ) + 
                             ", PAT: " + pendingPeers.toString( ) +
                             ", BP: " + context.getChord( ).getPredecessor( ).toHexString( ));
                }
                return resp;
            } // end if
            
            // Outside state 15, a Connect and any stored Connects follow. In state 15 the sender
            // becomes the first successor instead.
            if(context.getChord( ).getState( ) != 15) {
                // - Send a Chord (Connect) message
                // - send the pending Connect messages
                if( logger.getLevel( ) >= 4 ){
                    logger.debug("IceUtils.receiveNonICEAttachResponse( ): "+
                             "Sending a Connect request to the remote peer " +
                             senderPeer.toHexString( ));
                } // end if
                SendResult resp2 = ChordUtils.sendConnectMessage(context,
                                                               senderPeer,
                                                               "RT entry",
                                                               pp.getAttachType( ));
                // Store the transaction-id for possible error lookups.
                pp.setTransactionId(resp2.getTransactionID( ));
            
                // If there are stored Connects to this peer, send them.
                sendStoredConnects(pp, context);            
            } // end if
            else {
                // In APS state set the new Peer as Successor
                context.getChord().getFingerTable().setFirstSuccessor(senderPeer, context);
            } // end else
            
            resp = 1;
        } // end if
        else {
            // The message contains an error code.
            resp = handleAttachError(context, msg); 
        } // end else
        
        return resp;        
    } // end receiveNonIceAttachResponse( )

    /**
     * Receives and processes an Application Attach response. 
     * <p>
     * @param msg is a P2pp AppAttach response received from the network.
     * @param context contains chord data for the local peer.
     */
    public void receiveAppAttachResponse(P2ppMessage msg, StateContext context){
        logger.enter("IceUtils.receiveAppAttachResponse( )");

        // Availability of the transaction ID must be checked for.
        Long          tid = new Long(msg.commonHeader.transactionId( ));
        // The entry is removed before processing. A retry puts the session back under a new
        // transaction-ID in resendAttach.
        AttachSession ses = (AttachSession)pendingAppAttachTable.remove(tid);
        if (ses == null) {                
            throw new NullPointerException("IceUtils.receiveAppAttachResponse( ): Could not find "
                                           +"an AppAttachRecord with transaction-ID "
                                           + tid);
        } // end if
        
        // Mark the listener as having received a response.
        ses.getListener( ).markResponseReceived( );

        if (ses.getIceSession( ) == null) {
             logger.error("IceUtils.receiveAppAttachResponse( ): "
                 + "Received an AppAttach response, but could not find anything "
                 + "from the pending AppAttach table!");
             return;
        } // end if 
        
       // Get the error code. Proceed depending on its value.
        long errCode = msg.commonHeader.responseCode( );
        if (errCode == 200) {
            logger.debug("IceUtils.receiveAppAttachResponse( ): The AppAttach "
                         + "request was successful."); 
            // Information about ICE candidates is included in the response message.
            Vector candidates = getIceCandidates(msg, context.getLogger( ));
            // Get the peer that sent this Attach-response.
            Peer senderPeer = ChordUtils.getSender(msg, context);
            context.getChord( ).showInfo("AppAttach response was received.","IceUtils");
            // Run the connectivity checks in a new thread:
            AppAttachConnCheckWorker ccw = new AppAttachConnCheckWorker(this, 
                                                                             senderPeer, 
                                                                             candidates, 
                                                                             context, 
                                                                             ses);            
            // The checks run on a separate thread. The outcome is delivered to the listener from
            // runAppAttachConnCheck.
            ccw.start( );
        } // end if
        else {
            processAppAttachErrorResponse(context, msg, ses);
        } // end else
        logger.exit("IceUtils.receiveAppAttachResponse( )");
    } // end receiveAppAttachResponse( )
    
    
    /** 
     * Receives and processes an Attach response.
     * Calls either the non-ICE response handler or the ICE Attach 
     * response handler, depending on the value of useICE in the receiving
     * peer's config data. 
     * <p>
     * @param msg is a P2pp Attach response received from the network.
     * @param context contains chord data for the local peer.
     * @returns  1 if the response was received correctly, 2 if the attach was scheduled
     *           to be retarnsmitted later on. In any other case returns 0.
     */
   public int receiveAttachResponse(P2ppMessage msg, StateContext context) {    
        if (context.getConfig( ).getBooleanProperty("useICE") == false) {
            return receiveNonIceAttachResponse(msg, context);
        }
        else {
            return receiveIceAttachResponse(msg, context);
        } // end if
    } // end receiveAttachResponse( )





    /** 
     * Receives and processes an ICE Attach response.
     * <p>
     * @param msg is a P2pp Attach response received from the network.
     * @param context contains chord data for the local peer.
     * @returns  1 if the response was received correctly, 2 if the attach was scheduled
     *           to be retarnsmitted later on. In any other case returns 0.
     */
    public int receiveIceAttachResponse(P2ppMessage msg, StateContext context){
        Logger logger = context.getLogger( );
        logger.enter("IceUtils.receiveAttachResponse( )");   
        int resp = 0;  
        short errCode = msg.commonHeader.responseCode( );
        // Process the response code normally.
        Peer senderPeer = ChordUtils.getSender(msg, context);
        PendingAttach pp;        
        // The entry is updated (marked 1) before the response code is checked, so an error
        // response also marks it.
        pp = pendingPeers.updateByTransaction(msg.getCommonHeader( ).transactionId( ),
                                             senderPeer, null, 1);
        if ( pp == null ) {
            logger.warn("IceUtils.receiveICEAttachResp( ): The peer was not found "+
                             "from the pending Attach table.");
            return resp;
        } // end if
        // Continue processing appropriately:
        if (errCode == 200) {
            logger.debug("IceUtils.receiveAttachResponse( ): The Attach "
                             + "request was successful."); 
            // Information about ICE candidates is included in the response message.
            Vector candidates = getIceCandidates(msg, context.getLogger( ));
            // Get the peer that sent this Attach-response.
            senderPeer = ChordUtils.getSender(msg, context);
            context.getChord( ).showInfo("Attach response was received.","IceUtils");
            // Run the connectivity checks in a new thread:
            ConnCheckWorker ccw = new ConnCheckWorker(this, 
                                                         senderPeer, 
                                                         candidates, 
                                                         context, 
                                                         true,
                                                         pp.getRole( ));
            // The worker runs on its own thread here. In synchReceiveAttachResponse, run() is
            // called directly, so the checks finish before the method returns.
            ccw.start( ); 
            resp = 1;                 
        } // end if
        else {
            resp = handleAttachError(context, msg);
        } // end else
        logger.exit("IceUtils.receiveAttachResponse( )");
        return resp;
    } // end receiveIceAttachResponse( )

    /**
     * Looks up the given peer from the pending Attach table and copies the
     * stored IP endpoint and group into the peer.
     * 
     * @param peer is the remote peer to be looked up and updated.
     * @param context contains chord data for the local peer.
     * @param msg is the message concerning the remote peer.
     * @param role is this peer's role regarding the remote peer.
     * @return the pending Attach entry, or 'null' if none was found.
     */
    public PendingAttach getAddressFromPendingAttachTable(Peer peer, StateContext context,
                                                          P2ppMessage msg, int role)
    {
        short requestType = msg.getCommonHeader( ).requestType( );
        PendingAttach pp;
        synchronized(pendingPeers) {
            // Responses to requests of type 15 and 3 are matched by transaction-ID as well.
            if (!msg.isResponse( ) && !msg.isResponseAck( ) || requestType != 15 && requestType != 3) {
                pp = pendingPeers.findByPeer(peer.getPeerID( ), role);
            }
            else {
                pp = pendingPeers.findByPeerAndTransaction(peer.getPeerID( ),
                                                           msg.getCommonHeader( ).transactionId( ),
                                                           role);
            }
        }
        if (pp == null) {
            context.getLogger( ).debug("IceUtils.getAddressFromPendingAttachTable( ): The remote peer "
                                       + "could not be found from the pending attach table! Size: "
                                       + pendingPeers.size( ));
            return null;
        }
        if (pp.getRemotePeer( ) == null) {
            throw new NullPointerException("IceUtils.getAddressFromPendingAttachTable( ): "
                                           + "pp.getRemotePeer() is NULL! Message: "
                                           + P2ppUtils.getMessageName(requestType));
        }
        // An entry without an endpoint is treated as fatal. The full table contents are logged
        // first to help trace the entry.
        if (pp.getRemotePeer( ).getIpEndpoint( ) == null) {
            String errMsg = "IceUtils.getAddressFromPAT( ): Null IPEndpoint in PAT. Remote peer-ID: "
                + peer.toHexString( ) + ", " + "Message: " + msg.toShortString( )
                + ", " + "Transaction-ID: " + msg.getCommonHeader( ).transactionId( )
                + ", my role: " + PendingAttach.getRoleName(role)
                + ", contents of PAT: " + pendingPeers.toString( );
            logger.error(errMsg);
            System.err.println(errMsg);
            throw new NullPointerException("IceUtils.getAddressFromPendingAttachTable( ): "
                                           + "pp.getRemotePeer().getIPEndpoint() is NULL! Message: "
                                           + msg.getRequestTypeAsStr( ) + " " + msg.getReqOrRespString( )
                                           + ", entries for this peer-ID: "
                                           + pendingPeers.countEntries(pp.getRemotePeer( ).getPeerID( ))
                                           + ", transaction-ID: " + pp.getTransactionId( )
                                           + ", updated: " + pp.getUpdated( )
                                           + ", state: "
                                           + StateNames.getStateName(context.getChord( ).getState( )));
        }
        context.getLogger( ).debug("IceUtils.getAddressFromPendingAttachTable( ): The remote peer "
                                   + "was found. IP address: "
                                   + pp.getRemotePeer( ).getIpEndpoint( ).toString( )
                                   + ", size of PAT: " + pendingPeers.size( ));
        // The caller's peer object is changed in place: it receives the stored endpoint and group.
        peer.setIpEndpoint(pp.getRemotePeer( ).getIpEndpoint( ));
        peer.setGroup(pp.getRemotePeer( ).getGroup( ));
        return pp;
    } // end getAddressFromPendingAttachTable( )

    // ----------------------------
    // Getters and setters
    // ----------------------------
    
    /**
     * Gets the internal pending attach table.
     * 
     * @return the pending attach table used internally.
     */
    public PendingAttachTable getPendingAttachTable(){
        return pendingPeers;
    }

    private boolean SRAsEqualToPerceivedIP(ConnectionTable ct, StateContext context, Logger logger)   {
        Enumeration e = ct.getAllConnections( );
        IPEndpoint peceivedIP = context.getConfig( ).getLocalIP( );
        String peceivedIPAddr = peceivedIP.getIpAddress( );
        logger.debug("IceUtils.SRAsEqualToPerceivedIP( ): "
                             +"Perceived IP address: "+peceivedIPAddr);
        ConfigData config = context.getConfig( );
        // A private perceived address rules the peer out unless broadcast bootstrap discovery is
        // enabled.
        if(peceivedIP.isPrivate( )) {
            logger.debug("IceUtils.SRAsEqualToPerceivedIP( ): "
                            +"The perceived IP address is private.");
            if(!(config.getBooleanProperty("broadcastBPDiscovery"))) { 
                return false;
            }
        }
        while( e.hasMoreElements( )) {
            Vector tmp = (Vector)e.nextElement( );
            for (int i = 0; i < tmp.size( ); i++) {
                P2ppIPConnection con = (P2ppIPConnection)tmp.elementAt(i);
                if(con instanceof P2ppICEConnection == false) {
                    continue;
                }            
                IceAgent agent = (IceAgent)con.getSocket( );
                Vector localCnds = agent.getLocalCandidates( );
                IceCandidate localCnd;
                for(int c=0; c < localCnds.size( ); c++) {
                    localCnd = (IceCandidate)localCnds.elementAt( c );
                    if(localCnd.getType( ) == 1) {
                        String srAddr = localCnd.getAddress( ).a( );
                        logger.info("IceUtils.SRAsEqualToPerceivedIP( ): "
                                             + "Server reflexive address: "+srAddr);
                        // A single server reflexive address that differs from the perceived one is
                        // enough to return false. Non-ICE connections are skipped, and no
                        // reflexive candidates at all yields true.
                        if(!(peceivedIPAddr.equals(srAddr) )) {
                            logger.debug("IceUtils.SRAsEqualToPerceivedIP(): "
                                + "A server reflexive address does not equal the "
                                + "perceived IP address. The local peer is not a "
                                + "TURN server candidate.");
                            return false;
                        } // end if
                    } // end if
                } // end for
            } // end for
          } // end while
        return true;    
    } // end SRAsEqualToPerceivedIP( )
    /**
     * Checks whether the local peer qualifies as a TURN server candidate:
     * every server reflexive address of its ICE connections must equal the
     * perceived IP address.
     * 
     * @param context contains chord data for the local peer.
     * @return 'true' if the local peer is a TURN server candidate, and 'false' otherwise.
     */
    public boolean isLocalPeerTurnCandidate(StateContext context)
    {     
        Logger logger = context.getLogger( );
        // In simulation, a private local IP rules the peer out before any connection is inspected.
        if (context.getConfig( ).isSimulation( ) == true) {
            if(context.getConfig( ).getLocalIP( ).isPrivate( )) {
                return false;
            } // end if
        } // end if
        ConnectionManager hipSupport = context.getHipSupport();
        ConnectionTable ct = hipSupport.getConnectionTable( );
        boolean ret;
        //Do the checking in a synchronized way
        synchronized(ct.getLock()) {
            ret = SRAsEqualToPerceivedIP(ct,context,logger);
        } // end synchronized
        return ret;
    } // end isLocalPeerTurnCandidate( )

    /**
     * Schedules a refresh of the relay port measurements.
     * <p>
     * @param context contains chord data for the local peer.
     */
    public void allocateRelayPorts(StateContext context) {
    	Measurements.scheduleRefresh(context,1,context.getChord().getJoinTimeoutId());     
    } // end allocateRelayPorts( )
   

    /**
     * Stores the first fragment of a message using the given resource resolver.
     * <p>
     * @param resolver is the resource resolver that will be used to store the
     *        fragments.
     * @param info is the registration information for the overall message.
     * @param rKey is the resource key used for the overall message.
     * @param keyIsString is 'true' if the resource key is given as a string,
     *        and 'false' if its bytes are used.
     */
    public void sendFragmentedMessage(ResourceResolver resolver, RegistrationInfo info, java.lang.String rKey, boolean keyIsString) {
        // Use the same timestamp for all registrations:
        long        now = Clock.now( );
        
        // Keep the first fragment in this thread and use deferred registration
        // for other fragments.
        byte[] data = (byte[])fragments.firstElement( );
        // When keyIsString is false, the key's string bytes are used as the raw resource key.
        if (keyIsString == false) {
            resolver.store(rKey.getBytes( ), data, info, now); 
        }
        else {
            resolver.store(rKey, data, info, now);
        } // end else      
        
        for (int count = 1; count < 1; count++) {
            // Make a worker thread to attempt a deferred registration.
            int delay = count * 500;
            data = (byte[])fragments.elementAt(count);
            RegistrationInfo dupInfo = new RegistrationInfo(info);
            RedirRegistrationWorker wrw =
                new RedirRegistrationWorker(this, resolver, data, dupInfo);
            wrw.start(delay);
        } // end for
    } // end sendFragmentedMessage( )

    
    /**
     * Allocates TURN ports.
     * <p>
     * @param context contains chord data for the local peer.
     * @param sNode is the peer concerned by the allocation.
     */
    public void startRelayAllocation(StateContext context, Peer sNode){
    	Measurements.requestRelayPorts(context, sNode, 1, true);
    } // end startRelayAllocation( )
    
    /**
     * Computes the minimum number of TURN server candidates needed,
     * returns the computed amount.
     * <p>
     * @param context contains chord data for the local peer.
     * @return the computed number of TURN server candidates needed.
     */
    public int getRequiredTurnCount(StateContext context) {
        int ret;
        double tDen = context.getConfig( ).getDoubleProperty("worstCaseTURNDensity");
        ret = Measurements.computeTurnDensity(context,tDen,1);
        return ret;
    } // end getRequiredTurnCount( ) 

    
    public static String getRoleName(int role){
        String ret = "";
        switch( role )
        {
        case 0:
            ret = "predecessor";
            break;
        case 1:
            ret = "successor";
            break;
        case 2:
            ret = "finger";
            break;
        case 3:
            ret = "bootstrap peer";
            break;
        case 4:
            ret = "unknown";
            break;
        // Values outside 0 to 4 produce "invalid" instead of throwing.
        default:
            ret = "invalid";
            break;	
        } // end switch 
        return ret;
    } // end getRoleName
    
} // end class IceUtils
