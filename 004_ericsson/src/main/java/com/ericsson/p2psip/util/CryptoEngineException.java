/*
 * Checked exception carrying only a message, declared by CryptoEngine's signing and verification
 * methods.
 */
package com.ericsson.p2psip.util;

public class CryptoEngineException extends Exception {
	public CryptoEngineException(String message) {
		super(message);
	}
}
