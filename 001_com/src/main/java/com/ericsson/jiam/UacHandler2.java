package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipUAC;
import com.ericsson.jiam.sip.SipExceptionHandler;
import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;
import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.mediaproxy.IRtpCallbackReceiver;
import com.ericsson.p2psip.ice.IceCandidatePair;

/**
 * The UAC passed to the local and public UASs is a bit special.
 * We use it to actually do something if we receive a response from 
 * the other party.
 *
 */
public class UacHandler2 extends SipUAC implements IRtpCallbackReceiver {
	
	final OutboundProxy proxy;
	
	/**
	 * Constructor.
	 * 
	 * @param proxy The owning proxy.
	 * @param listener The exception listener.
	 * @param timerVal The timer value.
	 */
	protected UacHandler2( OutboundProxy proxy, SipExceptionHandler listener, int timerVal ) {
		
		// The base transaction is built on the proxy's P2P engine, so the proxy must have its
		// engine set before this is constructed.
		super( listener, timerVal, proxy.p2pEngine );
		this.proxy = proxy;
		
	}
	
	/**
	 * A SIP request is not expected here; it is only reported as an error.
	 * 
	 * @param request The SIP request received from the other party.
	 */
	@Override
	public void doRequest( SipRequest request ) {
		
		System.err.println( "OutboundProxy.UAC.doRequest( ): ERROR: UAC received a SIP request!" );
				
	}
		
	/**
	 * Direction 1 sends responses back through the local UAS; every other direction uses the
	 * public UAS.
	 */
	public OutboundProxyUas selectForwarder( ) {

		if ( getCoreType( ) == 1 ) return proxy.localUas;
		else return proxy.publicUas;
				
	}
	
	/**
	 * Handles a SIP response from the other party and forwards it, except
	 * SIP '100 Trying' responses.
	 * 
	 * @param response The SIP response received from the other party.
	 */
	@Override
	public void doResponse( SipResponse response ) {
		
		Logger.log( "doResponse(" + response.toShortString( ) + ")", 1 );
		try {
			
			int statusCode = response.getStatusCode( );
			String method = ((CSeqHeader) response.getHeader( "CSeq" )).getMethod( );
			String reason = response.getReasonPhrase( );
			ToHeader toHeader = ( ToHeader ) response.getHeader( "To" );
		
			Address from = toHeader.getAddress( );
			proxy.logInfo( "Received a SIP " + method + " '" + statusCode + " " + reason + "' " +
						   "response from " + from.getURI( ).getHostPort( ).getHost( ) );

			// Only a 200 OK to INVITE carries the SDP answer that the media proxy needs. For
			// direction 0 the answer is read and the response is still forwarded below. For other
			// directions a true result means ICE checks were started and onCheckResult will
			// forward the response later, so it returns here.
			if ( ( method.equalsIgnoreCase( "INVITE" ) ) &&
				 ( statusCode == 200 ) && ( proxy.useMediaProxy ) ) {
				
				// This is an 'OK' response to an 'INVITE' request.
				
				if ( getCoreType( ) == 0 ) {
				
					// Extract the local SDP information from the response:
					
					MediaUtils.handleSDPAnswerFromLocalSide( response,
														 proxy.sdpHandler,
														 proxy.mediaProxy,
														 proxy.p2pEngine,
														 proxy.configData,
														 this );
					
				} else {
					
					// Extract the remote SDP information from the response:
					
					if ( MediaUtils.handleSDPAnswerFromPublicSide( response,
						  									  proxy.sdpHandler,
															  proxy.mediaProxy,
															  proxy.p2pEngine,
															  proxy.configData,
															  this ) == true ) return;					
					
				}
								
			}
				
			// The Via header must be removed before the Record-Route is rewritten and the response
			// forwarded, so the next hop does not see this proxy's Via.
			if ( statusCode != 100 ) {

				// Forward all responses, except SIP '100 Trying' responses:

				// Remove the top 'Via' header and reverse the
				// 'Record-Route' header:
			
				SipHeaderManipUtils.removeTopVia( response );
				SipHeaderManipUtils.replaceMyRecordRoute( response, getCoreType( ),
														  selectForwarder( ).getCoreType( ),
														  proxy.configData );

				// Forward the response:
			
				selectForwarder( ).forwardResponse( response );			

			} else {
									
				// The response is a SIP '100 Trying' response. We shall not forward
				// SIP '100 Trying' responses:
				proxy.logInfo( "Not forwarding a SIP 100 Trying response." );

			}

			if ( statusCode < 200 ) return;

			proxy.logger.debug( "UAC.doResponse( ): Invalidating a 'session' that " +
						    "was created for a " + method + " transaction." );
			// The session is invalidated for every final response once it has
			// been handled here.
			SipSession session = matchSipSession( response );

			if (session != null)
			{
			  	session.invalidate( );
			}
			else
			proxy.logger.debug( "UAC.doResponse( ): Cannot invalidate the session" +
			                " since the session is NULL." );
						
		} catch ( SipException e ) {
			
			handleException( e );
			return;
			
		}
		
	}

	/**
	 * This method (method defined in the interface <code>ConnCheckListener</code>) is
	 * called when ICE has finished. Unless the response came from direction 0, the
	 * response is forwarded and the session created for its transaction is invalidated.
	 */
	@Override
	public void receiveCallback( int status, SipResponse response, IceCandidatePair selPair ) {
		
		String method = ((CSeqHeader) response.getHeader( "CSeq" )).getMethod( );
		
		proxy.logger.debug( "OutboundProxy.UAC.receiveCallback( ): ICE has finished." );

		// Responses from direction 0 are not forwarded here:
		if ( getCoreType( ) == 0 ) return;
		
		// Remove the top 'Via' header and reverse the Record-Route:
		SipHeaderManipUtils.removeTopVia( response );
										
		// These header edits run outside the try block, so exceptions they throw reach the caller
		// and are not reported here.
		SipHeaderManipUtils.replaceMyRecordRoute( response, getCoreType( ),
												  selectForwarder( ).getCoreType( ),
												  proxy.configData );
		
		try {
		
			// Forward the response:
			selectForwarder( ).forwardResponse( response );
				
			proxy.logger.debug( "UAC.receiveCallback( ): Invalidating a 'session' that " +
			                "was created for a " + method + " transaction." );							
			SipSession session = matchSipSession( response );
			if ( session != null )
			  session.invalidate( );
			else
			  proxy.logger.debug( "UAC.receiveCallback( ): Cannot invalidate the session" +
			                   " since the session is NULL." );
			
			
		} catch ( SipException e ) {
			
			handleException( e );
			return;
			
		} catch ( Exception e ) {
			
			proxy.logger.error( "OutboundProxy.UAC.receiveCallback( ): " +
							"An Exception was caught: " + e.toString( ) );
			return;
			
		}
			
	}

}
