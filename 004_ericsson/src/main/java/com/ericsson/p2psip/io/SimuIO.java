package com.ericsson.p2psip.io;

import com.ericsson.jiam.SimuConnector;
import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.SimuConnection;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.crawler.MeasurementData;
import com.ericsson.p2psip.stats.HeaderSize;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.IOException;

/**
 * Simulated socket that registers in the shared SimuNetwork under the key getKey() and receives
 * messages when the network calls handleMessage or handleData.
 */
public class SimuIO implements SocketIO {

  public static final boolean DEBUG = false;

  // The IP address and the port of our machine.
  private String localAddress;
  private int localPort;
  private int remotePort;

  // The IP address of the remote machine.
  private String remoteAddress = null;

  private Logger logger = null;
  private SimuConnection node;

  private void register(String address) {
    localAddress = address;
    String addressKey = getKey();
    SimuNetwork.getInstance().register(addressKey, this);
    logger = Logger.getLogger("SimuIO");
  }

  // Use this constructor to make a socket on a given local port.
  public SimuIO(String srcAddress, int portOrWhatever, SimuConnection p) {
    // -2 marks a socket made on a given port with no remote peer known yet.
    remotePort = -2;
    localPort = portOrWhatever;
    node = p;
    register(srcAddress);
  }

  // Use this constructor to make a "client socket" that should
  // perform automatic port allocation.
  public SimuIO(String srcAddress, SimuConnection p) {
    // -1 marks a client socket whose local port the network allocated.
    remotePort = -1;
    localPort = SimuNetwork.getInstance().allocatePort();
    node = p;
    register(srcAddress);
  }

  public String getKey() {
    return localAddress + ":" + localPort;
  }

  /**
   * Returns the local IP address from which the socket is sending packet.
   
  @return the local IP address from which the socket is sending packet.
   @throws IOException
   if the local address cannot be obtained.
 */
  @Override
  public String getLocalAddress() throws IOException {
    return localAddress;
  }

  /**
   * Returns the local IP port from which the socket is sending packet.
   
  @return the local IP port from which the socket is sending packet.
   @throws IOException
   if the local port cannot be obtained.
 */
  @Override
  public int getLocalPort() throws IOException {
    return localPort;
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
    return remoteAddress;
  }

  /**
   * Returns the IP port of the remote peer.
   
  @return the IP port of the remote peer.
   @throws IOException
   if the remote port cannot be obtained.
 */
  @Override
  public int getRemotePort() throws IOException {
    return remotePort;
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
      logger.error("P2ppSimuIO.getRemoteIPEndpoint( ): An exception was caught: "+e.toString());
      return null;
    }
  }

  /**
   * Must build keys the same way as getKey(), or lookups in SimuNetwork will never match a
   * registered socket.
   */
  public static String endpointKey(IPEndpoint ipe) {
    return ipe.getIpAddress() + ":" + ipe.getPort();
  }

  /**
   * Returns null and logs an error when no socket is registered under the endpoint's key; throws
   * on a null endpoint.
   */
  public SimuIO findPeer(IPEndpoint ipe) {
    if (ipe == null) {
      throw new IllegalArgumentException("SimuIO.send( ): The IPEndpoint provided as an argument is NULL!");
    }
    String key = endpointKey(ipe);
    SimuNetwork network = SimuNetwork.getInstance();
    SimuIO destination = network.lookup(key);
    if (destination == null) {
      String errorMsg = "SimuIO.send( ): Destination peer (" + key+") unreachable!"; 
      logger.error(errorMsg);
      return null;
    }
    if (logger.getLevel() >= 5) {
      logger.debug("SimuIO.send( ): Returned SimuIO: "+destination.toString());
    }
    return destination;
  }
  
  /**
   * Only records the keepalive's header length in the node's measurements; nothing is passed to
   * the node.
   */
  public void receiveKeepalive(HeaderSize keepalive) {
    ((MeasurementData)node.getStatistics().getMeasurements()).recordKeepalive(keepalive.getHeaderLength());
    logger.debug("SimuIO.receiveStun( ): Received a SimuStun keepalive.");
  }
  
  /**
   * An unreachable destination is dropped silently, and then no sent STUN is recorded.
   */
  public void sendStun(HeaderSize keepalive, IPEndpoint ipe) throws IOException {
    SimuIO destination = findPeer(ipe);
    if (destination == null) {
      return;
    }
    int TTL  = 125;
    int delay = SimuSensor.randomDelay(keepalive.getHeaderLength(), 2);
    SimuNetwork.getInstance().deliver(destination, keepalive, delay);
    ((MeasurementData)node.getStatistics().getMeasurements()).recordSentStun(keepalive.getHeaderLength());
  }
  
  /**
   * Returns the simulated wire length, or -1 when the destination is not registered.
   */
  public int sendMessage(P2ppMessage msg, IPEndpoint ipe) throws IOException {
    SimuIO destination = findPeer(ipe);
    if (destination == null) {
      return -1;
    }   
    StunEnvelope envelope = new StunEnvelope(msg, localAddress, localPort);
    int TTL  = 125;
    // 20 bytes of header overhead are added to the message length
    int length = msg.calculateLength() + 20;
    // The delay is based on the padded length, so a 100-byte message is delayed as 120 bytes.
    int delay = SimuSensor.randomDelay(length, 0);
    SimuNetwork.getInstance().deliver(destination, envelope, delay);
    return length;
  }

  /**
   * Any connector failure is rethrown as an IOException that keeps only the message.
   */
  public int connectTo(SimuIO remote) throws IOException {
    try {
      return SimuConnector.getInstance().connect(localAddress, remote.getLocalAddress());
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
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
    String key = endpointKey(remoteIPE);
    logger.debug("SimuIO.send( ): Sending to key "+key);
    SimuNetwork network = SimuNetwork.getInstance();
    SimuIO destination = network.lookup(key);
    if (destination == null) {
      String errorMsg = "SimuIO.send( ): Destination peer unreachable!"; 
      throw new IOException(errorMsg);
    }
    if (logger.getLevel() >= 5) {
      logger.debug("SimuIO.send( ): Returned SimuIO: "+destination.toString());
    }
    DataEnvelope envelope = new DataEnvelope(data, localAddress, localPort);
    int TTL  = 125;
    int delay = SimuSensor.randomDelay(data.length, 0);
    network.deliver(destination, envelope, delay);
  }

  /**
   * Closes the SocketIO object.
   
  @throws IOException
   if an I/O error occurs.
 */
  @Override
  public void close() throws IOException {
    // After this, lookups for this socket's key return null, so senders see it as unreachable.
    SimuNetwork.getInstance().unregister(getKey());
  }

  /**
   * Not supported; messages are delivered through the handle methods.
   
  @return nothing.
   @throws Exception
   always thrown.
 */
  @Override
  public byte[] receive() throws Exception {
    throw new Exception("SimuIO.receive( ): ERROR: this method must not be called!");
  }

  /**
   * The sender's address is recorded before handing over the payload, so replies from the node can
   * use getRemoteIPEndpoint().
   */
  public void handleMessage(StunEnvelope message) throws Exception {
    remoteAddress = message.getRemoteAddress();
    remotePort = message.getRemotePort();
    node.handleReceived(message.getPayload());
  }

  /**
   * Same order as handleMessage: the remote endpoint is updated first, then the payload is
   * delivered.
   */
  public void handleData(DataEnvelope message) throws Exception {
    remoteAddress = message.getRemoteAddress();
    remotePort = message.getRemotePort();
    node.handleReceived(message.getPayload());
  }

  @Override
  public String toString() {
    return "Local IP: "+localAddress + ":" + localPort+", remote IP: "+remoteAddress+":"+remotePort;
  }

  public SimuConnection getNode() {
    return node;
  }
}
