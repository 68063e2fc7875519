package com.ericsson.jiam.sip;

import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Hashtable;

/**
 * This class implements the server transport as defined in RFC 3261. It holds
 * the information required to send a response message to the appropriate
 * connection. No timers are started by the server transport (all timer related
 * processing is done by the transaction). The transport keeps the connection
 * on which a request of a transaction was received.
 */
public class SipServerTransport {

  /**
   * This maps each SipServerTransaction to the connection on which its request last arrived.
   * Entries are removed in close().
   */
  protected static final Hashtable connectionLookupTable = new Hashtable();

  
  /**
	 * Gets the connection associated with this transaction.
	 */
  protected static SipIPConnection lookupConnection(SipServerTransaction transaction) {
	 if (transaction == null)
		return null;
	 return (SipIPConnection) connectionLookupTable.get(transaction);
  }

  
  protected static void unregisterTransaction(SipServerTransaction transaction) {
    connectionLookupTable.remove(transaction);
  }

  
  
  
  /**
   * Returns the connection to be used to send a response back to the requester.
   * @param response 
   *        SIP response message to be sent back
   * @param transaction
   *        underlying SipServerTransaction object
   * @param core
   *        core which created the SipServerTransaction
   */
  public static SipIPConnection getConnectionBasedOnVia(SipResponse response, SipServerTransaction transaction, 
		  SipCore core) throws SipException
	{
          SipIPConnection connection = null;

		  // Fetch the address, transport and port in the top Via header.
		  ViaHop via = ((ViaHeader) response.getHeader("Via")).getHop(0);
		  String transport = via.getTransport();
		  int port = via.getSentBy().getPort();


		  // Default ports: 5061 for TLS, 5060 otherwise
		  if (port == -1) {
			if (transport.equalsIgnoreCase("tls"))
			  port = SipConstants.DEFAULT_SIPS_PORT;
			else
			  port = SipConstants.DEFAULT_SIP_PORT;
   		  }

  		  // For UDP the receiving connection is not reused. The reply goes to maddr if present,
  		  // otherwise to received or sent-by below.
  		  if (transport.equalsIgnoreCase("udp")) {
  		
  		    String maddr = via.getParameter("maddr");
  			if (maddr != null) {
			  connection = SipIPConnection.getConnection(core, maddr, port, transport);
			  // This sets ttl on the response's own Via hop.
			  via.setParameter("ttl", "1");
			}			
		  } else {
			// Use the connection already associated with this transaction.
			connection = lookupConnection(transaction);
		  }
  		  
  		  
		  // If the connection is null then open it.
		  if (connection == null) {
			// The "received" address takes precedence over sent-by because it is the actual source
			// of the request.
			String ipaddr = via.getParameter("received");
			if (ipaddr == null) // Use the sent-by field.
			  ipaddr = via.getSentBy().getHostUnformatted();
			connection = SipIPConnection.getConnection(core, ipaddr, port, transport);
		  }

		  // Return the connection.
		  return connection;
		}

  // This method is called when a response is to be sent for a transaction.
  protected static void send(SipCore core, SipServerTransaction transaction, SipResponse response) throws SipException {
    SipIPConnection connection = null;
    ConfigData cfgData = core.getP2PConfig();
    
  	// In plain SIP proxy mode without ICE, reply to the source address of the request
  	if(!cfgData.getBooleanProperty("useICE") && cfgData.getBooleanProperty("plainSipProxyMode")){
  		Logger.log("SipServerTransport.send( ): Sending the response to the source IP of the request (instead of sending to address in top Via.", 
  				128);
  	
  		// Get the request which has initiated this response.
  		SipRequest initialReq = transaction.getInitialRequest();
  		connection = SipIPConnection.getLocalServerConnection("udp", initialReq.getReceivedOnPort());
			
			// Get the destination IP address of the request (actual source IP of the request)
			IPEndpoint dest = initialReq.getSourceIP();
			// The cast assumes that getLocalServerConnection("udp", ...) returns a
			// SipUDPConnection.
			SipUDPConnection udpConn = (SipUDPConnection)connection;


	  		Logger.log("SipServerTransport.send( ): Sending " + response.toShortString() + " to " + 
   			 dest.toString(), 128);

	  	if (udpConn == null)
	  		throw new NullPointerException("SipServerTransport.send( ): Cannot send on a NULL connection!");
			udpConn.send(response, dest.getIpAddress(), dest.getPort());

  	}else{
      // Lookup the connection that is to be used to send the response.
      connection = getConnectionBasedOnVia(response, transaction, core);
      Logger.log("SipServerTransport is sending " + response.toShortString() + " to " + connection.getRemoteAddress() + ":"
  	    						+ connection.getRemotePort() + "/" + connection.getTransport(), 128);
			// Send the response on the appropriate connection
  		connection.send(response);
    }
  }
  

  // This method is called when a request is received from a connection.
  protected static void receive(SipRequest request, SipIPConnection connection) throws SipException {
		
	 Logger.log("SipServerTransport received " + request.toShortString(), 128);

	 // Set the "received" parameter of the top Via if it differs from the source address
	 ViaHop via = ((ViaHeader)request.getHeader("Via")).getHop(0);
	 if (via == null)
	 	  throw new RuntimeException("Missing Via header");

	 String received = connection.getRemoteAddress();
	 // "received" is added whenever sent-by (an IP literal or a hostname) differs from the
	 // source address.
	 if (!received.equals(via.getSentBy().getHostUnformatted())) {
		HostPort hp = new HostPort(received);
		if (hp.isIPAddress()) {
		  via.setParameter("received", received);
		  Logger.log("SipServerTransport set received in Via to " + received, 129);
		}
	 }

	 // Match the request to a transaction.
	 SipTransaction transaction = SipTransaction.matchTransaction(request);

	 if (transaction instanceof SipServerTransaction) {
		// This is refreshed on every request, so responses follow the most recent connection of
		// the transaction.
		connectionLookupTable.put(transaction, connection);
		// Notify the transaction that a request has been received
		// through this connection.
		((SipServerTransaction) transaction).receive(request);
	 } else // No transaction found/matched
		if (request.getCore() != null) {
		  request.getCore().receive(request, null);
		} else {
		  Logger.log("SipServerTransport.receive( ): The core of the request is NULL. Ignoring the request!", 128);
		}

  }
  

}
