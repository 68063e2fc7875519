/*
 * Holds one dialog's Call-ID, its owning core, a validity flag and a running CSeq counter, and
 * builds requests stamped with them. A session either generates a fresh Call-ID for outgoing calls
 * or takes over the Call-ID of an incoming request. The static helpers ask the core for a session,
 * then either build a new request through createSubsequentRequest or bind a forwarded request
 * through modifyForwardedRequest. invalidate unregisters the session from its core and clears the
 * valid flag.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.uri.UserInfo;
import com.ericsson.jiam.sip.header.CSeqHeader;
import com.ericsson.jiam.sip.header.CallIDHeader;
import com.ericsson.jiam.sip.header.ContactHeader;
import com.ericsson.jiam.sip.header.ContentLengthHeader;
import com.ericsson.jiam.sip.header.FromHeader;
import com.ericsson.jiam.sip.header.MaxForwardsHeader;
import com.ericsson.jiam.sip.header.ToHeader;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.jiam.sip.util.TagUtil;

/**
 * This class corresponds to the RFC 3261 concept of Dialog, identified by its
 * Call-ID.
 */
public class SipSession
{

	private SipCore core;

	private String callId;

	private boolean valid;

	/**
	 * Starts at 0 and is pre-incremented for each built request, so the first request carries CSeq
	 * 1, the next 2, and so on.
	 */
	private int cseq;

	/**
	 * Creates a new session with a freshly generated Call-ID.
	 * 
	 * @param core
	 * @throws SipException
	 */
	protected SipSession(SipCore core) throws SipException {

		this.core = core;

		// Generate Call-ID
		callId = TagUtil.createCallId(SipIPConnection
		        .getLocalIPAddress(core.getP2PConfig()));

		valid = true;
		Logger.log("Created " + this, 4);
	}

	/**
	 * Creates a session for an incoming request, taking over its Call-ID.
	 * 
	 * @param core
	 * @param request
	 *            the incoming request that initiated a call
	 */
	protected SipSession(SipCore core, SipRequest request) {

		this.core = core;

		CallIDHeader cih = (CallIDHeader) request.getHeader("Call-ID");

		if (cih != null) {
			callId = cih.getCallId();
			// The request is linked back to this session before the session is marked valid;
			// without a Call-ID header the constructor fails instead.
			request.setSession(this);
			valid = true;
		} else {
			// This should never happen....
			throw new RuntimeException("Missing Call-ID header");
		}
	}

	/**
	 * Create a new request object within this session.
	 */
	public SipRequest createSubsequentRequest(String method, String requestURI)
	        throws SipException {

		SipRequest request = new SipRequest();
		request.setMethod(method);
		// Max-Forwards
		request.setHeader(new MaxForwardsHeader(70));

		Address from = null;
		try {
			// The From address always comes from the SIP_USER_AOR property; a parse failure is
			// rethrown unchecked with only its message.
			from = SipParser.getParser(Configuration.getProperty("SIP_USER_AOR"))
			        .SipAddress();
		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage());
		}

		// To + Request-URI
		Address to;
		URI reqURI = null;
		// For REGISTER the requestURI argument is ignored: To copies the From address, and the
		// Request-URI is the same address with its user info replaced by an empty UserInfo. For
		// other methods the argument is parsed, and To wraps a clone of it.
		if ("REGISTER".equals(method)) {
			to = (Address) from.clone();
			reqURI = (URI) from.getURI().clone();
			reqURI.setUserInfo(new UserInfo());
		} else {
			reqURI = new URI(requestURI);
			to = new Address((URI) reqURI.clone());
		}
		request.setHeader(new ToHeader(to));
		request.setRequestURI(reqURI);

		// From
		FromHeader fh = new FromHeader(from);
		fh.setParameter("tag", TagUtil.generateTag());
		request.setHeader(fh);

		// Contact
		int port;
		// Core type 1 takes the public port and other types take the local one. A missing property
		// yields -1, which drops the port from the Contact URI, e.g. "sip:<local
		// ip>;transport=tcp" instead of "sip:<local ip>:5060;transport=tcp".
		if (core.getCoreType() == 1) {
			port = Configuration.getProperty("sipServerPortPublic", -1);
		} else {
			port = Configuration.getProperty("sipServerPortLocal", -1);
		}
		ContactHeader ch = new ContactHeader(new URI(reqURI.getScheme() + ":"
		        + SipIPConnection.getFormattedLocalIPAddress(core.getP2PConfig())
		        + (port != -1 ? (":" + port) : "") + ";transport="
		        + reqURI.getSchemedTransport()));
		request.setHeader(ch);

		// CSeq
		request.setHeader(new CSeqHeader(++cseq, method));

		// Call-ID
		request.setHeader(new CallIDHeader(getId()));

		// Content-Length
		request.setHeader(new ContentLengthHeader(0));

		request.setCore(core);
		request.setSession(this);

		return request;
	}

	public static SipRequest createInitialRequest(SipCore core, String method,
	        String requestURI) throws SipException {

		// The new session's counter is still 0, so the initial request gets CSeq 1.
		SipSession session = core.createSipSession();
		return session.createSubsequentRequest(method, requestURI);
	}

	public SipRequest modifyForwardedRequest(SipRequest request) {
		request.setCore(core);
		request.setSession(this);

		return request;
	}

	public static SipRequest createSessionForForwardedRequest(SipCore core,
	        SipRequest request) throws SipException {

		// The forwarded request's own Call-ID becomes the session ID; without a Call-ID header
		// this line throws NullPointerException.
		String callIdOfReq = ((CallIDHeader) request.getHeader("Call-ID"))
		        .getCallId();
		SipSession session = core.createSipSession(callIdOfReq);
		return session.modifyForwardedRequest(request);
	}

	public void invalidate() {
		// The session is removed from the core before the flag is cleared, so holders of the
		// object see isValid() return false afterwards.
		core.unregisterSipSession(this);
		valid = false;
		Logger.log(this + " is invalidated", 4);
	}

	public String getId() {
		return callId;
	}

	public void setId(String id) {
		callId = id;
	}

	public boolean isValid() {
		return valid;
	}

	public String toString() {
		return "SIP Session [" + getId() + "]";
	}
}
