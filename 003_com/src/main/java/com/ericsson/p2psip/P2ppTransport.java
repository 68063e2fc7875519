/*
 * Picks the connection that carries an outgoing message and hands the message to it. send chooses
 * one of three sources: the broadcast connection, getStunConnection when the configured transport
 * is "stun", or getConnectionForTcpOrRequest for any other transport. The helpers return either
 * the ConnectionManager's local server connection or a per-destination connection. If nothing is
 * found, send throws instead of dropping the message.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.chord.ChordStateId;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;

public class P2ppTransport {
  
  public static void send(P2ppCore core, P2ppMessage msg, Peer destination) throws IOException, ConnectionNotFoundException {    
    IPEndpoint ipEndpoint = destination.getIpEndpoint();
    int reqType = msg.commonHeader.requestType();
    ConnectionManager cm = core.getConnectionManager();
    String transport = core.getConfigData().getTransport();
    P2pSipLogger logger = core.getLogger();    
    P2ppIPConnection conn = null;
    
    // The summary string is built only when the logger level is at least 4.
    if ( logger.checkLevel() >= 4 ) {
      logger.info("P2ppTransport.send( ): Sending a " + msg.toShortString() + " to " + 
          ipEndpoint.toString() + ", remote peer: " + destination.toHexString() +
          ", transport: " + transport);
    }
    
    // Checked before the transport, so with broadcastBPDiscovery set, a BOOTSTRAP message uses the
    // broadcast connection under any transport.
    if ((reqType == P2ppConstants.BOOTSTRAP) && 
        core.getConfigData().getBooleanProperty("broadcastBPDiscovery")) {
      conn = cm.getBroadcastConnection();
    } else {
      if(transport.equalsIgnoreCase("stun")) {
        conn = getStunConnection(core, msg, destination);
      } else {
        // msgType joins the request type name and the request/response string; it is passed
        // through to ConnectionManager.getConnection.
        String msgType = msg.getRequestTypeAsStr() + " " + msg.getReqOrRespString();
        conn = getConnectionForTcpOrRequest(core, destination, msgType, msg);
      }
    }
    
    // Thrown as a NullPointerException, which is not a declared exception. The message records the
    // endpoint, peer, message name, table size and Chord state. The cast requires the DHT to be a
    // Chord.
    if (conn == null) {
      String state = ChordStateId.stateName(((Chord)core.getDHT()).getChordData().getState());
      throw new NullPointerException("P2ppTransport.send( ): WARNING: Could not find a"
        + " connection for " + ipEndpoint.toString() + ", peer: " + destination.toHexString()
        + ", message: " + P2ppUtils.getMessageName(msg.commonHeader.requestType())
        + " " + msg.getReqOrRespString() + ", connections: " + cm.getConnTableSize()
        + ", state: " + state);
    }  
    conn.send(msg, destination);      
  }
  
  /**
   * Tests run in order: useHIP first, then TCP, then the server-port and message-type rules. Under
   * TCP without HIP, every message goes through getConnection. Otherwise a server-port message, a
   * BOOTSTRAP, a QUERY, or an ACK with response code 2 or 8 uses the local server connection, and
   * anything else gets a per-destination connection. For example, an ACK with code 8 leaves on the
   * server connection under udp but through getConnection under tcp.
   */
  private static P2ppIPConnection getConnectionForTcpOrRequest(P2ppCore core, Peer destination,
      String msgType, P2ppMessage message) throws IOException, ConnectionNotFoundException {
    
    P2pSipLogger logger = core.getLogger();
    logger.enter("P2ppTransport.getConnectionForTcpOrRequest( )");
    
    ConnectionManager cm = core.getConnectionManager();
    IPEndpoint ipEndpoint = destination.getIpEndpoint();
    
    int reqType = message.requestType();
    String transport = core.getConfigData().getTransport();
    boolean isTCP = transport.equalsIgnoreCase("tcp");
    
    P2ppIPConnection conn = null;
    
    if (core.getConfigData().getBooleanProperty("useHIP")) {
      Hit hit = destination.getPeerID().peerIDToHit();
      // The peer's HIT replaces the host, keeping port and transport; destIP is used only in the
      // last branch below.
      IPEndpoint destIP = new IPEndpoint(hit.toString(), ipEndpoint.getPort(), ipEndpoint.getTransport());
      core.getLogger().debug("P2ppTransport.getConnectionForTcpOrRequest(): Sending to a HIT: " 
        + hit.toString() + ", port: " + destIP.getPort() + " (" + destIP.getTransport() + ")");
    
      if (message.getUseServerPort()) {
        conn = cm.getLocalServerConnection();
      } else if ((reqType == P2ppConstants.BOOTSTRAP) || 
      	  (reqType == P2ppConstants.ACK &&
            message.responseCode() == 2)) {
        conn = cm.getLocalServerConnection();
      } else if ((reqType == P2ppConstants.QUERY) ||
          (reqType == P2ppConstants.ACK && 
          message.responseCode() == 8)) {
        conn = cm.getLocalServerConnection();
      } else { // in the case of socket or udp connections
        conn = cm.getConnection(core, destIP, destination, msgType, message);
      }
    } else if (isTCP) {
      conn = cm.getConnection(core, ipEndpoint, destination, msgType, message);
    } else if (message.getUseServerPort()) {
      conn = cm.getLocalServerConnection();
    } else if ((reqType == P2ppConstants.BOOTSTRAP) ||
        (reqType == P2ppConstants.ACK &&
         	  message.responseCode() == 2)) {
      conn = cm.getLocalServerConnection();
    } else if ((reqType == P2ppConstants.QUERY) || 
        (reqType == P2ppConstants.ACK &&
         	  message.responseCode() == 8)) {     
      logger.debug("P2ppTransport.getConnectionForTcpOrRequest( ): Returning local" + " server connection.");
      conn = cm.getLocalServerConnection();
    } else {
      conn = cm.getConnection(core, ipEndpoint, destination, msgType, message);
    }

    return conn;
  }
  
  /**
   * For stun, BOOTSTRAP and QUERY traffic and ACKs with code 2 or 8 always use the local server
   * connection. ATTACH or BUBBLE_STORM messages, and ACK requests with code 25 or 26, use it only
   * when they ask for the server port. Everything else gets an ICE connection for the destination;
   * a null result makes send throw.
   */
  private static P2ppIPConnection getStunConnection(P2ppCore core, P2ppMessage msg, Peer destination) {
    
    ConnectionManager cm = core.getConnectionManager();
    P2ppIPConnection conn = null;
    
    int reqType = msg.commonHeader.requestType();
    if ((reqType == P2ppConstants.BOOTSTRAP) ||
        (reqType == P2ppConstants.ACK && 
        msg.responseCode() == 2)) {
      conn = cm.getLocalServerConnection();
    } 
    else if ((reqType == P2ppConstants.QUERY) || 
        (reqType == P2ppConstants.ACK && 
        msg.responseCode() == 8)) {
      conn = cm.getLocalServerConnection();
    } 
    else if (msg.isRequest() &&
             (reqType == P2ppConstants.ATTACH || 
              reqType == P2ppConstants.BUBBLE_STORM) &&
              msg.getUseServerPort()) {
        conn = cm.getLocalServerConnection();       
    } else if (msg.isResponse() && 
               (reqType == P2ppConstants.ATTACH || 
                reqType == P2ppConstants.BUBBLE_STORM) && 
                msg.getUseServerPort()) {
      conn = cm.getLocalServerConnection();
    } else if (msg.isRequest() && 
               msg.requestType() == P2ppConstants.ACK &&
               (msg.responseCode() == 25 || 
                msg.responseCode() == 26) &&
                msg.getUseServerPort()) {
        conn = cm.getLocalServerConnection();                 
    } else {
      conn = cm.getIceConnection(destination, core.getMeasurementData());
    }
    return conn;
  }  
  
} // end of class P2ppTransport
