/*
 * Wraps a P2ppStunIO bound to the given port and built from the core's configuration as a
 * server-side connection, then starts the inherited receiver; sending only logs the IO's current
 * remote address around the superclass send.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.io.P2ppStunIO;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;

public class P2ppTURNServerConnection extends P2ppIPConnection {
  private P2ppStunIO stunIO;

  public P2ppTURNServerConnection(P2ppCore core, int port) throws IOException{
    // No remote peer and no connection key are given, so the connection is not tied to one
    // destination.
    super(core, null, true, null);
    stunIO = new P2ppStunIO(port, core.getConfigData());
    logger.debug("P2ppTURNServerConnection(P2ppCore, int): STUN connection was opened.");
    logger.info("P2ppTURNServerConnection(P2ppCore, int): Local IP: " +
      stunIO.getLocalAddress() + ":" + stunIO.getLocalPort());
    startReceiver();
  }
  
  @Override
  public SocketIO getSocketIO() {
    return stunIO;
  }
  
  @Override
  protected void send(P2ppMessage message, Peer destination) throws IOException {
    logger.log( "Entering method P2ppTURNServerConnection.send( ): remote address "
        + stunIO.getRemoteAddress() + ":" + stunIO.getRemotePort(), 5);
    super.send(message, destination);
    logger.log( "Exiting method P2ppTURNServerConnection.send( )", 5);
  } // end of send
  
  @Override
  protected String getTransport() {
    // Matches toString, so log lines and the transport name read the same.
    return "stun";
  }
  
  @Override
  public String toString() {
    return "stun";
  }  
} // end of class P2ppTURNServerConnection
