package com.ericsson.media;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.jiam.sdp.CandidateAttr;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionLevel;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.transport.DatagramSocketIO;
import com.ericsson.p2psip.transport.P2ppIceIO;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The MediaProxy class represents the end-point of a P2PP peer offering the
 * capability of acting as a proxy for peers behind NAT devices.
 */
public class MediaProxy
{
    Hashtable streams = new Hashtable( );

    private SdpHandler allocator = new SdpHandler( );

    private Log log;

    public MediaProxy( )
    {
        this.log = Log.create( "MediaProxy" );
    }

    /**
     * Sets up a proxied stream for each offered media description. Each one takes the offer's
     * candidates, and the description is rewritten in place to point at this proxy's local UDP
     * socket, so the returned object is the argument itself.
     */
    public SessionDescription addStreamTowardsLocalSide
      ( String callIdString, P2PEngine engine, ConfigData configData,
        boolean isOffer, SessionDescription sessionDescription )
      throws MediaException
    {
        //Retrieve object for the local address of the default TURN server
        IPEndpoint localEndpoint = engine.getTurnServer( );
        Vector p2ppRoutes = engine.getStunServers( );
        Vector offeredStreams = sessionDescription.getMediaLevelDescriptions( );
        Vector streamsList = new Vector( );
        for( int i = 0; i < offeredStreams.size( ); i++ )
        {
            //Get SDP media-level description for i-th stream
            MediaDescription mediaDesc =
              (MediaDescription)sessionDescription.
                getMediaLevelDescriptions( ).
                elementAt( i );
            String streamId = mediaDesc.getMediaLine( ).getMediaType( );
            log.debug( "MediaProxy.addStreamTowardsLocalSide( ): processing stream "
              + (i+1) + "/" + offeredStreams.size( ) + " (" + streamId + ")" );
            //Store new media stream for current new call
            ProxiedStream stream =
              new ProxiedStream( callIdString, p2ppRoutes, localEndpoint,
                                 isOffer, configData, streamId );

            //Set remote candidates for retrieved stream
            Vector remoteCandidates =
              MediaProxy.toDescriptors( mediaDesc.removeICECandidates( ) );
            stream.setCandidates( remoteCandidates );

            //Replace the connection info and port of the offered stream with
            //the allocated local address/port for the retrieved local UDP
            // connection
            DatagramSocketIO transport =
              (DatagramSocketIO)stream.getUdpConnection( ).getTransport( );
            String connection = null;
            int port = -1;
            try
            {
              connection = transport.getLocalAddress( );
              port = transport.getLocalPort( );
            }
            catch( IOException e )
            {
                throw new MediaException( "MediaProxy.addStreamTowardsLocalSide( ): An IOException was caught: "
                  + e.toString( ) );
            }

            /*NOTE: The connection information is set only for the first media
            description */
            if( i == 0 )
            {
                sessionDescription.getSessionLevelDescription( ).setCLineAddress( connection );
            }
            mediaDesc.setPort( port );

            //Add current stream to vector holding new streams for new call
            streamsList.addElement( stream );
        }
        // Replaces any earlier list stored for this Call-ID.
        this.streams.put( callIdString, streamsList );

        return( sessionDescription );
    }



    /**
     * Converts SDP candidate attributes to ICE candidates in the same order. A null list throws
     * NullPointerException; an empty list gives an empty vector.
     */
    static public Vector toDescriptors( Vector candidates )
    {
        Vector descriptors = new Vector( );
        for( int i = 0; i < candidates.size(); i++ )
        {
            CandidateAttr candidate = (CandidateAttr)candidates.elementAt( i );
            descriptors.addElement( candidate.toIceCandidateObj( ) );
        }
        return( descriptors );
    }


    /**
     * Sets up the public side: each stream is aimed at the address and port from the description,
     * and this proxy's ICE candidates are added to it in place.
     */
    public SessionDescription addStreamTowardsPublicSide
      ( String callIdString, P2PEngine engine, ConfigData configData,
        boolean isOffer, SessionDescription sessionDescription )
    {
        //Retrieve object for the local address of the default TURN server
        IPEndpoint endpoint = engine.getTurnServer( );
        Vector p2ppRoutes = engine.getStunServers( );
        Vector streamsList = new Vector( );
        Vector offeredStreams = sessionDescription.getMediaLevelDescriptions( );
        for( int i = 0; i < offeredStreams.size( ); i++ )
        {
            //Get SDP media-level description for i-th stream
            MediaDescription mediaDesc =
              (MediaDescription)offeredStreams.elementAt( i );
            String streamId = mediaDesc.getMediaLine( ).getMediaType( );
            log.debug( "MediaProxy.addStreamTowardsPublicSide( ): processing stream "
              + (i+1) + "/" + offeredStreams.size( )
              + " (" + streamId + ")" );
            //Store new media stream for current new call
            ProxiedStream stream =
              new ProxiedStream( callIdString, p2ppRoutes, endpoint,
                                 isOffer, configData, streamId );

            //Get the ICE transport of the new stream
            P2ppIceIO p2ppIceIO = (P2ppIceIO)stream.getIceConnection( ).
              getTransport( );
            //Set the remote address in the new created stream

            /*NOTE: The connection field must be present in all language-wise
            well-formed SDP descriptions either in a session-level line or in all
            media-level lines. */
            SessionLevel header = sessionDescription.getSessionLevelDescription( );
            // Copied before the port is set, so the shared header endpoint keeps its own port.
            IPEndpoint addr = new IPEndpoint( header.getCLine( ).getConnectionAddr( ) );
            addr.setPort( mediaDesc.getPort( ) );
            stream.setRemoteAddress( addr );

            //Add candidates to the SDP offer
            this.allocator.addCandidates
              ( p2ppIceIO, mediaDesc, header, false );

            //Add current stream to vector holding new streams for new call
            streamsList.addElement( stream );
        }
        this.streams.put( callIdString, streamsList );
        return( sessionDescription );
    }


    /**
     * Takes the public peer's ICE answer: stores its candidates, rewrites the answer to this
     * proxy's UDP socket for the local side, and starts checks on separate threads.
     */
    public SessionDescription actionsOnAnswerFromPublicSide
      ( String callIdString, P2PEngine engine, ConfigData configData,
        SessionDescription sessionDescription,
        ConnCheckListener callback, SipResponse sessionParams )
      throws MediaException
    {
        Vector offeredStreams = sessionDescription.getMediaLevelDescriptions( );
        for( int i = 0; i < offeredStreams.size( ); i++ )
        {
            //Get SDP media-level description for i-th stream
            MediaDescription mediaDesc =
              (MediaDescription)sessionDescription.getMediaLevelDescriptions( ).
                elementAt( i );
            String streamId = mediaDesc.getMediaLine( ).getMediaType( );
            log.debug( "MediaProxy.actionsOnAnswerFromPublicSide( ): processing stream "
              + ( i+1 ) + "/" + offeredStreams.size( ) + " (" + streamId + ")" );
            //Find previously stored stream
            ProxiedStream stream = findStream( callIdString, streamId );
            if ( stream == null ) {
                throw new MediaException( "MediaProxy.actionsOnAnswerFromPublicSide( ): "
                  + "Could not find a stream for Call-ID: " + callIdString );
            }
            SessionLevel header = sessionDescription.getSessionLevelDescription( );

            //Retrieve and set remote candidates for retrieved stream
            Vector remoteCandidates =
              MediaProxy.toDescriptors( mediaDesc.removeICECandidates( ) );
            stream.setCandidates( remoteCandidates );

            //Replace the connection info and port of the offered stream with
            //the allocated local address/port for the retrieved local UDP connection
            DatagramSocketIO transport =
                (DatagramSocketIO)stream.getUdpConnection( ).getTransport( );
            String connection = null;
            int port = -1;
            try
            {
                connection = transport.getLocalAddress( );
                port = transport.getLocalPort( );
            }
            catch( IOException e )
            {
                throw new MediaException( "MediaProxy.actionsOnAnswerFromPublicSide( ): "
                  + "An IOException was caught: " + e.toString( ) );
            }
            // Set on every pass; with several streams the header ends up with the last stream's
            // address.
            header.setCLineAddress( connection );
            mediaDesc.setPort( port );

            //Start ICE connectivity checks for current stream
            RtpConnCheckWorker work =
              new RtpConnCheckWorker( this, callIdString, stream.getCandidates( ),
                                      stream.getIceConnection( ), callback,
                                      sessionParams, streamId );
            work.start( );
        }
        return( sessionDescription );
    }

    /**
     * Takes the local peer's plain answer: each stream is aimed at the answered address and port,
     * proxy candidates are added for the public side, and ICE checks start.
     */
    public SessionDescription actionsOnAnswerFromLocalSide
      ( String callIDString, P2PEngine engine, ConfigData configData,
        SessionDescription sessionDescription,
        ConnCheckListener callback, SipResponse sessionParams )
      throws MediaException
    {
        Vector offeredStreams = sessionDescription.getMediaLevelDescriptions( );
        for( int i = 0; i < offeredStreams.size( ); i++ )
        {
            //Get SDP media-level description for i-th stream
            MediaDescription mediaDesc =
              (MediaDescription)sessionDescription.getMediaLevelDescriptions( ).
                elementAt( i );
            //Find previously stored stream
            String streamId = mediaDesc.getMediaLine( ).getMediaType( );
            log.debug( "MediaProxy.actionsOnAnswerFromLocalSide( ): processing stream "
              + ( i + 1 ) + "/" + offeredStreams.size( ) + " (" + streamId + ")" );
            ProxiedStream stream = findStream( callIDString, streamId );
            if ( stream == null ) {
                throw new MediaException( "MediaProxy.actionsOnAnswerFromLocalSide( ): "
                  + "Could not find a stream for Call-ID: " + callIDString );
            }
            RtpIceConnection conn = stream.getIceConnection( );
            P2ppIceIO p2ppIceIO = (P2ppIceIO)conn.getTransport( );
            SessionLevel header = sessionDescription.getSessionLevelDescription( );

            /*NOTE: The connection field must be present in all language-wise
            well-formed SDP descriptions either in a session-level line or in all
            media-level lines. */
            IPEndpoint addr = new IPEndpoint( header.getCLine( ).getConnectionAddr( ) );
            addr.setPort( mediaDesc.getPort( ) );
            stream.setRemoteAddress( addr );

            //Add candidates to the SDP answer
            this.allocator.addCandidates( p2ppIceIO, mediaDesc, header, false );

            //Start ICE connectivity checks for current stream
            RtpConnCheckWorker worker =
              new RtpConnCheckWorker( this, callIDString, stream.getCandidates( ),
                                      conn, callback, sessionParams, streamId );
            worker.start( );
        }
        return( sessionDescription );
    }

    /**
     * Finds in the hanshtable of streams for the handler a stream identified by the Call-ID
     * and the media type.
     * @param callIDString
     *                  The string representation of the Call-ID of the session
     *                  whose stream is to be retrieved.
     * @param mediaType The type of the media handled by the stream to be
     *                  retrieved (e.g., "audio" or "video").
     * @return The stream which is searched for, or null if none is found.
     */
    public ProxiedStream findStream( String callIDString, String mediaType )
    {
        // Returns null both when the Call-ID is unknown and when no stream has the media type, so
        // callers cannot tell the two cases apart.
        Vector callStreams = (Vector)this.streams.get( callIDString );
        if( callStreams == null )
        {
            return( null );
        }
        /*NOTE: This implementation could be optimized by storing a single stream
   for each call and iterating over its embedded streams. */
        for( int i = 0; i < callStreams.size( ); i++ )
        {
            ProxiedStream stream = (ProxiedStream)callStreams.elementAt( i );
            // The match ignores case, so "Audio" finds an "audio" stream.
            if( stream.getStreamId( ).equalsIgnoreCase( mediaType ) ){
                return( stream );
            }
        }
        return( null );
    }

}
