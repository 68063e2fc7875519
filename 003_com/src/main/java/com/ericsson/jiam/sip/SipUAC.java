package com.ericsson.jiam.sip;

import com.ericsson.jiam.sip.p2p.P2PEngine;

/**
 * RFC 3261 defines a User Agent Client (UAC) as "a logical entity that creates
 * a new request, and then uses the client transaction state machinery to send
 * it. The role of UAC lasts only for the duration of that transaction. In other
 * words, if a piece of software initiates a request, it acts as a UAC for the
 * duration of that transaction. If it receives a request later, it assumes the
 * role of a user agent server for the processing of that transaction." (Section
 * 6).
 */
public abstract class SipUAC
        extends SipCore
{

	protected SipUAC(SipExceptionHandler exceptionHandler,
	        P2PEngine p2pEngine) {
		// Core type 1 is passed by default, the type that advertises the public server port in
		// Contact.
		super(exceptionHandler, 1, p2pEngine);
	}

	protected SipUAC(SipExceptionHandler exceptionHandler,
	        int type,
	        P2PEngine p2pEngine) {
		super(exceptionHandler, type, p2pEngine);
	}

	public String toString()
	{
		return "UAC";
	}

	protected void doMessage(SipMessage message)
	{
		// Anything that is not a response is cast to a request; another message type throws
		// ClassCastException.
		if (message instanceof SipResponse) {
			doResponse((SipResponse) message);
		} else {
			doRequest((SipRequest) message);
		}
	}

	protected abstract void doResponse(SipResponse response);

	protected abstract void doRequest(SipRequest request);
}
