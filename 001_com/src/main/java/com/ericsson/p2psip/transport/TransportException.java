package com.ericsson.p2psip.transport;

/** This exception is thrown whenever the transport object receives
 * a null byte array from the Stun object, and some other exception of this type. */
public class TransportException extends Exception {

	/**
	 * Thrown by receive paths when the ICE agent gives no datagram, and may also carry other
	 * transport errors.
	 */
	public TransportException(String errorMsg) {
		super(errorMsg);
	}

}
