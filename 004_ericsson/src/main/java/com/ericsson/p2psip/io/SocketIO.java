package com.ericsson.p2psip.io;

import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

/**
 * Common view of real and simulated sockets; unknown remote ports are reported by implementations
 * as negative values such as -2.
 */
public interface SocketIO {

  /**
   * Returns the local IP address. If unknown, null should be
   * returned.
   
  @return the local IP address.
   @throws IOException
   if the local address cannot be obtained.
 */
  public String getLocalAddress() throws IOException;

  /**
   * Returns the local IP port.
   
  @return the local IP port.
   @throws IOException
   if the local port cannot be obtained.
 */
  public int getLocalPort() throws IOException;

  /**
   * Returns the IP address of the remote peer. If unknown, null should be
   * returned.
   
  @return the IP address of the remote peer.
   @throws IOException
   if the remote address cannot be obtained.
 */
  public String getRemoteAddress() throws IOException;

  /**
   * Returns the IP port of the remote peer.
   
  @return the IP port of the remote peer.
   @throws IOException
   if the remote port cannot be obtained.
 */
  public int getRemotePort() throws IOException;

  /**
   * Sends a data packet to a remote IP endpoint.
   
  @param data
   the data to be sent.
   @param remoteIPE
   the remote IP endpoint.
   @throws IOException
   if an I/O error occurs.
 */
  public void send(byte[] data, IPEndpoint remoteIPE) throws IOException;

  /**
   * Closes the SocketIO object.
   
  @throws IOException
   if an I/O error occurs.
 */
  public void close() throws IOException;

  /**
   * Reads a byte array from the socket.
   
  @return the byte stream read.
   @throws Exception
   if an error occurs.
 */
  public byte[] receive() throws Exception;

  /**
   * Implementations return null instead of throwing when the remote address is unknown or cannot
   * be read.
   */
  public IPEndpoint getRemoteIPEndpoint();
}
