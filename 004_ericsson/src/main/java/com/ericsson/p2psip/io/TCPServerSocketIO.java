package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyServerSocket;

import java.io.IOException;

/**
 * Listening socket; only accept() yields a socket that can send and receive.
 */
public class TCPServerSocketIO implements SocketIO {

  private MyServerSocket serverSocket;

  public TCPServerSocketIO(String localHost, int port)
  throws IOException {
    serverSocket = new MyServerSocket(localHost, port);
  }

  /**
   * Blocks until a peer connects, and wraps the accepted socket as a new client socket.
   */
  public TCPClientSocketIO accept() throws IOException {
    return new TCPClientSocketIO(serverSocket.accept());
  }

  /**
   * A server socket has no remote peer, so null is returned.
   
  @return null.
   @throws IOException
   if the remote address cannot be obtained.
 */
  @Override
  public String getRemoteAddress() throws IOException {
    return null;
  }

  /**
   * A server socket has no remote peer, so -2 is returned.
   
  @return -2.
   @throws IOException
   if the remote port cannot be obtained.
 */
  @Override
  public int getRemotePort() throws IOException {
    return -2;
  }

  @Override
  public IPEndpoint getRemoteIPEndpoint() {
    try {
      String address = getRemoteAddress();
      int port = getRemotePort();
      if (address == null) {
        return null;
      }
      IPEndpoint ipe = new IPEndpoint(address, port);
      return ipe;

    } catch (IOException e) {
      Logger.getInstance().error("TCPServerSocketIO.getRemoteIPEndpoint( ): An exception was caught: "+e.toString());
      return null;
    }
  }

  /**
   * Returns the local IP address.
   
  @return the local IP address.
   @throws IOException
   if the local address cannot be obtained.
 */
  @Override
  public String getLocalAddress() throws IOException {
    if (serverSocket != null) {
      return serverSocket.getLocalAddress();
    }
    return null;
  }

  /**
   * Returns the local IP port.
   
  @return the local IP port.
   @throws IOException
   if the local port cannot be obtained.
 */
  @Override
  public int getLocalPort() throws IOException {
    if (serverSocket != null) {
      return serverSocket.getLocalPort();
    }
    return -2;
  }

  /**
   * Closes the SocketIO object.
   
  @throws IOException
   if an I/O error occurs.
 */
  @Override
  public void close() throws IOException {

    Logger.getInstance().log("Entering ServerSocketIO.close()", 5);

    if (serverSocket != null) {
      serverSocket.close();
      serverSocket = null;
    }

    Logger.getInstance().log("Exiting ServerSocketIO.close()", 5);
  }

  /**
   * Only logs a warning, because a server socket cannot send anything.
   
  @param data
   the data to be sent.
   @param remoteIPEndpoint
   the destination point.
   @throws IOException
   if an I/O error occurs.
 */
  @Override
  public void send(byte[] data, IPEndpoint remoteIPEndpoint) throws IOException {
    Logger.getInstance().warn("TCPServerSocketIO.send( ): Cannot send on the server socket.");
  }

  /**
   * Only logs a warning, because a server socket cannot receive anything.
   
  @return null.
   @throws Exception
   if an error occurs.
 */
  @Override
  public byte[] receive() throws Exception {
    Logger.getInstance().warn("TCPServerSocketIO.send( ): Cannot receive on the server socket.");
    return null;
  }
}
