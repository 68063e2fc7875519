package com.ericsson.p2psip.util;

/**
 * Recognises the socket policy request that an Adobe Flash client sends on a new TCP connection
 * before it talks to the server ("&lt;policy-file-request/&gt;" followed by a NUL byte) and supplies
 * the policy file to answer it with, so that Flash clients may connect to the peer's port.
 */
public class FlashPolicyChecker
{
	public static final String POLICY_REQUEST = "<policy-file-request/>";

	private static final String POLICY_RESPONSE =
		"<?xml version=\"1.0\"?>" +
		"<!DOCTYPE cross-domain-policy SYSTEM \"/xml/dtds/cross-domain-policy.dtd\">" +
		"<cross-domain-policy>" +
		"<site-control permitted-cross-domain-policies=\"master-only\"/>" +
		"<allow-access-from domain=\"*\" to-ports=\"*\"/>" +
		"</cross-domain-policy>\0";

	/**
	 * True when the received text is a Flash policy request (trailing NUL bytes and white space
	 * are ignored).
	 */
	public boolean isPolicyRequest( String received )
	{
		if( received == null )
			return false;

		int end = received.length();
		while( end > 0 && ( received.charAt( end - 1 ) == '\0' || Character.isWhitespace( received.charAt( end - 1 ) ) ) )
			end--;

		return received.substring( 0, end ).trim().equals( POLICY_REQUEST );
	}

	/**
	 * The policy file, terminated by a NUL byte as the Flash player expects.
	 */
	public String getPolicyResponse()
	{
		return POLICY_RESPONSE;
	}
}
