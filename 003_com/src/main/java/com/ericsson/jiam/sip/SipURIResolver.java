/*
 * Declares a single lookup that maps one URI to another and may fail with SipException or
 * P2PException.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.address.URI;
import com.ericsson.p2psip.P2PException;

public interface SipURIResolver {
	public URI resolveURI(URI uri) throws SipException, P2PException;
}
