package com.ericsson.p2psip;

import com.ericsson.jiam.SrvDscStats;
import com.ericsson.p2psip.io.SimuIO;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;

/***********************************************************************************************************************
 * 
 * This class represents a SIMU connection, with functionality similar to the UDP connection
 * but using a SIMU socket instead of a UDP socket.
 *
 **********************************************************************************************************************/
public class SimuConnection extends P2ppIPConnection {


 /**
  * This is the socket for the SIMU connection.
  */
 private SimuIO simuSocket;

    
 /**
  * Constructor for a simu listener.
  * @param core The P2pp core, which this SIMU connection belongs to.
  * @param port The port number to listen on.
  * @throws IOException 
  */
 protected SimuConnection(P2ppCore core, int port) throws IOException
 {
  // A listener has no local or remote peer ID, and the true flag marks it as a listening
  // connection.
  super(core,null,true,null);

  String localIp = core.getConfigData().getLocalIP().getIpAddress();
   simuSocket = new SimuIO(localIp, port, this);
   logger.log("P2ppSimuConnection( )[1]: Simulated connection was opened [" + simuSocket.getLocalAddress() + ":" +
                simuSocket.getLocalPort() + "]", 5);
 }
    
    
 /**
  * Constructor for opening a SIMU connection.
  * @param core The P2pp core, which this SIMU connection belongs to.
  * @param localPeerId The local peer ID, which is part of the unique connection key.
  * @param remotePeerId The remote peer ID, which is part of the unique connection key.
  * @throws IOException 
  */
 protected SimuConnection(P2ppCore core, PeerID localPeerId, PeerID remotePeerId) throws IOException {
  super(core, localPeerId, false, remotePeerId);
  String localIp = core.getConfigData().getLocalIP().getIpAddress();
  // No port is given, so this socket binds wherever SimuIO places it, unlike the listener
  // constructor.
  simuSocket = new SimuIO(localIp, this);
  logger.log("P2ppSimuConnection( )[2]: Simulated connection was opened [" + simuSocket.getLocalAddress() + ":" +
                simuSocket.getLocalPort() + "]", 5);
  
  // Only outgoing connections set state 2 at creation; the listener constructor leaves the state
  // unchanged.
  setState(2);
 }

    
 /**
  * The method is used to get the socket IO for the connection.
  * @return The simu socket IO object for the connection.
  */
 public SocketIO getSocketIO() {
  return simuSocket; 
 }

 /**
  * Return the connection type as a string.
  * @return The connection type.
  */
 protected String getTransport() {
  return "simu";
 }
    
    
 /**
  * This method sends a P2ppMessage over this connection to a remote peer.
  * In the case of a SIMU connection, the message is sent to the resolved endpoint of the destination peer.
  * @param p2ppMessage The P2ppMessage to be sent.
  * @param dest The destination peer of the message.
  * @throws IOException 
  */
 protected void send(P2ppMessage p2ppMessage, Peer dest) throws IOException 
 {
  int bytesSent;

  checkMessage(p2ppMessage, dest);
  IPEndpoint remoteEndpoint = determineDestinationIP(dest);
  // Send a copy of the message
  P2ppMessage msgCopy = new P2ppMessage(p2ppMessage);
  bytesSent = simuSocket.send(msgCopy, remoteEndpoint);

  setTimestamp(MyTimer.getTime());
  // A negative count is replaced by an estimate: the message length plus 20 bytes for a UDP
  // header, so a 100 byte message counts as 120.
  if (bytesSent < 0) {  // Sanity check
   bytesSent = p2ppMessage.calculateLength() + 20/*UDP_header*/;
  }
  // After the estimate this fires only if the computed length itself is not positive, and it ends
  // the whole process.
  if (bytesSent <= 0) {
   String bytesSentText = "P2ppSimuConnection.send( ): ERROR: bytes sent is too small: " + bytesSent + "!";
   System.err.println(bytesSentText);
   System.exit(0);
  }

  // Stats use the original message, not the copy that was sent.
  recordMessageStats(p2ppMessage, bytesSent);
  actionsOnMessageSent(simuSocket, remoteEndpoint, p2ppMessage, bytesSent);
 }

 /**
  * Adds the sent byte count to SrvDscStats counters chosen by request type and by request or
  * response; types without a case add nothing.
  */
 private void recordMessageStats(P2ppMessage p2ppMessage, int bytesSent) {
  // Messages flagged as redirect related are counted again in their own counters, besides the
  // per-type counters below.
  if (p2ppMessage.getIsRedirRelated()) {
   SrvDscStats.getInstance().incrementSum(4, (long) bytesSent);

	  int averageId = -1;
	  if (p2ppMessage.requestType() == P2ppConstants.LOOKUP_OBJECT) {
		  if (p2ppMessage.isResponse()) {
			  averageId = 29;
		  } else if (p2ppMessage.isRequest()) {
			  averageId = 32;
		  }
	  } else if (p2ppMessage.requestType() == P2ppConstants.PUBLISH) {
		  if (p2ppMessage.isRequest()) {
			  averageId = 30;
		  } else if (p2ppMessage.isResponse()) {
			  averageId = 31;
		  }
	  } 

	  // Stays -1 for other types and for messages that are neither request nor response, so
	  // nothing is added.
	  if (averageId >= 0) {
	   SrvDscStats.getInstance().updateAverage(averageId, bytesSent);
	  }
  }

  SrvDscStats reporter = SrvDscStats.getInstance();
  boolean isRequest = p2ppMessage.isRequest();
  short requestType = p2ppMessage.requestType();

  // Anything that is not a request, including a message that is neither kind, falls into the
  // response counters.
  if (isRequest) {
	  switch (requestType) {
	  case P2ppConstants.KEEP_ALIVE: reporter.updateAverage(47, bytesSent); break;
	  case P2ppConstants.LOOKUP_PEER: reporter.updateAverage(41, bytesSent); break;
	  case P2ppConstants.EXCHANGE_TABLE: reporter.updateAverage(45, bytesSent); break;
	  case P2ppConstants.PUBLISH: reporter.updateAverage(37, bytesSent); break;
	  case P2ppConstants.LOOKUP_OBJECT: reporter.updateAverage(39, bytesSent); break;
	  case P2ppConstants.TUNNEL: reporter.updateAverage(43, bytesSent); break;
	  // Type 27 is counted only for requests; there is no response case for it.
	  case P2ppConstants.ACK: reporter.updateAverage(51, bytesSent); break;
	  case P2ppConstants.MULTIHOP_PING: reporter.updateAverage(49, bytesSent); break;
	  }
  } else {
	  switch (requestType) {
	  case P2ppConstants.KEEP_ALIVE: reporter.updateAverage(48, bytesSent); break;
	  case P2ppConstants.LOOKUP_PEER: reporter.updateAverage(42, bytesSent); break;
	  case P2ppConstants.EXCHANGE_TABLE: reporter.updateAverage(46, bytesSent); break;
	  case P2ppConstants.PUBLISH: reporter.updateAverage(38, bytesSent); break;
	  case P2ppConstants.LOOKUP_OBJECT: reporter.updateAverage(40, bytesSent); break;
	  case P2ppConstants.TUNNEL: reporter.updateAverage(44, bytesSent); break;
	  case P2ppConstants.MULTIHOP_PING: reporter.updateAverage(50, bytesSent); break;
	  }
  }
 }
    
}
