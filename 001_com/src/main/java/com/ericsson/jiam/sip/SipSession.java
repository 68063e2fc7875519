/*
 * Represents one call context keyed by a Call-ID, created either locally with a fresh Call-ID or
 * from an incoming request's Call-ID header. createRequest builds outgoing requests with headers
 * filled from settings and this session's CSeq counter, and binds each request to this session and
 * its stack. invalidate detaches the session from the stack and clears the valid flag.
 */
package com.ericsson.jiam.sip;

import com.ericsson.jiam.Settings;
import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.sip.util.TagUtil;
import com.ericsson.jiam.header.CSeqHeader;
import com.ericsson.jiam.header.CallIdHeader;
import com.ericsson.jiam.header.ContactListHeader;
import com.ericsson.jiam.header.ContentLengthHeader;
import com.ericsson.jiam.header.FromHeader;
import com.ericsson.jiam.header.MaxForwardsHeader;
import com.ericsson.jiam.header.ToHeader;
import com.ericsson.jiam.sip.lexer.ParseException;
import com.ericsson.jiam.sip.lexer.SipParser;
import com.ericsson.jiam.sip.uri.NameAddr;
import com.ericsson.jiam.sip.uri.SipUri;
import com.ericsson.jiam.sip.uri.UserInfo;

public class SipSession {
	private SipCore stack;
	private String callId;

	private int cseqCounter;
	private boolean valid;

	protected SipSession(SipCore stack) throws SipException {
		this.stack = stack;
		callId = TagUtil.generateCallId(SipIPConnection
				.getLocalIPAddress(stack.getSettings()));
		valid = true;
		SipLog.logInfo("Created " + this, 4);
	}

	/**
	 * Adopts the Call-ID of an incoming request and links the request to this session; a request
	 * with no Call-ID header throws RuntimeException before the session is marked valid.
	 */
	protected SipSession(SipCore stack, SipRequest req) {
		this.stack = stack;

		CallIdHeader callId = (CallIdHeader) req.getHeader("Call-ID");
		if (callId != null) {
			this.callId = callId.getCallId();
			req.setSession(this);
		} else {
			throw new RuntimeException("Missing Call-ID header");
		}
		valid = true;
	}

	public SipRequest createRequest(String method, String dest)
			throws SipException {
		SipRequest req = new SipRequest();
		req.setMethod(method);

		req.addHeader(new MaxForwardsHeader(70));

		// The From identity, and for REGISTER also the target, come from the SIP_USER_AOR
		// property; a parse failure is rethrown as an unchecked RuntimeException carrying the
		// parser's message.
		NameAddr aorNameAddr = null;
		try {
			aorNameAddr = SipParser
					.parse(Settings.getProperty("SIP_USER_AOR"))
					.parseNameAddr();
		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage());
		}

		NameAddr to = null;
		SipUri uri = null;
		// REGISTER targets the AOR's domain: the Request-URI is the AOR URI with an empty
		// UserInfo, so sip:user@host becomes sip:host, and dest is ignored. Other methods use dest
		// for both To and the Request-URI.
		if ("REGISTER".equals(method)) {
			to = (NameAddr) aorNameAddr.clone();
			uri = (SipUri) aorNameAddr.getUri().clone();
			uri.setUserInfo(new UserInfo());
		} else {
			uri = new SipUri(dest);
			to = new NameAddr((SipUri) uri.clone());

		}

		req.addHeader(new ToHeader(to));
		req.setRequestUri(uri);

		FromHeader from = new FromHeader(aorNameAddr);
		from.setParam("tag", TagUtil.generateTag());
		req.addHeader(from);

		// -1 stands for an unset port property, and then the Contact URI carries no port at all.
		int sipPort = -1;
		// mode 1 uses the public server port
		if (stack.getMode() == 1) {
			sipPort = Settings.getIntProperty("sipServerPortPublic", -1);
		} else {
			sipPort = Settings.getIntProperty("sipServerPortLocal", -1);
		}
		SipUri localContact = new SipUri(uri.getScheme()
				+ ":"
				+ SipIPConnection.getLocalHostString(stack.getSettings())
				+ (sipPort != -1 ? (":" + sipPort) : "") + ";transport="
				+ uri.getTransport());
		req.addHeader(new ContactListHeader(localContact));

		// Pre-increment gives the first request of a session CSeq 1 and each later one the next
		// number, whatever its method.
		req.addHeader(new CSeqHeader(++cseqCounter, method));
		req.addHeader(new CallIdHeader(getCallId()));
		req.addHeader(new ContentLengthHeader(0));

		req.setStack(stack);
		req.setSession(this);

		return req;
	}

	public static SipRequest createRequest(SipCore stack, String method,
			String dest) throws SipException {
		return stack.createSession().createRequest(method, dest);
	}

	public SipRequest attach(SipRequest req) {
		req.setStack(stack);
		req.setSession(this);

		return req;
	}

	public static SipRequest dispatch(SipCore stack, SipRequest req)
			throws SipException {
		// Throws NullPointerException when the request has no Call-ID header.
		String callId = ((CallIdHeader) req.getHeader("Call-ID"))
				.getCallId();

		return stack.createSession(callId).attach(req);
	}

	/**
	 * Invalidates this SIP session and removes it from the stack.
	 */
	public void invalidate() {
		stack.removeSession(this);
		valid = false;
		SipLog.logInfo(this + " is invalidated", 4);
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public boolean isValid() {
		return valid;
	}

	public String toString() {
		return "SIP Session [" + getCallId() + "]";
	}

}
