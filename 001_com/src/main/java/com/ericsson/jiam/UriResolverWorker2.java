/*
 * Starts one URI resolution on a separate thread, so the creating code does not wait for the
 * engine call.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.address.URI;

/**
 * The UriResolverWorker class is used for initiating URI resolution
 * in the background.
 *
 */
public class UriResolverWorker2 extends Thread {
	
	private SipTransactionID session;
	
	private URI uri;
	
	final OutboundProxyUas owner;
		
	public UriResolverWorker2( final OutboundProxyUas owner, SipTransactionID session, URI uri ) {
		
		super( );
		this.owner = owner;
		this.session= session;
		this.uri = uri;
		
	}
	
	public void run( ) {
		
		owner.proxy.logger.enter( "UriResolverWorker.run()" );
		
		// The transaction ID and owning UAS are handed to the engine along with the URI.
		owner.proxy.p2pEngine.asyncResolveURI( uri, session, owner );
		
		owner.proxy.logger.exit( "UriResolverWorker.run()" );
		
	}

}
