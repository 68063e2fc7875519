package com.ericsson.p2psip.hip;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/*
 * This class is here mainly to provide a level of indirection between the
 * p2pp module and JAVA classes like java.net.InetAddress. The p2pp parser
 * asks the identity of the HIT interface through Hit class. Here, the Hit
 * class is implemented using java.net.Inet6Address -class.
 */

public class Hit {

	private Inet6Address inet6Address = null;

	/**
	 * A HIT is an IPv6-sized address, 16 bytes, the same as Inet6Address.getAddress().
	 */
	public static final int HIT_LENGTH = 16; /**< This is the HIT length in bytes. Do not change this! */

	public Hit (Inet6Address inet6Address) {
		this.inet6Address = inet6Address;
	}

	public Hit (byte[] address) {
		try {
			// A 4-byte array makes getByAddress return an Inet4Address, and the cast then throws
			// ClassCastException, which is not caught here; only a bad length is caught, leaving
			// the address null.
			this.inet6Address = (Inet6Address)(InetAddress.getByAddress(address));
		} catch (UnknownHostException e) {
			P2pSipLogger.getInstance().error("Hit.<init>: An UnknownHostException was caught: "+e.toString());
			e.printStackTrace();
			this.inet6Address = null;
		}
	}

	public Inet6Address toInet6Address () {
		return inet6Address;
	}

	public String toString() {

		// A null address fails loudly here, whereas getBytes would fail with a plain
		// NullPointerException.
		if (inet6Address == null) 
			throw new NullPointerException("Hit.toString( ): inet6Address is NULL!");

		return inet6Address.getHostAddress();
	}



	public byte[] getBytes() {
		return inet6Address.getAddress();
	}
}
