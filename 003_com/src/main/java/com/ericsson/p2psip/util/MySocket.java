package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Represents a socket in the implementation-dependent format.
 */
public class MySocket {

  /**
   * Socket of Java
   */
  private Socket soc = null;

  /** Connect timeout in milliseconds */
  private static final int TIMEOUT = 10000;

  /**
   * Constructor that opens a default socket.
   * 
   * @param schema
   *          The schema/protocol to be used, e.g. "socket". Not used.
   * @param host
   *          The IP address of the remote endpoint.
   * @param remotePort
   *          The port to which this socket is connected.
   * @throws IOException
   */
  public MySocket(String schema, String host, int remotePort)
      throws IOException {

    // The socket is created unconnected so that the timed connect below can be used.
    soc = new Socket();
    String message = "MySocket( ): Connecting to '" + host + ":" + remotePort
        + "' timeout: " + TIMEOUT + "ms.";
    P2pSipLogger.getInstance().log(message, 6);
    // The host name is resolved here; if it cannot be resolved, connect throws.
    SocketAddress sa = new InetSocketAddress(host, remotePort);
    // Fails with SocketTimeoutException when no connection is made within 10 seconds.
    soc.connect(sa, TIMEOUT);
    P2pSipLogger.getInstance().log("MySocket( ): Connect done.",
        6);
  }

  /**
   * Constructor.
   * 
   * @param conn
   *          Socket of Java
   */
  public MySocket(Socket conn) {
    // The given socket is kept as passed, so closing either object closes the same connection.
    soc = conn;
  }

  /**
   * Gets dotted IP address of the remote endpoint.
   * 
   * @return The IP address of the remote endpoint.
   * @throws IOException
   *           A generic connection error occurred.
   * 
   * @see #getLocalAddress()
   */
  public String getAddress() throws IOException {
    // Returns null before a connection is made, in which case this throws a NullPointerException.
    InetAddress remoteAddress = soc.getInetAddress();
    return remoteAddress.getHostAddress();
  }

  /**
   * Remote port of the connected peer; 0 when the socket is not connected.
   */
  public int getPort() throws IOException {
    return soc.getPort();
  }

  /**
   * Gets dotted IP address of the local device to which this socket is bound.
   * 
   * @return The IP address of the local device to which this socket is bound.
   * @throws IOException
   *           A generic connection error occurred.
   * 
   * @see #getAddress()
   */
  public String getLocalAddress() throws IOException {
    InetAddress localAddress = soc.getLocalAddress();
    return localAddress.getHostAddress();
  }

  /**
   * Gets the TCP port number on this device to which this socket is bound.
   * 
   * @return The TCP port number on this device to which this socket is bound.
   * @throws IOException
   *           A generic connection error occurred.
   * 
   * @see #getAddress()
   */
  public int getLocalPort() throws IOException {
    return soc.getLocalPort();
  }

  /**
   * Closes this socket connection.
   * 
   * @throws IOException
   */
  public void close() throws IOException {
    soc.close();
  }

  /**
   * Returns an input stream for this connection. This type of connection
   * can be used to receive data.
   * 
   * @return The input stream.
   * @throws IOException
   */
  public InputStream openInputStream() throws IOException {
    // The stream belongs to the socket, so closing it also closes the connection.
    return soc.getInputStream();
  }

  /**
   * Returns an output stream for this connection. This type of connection
   * can be used to send data.
   * 
   * @return The output stream.
   * @throws IOException
   */
  public OutputStream openOutputStream() throws IOException {
    return soc.getOutputStream();
  }
}
