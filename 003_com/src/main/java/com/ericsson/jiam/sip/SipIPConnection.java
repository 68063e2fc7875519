package com.ericsson.jiam.sip;

import com.ericsson.jiam.Configuration;
import com.ericsson.jiam.Logger;
import com.ericsson.jiam.sip.parser.ParseException;
import com.ericsson.jiam.sip.parser.SipParser;
import com.ericsson.jiam.sip.util.SipLock;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class used to represent a SIP connection at transport layer.
 */
public abstract class SipIPConnection {
  
  /** Variable that holds this connection's SIP core. */
  protected SipCore core;
  
  /** Hashtable that is used to store all the connections used by the JIAM. */
  protected static final Hashtable connectionTable = new Hashtable();

  /** A private Receiver thread that receives messages from the other clients. */
  private Thread receiver;
  
  /** Boolean variable used to stop the receiver thread. */
  protected boolean receiverStopping;

  /** The Timer used for connection inactivity. */
  private MyTimerTask timer;
  
  /** The local IP address */
  private static String localIPAddress;

  /** Output stream for this connection */ 
  protected OutputStream os;

  /** Used to identify the local SIP server connections. */
  private boolean isLocalServerConnection;

  /** A SIP logger instance that is used to log SIP messages. */
  private P2pSipLogger logger;

  /**
   * Constructor to create the connection.
   */
  protected SipIPConnection() {
    this.core = null;
    this.isLocalServerConnection = false;
    this.logger = P2pSipLogger.getInstance("SipIPConn");
  }
  
  /**
   * Constructor to create the connection.
   * @param core this connection's standard core
   */
  protected SipIPConnection(SipCore core) {
    this.core = core;
    this.isLocalServerConnection = false;
    this.logger = P2pSipLogger.getInstance("SipIPConn");
  }
  
  /**
   * Resets the inactivity timer.
   * @return true if a timer was stopped.
   */
  protected boolean resetTimer() {
    Logger.log("Entering SipIPConnection.resetTimer()", 256);
    if (this.timer != null) {
      this.timer.cancel();
      this.timer=null;
      // The exit log line is skipped on this path; true tells the caller that a running timer was
      // cancelled and should be re-armed.
      return true;
    }
    Logger.log("Exiting SipIPConnection.resetTimer()", 256);
    return false;
  }
  
  /**
   * Sets the timer that will be used to close the connection after some period of inactivity.
   */
  protected void setTimer() {
    // Cancelling any earlier task first keeps at most one inactivity task per connection.
    resetTimer();
    this.timer = new MyTimerTask() {
      public void run() {
        try {
          Logger.log("SipIPConnection.setTimer(): Timer fired, closing the connection.", 256);
          System.out.println("SipIPConnection.setTimer(): SIP Inactivity timer fired, closing the connection.");
          // The timer task runs on the timer's thread, so close() here can race with the receiver
          // thread of the same connection.
          SipIPConnection.this.close();
        }
        catch (Exception e) {
          Logger.log("SipIPConnection.setTimer(): An exception was caught: " + e.toString(), 256); 
          e.printStackTrace();
          core.handleException(new SipException(e.getMessage()));
        }
      }
    };

    // A value of 0, also the default when the property is absent, disables the timer; the task
    // object is still created but never scheduled, so resetTimer() will still report it as set.
    int inactivityTimer = Configuration.getProperty("sipInactivityTimer", 0);
    if (inactivityTimer == 0) {
      Logger.log("SipIPConnection.setTimer(): The SIP inactivity timer has been disabled in configuration!", 
                 256);
    }
    else {
      Logger.log("SipIPConnection.setTimer(): Setting the timer to fire in " 
                 + inactivityTimer + " ms.", 256);
      MyTimer t = new MyTimer();
      t.schedule(this.timer, inactivityTimer);
    }
  }
  
  
  /**
   * Method used to terminate a SIP connection.
   * @throws SipException
   */
  public abstract void terminate() throws SipException;
  
  
  public abstract String getTransport();
  
  /**
   * 
   * @return the output stream, if any
   * @throws SipException
   */
  protected abstract OutputStream getOutputStream() throws SipException;

  /**
   * 
   * @return the input stream, if any
   * @throws IOException
   */
  protected abstract InputStream getInputStream() throws IOException;
  
  protected abstract String getLocalAddress() throws SipException;

  protected abstract int getLocalPort() throws SipException;
  
  public abstract String getRemoteAddress() throws SipException;

  public abstract int getRemotePort() throws SipException;  


  /**
   * Method to identify the local SIP server connections.
   * @param isLocalServerConnection true for the local server connections
   */
  public void setIsLocalServerConnection(boolean isLocalServerConnection) {
    this.isLocalServerConnection = isLocalServerConnection;
  }
  
  /**
   * Returns true if this connection is a local server connection, false otherwise.
   * @return true if this connection is a local server connection, false otherwise
   */
  public boolean isLocalServerConnection() {
    return isLocalServerConnection;
  }


  /**
   * Returns the local server connection that has the specified transport.
   * @param transport the SIP transport
   * @param localPort the local port in question
   * @return the local server connection, null if it does not exist
   */
  public static SipIPConnection getLocalServerConnection(String transport, int localPort) {
    try {
      synchronized (connectionTable) {
        Enumeration e = connectionTable.elements();
        while (e.hasMoreElements()) {
          SipIPConnection conn = (SipIPConnection) e.nextElement();
          // Each candidate's local port is read inside the loop, so a SipException from one
          // connection ends the whole search with null.
          if (conn.isLocalServerConnection && conn.getTransport().equalsIgnoreCase(transport) 
              && conn.getLocalPort() == localPort) {
            return conn;
          }
        }
      }
    }
    catch (SipException se) {
      Logger.log("SipIPConnection.getLocalServerConnection( ): An exception was caught: " + se.toString(),
                 256); 
    }
    return null;
  }
 
  
  /**
   * Returns the bracketed local IP address String if the local IP is IPv6.
   * @param cfgData the configuration
   * @return the bracketed local IP address String if the local IP is IPv6
   */
  public static String getFormattedLocalIPAddress(ConfigData cfgData) {
    String ip = getLocalIPAddress(cfgData);
    if (IPEndpoint.getIpVersion(ip) == 6) {
      // IPv6 literals are bracketed so they can be followed by a port, as in "[::1]:5060".
      ip = "[" + ip + "]";
    }
    return ip;
  }
  
  /**
   * Returns the local IP address.
   * @return the local IP address
   */
  public static String getLocalIPAddress(ConfigData cfgData) {
    if (localIPAddress == null) {
      localIPAddress = cfgData.getProperty("localIPStr");
      Logger.log("SipIPConnection.getLocalIPAddress(): local IP is " + localIPAddress, 256);
      if (localIPAddress.equals("0.0.0.0")) {
         localIPAddress = "127.0.0.1";
      }   
    }
    return localIPAddress;
  }

  
  /**
   * Creates a key used to identify a connection.
   * @param ipaddr IP address to which the connection is made
   * @param port port to which the connection is made
   * @param transport the SIP transport
   */
  protected static String getConnectionKey(String ipaddr, int port, String transport) {
    // A null address gives keys like ":5060/udp", the form used for local server ports, so server
    // and outbound connections never share a key. The transport is lowercased, so "TCP" and "tcp"
    // map to the same entry.
    final StringBuffer sb = new StringBuffer((ipaddr != null ? ipaddr : ""));
    sb.append(":");
    sb.append(port);
    sb.append("/");
    sb.append(transport.toLowerCase());
    return sb.toString();
  }

  /**
   * Checks whether a connection with the specified remote PeerID exists.
   * @param pid the remote PeerID
   * @return true if the connection exists, false otherwise
   */
  public static boolean connectionExists(PeerID pid) {
    if (getConnection(pid) != null) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns a SIP ICE connection with the specified remote PeerID.
   * @param pid the remote PeerID
   * @return the SIP ICE connection, null if it does not exist
   */
  public static SipICEConnection getConnection(PeerID pid) {
    Enumeration e = connectionTable.elements();
    while (e.hasMoreElements()) {
      SipIPConnection conn = (SipIPConnection) e.nextElement();
      if (conn instanceof SipICEConnection) {
        SipICEConnection iceConn = (SipICEConnection) conn;
        // This walks the table without holding its lock; the first ICE connection whose remote
        // PeerID compares equal is returned.
        if (iceConn.getRemotePeerID().compareTo(pid) == 0) {
          return iceConn;
        }
      }
    }
    return null;
  }
  
  /**
   * Adds the specified connection to the underlying connection table.
   * @param conn the connection to add to the connection table
   * @param ipaddr IP address to which the connection is made
   * @param port port to which the connection is made
   * @param transport the SIP transport
   */
  public static void addConnection(SipICEConnection conn, String ipaddr, int port, String transport) {
    P2pSipLogger logger = P2pSipLogger.getInstance("SipIPConn");
    String key = getConnectionKey(ipaddr, port, transport);
    // The lookup and the put are separate steps, so two threads adding the same key can both pass
    // this check; the put inside the lock then replaces the earlier entry.
    SipIPConnection sm = (SipIPConnection) connectionTable.get(key);
    if (sm == null) {
      
      logger.debug("SipIPConnection.addConnection( ): Adding a connection with key: " + key);
      synchronized (connectionTable) {
        // An existing entry is never replaced; the new connection is then left out of the table
        // and only a warning is logged.
        connectionTable.put(key, conn); 
      }
      logger.info("SipIPConnection.addConnection( ): Added a new SipIPConnection. Key: " + key);
    }
    else {
      logger.warning("SipIPConnection.addConnection( ): WARNING: A connection with the same key already exists! Key: " + 
                     key);
    } 
  }

  
  public static SipIPConnection getExistingConnection(String ipaddr, int port, String transport) {
    String key = getConnectionKey(ipaddr, port, transport);
    return (SipIPConnection) connectionTable.get(key);
  }

  
  /**
   * Creates a connection to the specified IP and port for the specified transport.
   * @param core this connection's SIP core
   * @param ipaddr IP address to which the connection is made
   * @param port port to which the connection is made
   * @param transport the SIP transport
   * @throws SipException
   */
  public static SipIPConnection getConnection(SipCore core, String ipaddr, int port, String transport) throws SipException {
    P2pSipLogger logger = P2pSipLogger.getInstance("SipIPConn");
    String key = getConnectionKey(ipaddr, port, transport);

    // A connection found under the key is returned as is, whatever core it was made with; the core
    // argument only applies to newly created connections.
    SipIPConnection sm = (SipIPConnection) connectionTable.get(key);
    logger.dev("SipIPConnection.getConnection( ): Size of connection table: " + connectionTable.size());
    
    if (sm == null) {
      logger.info("SipIPConnection.getConnection( ): A new connection is created."); 
      if ("tcp".equalsIgnoreCase(transport)) {
        if (ipaddr == null) {
          // With no address, the boolean argument is true, whereas openServerPort passes false;
          // this connection is not marked as a local server connection.
          sm = new SipTCPConnection(core, port, true);
        }
        else {
          sm = new SipTCPConnection(core, ipaddr, port);
        }
      }
      else if ("udp".equalsIgnoreCase(transport)) {
        if (ipaddr == null) {
          sm = new SipUDPConnection(core, port, true);
        }
        else {
          sm = new SipUDPConnection(core, ipaddr, port);
        }
      }
 
      if (sm == null) {
        // Only tcp and udp can be created here; any other transport throws an unchecked exception
        // before anything is stored.
        throw new RuntimeException("Unsupported transport " + transport);
      }
        
      synchronized (connectionTable) {
        connectionTable.put(key, sm); 
      }
    }
    else {
      logger.info("SipIPConnection.getConnection( ): An existing connection is returned.");
    }
    return sm;
  }

  /**
   * Opens a local server port for the specified transport.
   * @param core this connection's SIP core
   * @param port port to which the connection is made
   * @param transport the SIP transport
   * @throws SipException if an exception is thrown during SIP connection creation 
   */
  public static void openServerPort(SipCore core, int port, String transport) throws SipException {
    Logger.log("Entering method SipIPConnection.openServerPort( )", 256);
    // Server ports use the null-address key, so repeat calls for an open port do nothing.
    String key = getConnectionKey(null, port, transport);
    if (connectionTable.get(key) == null) {
      if ("tcp".equalsIgnoreCase(transport)) {
        SipTCPConnection conn = new SipTCPConnection(core, port, false);
        conn.setIsLocalServerConnection(true);
        connectionTable.put(key, conn);
      }
      else if ("udp".equalsIgnoreCase(transport)) {
        SipUDPConnection conn = new SipUDPConnection(core, port, false);
        conn.setIsLocalServerConnection(true);
        connectionTable.put(key, conn);
      }
      else {
        throw new RuntimeException("Unsupported transport " + transport);
      }
    }
    Logger.log("Exiting method SipIPConnection.openServerPort( )", 256);
  }
  
  /**
   * Unregisters the specified connection from the underlying connection table.
   * @param connection the connection to remove from the underlying connection table
   */
  protected static void unregisterConnection(SipIPConnection connection) {
    if (connection == null) {
      throw new NullPointerException("SipIPConnection.unregisterConnection( ): Unregistering a null connection!");
    }
    // Every key that maps to this connection is removed, in case it was stored under more than one
    // key.
    Enumeration e = connectionTable.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      if (connection.equals(connectionTable.get(key))) {
        connectionTable.remove(key);
      }
    }
  }


  /**
   * Closes all the existing SIP connections
   * @throws SipException
   */
  protected static void closeAllConnections() throws SipException {
    Logger.log("SipIPConnection.closeAllConnections( ): All SIP connections will be closed.", 256);
    Enumeration e = connectionTable.elements();
    while (e.hasMoreElements()) {
      SipIPConnection conn = (SipIPConnection) e.nextElement();
      // close() unregisters each connection from the table while this enumeration is still walking
      // it; the table is cleared at the end regardless.
      conn.close();
    }
    connectionTable.clear();
  }

  /**
   * Starts the receiver thread if it is not running yet.
   */
  protected void startReceiver() {
    // The receiver is started only once per connection until close() clears the reference.
    if (this.receiver == null) {
      this.receiverStopping = false;
      this.receiver = new Receiver();
      this.receiver.start();
    }
  }
  
  /**
   * An internal class used to listen for incoming SIP data.
   */
  private class Receiver extends Thread {

    /** The stream last read and its parser, kept with the bytes it read ahead. */
    private InputStream parsedStream;
    private SipParser parser;
    
    /**
     * This is the body of the Receiver thread.
     */
    public void run() {
      try {
        while (!receiverStopping) {
          Logger.log("SipIPConnection.Receiver.run(): Calling SipParser.", 256); 
          
          SipMessage message = null;
          try {
            // The stream is asked for on every iteration and each call to SipMessage() reads one
            // message; a stream that stays the same (TCP) keeps its parser, a new one (each
            // datagram) gets a new parser.
            InputStream in = SipIPConnection.this.getInputStream();
            if (in != parsedStream) {
              parsedStream = in;
              parser = SipParser.getParser(in);
            }
            message = parser.SipMessage();
          }
          catch (ParseException e) {
            Logger.log("SipIPConnection.Receiver.run( ): A ParseException was caught: " 
                       + e.toString() + ". Ignoring the received bytes.", 256);
            // Unparseable bytes are dropped and the loop goes on reading; the inactivity timer is
            // left untouched, since it is only reset after a message parses.
            continue;
          }
          
          Logger.log("SipIPConnection.Receiver.run(): Got a SIP message from SipParser.", 256);
      
          // A null message ends this receiver for good; the connection stays registered and
          // nothing restarts the thread.
          if (message == null) {
            logger.warning("SipIPConnection.Receiver.run(): A null SIP message! Leaving the while loop."); 
            core.handleException(new SipException("SIP parser returned a null SIP message!"));
            return;
          }

          // The receive path consumes a running inactivity timer so it cannot fire while this
          // message is handled; it is re-armed after dispatch only when one was running, so
          // connections with no timer stay without one.
          boolean wasSet = resetTimer();
          
          logIncomingMessage(message);

          
          // The source endpoint may be null if the remote address could not be read; it is set on
          // the message as is.
          IPEndpoint sourceIP = getSourceIP();
          message.setSourceIP(sourceIP);
          message.setReceivedOnPort(getLocalPort());
          message.setTransport(getTransport());
          
          message.setConn(SipIPConnection.this);
          
          
          if (message instanceof SipRequest) {
            processRequest((SipRequest)message);
          }
          else if (message instanceof SipResponse) {
            processResponse((SipResponse)message);
          }

          
          // Re-arming happens after dispatch, so a long-running request or response handler never
          // counts against the inactivity period of the next message.
          if (wasSet) {
            setTimer();
          }
        }
      }
      catch (IOException e) {
        // IOExceptions that occur after close() has set receiverStopping are expected and silently
        // end the thread.
        if (!receiverStopping) {
          logger.error("SipIPConnection.Receiver.run(): An IOException was caught: " + e.toString());
          handleException(e);
        }
      }
      catch (Exception e) {
        // InterruptedIOException extends IOException, so the catch above already takes it and this
        // branch is not reached through it.
        if (e instanceof InterruptedIOException) {
          logger.error("SipIPConnection.Receiver.run(): An InterruptedIOException was caught: " + e.toString() + 
              ", so returning from Receiver." + "run()"); 
          return;
        }
        else if (!receiverStopping) {
          logger.error("SipIPConnection.Receiver.run(): An Exception was caught: " + e.toString());
          handleException(e);
        }
        else {
          logger.info("SipIPConnection.Receiver is stopping.");
          core.handleException(new SipException("SipIPConnection.Receiver.run(): An exception was caught: " + 
                                                e.toString()));
        }
      }
    }
  }

  private void handleException(Exception e) {
    String remoteAddress = "unknown";
    int remotePort = -1;
    int localPort = -1;
    int localServerPort = Configuration.getProperty("sipServerPortPublic", 5060); 
    Logger.log("SipIPConnection.handleException(): Size of SIP connection table: " + connectionTable.size(),
               256);
    try {
      remoteAddress = getRemoteAddress();
    }
    catch (SipException se) {
      Logger.log("SipIPConnection.handleException(): A SipException was caught while getting the remote address: " 
                 + e.toString(), 256); 
    }

    try {
      remotePort = getRemotePort();
    }
    catch (SipException se) {
      Logger.log("SipIPConnection.handleException(): A SipException was caught while getting the remote port: " 
                 + e.toString(), 256);
    }
    
    try {
      localPort = getLocalPort();
    }
    catch (SipException se) {
      Logger.log("SipIPConnection.handleException(): A SipException was caught while getting the local port: " 
                 + e.toString(), 256);
    }

    String transport = getTransport();

    Logger.log("SipIPConnection.handleException(): An Exception was caught: " + e.toString() 
               + ", remote address: " + remoteAddress + ", remote port: " + remotePort 
               + ", local port: " + localPort + ", transport: " + transport, 256);
    System.out.println("SipIPConnection.handleException(): An Exception was caught: " + e.toString() 
                       + ", remote address: " + remoteAddress + ", remote port: " + remotePort 
                       + ", local port: " + localPort + ", transport: " + transport);
    e.printStackTrace();
    
    // A connection counts as the server connection either by its flag or by listening on the
    // public server port, which defaults to 5060; such a connection is closed and reopened on the
    // same port instead of just being reported.
    if (localPort == localServerPort || isLocalServerConnection) {
      try {
        Logger.log("SipIPConnection.handleException( ): The exception was thrown by the local server connection. " +
                   "The local server connection will be closed.", 256); 
        close();
      }
      catch (SipException se) {
        Logger.log("SipIPConnection.handleException( ): Caught a SipException while closing the connection: " 
                   + e.toString(), 256);
      }
      
      try {
        Logger.log("SipIPConnection.handleException( ): The local server connection will be re-opened", 
                   256);
        // If the local port could not be read, localPort is still -1 here and the reopen uses that
        // value.
        openServerPort(this.core, localPort, getTransport());
      }
      catch (SipException se) {
        Logger.log("SipIPConnection.handleException( ): Caught a SipException while re-opening the local server " + 
                   "connection: " + e.toString(), 256);                 
      }
      
      core.handleException(new SipException("The local server connection (" + transport + ") encountered an "
                                            + "Exception. The local server connection was re-opened."));

    }
    else {
      core.handleException(new SipException("SipIPConnection.handleException(): An Exception was caught: "
                                            + e.toString() + ", remote address: " + remoteAddress + 
                                            ", remote port: " + remotePort + 
                                            ", local port: " + localPort));
    }
  }

  private IPEndpoint getSourceIP() {
    Logger.log("Entering SipIPConnection.getSourceIP()", 256);
    String remoteAddressStr = null;
    // -3 is only a placeholder; it is used as the port when the address was read but the port
    // lookup threw.
    int remotePortNo = -3;
    String transportStr = null;
    try
    {
      remoteAddressStr = getRemoteAddress();
      remotePortNo = getRemotePort();
      transportStr = getTransport();
    }
    catch (com.ericsson.jiam.sip.SipException e)
    {
      Logger.log("SipIPConnection.getSourceIP(): Caught a SipException while getting remote address, port "
          + "or transport: " + e.toString(), 256);
    }

    if ( remoteAddressStr == null ) {
      Logger.log("SipIPConnection.getSourceIP(): ERROR: remoteAddressStr==null, so returning null!", 256);
      return null;
    }
    if ( transportStr == null ) {
      Logger.log("SipIPConnection.getSourceIP(): ERROR: transportStr==null!", 256);
    }

    IPEndpoint sourceIP = new IPEndpoint( remoteAddressStr,
                                          remotePortNo,
                                          transportStr );
    Logger.log("Exiting SipIPConnection.getSourceIP()", 256);
    return sourceIP;

  }

  
  private void processRequest(SipRequest request) {
    Logger.log("SipIPConnection.processRequest( ): Received a SIP request.", 256);
    if (this.core == null) {
      Logger.log("SipIPConnection.processRequest( ): WARNING: core is NULL!", 256);
    }
    request.setCore(this.core);

    try {
      // Request and response handling share one global SipLock, so transaction processing from all
      // receiver threads is serialized.
      synchronized (SipLock.getInstance()) {
        SipServerTransport.receive(request, this);
      }
    }
    catch (Exception e) {
      String expStr = "SipIPConnection.processRequest( ): ERROR: "
          + "An Exception was caught while processing a SIP request: " + e.toString();
      e.printStackTrace();
      Logger.log(expStr, 256);
      this.core.handleException(new SipException(expStr));
    }
  }

  
  private void processResponse(SipResponse response) {
    Logger.log("SipIPConnection.processResponse( ): Received a SIP response.", 256);
    try {
      synchronized (SipLock.getInstance()) {
        SipClientTransport.receive(response, this.core.getP2PConfig());
      }
    }
    catch (Exception e) {
      String expStr = "SipIPConnection.processResponse( ): ERROR: "
          + "An Exception was caught while processing a SIP response: " + e.toString();
      e.printStackTrace();
      Logger.log(expStr, 256);
      this.core.handleException(new SipException(expStr));
    }
  }


  private void logIncomingMessage(SipMessage message) {
    try {
      logger.logWithoutTimestamp("\n"
                       + Logger.getTimestamp()
                       + " SipIPConnection.Receiver.run( ): [" 
                       + getLocalAddress() + ":" + getLocalPort()
                       + "]<--" + this + "--[" 
                       + getRemoteAddress() + ":" + getRemotePort() + "]\n", 
                       4);

      if (logger.checkLevel() >= 5) {
        // Carriage returns are blanked so each CRLF logs as a single line break.
        String bytes = message.toString().replace('\r', ' ');
        logger.logWithoutTimestamp(bytes + "\n", 5);
      }
      else {
        logger.logWithoutTimestamp(message.toShortString(), 4);
      }
    }
    catch (com.ericsson.jiam.sip.SipException se) {
      logger.error("SipIPConnection.logIncomingMessage( ): A SipException was caught: " + se.toString());
    }
  }
  
  /**
   * Sends the specified SIP message.
   * @param message the message to send
   * @throws SipException
   */
  public void send(SipMessage message) throws SipException {
    if (message == null) {
      Logger.log("SipIPConnection.send( ): The SIP message is NULL!", 512);
      throw new IllegalArgumentException("SipIPConnection.send( ): The SIP message is NULL!");
    }
    Logger.log("SipIPConnection.send( ): Sending a SIP " + message.toShortString() + " message.", 256);
    message.setTransport(getTransport());
    
    // The stream is fetched again on every send and stored in the shared field os.
    this.os = getOutputStream();
    final String s = message.toString();

    try {
      // getBytes() uses the platform default charset.
      this.os.write(s.getBytes());
      this.os.flush();
    }
    catch (IOException e) {
      throw new SipException("SipIPConnection.send( ): An IOException was caught while writing to the output stream."
                             + e.getMessage());
    }
    // The message is logged only after a successful write and flush; a failed send throws before
    // logging.
    logOutgoingMessage(message, s);
  }
  
  private void logOutgoingMessage(SipMessage message, String s) {
    try {
      logger.logWithoutTimestamp("\n" + Logger.getTimestamp() + " [" + getLocalAddress()
                       + ":" + getLocalPort() + "]--" + toString()
                       + "-->[" + getRemoteAddress() + ":" + getRemotePort() + "]\n", 
                       4);
      if (logger.checkLevel() >= 5) {
        String bytes = new String(s.getBytes()).replace('\r', ' ');
        logger.logWithoutTimestamp(bytes + "\n", 5);
      }
      else {
        logger.logWithoutTimestamp(message.toShortString() + "\n", 4);
      }
    }
    catch (com.ericsson.jiam.sip.SipException se) {
      logger.error("SipIPConnection.logOutgoingMessage( ): A SipException was caught: " + se.toString());
    }
  }
  
  /**
   * Closes the SIP ICE connection with the specified remote PeerID.
   * @param pid the remote PeerID
   */
  public static void close(PeerID pid) {
    // The table is a static final field set at class load, so this check never returns.
    if (connectionTable == null) {
      return;
    }
    Enumeration e = connectionTable.elements();
    while (e.hasMoreElements()) {
      SipIPConnection conn = (SipIPConnection) e.nextElement();
      if (conn instanceof SipICEConnection) {
        final SipICEConnection iceConn = (SipICEConnection) conn;
        if (iceConn.getRemotePeerID().compareTo(pid) == 0) {
          try {
            final String message = "SipIPConnection.close(PeerID): Closing a SIP ICE connection";
            Logger.log(message, 256);
            iceConn.close();
          }
          catch (SipException se) {
            Logger.log("SipIPConnection.close(PeerID): An exception was caught: " + se.toString(), 256);
          }
        }
      }
    }
  }

  /**
   * Closes this connection.
   * @throws SipException
   */
  protected void close() throws SipException {
    Logger.log("SipIPConnection.close( ): Closing connection.", 256);
    // Removing the connection from the table first keeps lookups from handing out a connection
    // that is being shut down, and is needed before the receiver flag is set, because
    // handleException may reopen a server port under the same key.
    unregisterConnection(this);
    resetTimer();
    // The flag is set before terminate() so that an IOException raised in the receiver by the
    // closing stream is treated as a normal stop and not reported through handleException.
    this.receiverStopping = true;
    // Clearing the thread reference lets a later startReceiver() call create a fresh Receiver on
    // this object.
    this.receiver = null;
    terminate();
    Logger.log("Closed " + this.toString(), 256);
  }

  public String toString() {
    // The hash in hex tells apart log lines from different connections that use the same
    // transport.
    return getTransport() + "(" + Integer.toHexString(hashCode()) + ")";
  }
}
