package com.ericsson.jiam;

import com.ericsson.jiam.sip.TransactionId;
import com.ericsson.jiam.sip.uri.SipUri;

/**
 * The UriResolverWorker class is used for initiating URI resolution
 * in the background.
 *
 */
public class UriResolverWorker2 extends Thread {
	
	private TransactionId uri;
	
	private SipUri resolver;
	
	final OutboundProxyUas owner;
		
	public UriResolverWorker2( final OutboundProxyUas owner, TransactionId uri, SipUri resolver ) {
		
		super( );
		this.owner = owner;
		this.uri= uri;
		this.resolver = resolver;
		
	}
	
	public void run( ) {
		
		owner.proxy.logger.traceEnter( "UriResolverWorker.run()" );
		
		// The owning UAS is passed as the listener, so the result of the resolution is delivered
		// to it and not returned here.
		owner.proxy.p2pEngine.resolveUri( resolver, uri, owner );
		
		owner.proxy.logger.traceExit( "UriResolverWorker.run()" );
		
	}

}
