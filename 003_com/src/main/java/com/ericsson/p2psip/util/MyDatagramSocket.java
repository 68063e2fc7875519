package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * This class represents a UDP connection.
 */
public class MyDatagramSocket {

  /**
   * UDP socket of Java
   */
  private DatagramSocket conn = null;

  /**
   * The IP address of the connected remote endpoint. Must be a string
   * representation of an IP address, and not a domain name. This is not
   * necessarily the same as the address that was provided as a connection
   * parameter; the remote endpoint may've moved to another address, or the
   * parameter address could've been given in the form of a domain name, for
   * example.<p>
   *
   * @see #getRemoteHost()
   * @see #getRemotePort()
   * @see #setRemoteHost(String host)
   * @see #setRemotePort(int port)
   */
  private String remoteHost;

  /**
   * The remote endpoint UDP port. Not necessarily the same port that was given
   * to the constructor; the remote endpoint's port may've changed, for example.
   */
  private int remotePort;

  /**
   * Indicates an invalid port number.
   */
  public static final int INVALID_PORT = 0;

  /**
   * Constructor that binds this UDP socket to the specified local port.
   * 
   * @param localPort
   *          The local port to which this UDP socket should bind. Can be 0, in
   *          which case the OS binds the socket to an arbitrary port.
   * @throws IOException
   */
  public MyDatagramSocket(int localPort) throws IOException {
    // Binding fails with an IOException if the port is already in use; both remote fields start
    // unset until a datagram arrives or the setters run.
    this.conn = new DatagramSocket(localPort);
    this.remoteHost = null;
    this.remotePort = 0;
  }

  /**
   * Constructor that does not bind this UDP socket to any specific local port.
   * 
   * @throws IOException
   */
  public MyDatagramSocket() throws IOException {
    // With no port given, the system picks a free local port, and getLocalPort() reports which
    // one.
    this.conn = new DatagramSocket();
    this.remoteHost = null;
    this.remotePort = 0;
  }

  /**
   * Opens an UDP socket, and connects it to the specified remote endpoint.
   * 
   * @param remoteHost
   *          The host to which this UDP socket is to be connected; the IP
   *          address of the host, for example.
   * @param remotePort
   *          The port to which this UDP socket is to be connected.
   * @throws IOException
   */
  public MyDatagramSocket(String remoteHost, int remotePort) throws IOException {
    this.conn = new DatagramSocket();
    P2pSipLogger.getInstance().log(
        "MyDatagramSocket( ): Connecting UDP socket (local port: "
            + getLocalPort() + ") to address " + remoteHost + ":"
            + remotePort, 5);
    // Once connected, the socket only exchanges datagrams with this endpoint, which is why
    // send(byte[]) can omit a destination.
    conn.connect(new InetSocketAddress(remoteHost, remotePort));
    // The given host string is stored as passed, so it may be a name rather than a dotted address.
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;
  }

  /**
   * Gets the local address to which this UDP socket is bound.
   * 
   * @return String formatted local address.
   * @throws IOException
   */
  public String getLocalAddress() throws IOException {
    if (conn == null) { return null; }
    String addr = conn.getLocalAddress().getHostAddress();
    if (addr != null && addr.equals("0.0.0.0")) {
      // The wildcard address is swapped for loopback so callers always get a concrete address.
      addr = "127.0.0.1";
    }
    return addr;
  }

  /**
   * Closes this UDP socket.
   * 
   * @throws IOException
   */
  public void close() throws IOException {
    // Calling close() twice throws a NullPointerException, because conn is null after the first
    // call.
    conn.close();
    // Clearing conn is what getLocalPort(), getLocalAddress() and getInputStream() use to detect a
    // closed socket.
    conn = null;
  }

  /**
   * Gets the local port to which this UDP socket is bound.
   * 
   * @return The local port to which this UDP socket is bound. 0 means this UDP
   *         socket is closed.
   * @throws IOException
   */
  public int getLocalPort() throws IOException {
    if (conn == null) { return INVALID_PORT; }
    return conn.getLocalPort();
  }

  /**
   * Sets the remote address and port which are retrieved from the specified
   * datagram packet.
   * 
   * @param d
   *          DatagramPacket from which the remote address and port are to be
   *          retrieved.
   */
  private void setRemoteAddress(DatagramPacket d) {
    // The sender recorded in the last received datagram becomes the remote endpoint, so replies
    // follow a peer that has changed address.
    String ipAddr = d.getAddress().getHostAddress();
    int port = d.getPort();
    P2pSipLogger.getInstance().log(
        "P2ppUDPConnection.setRemoteAddress( ): IP address: '" + ipAddr
            + "', port: " + port, 5);

    if (ipAddr == null || ipAddr.length() == 0) {
      remoteHost = null;
    } else {
      remoteHost = ipAddr;
    }

    // This tests the previously stored port, not the new one, so a negative stored value stays at
    // -2 and is never replaced.
    if (remotePort < 0) {
      remotePort = -2;
    } else {
      remotePort = port;
    }
  }

  /**
   * Receives one datagram and returns its contents as an input stream. Blocks
   * until a datagram is received.
   * 
   * @return The input stream.
   * @throws IOException
   */
  public InputStream getInputStream() throws IOException {
    if (conn != null) {
      // The buffer is sized to the socket's receive buffer, so a datagram larger than that is
      // truncated by the library.
      byte[] recvBuf = new byte[conn.getReceiveBufferSize()];
      DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);

      // Receive a packet from this UDP socket.
      conn.receive(packet);
      int byteCount = packet.getLength();
      P2pSipLogger.getInstance().debug(
          "MyDatagramSocket.getInputStream( ): " + byteCount
              + " bytes were received.");
      // The copy trims the buffer to the received length so the stream ends where the datagram
      // ends.
      byte[] temp = new byte[byteCount];
      System.arraycopy(recvBuf, 0, temp, 0, byteCount);
      // Every received datagram overwrites remoteHost and remotePort.
      setRemoteAddress(packet);
      return new ByteArrayInputStream(temp);
    } else {
      throw new IOException("UDP connection is closed");
    }
  }

  /**
   * Gets the remote host.
   * 
   * @return String formatted IP address.
   */
  public String getRemoteHost() {
    return remoteHost;
  }

  /**
   * Gets the remote port.
   * 
   * @return The port number.
   */
  public int getRemotePort() {
    return remotePort;
  }

  /**
   * Sets remote host, i.e. the host to which this UDP socket is connected.
   * 
   * @param host
   *          The host to which this UDP socket is connected.
   */
  public void setRemoteHost(String host) {
    this.remoteHost = host;
  }

  /**
   * Sets remote port, i.e. the port to which this UDP socket is connected.
   * 
   * @param port
   *          The port to which this UDP socket is connected.
   */
  public void setRemotePort(int port) {
    this.remotePort = port;
  }

  /**
   * Sends the specified byte array to a remote endpoint that is specified in
   * the constructor of this socket.
   * 
   * @param b
   *          Byte array to be sent.
   * @throws IOException
   */
  public void send(byte[] b) throws IOException {

    // Fails with a NullPointerException after close(), unlike the two-argument send, which checks
    // first.
    P2pSipLogger.getInstance().enter(
        "MyDatagramSocket.send(byte[]): isConnected(): " + conn.isConnected());

    // The packet has no address, so this only works on a socket created by the connecting
    // constructor.
    DatagramPacket packet = new DatagramPacket(b, b.length);
    conn.send(packet);
  }

  /**
   * Sends the specified byte array using this UDP connection to the specified
   * remote address.
   * 
   * @param b
   * @param remoteAddress
   *          The destination. Must not be null.
   * @throws IOException
   */
  public void send(byte[] b, IPEndpoint remoteAddress) throws IOException {
    if (remoteAddress == null) { throw new IllegalArgumentException(
        "MyDatagramSocket.send( ): "
            + "The destination address is null!"); }
    if (conn == null) { throw new IOException("MyDatagramSocket.send( ): "
        + "The connection has been closed."); }

    // The host may be a name; resolving it can block and throws UnknownHostException on failure.
    InetAddress address = InetAddress.getByName(remoteAddress
        .getIpAddress());
    P2pSipLogger.getInstance().enter(
        "MyDatagramSocket.send(byte[], String, IPEndpoint): isConnected(): "
            + conn.isConnected() + ", destination: "
            + address.toString() + ":" + remoteAddress.getPort());
    DatagramPacket packet = new DatagramPacket(b, b.length, address,
        remoteAddress.getPort());
    conn.send(packet);
  }

  /**
   * Returns Java version.
   * 
   * @return int Version number.
   */
  public static int getJavaVersion() {
    // Always returns 1 regardless of the runtime.
    return 1;
  }
}
