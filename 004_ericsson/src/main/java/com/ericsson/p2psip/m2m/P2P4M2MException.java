/*
 * Checked exception that carries only a message text.
 */
package com.ericsson.p2psip.m2m;

public class P2P4M2MException extends Exception {
	public P2P4M2MException(String text){
		super(text);
	}

}
