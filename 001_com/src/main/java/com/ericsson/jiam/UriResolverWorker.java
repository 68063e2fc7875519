package com.ericsson.jiam;

import com.ericsson.jiam.sip.TransactionId;
import com.ericsson.jiam.sip.uri.SipUri;

/**
 * Runs one URI resolution off the caller's thread, passing the midlet to the engine as the
 * listener.
 */
public class UriResolverWorker extends Thread {

	private TransactionId session;
	private SipUri uri;
	final JIAMMidlet midlet;

	public UriResolverWorker(JIAMMidlet midlet,
			TransactionId session,
			SipUri uri) {
		super();
		this.midlet = midlet;
		this.session = session;
		this.uri = uri;
	}
	
	
	@Override
	public void run() {
		midlet.logger.logMethodEntry("UriResolverWorker.run()");
		midlet.p2pEngine.asyncResolveURI(uri, session, midlet);
		midlet.logger.logMethodExit("UriResolverWorker.run()");
	}
}
