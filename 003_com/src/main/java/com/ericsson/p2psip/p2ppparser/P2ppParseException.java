package com.ericsson.p2psip.p2ppparser;

/**
 * The exception class for P2PP parse errors.
 */
public class P2ppParseException extends Exception {
	
	/**
	 * Constructs a P2pp parse exception.
	 * @param exceptionString the error string
	 */
	public P2ppParseException(String exceptionString) {

    		// Only the message text is kept; no cause is chained.
    		super(exceptionString);
	 }
}
