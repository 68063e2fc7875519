/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.ericsson.p2psip.m2m;

public class P2P4M2MException extends Exception{
	public P2P4M2MException(String message){
		super(message);
	}
}
