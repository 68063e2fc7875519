package com.ericsson.jiam.sip;

/**
 * Handler interface used to report exceptions.
 */
public interface SipExceptionHandler
{
	/**
	 * Called when an exception occurs.
	 */
	public void handleException(SipException e);
}
