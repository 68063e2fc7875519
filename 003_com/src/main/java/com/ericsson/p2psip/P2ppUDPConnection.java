package com.ericsson.p2psip;

import com.ericsson.p2psip.io.DatagramSocketIO;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;

/**
 * The class that implements the UDP connection.<br> It is
 * associated with the transport parameter "udp"
 *
 */
public class P2ppUDPConnection extends P2ppIPConnection {

  private DatagramSocketIO datagramSocketIO;

  /**
   * Creates an incoming server connection.
   *
   * @param core
   *            the P2ppCore which this P2ppUDPConnection is associated with.
   * @param port
   *            the port this server connection is bound to.
   */
  protected P2ppUDPConnection(P2ppCore core, int port)
      throws IOException {
    super(core, null, true, null);

    // UDP is not allowed to be used when transport is simu
    if (core.getConfigData().getTransport().equalsIgnoreCase("simu")) {
      String msg = "P2ppUDPConnection.<init>(1): Trying to create a UDP connection " +
          "although transport is SIMU!";
      logger.logToConsole(msg, 1, "UDPConn");
      throw new RuntimeException(msg);
    }

    // Server connection bound to the given port, where incoming datagrams arrive.
    datagramSocketIO = new DatagramSocketIO(port);
    logger.log("P2ppUDPConnection( ): UDP datagram connection was opened ["
        + datagramSocketIO.getLocalAddress() + ":" + datagramSocketIO.getLocalPort()
        + "]", 5);
    startReceiver();   
    logger.log("Opened " + this + " [" + datagramSocketIO.getLocalAddress()
        + ":" + datagramSocketIO.getLocalPort() + "]", 5);
  }

  /**
   * <br>Creates an outgoing UDP connection to a remote peer and associates with the specified peerID.
   * 
   * @param core
   *            the P2ppCore which this P2ppUDPConnection is associated with.
   * @param destID
   *            the peerID of the remote peer
   * @param key
   *            the connection table key (usually remote IP address + port+ transport)
   *
   */
  protected P2ppUDPConnection(P2ppCore core, PeerID destID, PeerID key)
      throws IOException {
    super(core, destID, false, key);

    // UDP is not allowed to be used when transport is simu
    if (core.getConfigData().getTransport().equalsIgnoreCase("simu")) {
      String msg = "P2ppUDPConnection.<init>(1): Trying to create a UDP connection " +
       "although transport is SIMU!";
      logger.logToConsole(msg, 1, "UDPConn");
      throw new RuntimeException(msg);
    }

    // An outgoing connection binds its own local port, with no fixed port given.
    datagramSocketIO = new DatagramSocketIO();
    logger.log("P2ppUDPConnection( ): UDP datagram connection was opened ["
        + datagramSocketIO.getLocalAddress() + ":" + datagramSocketIO.getLocalPort()
        + "]", 5);
    // Only the outgoing connection sets state 2 before its receiver starts; the server constructor
    // leaves the state unchanged.
    setState(2);
    startReceiver();
    logger.log("Opened " + this + " [" + datagramSocketIO.getLocalAddress()
    	 	+ ":" + datagramSocketIO.getLocalPort() + "]", 5);
  }

  @Override
  public SocketIO getSocketIO() {
    return datagramSocketIO;
  }

  @Override
  protected String getTransport(){
    return "udp";
  }

  @Override
  protected void send(P2ppMessage message, Peer destination) throws IOException {
    // The remote address logged is the socket's current one, which may differ from destination
    // until super.send runs.
    logger.log( "Entering method P2ppUDPConnection.send( ): remote address "
        + datagramSocketIO.getRemoteAddress() + ":" +
        datagramSocketIO.getRemotePort(), 5);
    super.send(message, destination);
    logger.log( "Exiting method P2ppUDPConnection.send( )", 5);
  } // end of send  

} // end of class P2ppUDPConnection
