package com.ericsson.mediaproxy;

import com.ericsson.jiam.sdp.CandidateAttr;
import com.ericsson.jiam.sdp.MediaDescription;
import com.ericsson.jiam.sdp.SDPParseException;
import com.ericsson.jiam.sdp.SDPParser;
import com.ericsson.jiam.sdp.SessionDescription;
import com.ericsson.jiam.sdp.SessionLevel;
import com.ericsson.jiam.sip.SipMessage;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.header.ContentTypeHeader;
import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.ice.IceCandidate;
import com.ericsson.p2psip.io.P2ppIceIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.ice.Address;

import java.util.Vector;

/**
 * Handles the SDP data.
 *
 */
public class SDPHandler
{

    /** The logger. */
    private P2pSipLogger logger = P2pSipLogger.getInstance(toString());

    /**
     * Parses the SIP message for a SDP.
     * If the message does not contain a SDP,
     * null is returned.
     * 
     * @param message the SIP message
     * 
     * @return the session description
     * 
     * @throws SDPParseException if the SDP cannot be parsed
     */
    public SessionDescription getSdp( SipMessage message )
        throws SDPParseException
    {
        // First check that the message contains a SDP
        if( !checkMsg( message ) )
            return null;

        // Create a SDP parser and use it on the body
        SDPParser parser = new SDPParser( );
        // Parse errors reach the caller; getSdp returns null only when checkMsg rejects the
        // message, never for a body that fails to parse.
        SessionDescription sdp = parser.parse( message.getBody( ) );

        return sdp;
    }

    /**
     * Adds the ICE candidates to the media stream. The addresses
     * are available from P2ppIceIO, so the method requires a
     * P2ppIceIO instance and adds corresponding ICE candidates
     * to the media stream. The port of the media stream and the
     * c= address of the session level are set to a default candidate.
     * If modifyOrigin is true, the o= address is changed as well.
     * Throws IllegalArgumentException if P2ppIceIO does not contain
     * any host candidates!
     * 
     * @param iceIO the P2ppIceIO
     * @param mediaStream the MediaDescription
     * @param sessionLevelDescription the SessionLevel
     * @param modifyOrigin whether the o= line address is changed
     * 
     */
    public void addCandidates( P2ppIceIO iceIO, MediaDescription mediaStream, SessionLevel sessionLevelDescription,
        boolean modifyOrigin )
    {
        logger.enter( "SDPHandler.addCandidates( )" );

        // Get candidates from P2ppIceIO. These may or may not
        // have been validated and may or may not have their
        // peer reflexive counterparts reported to P2ppIceIO.
        Vector iceCandidates = iceIO.getIceCandidates( );

        // Loop through ICE candidates and add them to the media stream.
        // Address types: 0 = host, 1 = server reflexive, 2 = peer reflexive, 3 = relayed
        int hostCandidates = 0;
        // Type 2 (peer reflexive) and any other value are added to the stream but counted by none
        // of these three totals.
        int reflexiveCandidates = 0;
        int relayedCandidates = 0;
        for( int i = 0; i < iceCandidates.size( ); i++ )
        {
            IceCandidate cand = (IceCandidate) iceCandidates.elementAt( i );

            CandidateAttr sdpCand = new CandidateAttr( cand );
            mediaStream.addLine( sdpCand );
            if( cand.getAddressType( ) == 0 )
            {
                hostCandidates++;
            }
            else if( cand.getAddressType( ) == 1 )
            {
                reflexiveCandidates++;
            }
            else if( cand.getAddressType( ) == 3 )
            {
                relayedCandidates++;
            }
        }
        logger.info( "SDPHandler.addCandidates( ): Added " + hostCandidates + " host, "
            + reflexiveCandidates + " reflexive, and " + relayedCandidates + " relayed candidates." );
        
        // The check runs after the loop, so every candidate has already been added to the media
        // stream when this throws, and the port and c= line are left untouched.
        if( hostCandidates == 0 )
        {
            throw new IllegalArgumentException( "SDPHandler.addCandidates( ): No host candidates provided as an argument!" );
        }

        // Loop again and set a connection address and port for the media stream.
        // Prefer relayed candidates first, then server reflexive candidates and host candidates.
        IceCandidate defaultCandidate = null;
        // Preference order is relayed (3), then server reflexive (1), then peer reflexive (2),
        // then host (0). Peer reflexive candidates are not counted, so they are used only when at
        // least one server reflexive candidate exists.
        if( relayedCandidates > 0 )
        {
            // Prefer relayed candidates
            defaultCandidate = getFirstCandidate( iceCandidates, 3 );
        }
        else if( reflexiveCandidates > 0 )
        {
            // Prefer server reflexive candidates...
            defaultCandidate = getFirstCandidate( iceCandidates, 1 );
            // getFirstCandidate returns null only when no candidate of that type exists. This
            // cannot happen here because reflexiveCandidates counts type 1 only.
            if( defaultCandidate == null )
            {
                // ... but peer reflexive candidates are also ok.
                defaultCandidate = getFirstCandidate( iceCandidates, 2 );
            }
        }
        else
        {
            // No reflexive candidates found -> use host candidate
            defaultCandidate = getFirstCandidate( iceCandidates, 0 );
        }

        // Set port and address and add them to the media stream and session level (if not null)
        mediaStream.setPort( defaultCandidate.getTransportAddress( ).getPort( ) );

        // A null session level is allowed; only the m= port is changed then, and modifyOrigin has
        // no effect.
        if( sessionLevelDescription != null )
        {
            sessionLevelDescription.setCLineAddress( defaultCandidate.getTransportAddress( ).getAddress( ) );
        }
    
        // If param modifyOrigin set to true, change o=-line address.
        if( modifyOrigin && sessionLevelDescription != null )
        {
            Address addr = defaultCandidate.getTransportAddress( );
            // The o= address is built from the same default candidate, address and port, so it
            // matches the c= line.
            sessionLevelDescription.getOrigin( ).setUnicastAddr( new IPEndpoint( addr.getAddress( ), addr.getPort( ) ) );
        }
    
        logger.exit( "SDPHandler.addCandidates( )" );
    }

    /**
     * Iterates through the candidate vector and returns
     * the first instance of the given candidate type.
     */
    private IceCandidate getFirstCandidate( Vector candidates, int candType )
    {
        // Scans in Vector order, so the earliest candidate of a type wins. With host, relayed,
        // relayed, the first relayed entry, at index 1, is chosen.
        for( int i = 0; i < candidates.size( ); i++ )
        {
            IceCandidate cand = (IceCandidate) candidates.elementAt( i );
            if( cand.getAddressType( ) == candType )
                return cand;
        }
        return null;
    }

    /**
     * Checks whether the SIP message has a SDP body.
     * 
     * @param message the SIP message
     * @return true if the SIP message has a SDP body, otherwise false
     */
    public boolean hasSdp( SipMessage message )
    {
        
        // First check that the message contains a SDP
        return checkMsg( message );
    }
    
    /**
     * Handles the SDP within a SIP message body. The SDP of the
     * incoming request is parsed, encoded again and stored as the
     * body of the outgoing request.
     * 
     * @param incoming the incoming request
     * @param outgoing the outgoing request
     * @param engine the P2PEngine
     */
    public void handleSDP( SipRequest incoming, SipRequest outgoing, P2PEngine engine )
    {

        // First check that the message contains a SDP
        if( !checkMsg( incoming ) )
            return;

        // This is a parse and re-encode round trip, so the outgoing body holds the parser's
        // canonical encoding, not the original bytes.
        try
        {
            // Create a SDP parser and use it on the body
            SDPParser parser = new SDPParser( );
            SessionDescription sdp = parser.parse( incoming.getBody( ) );

            // Encode the SDP and save to the body
            // of the outgoing REQUEST
            outgoing.setBody( sdp.encode( ).getBytes( ) );
        }
        catch( SDPParseException e )
        {

            // On a parse failure the outgoing body is left as it was; the error is logged but not
            // thrown to the caller.
            String text = "SDPHandler.handleSDP( ): A SDPParseException was caught: " + e.toString( );
            logger.error( text );
            logger.logToConsole( text, 1, toString( ) );
        }
    }

    /**
     * A sanity check for the message body.
     * Checks that the SIP message actually
     * contains an SDP 
     * @param message the SIP message
     * @return true if the body is an application/sdp body, otherwise false
     */
    private boolean checkMsg( SipMessage message )
    {
        // First check that the message contains a body
        if( message.getBody( ) == null )
        {
            // The log text names handleSDP, but getSdp and hasSdp log the same text too.
            logger.debug( "SDPHandler.handleSDP( ): The body of the message is NULL!" );
            return false;
        }

        // Then check the Content-Type header
        ContentTypeHeader cth = (ContentTypeHeader) message.getHeader( "Content-Type" );
        if( cth == null || cth.getValue( ) == null )
        {
            logger.debug( "SDPHandler.handleSDP( ): No Content-Type header was found!" );
            return false;
        }
        else
        {
            logger.debug( "SDPHandler.handleSDP( ): Value of the Content-Type header: " + cth.getValue( ) );
            // This is a substring test, so values with parameters such as "application/sdp;
            // charset=x" also pass. Case must match exactly.
            if( cth.getValue( ).indexOf( "application/sdp" ) < 0 )
            {
                logger.debug( "SDPHandler.handleSDP( ): Body is not application/sdp." );
                return false;
            }
        }

        return true;
    }
    
    /**
     * Handles the SDP within a SIP message body. The SDP of the
     * response is parsed, encoded again and stored back as the
     * body of the response.
     * 
     * @param resp the incoming response
     */
    public void handleSDP( SipResponse resp )
    {
        // First check that the message contains a SDP
        if( !checkMsg( resp ) )
            return;

        try
        {
            // Create a SDP parser and use it on the body
            SDPParser parser = new SDPParser( );
            SessionDescription sdp = parser.parse( resp.getBody( ) );

            // Encode the SDP and save to the body
            // of the response
            resp.setBody( sdp.encode( ).getBytes( ) );
        }
        catch( SDPParseException e )
        {
            String text = "SDPHandler.handleSDP( ): A SDPParseException was caught: " + e.toString( );
            logger.error( text );
            logger.logToConsole( text, 1, "SDPHandler" );
        }
    }

    @Override
    public String toString( )
    {
        return "SDPHandler";
    }
}
