package com.ericsson.jiam.sip;

/**
 * The <code>ExceptionListener</code> interface is implemented by classes
 * that want to be notified of an exception occuring in the Sip-Stack.
 *
 *
 */

public interface ExceptionListener {

	/**
	 * An exception has occured in the Sip-Stack implementation.
	 *
	 * @param exception
	 *            The exception.
	 */

	public void onException(SipException exception);
}
