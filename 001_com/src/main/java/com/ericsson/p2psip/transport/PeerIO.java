/*
 * Defines the transport operations that simulated, STUN-based and TCP channels share: querying
 * local and remote address and port, sending bytes to an endpoint, receiving raw bytes and
 * closing.
 */
package com.ericsson.p2psip.transport;

import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

public interface PeerIO {
  public String getLocalAddress() throws IOException;
  public int getLocalPort() throws IOException;
  public String getRemoteAddress() throws IOException;
  public int getRemotePort() throws IOException;
  public IPEndpoint getRemoteIPEndpoint();
  public void send(byte[] data, IPEndpoint ipEndpoint) throws IOException;
  public void close() throws IOException;
  public byte[] receive() throws Exception;
}
