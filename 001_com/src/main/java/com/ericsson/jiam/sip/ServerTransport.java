package com.ericsson.jiam.sip;

import com.ericsson.jiam.SipLog;
import com.ericsson.jiam.sip.header.ViaHeader;
import com.ericsson.jiam.sip.header.ViaHop;
import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;

import java.util.Hashtable;

/**
 * The transport class handles the transport of server transaction messages.
 */
public class ServerTransport
{
  /** A list used to record the used transactions and
   *  the specific connection used to create them. */
  protected static final Hashtable transactions = new Hashtable();



  protected static SipIPConnection connectionFor(ServerTransaction2 aTransaction) {
    if ( aTransaction==null ) {
      return null;
    }
    // Returns the connection the last request of this transaction arrived on, or null if none was
    // recorded.
    return (SipIPConnection)transactions.get(aTransaction);
  }



  protected static void remove(ServerTransaction2 aTransaction) {
    transactions.remove(aTransaction);
  }



  /**
   * Resolves the connection to use for sending the response.
   * @param aResponse a response to send
   * @param aTransaction the transaction in which the response is carried
   * @param aCore a core object from the sipstack
   * @return a connection suitable to send the response by
   * @throws SipException an exception with message parameter
   */
  public static SipIPConnection resolveConnection(SipResponse aResponse, 
      ServerTransaction2 aTransaction, 
      SipCore aCore)
  throws com.ericsson.jiam.sip.SipException {

    SipIPConnection connection = null;

    // The destination of the response is computed from the top Via

    ViaHop via = ((ViaHeader)aResponse.getHeader("Via")).getHop(0);
    String transport = via.getTransport();
    int port = via.getSentBy().getPort();
    // A missing port in sent-by defaults to 5061 for TLS and 5060 otherwise.
    if ( port==-1 ) {
      if ( transport.equalsIgnoreCase("tls") ) {
        port = SipConstants.DEFAULT_SIPS_PORT;
      }
      else  {
        port = SipConstants.DEFAULT_SIP_PORT;
      }
    }

    // Set connection according detailed rules for each transport
    if ( transport.equalsIgnoreCase("udp") )  {

      // For UDP with maddr the response goes to that address with ttl 1; without maddr the
      // received or sent-by host is used.
      String maddr = via.getParameter("maddr");
      if ( maddr!=null )  {
        connection = SipIPConnection.getConnection(aCore,maddr,port,transport);

        // Set the ttl parameter to 1
        via.setParameter("ttl","1");
      }
    }
    else  {
      // Reliable transports reuse the inbound connection when it is still recorded.
      connection = connectionFor(aTransaction);
    }

    if ( connection == null )  {

      // Compute host
      String host = via.getParameter("received");
      // The received parameter, when present, overrides the sent-by host.
      if ( host==null ) {
        host = via.getSentBy().getHostUnformatted();
      }

      // Get a connection for this transport and host.
      connection = SipIPConnection.getConnection(aCore,host,port,transport);
    }

    return connection;
  }



  protected static void send(SipCore aCore, ServerTransaction2 aTransaction, SipResponse aResponse)
  throws com.ericsson.jiam.sip.SipException {

    // resolve target to connection and send response using it
    ConfigData s = aCore.getP2PConfig();
    // Only without ICE and in plain proxy mode the response bypasses Via routing and goes by UDP
    // to the request's source address.
    if ( (!(s.getBooleanProperty("useICE"))) &&
        (s.getBooleanProperty("plainSipProxyMode")))  {
      SipLog.logInfo("SipServerTransport.send( ): " + 
          "Sending the response to the source IP of the request (instead of sending to address in top Via.",
          128);
      /** Retrieve the request from the server transaction.  */
      SipRequest request = aTransaction.getInitialRequest();


      SipIPConnection conn = null;

      /** Get the local UDP server connection to send the response out on. */
      conn = SipIPConnection.
      getLocalServerConnection("udp",
          request.getReceivedOnPort());

      IPEndpoint source = request.getSourceIP();
      UdpConnection udpConn = (UdpConnection)conn;
      
      SipLog.logInfo("SipServerTransport.send( ): " +
          "Sending " + 
          aResponse.toShortString() +
          " to " + 
          source.toString(),
          128);

      // The source address is used in the log above before this null check on the connection.
      if ( udpConn == null )
      throw new NullPointerException("SipServerTransport.send( ): " +
          "Cannot send on a NULL connection!"); 
      
        udpConn.sendTo(aResponse,source.getIpAddress(),source.getPort());
 
    }
    else {
      // Get the connection to use with this response
      SipIPConnection m = resolveConnection(aResponse,aTransaction,aCore);

      SipLog.logInfo("SipServerTransport is sending " + 
          aResponse.toShortString() + 
          " to " + 
          m.getRemoteAddress() + 
          ":" + 
          m.getRemotePort() + 
          "/" + 
          m.getTransport(),
          128);

      // Send the response
      m.send( aResponse ); 
      
    }
  }



  protected static void receive(SipRequest aRequest, SipIPConnection aConnection)
  throws com.ericsson.jiam.sip.SipException {

    SipLog.logInfo("SipServerTransport received " + aRequest.toShortString(),128);

    ViaHop via = ((ViaHeader)aRequest.getHeader("Via")).getHop(0);
    if ( via == null ) {
      throw new RuntimeException("Missing Via header");
    }

    String remote = aConnection.getRemoteAddress();

    // The received parameter is added when sent-by is a hostname or differs from the
    // peer address, and the peer address parses as a host.
    if ( !via.getSentBy().isIPAddress() || !remote.equals(via.getSentBy().getHostUnformatted()) ) 
    {
      // if we received from a different address than the sent-by field indicates,
      // set 'received' in the Via header field value
      if ( new HostPort(remote).isIPAddress() ) 
      {
        via.setParameter("received",remote);
        SipLog.logInfo("SipServerTransport set received in Via to " + 
                      remote,
                      129);
      }
    }

    // Get a suitable transaction
    SipTransaction t = SipTransaction.matchTransaction(aRequest);

    if ( t instanceof ServerTransaction2) {
      // Map the transaction to the connection, to be able to send the response to the same 
      // connection
      transactions.put(t,aConnection);
      // Let the transaction handle this
      ((ServerTransaction2)t).receive(aRequest);

    }
    else {
      if ( aRequest.getCore() != null ) {
        // No matching server transaction: dispatch the request without one
        aRequest.getCore().receive(aRequest,null);
      }
      else {
        SipLog.logInfo("SipServerTransport.receive( ): The core of the request is NULL. " +
                      "Ignoring the request!",
                      128);
      }
    }
  }
}
