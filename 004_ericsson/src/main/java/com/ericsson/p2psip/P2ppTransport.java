/*
 * Picks a connection for each outgoing P2PP message and hands the message to it. send chooses one
 * of three routes. Request type 2 goes to the broadcast connection when broadcastBPDiscovery is
 * set. Otherwise a "stun" transport setting uses the STUN selector, and any other setting uses the
 * TCP/general selector. Each selector sends certain request types and server-port messages through
 * the local server connection and everything else through a per-peer connection from the
 * ConnectionManager. When no connection is found, send throws with a diagnostic message instead of
 * sending.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.chord.Chord;
import com.ericsson.p2psip.chord.StateNames;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

import java.io.IOException;

/**
 * Handles the sending of lower layer messages to overlay neighbours.
 */
public class P2ppTransport 
{

 /**
  * Sends the P2P-P message p2ppMessage from the peer link.
  * Transport to use is specified in the config variable P2PP_TRANSPORT.
  * @param p2p the P2ppCore used
  * @param p2ppMessage, P2ppMessage to send
  * @param dest The destination peer of the message
  * @throws P2ppException, P2ppIP connection is not of correct type
  * @throws IOException, failed to open socket
  */
 public static void send(P2ppCore p2p, P2ppMessage p2ppMessage, Peer dest) throws IOException, P2ppException {
  IPEndpoint destIpep = dest.getIpEndpoint();
  short reqType = p2ppMessage.commonHeader.requestType();
  P2ppIPConnection conn;
  
  ConnectionManager sessMgr = p2p.getSessionManager();
  String transportConfig = p2p.getConfig().getTransport();
  Logger logger = p2p.getLogger();

  // The long debug string is built only at log level 4 or higher.
  if (logger.getLevel() >= 4) {
   logger.debug("P2ppTransport.send( ): Sending a " + p2ppMessage.toShortString() + " to " + destIpep.toString() + ", remote peer: " + dest.toHexString() + ", transport: " + transportConfig);
  }
  
  // This check runs before the transport setting, so a type-2 broadcast overrides tcp or stun
  // selection.
  if (reqType == 2 && p2p.getConfig().getBooleanProperty("broadcastBPDiscovery")) {
   conn = sessMgr.getBroadcastConnection();
  } else if(transportConfig.equalsIgnoreCase("stun")) {
   conn = getConnectionForStun(p2p, p2ppMessage, dest);
  } else {
   conn = getConnectionForTcpOrRequest(p2p, dest, p2ppMessage.getRequestTypeAsStr() + " " + p2ppMessage.getReqOrRespString(), p2ppMessage);
  }

  // Sanity check: We must know who we're talking to!
  if (conn == null) {
   // The node state is read only to enrich the error text.
   String stateStr = StateNames.toName((((Chord)p2p.getStack()).getNodeState().getState()));
   String errMsg = "P2ppTransport.send( ): WARNING: Could not find a connection for " + destIpep.toString() +
   ", peer: " + dest.toHexString() + ", message: " + P2ppUtils.getMessageName(p2ppMessage.commonHeader.requestType()) +
   " " + p2ppMessage.getReqOrRespString() + ", connections: " + sessMgr.getConnectionCount() + ", state: " + stateStr;
   // This is unchecked, so callers catching only IOException or P2ppException will not catch it.
   throw new NullPointerException(errMsg);
  }

  // Dispatches to the chosen subclass's send, for example TcpConnection or UdpConnection.
  conn.send(p2ppMessage, dest);
 }

 private static P2ppIPConnection getConnectionForTcpOrRequest(P2ppCore core, Peer remotePeer, String description, P2ppMessage p2ppMessage) throws IOException, P2ppException {
  core.getLogger().trace("P2ppTransport.getConnectionForTcpOrRequest( )");

  P2ppIPConnection conn;
  ConnectionManager sessMgr = core.getSessionManager();
  IPEndpoint destIpep = remotePeer.getIpEndpoint();
  short reqType = p2ppMessage.requestType();
  // useHIP is tested first, so the HIP branch applies whatever the transport setting is. The TCP
  // branch is reached only without HIP.
  boolean isTransportTcp = core.getConfig().getTransport().equalsIgnoreCase("tcp");
  if (core.getConfig().getBooleanProperty("useHIP")) {
   Hit hit = remotePeer.getPeerID().peerIDToHit();
   // Same port and transport, but the host part is the HIT string derived from the remote peer ID.
   IPEndpoint destIpepHit = new IPEndpoint(hit.toString(),destIpep.getPort(), destIpep.getTransport());
   core.getLogger().info("P2ppTransport.getConnectionForTcpOrRequest(): Sending to a HIT: " + hit.toString() + ", port: " + destIpepHit.getPort() + " (" + destIpepHit.getTransport() + ")");
   // The server-port flag is checked before the request-type cases. A flagged message always goes
   // through the local server connection.
   if(p2ppMessage.getUseServerPort()) {
    conn = sessMgr.findLocalServerConnection();
   } else if (reqType == 2 ||
     (reqType == 27 && p2ppMessage.responseCode()==2 ) ){
    conn = sessMgr.findLocalServerConnection();
   } else if (reqType == 8 ||
     (reqType == 27 && p2ppMessage.responseCode()==8 ) ){
    conn = sessMgr.findLocalServerConnection();
   } else {
    // Only this fallback uses the HIT endpoint. The other HIP cases reuse the local server
    // connection.
    conn = sessMgr.getConnection3(core, destIpepHit, remotePeer, description, p2ppMessage);
   }
  } else if (isTransportTcp) {
   // connect
   conn = sessMgr.getConnection3(core, destIpep, remotePeer, description, p2ppMessage);
  } else if(p2ppMessage.getUseServerPort()) {
   conn = sessMgr.findLocalServerConnection();
  } else if (reqType == 2 ||
    (reqType == 27 && p2ppMessage.responseCode()==2 ) ){
   conn = sessMgr.findLocalServerConnection();
  } else if (reqType == 8 ||
    (reqType == 27 && p2ppMessage.responseCode()==8 ) ){
   core.getLogger().info("P2ppTransport.getConnectionForTcpOrRequest( ): Returning local server connection.");
   conn = sessMgr.findLocalServerConnection();
  } else {
   conn = sessMgr.getConnection3(core, destIpep, remotePeer, description, p2ppMessage);
  }
  return conn;
 }

 /**
  * The server-port flag matters here only for types 25 and 26, and for type-27 requests whose
  * response code is 25 or 26. Everything else that is not type 2 or 8 goes to an ICE connection.
  */
 private static P2ppIPConnection getConnectionForStun(P2ppCore core, P2ppMessage p2ppMessage, Peer remotePeer) {
  P2ppIPConnection conn;
  ConnectionManager sessMgr = core.getSessionManager();
  short reqType = p2ppMessage.commonHeader.requestType();
  if (reqType == 2 ||
    (reqType == 27 && p2ppMessage.responseCode()==2 ) ){
   conn = sessMgr.findLocalServerConnection();
  } else if (reqType == 8 ||
    (reqType == 27 && p2ppMessage.responseCode()==8 ) ){
   conn = sessMgr.findLocalServerConnection();
  } else if (p2ppMessage.isRequest() && (reqType==25 || reqType==26) && p2ppMessage.getUseServerPort()) {
   conn = sessMgr.findLocalServerConnection();
  } else if (p2ppMessage.isResponse() && (reqType == 25 || reqType == 26) && p2ppMessage.getUseServerPort()) {
   conn = sessMgr.findLocalServerConnection();
  } else if (p2ppMessage.isRequest() && p2ppMessage.requestType() == 27 && (p2ppMessage.responseCode() == 25 || p2ppMessage.responseCode() == 26) && p2ppMessage.getUseServerPort()) {
   conn = sessMgr.findLocalServerConnection();
  } else {
   // Looked up by remote peer rather than by endpoint. Core statistics are passed along.
   conn = sessMgr.getIceConnection(remotePeer, core.getStatistics());
  }
  return conn;
 }
}
