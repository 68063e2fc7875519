package com.ericsson.p2psip.transport;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DatagramConnection;
import com.ericsson.p2psip.util.IPEndpoint;
import com.selrivex.ice.Address;
import com.selrivex.ice.DataMessage;
import com.selrivex.ice.Stun;

import java.io.IOException;

public class StunIO implements PeerIO {
  private Stun iceStack;
  private P2pSipLogger log;
  private IPEndpoint remoteEndpoint;
  private IPEndpoint localEndpoint;
  
  /**
   * Binds the ICE stack on the given port and turns relaying on. A failure of the StunClient
   * constructor is rethrown as an IOException.
   */
  public StunIO(int port, ConfigData configData) throws IOException {
    log = P2pSipLogger.getInstance("P2ppStunIO");
    String methodName = "P2ppStunIO.<init>";
    
    log.enter("P2ppStunIO.<init>(int port): port = " + port);
    
    try {
      // Protocol version 1 uses the configured address, otherwise no address is given
      if (DatagramConnection.getProtocolVersion() == 1)
        iceStack = new Stun(configData.getLocalIP().getIpAddress(), port);
      else
        iceStack = new Stun(null, port);
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException
        (methodName + ": An exception was caught: " + e.toString());
    }
    // Relaying is on by default. setRelayEnabled can turn it off later.
    iceStack.enableTurnserver(true);

    remoteEndpoint = null;
    
    log.exit("P2ppStunIO.<init>(int port)");
  }
  
  /**
   * Asks the STUN server at server:port for the mapped address and keeps it as the local endpoint.
   * Any failure, including an unreachable server, ends the constructor with an IOException.
   */
  public StunIO(String server, int port, ConfigData configData) throws IOException {
    log = P2pSipLogger.getInstance("P2ppStunIO");
    log.enter("P2ppStunIO.<init>().");

    try  {
      iceStack = new Stun(configData.getLocalIP().getIpAddress());
      
      Address serv1 = new Address(server, port);
      Address mappedAddr = iceStack.connectToStunServer(serv1).getReflexiveAddress();
      localEndpoint = new IPEndpoint(mappedAddr.getAddress(), mappedAddr.getPort());
    } catch (Exception e) {
      throw new IOException
        ("P2ppStunIO.<init>: An exception was caught: " + e.toString());
    }
    
    remoteEndpoint = null;

    log.exit("P2ppStunIO.<init>(int port)");
  }
  
  public String getLocalAddress() throws IOException {
    String methodName = "P2ppIceIO.getLocalAddress()";

    // A null local address is logged and turned into a null return rather than an exception.
    Address localAddr = iceStack.getHostAddress();
    String ret = null;
    if (localAddr == null) {
      log.warning(methodName + ": WARNING: returning NULL!");
    } else {
      ret = localAddr.getAddress();
    }

    return ret;
  }
  
  public int getLocalPort() throws IOException {
    String methodName = "P2ppIceIO.getLocalPort()";
    
    Address localAddr = iceStack.getHostAddress();
    // -2 is the "unknown" port, matching getRemotePort and the TCP classes.
    int ret = -2;
    if (localAddr == null) {
      log.warning(methodName + ": WARNING: returning -2!");
    } else {
      ret = localAddr.getPort();
    }
    
    return ret;
  }
  
  /**
   * Obtains remote IP address. If it has not been obtained yet, which could
   * happen if this method is invoked prior to {@link #receive()}, the value
   * returned by this method is <b>null</b>.
   * 
   * @return the IP address of the sender host or <b>null</b> if it has not yet been obtained
   */
  public String getRemoteAddress() throws IOException {
    return (remoteEndpoint != null ? remoteEndpoint.getIpAddress() : null);
  }

  /**
   * Obtains remote port number. If it has not been obtained yet, which could
   * happen if this method is invoked prior to {@link #receive()}, the value
   * returned by this method is <b>-2</b>.
   * 
   * @return the port number of the sender host or <b>-2</b> if it has not yet been obtained
   */
  public int getRemotePort() throws IOException {
    return (remoteEndpoint != null ? remoteEndpoint.getPort() : -2);
  }

  /**
   * Returns null before the first receive, since the address is then null. Any port is used only
   * once an address exists.
   */
  public IPEndpoint getRemoteIPEndpoint() {
    String methodName = "P2ppStunIO.getRemoteIPEndpoint( )";
    IPEndpoint ret = null;
    
    try {
      String address = getRemoteAddress();
      int port = getRemotePort();
      if (address != null) 
        ret = new IPEndpoint(address, port);
    } catch (IOException e) {
      log.error(methodName + ": An exception was caught: " + e.toString());
    }
    
    return ret;
  }
  
  public void send(byte[] data, IPEndpoint ipEndpoint) throws IOException 
  {
    String methodName = "P2ppStunIO.send( )";
    
    try {
      // A null ipEndpoint fails here and is rethrown as an IOException like any other send error.
      iceStack.send(new Address(ipEndpoint.getIpAddress(), ipEndpoint.getPort()), data);
    } catch (Exception e) {
      e.printStackTrace();
      String errorMsg = methodName + ": An Exception was caught: " + e.toString();
      throw new IOException(errorMsg);
    }
  }

  public IPEndpoint getLocalEndpoint() {
    return localEndpoint;
  }
  
  public void close() throws IOException {
    try {
      iceStack.close();
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException("P2ppStunIO.close(): An exception was caught: " + e.toString());
    }
  }

  public void setRelayEnabled(boolean flag) {
    iceStack.enableTurnserver(flag);
  }
  
  /**
   * Receives a datagram from the ICE stack and records its source
   * as the remote endpoint.
   * 
   * @throws TransportException if the stack returns no datagram
   * 
   * @return raw bytes from the datagram
   */
  public byte[] receive() throws Exception {
    String methodName = "P2ppStunIO.receive()";
    log.enter(methodName);
    // The remote endpoint is overwritten on every receive, so it always reflects the last sender.
    DataMessage datagram = iceStack.receive();
    if (null == datagram)
      throw new TransportException("P2ppStunIO.receive(): A null datagram was received from the Stun object!");

    log.info("P2ppStunIO.receive(): A datagram was received from address: " + datagram.getDescription());

    remoteEndpoint = IOUtils.parseDatagramSource(datagram.getDescription());
    
    log.exit(methodName);
    return datagram.getData();
  }
}
