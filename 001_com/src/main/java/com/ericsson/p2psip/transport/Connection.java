/*
 * Bundles a P2ppMessage with an address and port, all set once in the constructor and only read
 * back afterwards through the getters.
 */
package com.ericsson.p2psip.transport;

import com.ericsson.p2psip.message.P2ppMessage;

public class Connection {

	P2ppMessage stream;
	String address;
	int port;

	public Connection(P2ppMessage stream, String address, int port) {
		this.stream = stream;
		this.address = address;
		this.port = port;

	}

	public P2ppMessage getStream() {
		return stream;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}
	

}
