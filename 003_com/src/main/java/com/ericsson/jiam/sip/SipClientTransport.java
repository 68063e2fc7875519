package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

/**
 * This class represents the client transport layer.
 */
public class SipClientTransport {
	
	/**
	 * Adds the Via sent-by address to the request.
	 * 
	 * @return the sent-by port
	 * @throws SipException if the request has no Via hop
	 */
	private static int addViaSentBy(SipIPConnection conn, SipRequest request, SipCore core, String transport) 
	throws SipException {
		// Returns -1 only if no branch below sets the port, which the code never allows once a Via
		// hop exists.
		int port = -1;
	    ViaHop viaHop = ((ViaHeader)request.getHeader("Via")).getHop(0);

	    if (viaHop == null) {
	      throw new SipException("Missing Via header");
	    } else {
	    	String ip = "";

	    	// Set up the via sent-by based on whether we are an
	    	// app or a proxy and also on whether it's ICE
	    	
	    	if (conn instanceof SipICEConnection && core.getCoreType() == 1) {
	    		SipICEConnection sipICEConn = (SipICEConnection) conn;
	    		IPEndpoint ipe = sipICEConn.getIPEOfSelectedLocalCandidate();
	    		ip = ipe.getFormattedIpAddress();
	    		port = ipe.getPort();
	    	} else {
		      	ip = SipIPConnection.getFormattedLocalIPAddress(core.getP2PConfig());
		      	if (core.getCoreType() == 1) {
		      	    port = Configuration.getProperty("sipServerPortPublic",
		                    "tls".equalsIgnoreCase(transport)?SipConstants.DEFAULT_SIPS_PORT:SipConstants.DEFAULT_SIP_PORT);
		      	} else {
		      		port = Configuration.getProperty("sipServerPortLocal",
		                    "tls".equalsIgnoreCase(transport)?SipConstants.DEFAULT_SIPS_PORT:SipConstants.DEFAULT_SIP_PORT);
		      	}
	    	}
	    	
	    	viaHop.setSentBy(new HostPort(ip,port));
	    	viaHop.setTransport(transport);
	    }
	    
	    return port;

	}
	
	
  /** Sends a SIP request.
    * @param request the request to send
    * @param ipaddr the IP address to send the request to
    * @param port the port number to send the request to
    * @param transport the transport parameter
    * @throws SipException if there is a problem constructing or sending the request */
protected static void send(SipCore core,
	                         SipRequest request,
	                         String ipaddr,
	                         int port,
	                         String transport) throws SipException {

    Logger.log("SipClientTransport is sending "+request.toShortString()
               +" to "+ipaddr+":"+port+"/"+transport,
               128);

    ConfigData cfgData = core.getP2PConfig();
    
    // If we're running a plain SIP proxy and ICE is not used,
    // try to send the message from the local server socket
    // connection.
    
    if ( !cfgData.getBooleanProperty("useICE") && cfgData.getBooleanProperty("plainSipProxyMode") ) {
    	Logger.log("SipClientTransport.send( ): Sending the request from "
    			   + "the local server port.", 128);

    	// This path always uses UDP and the port the request arrived on, whatever transport is
    	// passed in.
    	SipIPConnection connection = SipIPConnection.getLocalServerConnection("udp", 
    			                                                              request.getReceivedOnPort());
    	if ( null == connection ) {
    		Logger.log("SipClientTransport.send( ): No connection found. The " 
    				    + "'received on' port: " + request.getReceivedOnPort(), 128);
    		throw new SipException("No local server connection found");
    	}

    	// If no connection is found, a log line is written and a SipException is thrown.
    	SipUDPConnection udp = (SipUDPConnection) connection;
   		
    	Logger.log("SipServerTransport.send( ): Sending " + request.toShortString() 
 			    + " to " + ipaddr + ":" + port, 128);
    	addViaSentBy(connection, request, core, transport);
    	
    	udp.send(request, ipaddr, port);
    	
    	return;
    }
    
    SipIPConnection connection = SipIPConnection.getConnection(core,
      ipaddr, port, transport);

    // Set up the via sent-by based on whether we are an
    // app or a proxy and also on whether it's ICE

    int localPort = addViaSentBy(connection, request, core, transport); 
        
    // Make sure a local server connection exists on the
    // sent-by port, unless the ICE-selected candidate is used.

    if ( !(connection instanceof SipICEConnection) || core.getCoreType() != 1 ) {
      SipIPConnection.getConnection(core, null, localPort, transport);
    }

    connection.send(request);

  } // send



  /** Receives a SIP response from the layer below.
    * @param response the SIP response
    * @param cfgData the configuration data
    * @exception SipException if processing the response fails */
protected static void receive(SipResponse response, ConfigData cfgData)
  throws SipException {

    Logger.log("SipClientTransport received "+response.toShortString(),
               128);

    ViaHop viaHop = ((ViaHeader)response.getHeader("Via")).getHop(0);

    // The check is skipped when ICE is used, because the sent-by may then be a candidate address
    // instead of the local IP.
    if (    !viaHop.getSentBy().getHost().equals(SipIPConnection.getFormattedLocalIPAddress(cfgData))
    	 && !cfgData.getBooleanProperty("useICE")) {
    	// If ICE is not used and the top Via holds something other than
    	// our address, the response is not meant for us.
    	Logger.log("SipClientTransport.receive( ): WARNING: Top Via sent-by does not equal "
    	           +"to the local IP address! Ignoring the response.", 128);
    	return;
    }
    
    
    SipTransaction transaction = SipTransaction.matchTransaction(response);
    // Anything other than a client transaction, including no match at all, is passed to the core
    // with a null transaction.
    if (transaction instanceof SipClientTransaction) {
      Logger.log("SipClientTransport.receive(resp): A client transaction was found.",
                 128);
      ((SipClientTransaction)transaction).receive(response);
    } else {
      // No client transaction: hand the response directly to the core
      Logger.log("SipClientTransport.receive(resp): A server transaction was found.",
                 128);
      if (response.getCore() != null) {
        response.getCore().receive(response, null);
      } else {
        Logger.log("SipClientTransport.receive( ): WARNING: Cannot process the response, response.getCore() is null!", 
        		128);
      }
    }

  } // receive

} // SipClientTransport
