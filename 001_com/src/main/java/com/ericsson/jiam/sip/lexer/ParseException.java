package com.ericsson.jiam.sip.lexer;

/**
 * Thrown when parse errors are encountered.
 */
public class ParseException extends Exception {

	/**
	 * Checked, since it extends Exception: callers must catch or declare it.
	 */
	public ParseException(String message) {
		super(message);
	}

	public ParseException() {
		super();
	}
}
