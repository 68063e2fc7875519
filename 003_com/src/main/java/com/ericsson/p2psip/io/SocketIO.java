/*
 * Common transport contract for the STUN, simulated and TCP implementations in this package: local
 * and remote endpoint queries, sending to an endpoint, receiving a byte array, and closing.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

public interface SocketIO {

	String getLocalAddress() throws IOException;

	int getLocalPort() throws IOException;

	String getRemoteAddress() throws IOException;

	int getRemotePort() throws IOException;

	void send(byte[] bytes, IPEndpoint dest) throws IOException;

	void close() throws IOException;

	byte[] receive() throws Exception;

	IPEndpoint getRemoteIPEndpoint();

}
