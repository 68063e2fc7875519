package com.ericsson.p2psip;

import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.io.TCPClientSocketIO;
import com.ericsson.p2psip.io.TCPServerSocketIO;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;

/**
 * The class that implements the TCP connection. It is 
 * associated with the transport parameter "tcp"<br>
 * 
 */
public class P2ppTCPConnection extends P2ppIPConnection {
  /**
   * init for the schema
   */
  public static final String SCHEMA = "socket://";

  /** The client socket IO */
  private TCPClientSocketIO clientSocketIO;

  /** The acceptor class */
  protected Acceptor acceptor;

  /** The server socket IO*/
  private TCPServerSocketIO serverSocketIO;

  /**
   * Creates a server connection.
   * 
   * @param core
   *         the P2ppCore which this P2ppTCPConnection is associated with.
   * @param port
   *         the port this server connection is bound to.
   * 
   */
  public P2ppTCPConnection(P2ppCore core, int port) throws IOException {
    // Server side: no remote peer is known yet and no table key is used, so both are passed as
    // null and the server flag is set.
    super(core, null, true, null);
    logger.log( "Entering constructor of P2ppTCPConnection(core, port, timeout).", 5);
    serverSocketIO = new TCPServerSocketIO(P2ppTCPConnection.SCHEMA, port);

    logger.log("P2ppTCPConnection( ): Server socket connection was opened ["
    + serverSocketIO.getLocalAddress() + ":" + serverSocketIO.getLocalPort() + "], "
    + "size of connection table: " + core.getConnectionManager().getConnTableSize(), 5);

    logger.debug("Server socket connection was opened ["
    + serverSocketIO.getLocalAddress() + ":" + serverSocketIO.getLocalPort() + "]");
    // The acceptor starts only after serverSocketIO is assigned, since its thread calls accept()
    // on that field right away.
    startAcceptor();
    logger.log( "Exiting constructor of P2ppTCPConnection.", 5);
  } // end of constructor
  
  /**
   * Creates an outgoing connection to a remote peer and associates with the specified peerID
   * @param core the P2ppCore which this P2ppTCPConnection is associated with.
   * @param host the ip address to the destination/remote peer, this argument must be specified.
   * @param port the destination/remote port, this arguments must be specified.
   * @param remotePeerID the remote peer ID whom is bound to the remote port; a warning is logged
   *                     if it is null.
   * @param key the connection table key (usually IP address + port+ transport)
   * 
   */
  protected P2ppTCPConnection(P2ppCore core, String host, int port, PeerID remotePeerID, PeerID key) 
  throws IOException {
    // An outgoing connection is keyed in the connection table by the given key, not by
    // remotePeerID, so a null remotePeerID only triggers a warning.
    super(core, remotePeerID, false, key);
    logger.enter("P2ppTCPConnection.<init>(core, host, port, remotePeerID).");
    if (remotePeerID == null) {
      logger.log("Constructor of P2ppTCPConnection(core,host,port,remotePeerID): WARNING the remotePeerID "
        + "is NULL (it should not be)!", 2);
    }
    clientSocketIO = new TCPClientSocketIO(P2ppTCPConnection.SCHEMA, host, port);
    // The receiver starts only after clientSocketIO is set, because getSocketIO() returns the
    // server socket while the client field is still null.
    startReceiver();

     logger.log("Opened " + this + " ["+ clientSocketIO.getLocalAddress() + ":"
    + clientSocketIO.getLocalPort() + "]" + "<=>" + "[" + clientSocketIO.getRemoteAddress()
    + ":" + clientSocketIO.getRemotePort() + "], " + "size of connection table: "
        + core.getConnectionManager().getConnTableSize(), 5);

    // Gives other threads, such as the receiver just started, a chance to run before the
    // constructor returns.
    Thread.yield();
    logger.log( "Exiting constructor of P2ppTCPConnection.", 5);
  } // end of constructor

  /**
   * Creates a connection for an accepted incoming socket.
   */
  protected P2ppTCPConnection(P2ppCore core, TCPClientSocketIO csi, PeerID key) throws IOException {
    // An accepted socket's peer ID is unknown until a message arrives, so only the address-based
    // key is passed on.
    super(core, null, false, key);
    logger.log("Entering constructor of P2ppTCPConnection(P2ppCore, SocketIO, String).", 5);
    clientSocketIO = csi;
    startReceiver();
    logger.log("Accepted " + this + " connection [" + clientSocketIO.getLocalAddress()
    + ":" + clientSocketIO.getLocalPort() + "]" + "<=>" + "["
    + clientSocketIO.getRemoteAddress() + ":" + clientSocketIO.getRemotePort()
    + "], " + "size of connection table: " + core.getConnectionManager().getConnTableSize(), 5);
    logger.log("Exiting constructor of P2ppTCPConnection.", 5);
  } // end of constructor

  /**
   * prepares the message for sending using the specified remotePeer and then sends it.
   * 
   * @param msg the message to be sent. 
   * @param destination the destination peer. 
   */
  @Override
  public void send(P2ppMessage msg, Peer destination) throws IOException {
    logger.log("Entering P2ppTCPConnection.send( ).", 6);
    super.send(msg, destination);
    logger.log("Exiting P2ppTCPConnection.send( ).", 6);
  } // end of send

  /**
   * Starts the Acceptor thread, which takes incoming sockets from the
   * accept() method of the ServerSocketIO, creates a new client connection
   * for each and adds it to the connection table associated with
   * this core class. 
   */
  protected void startAcceptor() {
    // Repeated calls are no-ops, so at most one Acceptor thread exists for each connection object.
    if (acceptor == null) {
      receiverStopping = false;
      acceptor = new Acceptor();
      acceptor.start();
    }
  } // end of startAcceptor

  /**
   * The Acceptor inner class that listens for incoming connections
   * and adds them into the table with connections.
   */
  protected class Acceptor extends Thread {
    /**
     * Body of the Acceptor thread.
     */
    @Override
    public void run() {
      try {
        // The loop ends only when receiverStopping is set, or when accept() throws, which is
        // expected once the server socket is closed during shutdown.
        while (!receiverStopping) {
          TCPClientSocketIO soc = serverSocketIO.accept();
            logger.log( "Acceptor.run(): An incoming connection attempt.", 5);
          
          // A null socket skips only this attempt; the loop keeps accepting.
          if (soc == null) {
            logger.log( "Acceptor.run(): WARNING: SocketIO returned by accept() is "
                + "NULL, so the connection attempt will be ignored!", 2);
            continue;
          }
          
          // The flag is checked again after accept() because accept() blocks; a socket taken
          // during shutdown is not added to the table.
          if (receiverStopping) {
            logger.log( "Acceptor.run(): WARNING: receiverStopping is true, so stopping.", 2);
            return;
          }

          // The key is built from the remote address, port and "tcp", so a second connection from
          // the same endpoint gets the same key.
          try {
            PeerID key = ConnectionManager.createConnectionKey(soc.getRemoteAddress(), soc
            .getRemotePort(), getTransport());
            core.getConnectionManager().addToConnectionTable(key, new P2ppTCPConnection(core, soc, key));
          } catch (Exception ex) {
            logger.log("Acceptor.run( ): WARNING: the accepted connection could not be set up: "
                + ex.toString(), 2);
          }
        } // end of while(!receiverStopping)
      } catch (Exception e) { // if there is an exception
        // An exception while stopping is the normal way out of a blocked accept(), so it is logged
        // only at debug level.
        if (!receiverStopping) {
          logger.log("Acceptor.run( ): WARNING: an exception was caught: " + e.toString(), 2);
          e.printStackTrace();
        } else {
          logger.debug("Acceptor.run( ): Exiting Acceptor, Receiver stopping: " + e.getMessage());
        }
      }
    } // end of run
  } // end of class Acceptor

  @Override
  public SocketIO getSocketIO() {
    // The client socket is returned when set; a server (listening) connection has no client socket
    // and returns the server socket.
    if (clientSocketIO != null) {
      return clientSocketIO;
    } else {
      return serverSocketIO;
    }
  }

  @Override
  protected String getTransport(){
    return "tcp"; 
  }

} // end of class P2ppTCPConnection
