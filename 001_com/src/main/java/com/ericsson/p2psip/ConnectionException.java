package com.ericsson.p2psip;

/**
 * General class for all P2P-IP connection exceptions.
 */
public class ConnectionException extends Exception {

	/**
	 * Constructor of the exception class.
	 *
	 * @param errorText  Error text describing the exception.
	 */
	public ConnectionException(final String errorText) {
		super(errorText);
	}

}
