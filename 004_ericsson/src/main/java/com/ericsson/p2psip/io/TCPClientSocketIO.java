package com.ericsson.p2psip.io;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MySocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client TCP socket whose streams are opened lazily and cached until close().
 */
public class TCPClientSocketIO implements SocketIO {

  protected InputStream input;
  protected OutputStream output;

  private MySocket socket;

  /**
   * The socket is created here, so a failed connection surfaces as an IOException from the
   * constructor.
   */
  public TCPClientSocketIO(String remoteHost, String localHost, int remotePort)
  throws IOException {
    socket = new MySocket(remoteHost, localHost, remotePort);
  }

  public TCPClientSocketIO(MySocket s) {
    socket = s;
  }

  /**
   * Returns the local IP address. If unknown, null is
   * returned.
   
  @return the local IP address.
   @throws IOException
   if the local address cannot be obtained.
 */
  @Override
  public String getLocalAddress() throws IOException {
    if (socket != null) {
      return socket.getLocalAddress();
    }
    return null;
  }

  /**
   * Returns the local IP port. If unknown, -2 is returned.
   
  @return the local IP port.
   @throws IOException
   if the local port cannot be obtained.
 */
  @Override
  public int getLocalPort() throws IOException {
    if (socket != null) {
      return socket.getLocalPort();
    }
    return -2;
  }

  /**
   * Returns the IP address of the remote peer. If unknown, null should be
   * returned.
   
  @return the IP address of the remote peer.
   @throws IOException
   if the remote address cannot be obtained.
 */
  @Override
  public String getRemoteAddress() throws IOException {
    if (socket != null) {
      return socket.getAddress();
    }
    return null;
  }

  /**
   * Returns the IP port of the remote peer. If unknown, -2 is returned.
   
  @return the IP port of the remote peer.
   @throws IOException
   if the remote port cannot be obtained.
 */
  @Override
  public int getRemotePort() throws IOException {
    if (socket != null) {
      return socket.getPort();
    }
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
      Logger.getInstance().error("TCPClientSocketIO.getRemoteIPEndpoint( ): An exception was caught: "+e.toString());
      return null;
    }
  }

  /**
   * Opens the stream once and returns the same instance afterwards; after close() the socket is
   * null and this throws.
   */
  public InputStream getInputStream() throws IOException {
    if (input != null) {
      return input;
    }
    if (socket != null) {
      input = socket.openInputStream();
      return input;
    }
    throw new IOException("TCP socket is closed");
  }

  public OutputStream getOutputStream() throws IOException {
    if (output != null) {
      return output;
    }
    if (socket != null) {
      output = socket.openOutputStream();
      return output;
    }
    throw new IOException("TCP socket is closed");
  }

  /**
   * Sends a data packet to a remote IP endpoint.
   
  @param data
   the data to be sent.
   @param remoteIPE
   the remote IP endpoint.
   @throws IOException
   if an I/O error occurs.
 */
  @Override
  public void send(byte[] data, IPEndpoint remoteIPE) throws IOException {
    OutputStream out = getOutputStream();
    out.write(data);
    out.flush();
  }

  /**
   * Sends a data packet through this socket.
   
  @param data
   the data to be sent.
   @throws IOException
   if an I/O error occurs.
 */
  public void write(byte[] data) throws IOException {
    OutputStream out = getOutputStream();
    out.write(data);
    out.flush();
  }

  /**
   * Closes the SocketIO object.
   
  @throws IOException
   if an I/O error occurs.
 */
  @Override
  public void close() throws IOException {

    Logger.getInstance().log("Entering ClientSocketIO.close()", 5);

    if (input != null) {
      input.close();
      input = null;
    }

    if (output != null) {
      output.close();
      output = null;
    }

    if (socket != null) {
      socket.close();
      socket = null;
    }

    Logger.getInstance().log("Exiting ClientSocketIO.close()", 5);
  }

  /**
   * Reads a byte array from the socket.
   
  @return the byte stream read.
   @throws Exception
   if an error occurs or the end of the stream was reached.
 */
  @Override
  public byte[] receive() throws Exception {
    byte[] retval = null;
    InputStream inp = this.getInputStream();
    int i = 0;
    int len = 0;
    if ( (i = inp.read()) != -1) {
      len = inp.available() + 1;
      Logger.getInstance().log("SocketIO.receive( ): " + len +
          " bytes were received.", 5);
    }

    // End of stream is signalled by an exception, never by an empty or null array.
    if (i == -1) { // we've reached the end of the channel
      throw new EndOfStreamException("End of stream was reached.");
    }

    retval = new byte[len];

    retval[0] = (byte) i;

    // Bytes counted by available() are read here; each read may block.
    for (int j = 1; j < len; j++) {
      retval[j] = (byte) inp.read();
    }

    return retval;
  }
}
