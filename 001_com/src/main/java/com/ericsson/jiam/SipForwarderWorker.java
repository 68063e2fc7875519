/*
 * A thread that delivers one forwarded SIP request to a given host and port through
 * ProxyUas.forwardRequest. If the result is anything other than 200, it answers the original
 * request with that code.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;

/**
 * This thread is responsible for sending a SIP request towards a specified IP
 * address.
 * 
 */
public class SipForwarderWorker extends Thread {

	SipRequest fwdReq;

	SipRequest req;

	ProxyUac fwder;

	String address;

	int port;

	final ProxyUas owner;

	public SipForwarderWorker(ProxyUas owner, SipRequest req, SipRequest fwdReq,
			ProxyUac fwder, String address, int port) {
		super();
		this.owner = owner;
		this.fwdReq = fwdReq;
		this.req = req;
		this.fwder = fwder;
		this.address = address;
		this.port = port;
	}

	@Override
	public void run() {
		owner.registrar.log.enter("SipForwarderWorker.run()");
		int code = owner.forwardRequest(fwdReq, fwder, address, port);
		if (code != 200) {
			try {
				// The error answer goes on req, the original request, not on the forwarded copy;
				// failures go to the registrar's handler.
				owner.sendResponse(req, code);
			} catch (SipException ex) {
				owner.registrar.handleException(ex);
			}
		}
		owner.registrar.log.exit("SipForwarderWorker.run()");
	}

}
