/*
 * Thread that, when started, asks the midlet's P2P engine to resolve a URI asynchronously for a
 * transaction ID, passing the midlet along and logging entry and exit.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipTransactionID;
import com.ericsson.jiam.sip.address.URI;

public class UriResolverWorker extends Thread {

	private SipTransactionID session;
	private URI uri;
	final JIAMMidlet midlet;

	public UriResolverWorker(JIAMMidlet midlet,
			SipTransactionID session,
			URI uri) {
		super();
		this.midlet = midlet;
		this.session = session;
		this.uri = uri;
	}
	
	
	@Override
	public void run() {
		midlet.logger.enter("UriResolverWorker.run()");
		midlet.p2pEngine.asyncResolveURI(uri, session, midlet);
		midlet.logger.exit("UriResolverWorker.run()");
	}
}
