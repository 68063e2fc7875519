package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.address.URI;

/**
 * The UriResolverWorker class is used for initiating URI resolution
 * in the background.
 *
 */
public class UriResolverWorker2 extends Thread {
	
	private SipTransactionID uri;
	
	private URI resolver;
	
	final OutboundProxyUas owner;
		
	public UriResolverWorker2( final OutboundProxyUas owner, SipTransactionID uri, URI resolver ) {
		
		super( );
		this.owner = owner;
		this.uri= uri;
		this.resolver = resolver;
		
	}
	
	public void run( ) {
		
		owner.proxy.logger.enter( "UriResolverWorker.run()" );
		
		// The owning UAS is passed as the listener, so the result of the resolution is delivered
		// to it and not returned here.
		owner.proxy.p2pEngine.asyncResolveURI( resolver, uri, owner );
		
		owner.proxy.logger.exit( "UriResolverWorker.run()" );
		
	}

}
