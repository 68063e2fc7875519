package com.ericsson.p2psip.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Class representing a server socket for TCP transport.
 */
public class MyServerSocket {

  /**
   * Server socket of Java
   */
  private ServerSocket serverSocket = null;

  /**
   * Constructor that opens a default server socket.
   * 
   * @param schema
   *          The schema/protocol to be used, e.g. "socket". Not used.
   * @param localPort
   *          The local port number where this socket is associated.
   * @throws IOException
   */
  public MyServerSocket(String schema, int localPort) throws IOException {
    // Binds on all interfaces; port 0 lets the system choose, and getLocalPort() reports the
    // result.
    this.serverSocket = new ServerSocket(localPort);
  }

  /**
   * Listens for a connection to be made, and when one is made, creates a socket
   * connection to communicate with that socket. Blocks until a connection is
   * made.
   * 
   * @return A socket connection for communication with the socket.
   * @throws IOException
   *           If an I/O error occurs, including if this socket is closed.
   */
  public MySocket accept() throws IOException {
    // Blocks with no timeout; closing the server socket from another thread makes this throw.
    Socket soc = serverSocket.accept();
    return new MySocket(soc);
  }

  /**
   * Gets dotted IP address of the local interface on which this socket is
   * listening.
   * 
   * @return The IP address of the local interface on which this socket is
   *         listening.
   * @throws IOException
   *           A generic connection error occurred.
   * 
   * @see #getLocalPort()
   */
  public String getLocalAddress() throws IOException {
    // Since the socket binds to all interfaces, this reports the wildcard address rather than a
    // specific interface.
    InetAddress localAddress = serverSocket.getInetAddress();
    return localAddress.getHostAddress();
  }

  /**
   * Gets the TCP port number on which this socket is listening.
   * 
   * @return The TCP port number on which this socket is listening.
   * @throws IOException
   *           A generic connection error occurred.
   * 
   * @see #getLocalAddress()
   */
  public int getLocalPort() throws IOException {
    return serverSocket.getLocalPort();
  }

  /**
   * Closes this server socket connection.
   * 
   * @throws IOException
   * 
   */
  public void close() throws IOException {
    // After closing, accept() throws an IOException.
    serverSocket.close();
  }
}
