package com.ericsson.jiam.sip;

import com.ericsson.jiam.Settings;
import com.ericsson.jiam.sip.util.TagUtil;
import com.ericsson.jiam.header.ContactHeader;
import com.ericsson.jiam.header.ContactListHeader;
import com.ericsson.jiam.header.ContentLengthHeader;
import com.ericsson.jiam.header.RouteHeader;
import com.ericsson.jiam.header.ToHeader;
import com.ericsson.jiam.sip.uri.SipUri;

/**
 * The SipRequest class represents a SIP request.
 */
public class SipRequest
	extends SipMessage
{
	private SipCore owner;
	private String method;
	private SipUri clientInfo;
	private boolean retransmittable = true;



	/**
	 * Creates and initializes an empty instance of SipRequest.
	 */
	public SipRequest()
	{
		setClientInfo( new SipUri() );
	}


	/**
	 * Creates and initializes a SIP request with the specified method and with the specified request URI.
	 * 
	 * @param aMethod
	 *            the method of the request
	 * @param aClientInfo
	 *            the (logical) Request-URI of the request
	 */
	protected SipRequest( String aMethod, SipUri aClientInfo )
	{
		setMethod( aMethod );
		setClientInfo( aClientInfo );
	}


	/**
	 * Creates a SipResponse object as a response to this SipRequest. The
	 * response will have the specified status code and the default reason
	 * phrase. The To header in the response will have the 'tag' parameter
	 * filled with a tag if there is no tag specified already.
	 * 
	 * @param aStatusCode
	 *            The status code of the response
	 * @return a response with the specified status code
	 * @exception SipException
	 *                This exception is thrown if some error has occurred in
	 *                the construction of the response.
	 */
	public SipResponse createResponse( int aStatusCode )
		throws SipException
	{
		SipResponse response = new SipResponse( this, aStatusCode );

		// From
		response.addHeader( this.getHeader( "From" ) );

		// Call-ID
		response.addHeader( this.getHeader( "Call-ID" ) );

		// CSeq
		response.addHeader( this.getHeader( "CSeq" ) );

		// Via
		response.addHeaders( this.getHeaders( "Via" ) );

		// To
		ToHeader to = (ToHeader)getHeader( "To" );
		// A 100 response keeps the To header without a tag; others get one generated if missing.
		// The request's own To header object is modified and shared with the response.
		if ( to.getParameter( "tag" )==null && aStatusCode!=100 )
		{
			to.setParameter( "tag", TagUtil.generateTag() );
		}
		response.addHeader( to );

		// Only a 200 to a dialog-creating method carries Record-Route and a Contact for this host.
		if ( aStatusCode==200 && SipCore.isDialogInitiating( this.getMethod() ) )
		{
			// Record-Route
			response.addHeaders( this.getHeaders( "Record-Route" ) );

			// Contact
			int serverPort = -1;
			// Owner mode 1 picks the public server port, any other mode the local one; -1 means
			// the port is left out of the Contact URI.
			if ( owner.getMode() == 1 )
				serverPort = Settings.getIntProperty( "sipServerPortPublic", -1 );
			else
				serverPort = Settings.getIntProperty( "sipServerPortLocal", -1 );
			// For example scheme sip, port 5060 and transport udp give
			// sip:host:5060;transport=udp.
			response.addHeader( new ContactListHeader( new SipUri( this.getClientInfo()
				.getScheme() +
				":" +
				SipIPConnection.getLocalHostString( owner.getSettings() ) +
				( serverPort!=-1 ? ":" + serverPort : "" ) +
				";transport=" +
				this.getClientInfo()
					.getTransport() ) ) );
		}

		// Content-Length
		response.addHeader( new ContentLengthHeader( 0 ) );

		return response;
	}


	/**
	 * Adds a Route header with the contact URI at the top of the headers.
	 * 
	 * @param aURI
	 *            the Request-URI to add as a Route value
	 */
	public void addRoute( SipUri aURI )
	{
		ContactHeader header = new ContactHeader( aURI );
		header.getAddress().setAngleBrackets( true );
		// Inserting first makes this the topmost Route header.
		this.addHeader( new RouteHeader( header ), true );
	}


	@Override
	public void encode( StringBuffer aBuffer )
	{
		aBuffer.append( method );
		aBuffer.append( " " );
		clientInfo.encode( aBuffer );
		aBuffer.append( " " );
		aBuffer.append( getProtocol() );
		aBuffer.append( "/" );
		aBuffer.append( getVersion() );
		aBuffer.append( "\r\n" );
		super.encode( aBuffer );
	}


	/**
	 * Returns a description of this request.
	 * 
	 * @return a description in the format
	 *         <code>Request [**method** **clientInfo**]</code>, such as
	 *         <code>Request [REGISTER resource]</code>
	 */
	@Override
	public String describe()
	{
		return "Request [" +
			method +
			" " +
			clientInfo +
			"]";
	}


	@Override
	public SipCore getOwner()
	{
		return owner;
	}


	public void setOwner( SipCore aSipCore )
	{
		owner = aSipCore;
	}



	public String getMethod()
	{
		return method;
	}


	public void setMethod( String aMethod )
	{
		this.method = aMethod;
	}




	public SipUri getClientInfo()
	{
		return clientInfo;
	}
	public void setClientInfo( SipUri aClientInfo )
	{
		this.clientInfo = aClientInfo;
	}





	public boolean isRetransmittable()
	{
		return retransmittable;
	}
	protected void setRetransmittable( boolean aIsRetransmittable )
	{
		this.retransmittable = aIsRetransmittable;
	}




	/**
	 * Returns a clone of this object.
	 * 
	 * @return a clone of this object. Both the parameters and the headers
	 *         contained by this request are cloned and the clones are included
	 *         in the returned object.
	 */
	@Override
	public Object clone()
	{
		// The URI is cloned so the copy can change it without affecting this request; owner,
		// retransmittable and per-message state are not copied.
		SipRequest request = new SipRequest( method, (SipUri)clientInfo.clone() );
		super.copyTo( request );
		return request;
	}


	
 
	/**
	* Sends the request through its owner.
	* @param aIpAddress the IP address
	* @param aPort the port
	* @throws SipException exception thrown
	*/
	public void send(String aIpAddress, int aPort) 
	throws com.ericsson.jiam.sip.SipException {
		if ( getOwner()!=null ) {
			getOwner().sendRequest(this,aIpAddress,aPort);
		}
	}
}
