/*
 * A P2ppParseException subtype that carries only a message string.
 */
package com.ericsson.p2psip.p2ppparser;

public class NotP2ppMessageException extends P2ppParseException {
	
	public NotP2ppMessageException(String what){
		super(what);
	}

}
