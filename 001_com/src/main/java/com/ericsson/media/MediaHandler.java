package com.ericsson.media;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sdp.GenericField;
import com.ericsson.jiam.sdp.MediaAttr;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionLevel;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.transport.DatagramSocketIO;
import com.ericsson.p2psip.transport.P2ppIceIO;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The MediaHandler class represents the end-point of a P2PP peer offering the
 * capability of streaming media.
 * 
 * This type of end-point can use ICE in order to establish connections between
 * peers.
 */
public class MediaHandler {

    /**
     * The transport protocol for media.
     */
    private static final String RTP_PROFILE = "RTP/AVP";

    /**
     * The handled media.
     */
    private static final String MEDIA_TYPE_AUDIO = "audio";

    /**
     * The timeout for the timer used to send media
     */
    private static final int TIMER_DELAY_MS = 20;


    /**
     * Declared for the size of outgoing media packets; SendMediaTask fills its own 32-byte buffer
     * and does not read this value.
     */
    private static final int PACKET_SIZE = 32;

    /**
     * The set of media streams handled by this media handler.
     * Each media stream is a media session.
     * Key: the Call-ID of the session. Value: the stream for the session.
     */
    Hashtable streams = new Hashtable();

    /**
     * A SdpHandler object for handling actions related to SDP.
     */
    private SdpHandler allocator = new SdpHandler();

    /**
     * The object for logging entries for this class.
     */
    Log log = Log.create( "MediaHandler" );
    /**
     * Holds the latest scheduled 'send media' task; each start cancels and replaces the previous
     * one, so closeAll( ) only needs to cancel this one.
     */
    private ScheduledTask sendMediaTimer;

    /**
     * Used for serializing condition evaluation and corresponding actions in
     * threads accessing this instance of the MediaHandler class.
     */
    Object lock = new Object();

    /**
     * Set under lock by closeAll( ) and cleared by each offer or stream creation; SendMediaTask
     * reschedules itself only while it is false.
     */
    boolean closed = false;

    /**
     * Sets the remote address of the session's stream from the SDP answer and
     * starts the 'send media' timer.
     * 
     * @param callIDString The string form of the Call-ID of the session.
     * 
     * @param engine The engine used for sending and receiving messages.
     * 
     * @param configData Data from the configuration file.
     * 
     * @param sdpAnswer The session description sent by the callee in the body
     *                 of the response for the INVITE request.
     * 
     * @param callback The object to notify about the results of the
     *                connectivity check attempts.
     * 
     * @param sessionParams The session parameters of the response.
     * 
     * @throws MediaException Errors while processing the SDP.
     */
    public void handleNonICESDPAnswer( String callIDString, P2PEngine engine,
                                       ConfigData configData,
                                       SessionDescription sdpAnswer,
                                       ConnCheckListener callback,
                                       SipResponse sessionParams )
      throws MediaException {
        // Exactly one media description is accepted; the message says "too many" even when there
        // are zero.
        Vector mediaDescriptions = sdpAnswer.getMediaLevelDescriptions();
        if( mediaDescriptions.size( ) != 1 ) {
            throw new MediaException( "MediaHandler.handleNonICESDPAnswer( ): "
              + "Too many media streams in SDP answer: "
              + mediaDescriptions.size( ) );
        }
        // The session-level connection address is combined with each stream's own port, so the
        // answer must carry a session-level connection line.
        IPEndpoint addr = sdpAnswer.getSessionLevelDescription( ).getCLine( ).getConnectionAddr( );
        for( int i = 0; i < mediaDescriptions.size( ); i++ ){
            MediaDescription mediaDesc =
              (MediaDescription)sdpAnswer.getMediaLevelDescriptions( ).
                elementAt( i ); 
            String mediaType = mediaDesc.getMediaLine( ).getMediaType( );
            log.debug( "MediaHandler.handleNonICESDPAnswer( ): "
              + "processing stream " + (i+1) + "/" + mediaDescriptions.size( )
              + " (" + mediaType + ")" );
            // The stream must have been stored earlier under this Call-ID; unlike the ICE path
            // there is no null check, so a missing stream throws NullPointerException.
            MediaStream stream =
              (MediaStream)streams.get( callIDString );
            stream.setRemoteAddress( 
                    new IPEndpoint( addr.getIpAddress( ), mediaDesc.getPort( ) ) );
        }
        // Starting the timer under lock keeps it from racing with closeAll( ) setting closed and
        // cancelling the timer.
        synchronized ( lock )
        {
            startSendMediaTimer( );
        }
    }


    /**
     * Handles an ICE answer: moves the answer's candidates into the stored stream and starts
     * connectivity checks on a separate ConnCheckWorker thread, so this call returns before the
     * checks finish.
     */
    public void handleSDPAnswer( String callIdString, P2PEngine engine,
                                 ConfigData configData,
                                 SessionDescription sdpAnswer,
                                 ConnCheckListener callback,
                                 SipResponse sessionParams )
      throws MediaException {
        Vector mediaDescriptions = sdpAnswer.getMediaLevelDescriptions();
        if( mediaDescriptions.size( ) != 1 ) {
            throw new MediaException( "MediaHandler.handleSDPAnswer( ): "
              + "Too many media streams in SDP answer: "
              + mediaDescriptions.size( ) );
        }
        // Runs once, since the check above allows exactly one media description.
        for( int i = 0; i < mediaDescriptions.size( ); i++ ) {
            //Get SDP media-level description for current stream
            MediaDescription mediaDesc =
              (MediaDescription)sdpAnswer.getMediaLevelDescriptions( ).
                elementAt( i );
            String mediaType = mediaDesc.getMediaLine( ).getMediaType( );
            log.debug( "MediaHandler.handleSDPAnswer( ): processing stream "
              + ( i+1 ) + "/" + mediaDescriptions.size( ) + " (" + mediaType
              + ")" );
            //Find previously stored stream
            MediaStream stream = (MediaStream)streams.get( callIdString );
            // Without a stream stored by createMediaStream( ) or handleSDPOffer( ) there are no
            // local candidates to check against.
            if ( stream == null ) {
                throw new MediaException( "MediaHandler.handleSDPAnswer( )"
                  + "Could not find a stream for Call-ID: " + callIdString );
            }
            //Retrieve and set remote candidates for retrieved stream 
            Vector remoteCandidates =
              MediaProxy.toDescriptors( mediaDesc.removeICECandidates( ) );
            // Candidates are removed from the media description before being stored, so the
            // description no longer lists them afterwards.
            stream.setCandidates( remoteCandidates );
            //Start ICE connectivity checks for current stream
            RtpIceConnection transport =
              (RtpIceConnection)stream.getConnection( );
            // ConnCheckWorker rejects a null or empty candidate list, so an answer without
            // candidates fails here with IllegalArgumentException.
            ConnCheckWorker worker =
              new ConnCheckWorker( this, callIdString,
                                   stream.getCandidates( ), transport,
                                   callback, sessionParams, mediaType );
            worker.start( );
        }
    }


    /**
     * Answers a plain (non-ICE) offer: creates a UDP stream aimed at the offerer's address and
     * port, builds a one-stream audio answer on the local port, and starts the send timer.
     */
    public SessionDescription handleNonICESDPOffer( String callIDString, 
            P2PEngine engine, ConfigData configData, SessionDescription sdpOffer,
            SessionLevel answerSL,
            ConnCheckListener callback )
            throws MediaException
    {
        if( sdpOffer == null ){
            throw new IllegalArgumentException
            ( "MediaHandler.handleNonICESDPOffer( ): The argument sdpOffer is NULL!" );
        }
        if( answerSL == null ){
            throw new IllegalArgumentException
            ( "MediaHandler.handleNonICESDPOffer( ): The argument answerSL is NULL!" );
        }
        synchronized ( lock )
        {
            // Reopens the handler so the send timer keeps rescheduling after a previous closeAll(
            // ).
            closed = false;
        }
        Vector newMediaDescriptions = new Vector( );
        Vector mediaDescriptions = sdpOffer.getMediaLevelDescriptions( );
        if( mediaDescriptions.size( ) != 1  ){
            throw new MediaException( "MediaHandler.handleNonICESDPOffer( ): "
              + "Too many media streams in offer: " + mediaDescriptions.size( ) );
        }
        IPEndpoint addr = sdpOffer.getSessionLevelDescription( ).getCLine( ).getConnectionAddr( );
        for( int i = 0; i < mediaDescriptions.size( ); i++ ){
            MediaDescription mediaDesc =
              (MediaDescription)sdpOffer.getMediaLevelDescriptions( ).elementAt( i );
            String mediaType = mediaDesc.getMediaLine( ).getMediaType( );
            log.debug( "MediaHandler.handleNonICESDPOffer( ): processing stream "
              + (i+1) + "/"
              + mediaDescriptions.size( ) + " (" + mediaType + ")" );
            IPEndpoint remoteAddress =
              new IPEndpoint( addr.getIpAddress( ), mediaDesc.getPort( ) );
            MediaStream stream = new MediaStream( callIDString, configData,
             mediaType, remoteAddress );
            DatagramSocketIO transport = 
              (DatagramSocketIO)( (RtpUdpConnection)stream.getConnection( ) ).
                getTransport( );
            // Stays -1 if the local port cannot be read; the answer is then built with port -1.
            int localPort = -1;
            try
            {
              localPort = transport.getLocalPort( );
            }
            catch( IOException e )
            {
                log.error( "MediaHandler.handleNonICESDPOffer( ): "
                  + "An IOException was caught: " + e.toString( ) );
            }
            Vector payload = new Vector( );
            // The answer always offers payload type 3 and audio, whatever media type the offer
            // had.
            payload.addElement( new Integer( 3 ) );
            MediaDescription rfc4145MediaDesc = new MediaDescription( );
            rfc4145MediaDesc.addLine
            (new MediaAttr( MEDIA_TYPE_AUDIO, localPort, 1, RTP_PROFILE, payload ) );
            GenericField direction =
              new GenericField( 'a', "sendrecv" );
            rfc4145MediaDesc.addLine( direction );
            // Replaces any stream already stored under this Call-ID without closing it.
            streams.put( callIDString, stream );
            newMediaDescriptions.addElement( rfc4145MediaDesc );
        }
        // The answer's connection address comes from the configured endpoint, not from the socket.
        answerSL.setCLineAddress( configData.getLocalIP().getIpAddress() );
        SessionDescription sdpAnswer =
          new  SessionDescription( answerSL, newMediaDescriptions );
        synchronized ( lock )
        {
            // Media starts flowing right away, since no connectivity check is needed without ICE.
            startSendMediaTimer( );
        }
        return( sdpAnswer );
    }

    /**
     * Handles the offer of a session description sent by the caller when
     * starting a new session with a peer handled through this object.
     * 
     * @param callIDString The string representation of the Call-ID of the new
     *                 session.
     * 
     * @param engine The engine used for communicating with other endpoints.
     * 
     * @param configData Data from the configuration file.
     * 
     * @param remoteFlag Whether or not the offer is received from the remote
     *                peer.
     * 
     * @param sdpOffer The session description sent by the caller.
     * @param answerSL The session-level description used for the answer.
     * @param callback The object to notify about the results of
     *                connectivity check attempts performed in response to the
     *                offer.
     * 
     * @return The answer to the offer.
     * 
     * @throws MediaException Errors while processing the SDP.
     * 
     * @throws NullPointerException If <code>TURN server</code> returned by
     *                <code>engine</code> is null.
     * 
     * @throws IllegalArgumentException If <code>the sdpOffer</code> is null.
     * 
     * @throws IllegalArgumentException If <code>the answerSL</code> is null.
     */
    public SessionDescription handleSDPOffer( String callIDString,
                                              P2PEngine engine,
                                              ConfigData configData,
                                              boolean remoteFlag,
                                              SessionDescription sdpOffer,
                                              SessionLevel answerSL,
                                              ConnCheckListener callback )
      throws MediaException {
        if( sdpOffer == null ){
            throw new IllegalArgumentException
            ( "MediaHandler.handleSDPOffer( ): The argument sdpOffer is NULL!" );
        }
        if( answerSL == null ){
            throw new IllegalArgumentException
            ( "MediaHandler.handleSDPOffer( ): The argument answerSL is NULL!" );
        }
        // Cleared before anything can throw, so a failed offer still leaves the handler marked
        // open.
        synchronized ( lock )
        {
            closed = false;
        }
        //Retrieve object for the local address of the default TURN server
        IPEndpoint localAddress = engine.getTurnServer( );
        // The same local address is given to the new stream; without it no ICE stream can be
        // built.
        if ( localAddress == null ) {
            throw new NullPointerException
            ( "MediaHandler.handleSDPOffer( ): A NULL TURN server was returned!" );
        }
        Vector p2ppRoutes = engine.getStunServers( );

        Vector newMediaDescriptions = new Vector( );
        //Get SDP media-level description for current stream
        Vector mediaDescriptions = sdpOffer.getMediaLevelDescriptions( );
        if( mediaDescriptions.size( ) != 1  ){
            throw new MediaException( "MediaHandler.handleSDPOffer( ): "
              + "Too many media streams in offer: " + mediaDescriptions.size( ) );
        }
        for( int i = 0; i < mediaDescriptions.size( ); i++ ){
            MediaDescription mediaDesc =
              (MediaDescription)sdpOffer.getMediaLevelDescriptions( ).
                elementAt( i );
            String streamId = mediaDesc.getMediaLine( ).getMediaType( );
            log.debug( "MediaHandler.handleSDPOffer( ): processing stream " 
              + (i+1) + "/"
              + mediaDescriptions.size( ) + " (" + streamId + ")" );
            //Store new media stream for current new call
            MediaStream stream =
                new MediaStream( callIDString, p2ppRoutes, localAddress, remoteFlag,
                                 configData, streamId );

            //Set remote candidates for retrieved stream
            Vector remoteCandidates =
              MediaProxy.toDescriptors( mediaDesc.removeICECandidates( ) );
            stream.setCandidates( remoteCandidates );

            //Create RFC4145 local media description
            RtpIceConnection transport =
              (RtpIceConnection)stream.getConnection( );
            // Local candidates for the answer are taken from this ICE transport.
            P2ppIceIO p2ppIceIO = (P2ppIceIO)transport.getTransport( );
            Vector payload = new Vector( );
            payload.addElement( new Integer( 3 ) );
            MediaDescription rfc4145MediaDesc = new MediaDescription( );
            // Port 0 is advertised because the real addresses are carried in the ICE candidate
            // attributes.
            rfc4145MediaDesc.addLine
              ( new MediaAttr( MEDIA_TYPE_AUDIO, 0 /* Zero for ICE */,
                               1, RTP_PROFILE, payload ) );
            GenericField direction = new GenericField( 'a', "sendrecv" );
            rfc4145MediaDesc.addLine( direction );
            
            //Add the local candidates to the local media description
            allocator.addCandidates( p2ppIceIO, rfc4145MediaDesc, answerSL, true );

            //Put created media stream in the hashtable of streams for current call
            //and start ICE connectivity checks
            streams.put( callIDString, stream );
            // sessionParams is null on the answering side; the callback receives null for it.
            ConnCheckWorker worker =
              new ConnCheckWorker( this, callIDString,
                                   stream.getCandidates( ),
                                   transport, callback, null, streamId );
            worker.start( );
            
            //Add current local SDP media-description to vector holding SDP answer
            newMediaDescriptions.addElement( rfc4145MediaDesc );
        }

        SessionDescription sdpAnswer = new  SessionDescription
          ( answerSL, newMediaDescriptions );
        return( sdpAnswer );
    }

    /**
     * Creates a media stream without ICE and the session description for it.
     * 
     * @param callIDString The string representation of the Call-ID of the
     *                session.
     * @param engine The engine used for communicating with other endpoints.
     * @param configData Data from the configuration file.
     * @param sessionLevelDesc The session-level description to use.
     * @return The session description of the created stream.
     */
    public SessionDescription createNonICEMediaStream( String callIDString, 
            P2PEngine engine, ConfigData configData, SessionLevel sessionLevelDesc )
    {
        // The exception message names createMediaStream( ), not this method.
        if( sessionLevelDesc == null ){
            throw new IllegalArgumentException
            ( "MediaHandler.createMediaStream( ): The argument sessionLevelDesc "
              + "is NULL!" );
        }
        synchronized ( lock )
        {
            closed = false;
        }
        log.logMethodEntry( "MediaHandler.createNonICEMediaStream( )" );

        //Create default SDP media-level description with HOST candidates
        Vector payload = new Vector( );
        payload.addElement( new Integer( 3 ) );
        // A null remote address is passed; the peer's address is set later by
        // handleNonICESDPAnswer( ).
        MediaStream stream = new MediaStream( callIDString, configData, MEDIA_TYPE_AUDIO, null );
        DatagramSocketIO transport =  
          (DatagramSocketIO)stream.getConnection( ).getTransport( );
        MediaDescription rfc4145MediaDesc = new MediaDescription( );
        // Stays -1 if the local port cannot be read; the description is then built with port -1.
        int localPort = -1;
        try
        {
          localPort = transport.getLocalPort( );
        }
        catch( IOException e )
        {
            log.error( "MediaHAndler.createNonICEMediaStream( ): "
              + "An IOException was caught: " + e.toString( ) );
        }
        rfc4145MediaDesc.addLine
          ( new MediaAttr( MEDIA_TYPE_AUDIO, localPort, 1, RTP_PROFILE, payload ) );
        GenericField direction = new GenericField( 'a', "sendrecv" );
        rfc4145MediaDesc.addLine( direction );

        //Put created media stream in the hashtable of streams for current call
        streams.put( callIDString, stream );

        //Add current SDP media-description to vector holding SDP
        Vector newMediaDescriptions = new Vector( );
        newMediaDescriptions.addElement( rfc4145MediaDesc );
     
        sessionLevelDesc.setCLineAddress( configData.getLocalIP().getIpAddress());
        SessionDescription mediaDesc =
          new SessionDescription( sessionLevelDesc, newMediaDescriptions );
        // The exit log names createMediaStream( ), not this method.
        log.logMethodExit( "MediaHandler.createMediaStream( )" );
        return( mediaDesc );
    }

    /**
     * Creates a media stream using ICE and the session description for it.
     * 
     * @param callIdString The string representation of the Call-ID of the
     *                session.
     * @param engine The engine used for communicating with other endpoints.
     * @param configData Data from the configuration file.
     * @param remoteFlag Passed on to the created stream.
     * @param sessionLevelDesc The session-level description to use.
     * @return The session description of the created stream.
     */
    public SessionDescription createMediaStream( String callIdString,
                                                 P2PEngine engine,
                                                 ConfigData configData,
                                                 boolean remoteFlag,
                                                 SessionLevel sessionLevelDesc ) {
        if( sessionLevelDesc == null ){
            throw new IllegalArgumentException
            ( "MediaHandler.createMediaStream( ): The argument sessionLevelDesc "
              + "is NULL!" );
        }
        synchronized ( lock )
        {
            closed = false;
        }
        log.logMethodEntry( "MediaHandler.createMediaStream( )" );
        //Retrieve object for the local address of the default TURN server
        IPEndpoint localAddress = engine.getTurnServer( );
        if ( localAddress == null ) {
            throw new NullPointerException
            ( "MediaHandler.createMediaStream( ): A NULL TURN server was returned!" );
        }
        Vector p2ppRoutes = engine.getStunServers( );

        //Create default SDP media-level description with HOST candidates
        Vector payload = new Vector( );
        payload.addElement( new Integer( 3 ) );
        // Builds the offering side of an ICE session; connectivity checks start later in
        // handleSDPAnswer( ) once remote candidates arrive.
        MediaStream stream = new MediaStream( callIdString, p2ppRoutes, 
          localAddress, remoteFlag, configData, MEDIA_TYPE_AUDIO );
        RtpIceConnection transport = (RtpIceConnection)stream.getConnection( );
        P2ppIceIO p2ppIceIO = (P2ppIceIO)transport.getTransport( );
        MediaDescription rfc4145MediaDesc = new MediaDescription( );
        rfc4145MediaDesc.addLine
          ( new MediaAttr( MEDIA_TYPE_AUDIO, 0 /* Zero for ICE */,
                           1, RTP_PROFILE, payload ) );
        GenericField direction = new GenericField( 'a', "sendrecv" );
        rfc4145MediaDesc.addLine( direction );

        //Add the local candidates to the local media description
        allocator.addCandidates
          ( p2ppIceIO, rfc4145MediaDesc, sessionLevelDesc, true );

        //Put created media stream in the hashtable of streams for current call
        streams.put( callIdString, stream );

        //Add current SDP media-description to vector holding SDP
        Vector newMediaDescriptions = new Vector( );
        newMediaDescriptions.addElement( rfc4145MediaDesc );

        SessionDescription mediaDesc = new SessionDescription
          ( sessionLevelDesc, newMediaDescriptions );
        log.logMethodExit( "MediaHandler.createMediaStream( )" );
        return( mediaDesc );
    }


    /**
     * Marks the handler closed and cancels the timer under lock first, so a task already running
     * sees closed and does not reschedule, then closes every stream. Streams stay in the table,
     * and a close failure is logged without stopping the others.
     */
    public void closeAll( )
    {
        log.logMethodEntry( "MediaHandler.closeAll()" );
        synchronized ( lock ){
            closed = true;
            if( sendMediaTimer != null )
            {
                log.debug( "MediaHandler.closeAll( ): "
                 + "Canceling the 'send media' timer." );
                sendMediaTimer.cancel( );
            }
        }
        for( Enumeration e = this.streams.elements( ); e.hasMoreElements( );)
        {
             MediaStream s = (MediaStream)e.nextElement( );
             try
             {
                 s.close( );
             }
             catch( IOException e1 )
             {
                 log.error( "MediaHandler.closeAll( ): An IOException was caught: "
                   + e1.toString( ) );
             }
        }
        log.logMethodExit( "MediaHandler.closeAll()" );
    }

    /**
     * Schedules one run of SendMediaTask after TIMER_DELAY_MS; the task reschedules itself, giving
     * a packet about every 20 ms per stream. Callers hold lock so the closed check and the restart
     * are not split.
     */
    public void startSendMediaTimer( )
    {
        if( sendMediaTimer != null )
        {
            sendMediaTimer.cancel( );
        }
        sendMediaTimer = new SendMediaTask( this );
        try
        {
            log.debug( "MediaHandler.startSendMediaTimer( ):"
              + " Starting the timer. Delay: " + TIMER_DELAY_MS + "ms." );
            // Scheduling errors are only logged, so the media loop silently stops if scheduling
            // fails.
            new TimerFacade( ).schedule2( sendMediaTimer,
                                          (long)TIMER_DELAY_MS );
        }
        catch( Exception e )
        {
            log.error( "MediaHandler.startSendMediaTimer( ): "
              + "An exception was caught: " + e.toString( ) );
            e.printStackTrace( );
        }
        
    }


    /**
     * Does nothing if no stream is stored for the Call-ID.
     */
    public void setDataListener( String callIdString, MediaDataListener listener )
    {
        MediaStream stream = (MediaStream)streams.get( callIdString );
        if( stream != null )
        {
            stream.setReceiver( listener );
        }
    }



}
