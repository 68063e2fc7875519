/*
 * Checked exception that only carries a message, handed unchanged to the Exception constructor.
 */
package com.ericsson.p2psip.m2m;

public class EngineException extends Exception {

	public EngineException(String msg) {
		super(msg);
	}
	
}
