/*
 * Base for a SIP server-side core that opens a listening port for both tcp and udp as soon as it
 * is built, using the same configured port number for each. doMessage routes incoming messages to
 * the subclass's request or response handler.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.sip.p2p.P2PEngine;

public abstract class SipUAS
        extends SipCore
{

	protected SipUAS(SipExceptionHandler exceptionHandler,
	        P2PEngine p2pEngine)
	        throws SipException
	{

		// This constructor always passes type 1 and listens on the public port.
		super(exceptionHandler, 1, p2pEngine);

		SipIPConnection.openServerPort(this, Configuration.getProperty(
		        "sipServerPortPublic", 5060),
		        "tcp");
		SipIPConnection.openServerPort(this, Configuration.getProperty(
		        "sipServerPortPublic", 5060),
		        "udp");
	}

	protected SipUAS(SipExceptionHandler exceptionHandler,
	        int type,
	        P2PEngine p2pEngine)
	        throws SipException
	{

		super(exceptionHandler, type, p2pEngine);
		// Type 0 listens on sipServerPortLocal and every other type on sipServerPortPublic, each
		// falling back to 5060 when unset.
		if (type == 0) {
			SipIPConnection.openServerPort(this, Configuration.getProperty(
			        "sipServerPortLocal", 5060),
			        "tcp");
			SipIPConnection.openServerPort(this, Configuration.getProperty(
			        "sipServerPortLocal", 5060),
			        "udp");
		} else {
			SipIPConnection.openServerPort(this, Configuration.getProperty(
			        "sipServerPortPublic", 5060),
			        "tcp");
			SipIPConnection.openServerPort(this, Configuration.getProperty(
			        "sipServerPortPublic", 5060),
			        "udp");
		}
	}

	public String toString()
	{
		return "UAS";
	}

	/**
	 * Marked final so the dispatch cannot be overridden; any message that is not a SipRequest is
	 * cast to SipResponse.
	 */
	public final void doMessage(SipMessage message)
	{
		if (message instanceof SipRequest) {
			doRequest((SipRequest) message);
		} else {
			doResponse((SipResponse) message);
		}
	}

	protected abstract void doRequest(SipRequest request);

	protected abstract void doResponse(SipResponse response);
}
