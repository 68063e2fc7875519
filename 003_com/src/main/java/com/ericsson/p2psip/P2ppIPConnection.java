/*
 * Runs one IP connection to a remote peer of a P2PP overlay; subclasses supply the transport name
 * and the SocketIO, and this class does the receiving, sending, state tracking and closing.
 * Incoming bytes take this path: the Receiver thread reads from getSocketIO(),
 * processIncomingMsg(byte[]) parses them, setIDsWhenReceivingInitialMsg learns the remote peer-ID
 * and moves the state, and each non-CLOSE message is queued as a P2ppReceiveTask on the connection
 * manager. Outgoing messages pass through send(), which checks them, maps the destination,
 * encodes, sends and then records measurements in actionsOnMessageSent. close() marks the
 * connection CLOSED, unregisters it, stops the receiver and closes the socket; startCloseTimer
 * delays that close while the core still holds transactions for the remote peer. The fields state,
 * remotePeerID, timestamp and receiverStopping are shared between the receiver thread, timer
 * threads and callers that send.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.bagoftasks.P2ppReceiveTask;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.io.P2pSipIOException;
import com.ericsson.p2psip.io.SocketIO;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.NotP2ppMessageException;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.P2ppParser;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppth.P2ppTransaction;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.FlashPolicyChecker;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.MyDatagramSocket;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * Every socket operation below calls getSocketIO() again rather than keeping a reference, so a
 * subclass can swap the underlying socket.
 */
public abstract class P2ppIPConnection
{
  /**
   * A connection this side opened starts in WAIT_FOR_INITIAL_REQUEST and one accepted on the local
   * server starts ACTIVE; in CLOSED, incoming messages are dropped.
   */
  public static final int WAIT_FOR_INITIAL_REQUEST = 0;
  /**
   * Set only when a local server connection in a waiting state first receives a message that has
   * already crossed several hops.
   */
  public static final int STILL_WAITING_FOR_INITIAL_REQUEST = 1;
  public static final int ACTIVE = 2;
  public static final int CLOSED = 3;
  /**
   * Filled lazily by getLocalIPAddress and reused after that.
   */
  private String localIPAddress = null;
  protected P2ppCore core;
  /**
   * True for connections accepted on the local server port; it affects the initial state,
   * sendOnServerPort marking, previous-hop lookup and whether a received CLOSE closes the
   * connection.
   */
  protected boolean localServerConnection;
  /**
   * Loop condition of the Receiver; close() sets it before closing the socket so the resulting
   * IOException is logged as a normal stop.
   */
  protected boolean receiverStopping;
  private int state;
  private PeerID remotePeerID;
  protected P2pSipLogger logger;
  private PeerID key; // The connection key, can be changed
  /**
   * Incremented each time the delayed-close timer finds transactions still active, and by
   * incrementCloseAttempts.
   */
  int closeAttempts;
  private int timeouts;
  /**
   * MyTimer time of the last send or receive; -1 until the first one.
   */
  private long timestamp;
  /**
   * Non-null once startCloseTimer has run; this class does not clear it afterwards, so
   * isDelayedCloseOngoing and the warning in send only test that a timer was ever started.
   */
  private MyTimerTask closeTimer;
  FlashPolicyChecker flashPolicyChecker;

  /**
   * Null while no thread has been started; close() resets it so startReceiver can create a new
   * thread.
   */
  private Thread receiver;

  public P2ppIPConnection(P2ppCore core, PeerID remotePeerID, boolean localServerConnection,
      PeerID peerID)
  {
    this.logger = P2pSipLogger.getInstance("P2ppIPConn");
    this.core = core;
    this.remotePeerID = remotePeerID;
    this.localServerConnection = localServerConnection;
    // A null remote ID is allowed; setIDsWhenReceivingInitialMsg fills it from the first direct
    // message.
    if (remotePeerID == null)
    {
      logger.log("Constructor of P2ppIPConnection: remote peer ID is null.", 5);
    }
    this.key = peerID;

    // Server-side connections are ACTIVE at once, while client-side ones wait until the initial
    // exchange identifies the peer.
    if (localServerConnection == false)
    {
      state = WAIT_FOR_INITIAL_REQUEST;
    }
    else
    {
      state = ACTIVE;
    }
    this.closeTimer = null;
    this.closeAttempts = 0;
    this.timestamp = -1;
    this.flashPolicyChecker = new FlashPolicyChecker();
  }

  protected abstract String getTransport();

  public abstract SocketIO getSocketIO();

  /**
   * Looks up the core's client and server transaction tables by the remote peer-ID; true when
   * either holds a transaction, with the client table checked first.
   */
  public boolean hasActiveTransactions()
  {
    P2ppTransaction clientTrans = core.getClientTransactionTable().get(this.remotePeerID);
    P2ppTransaction serverTrans = core.getServerTransactionTable().get(this.remotePeerID);

    if (clientTrans != null)
    {
      logger.log("P2ppIPConnection.hasActiveTransactions(): An active "
          + P2ppUtils.getMessageName(clientTrans.getRequestType()) + " client transaction was found.",
          5);
      return true;
    }
    if (serverTrans != null)
    {
      logger.log("P2ppIPConnection.hasActiveTransactions(): An active "
          + P2ppUtils.getMessageName(serverTrans.getRequestType()) + " server transaction was found.",
          5);
      return true;
    }
    return false;
  }

  /**
   * Method that removes all P2ppTransactions where this connection is involved.
   */
  public void cancelActiveTransactions()
  {
    boolean processingActiveTransactions = true;

    if (remotePeerID == null)
    {
      logger.warning("P2ppIPConnection.cancelActiveTransactions( ): Remote Peer-ID is null!");
      return;
    }

    // Each loop ends only when get returns null, so it relies on close(7) removing the closed
    // transaction from its table.
    while (processingActiveTransactions)
    {
      P2ppTransaction clientTrans = core.getClientTransactionTable().get(remotePeerID);
      if (clientTrans == null)
      {
        processingActiveTransactions = false;
        continue;
      }
      clientTrans.close(7);
    }

    processingActiveTransactions = true;
    while (processingActiveTransactions)
    {
      P2ppTransaction serverTrans = core.getServerTransactionTable().get(remotePeerID);
      if (serverTrans == null)
      {
        processingActiveTransactions = false;
        continue;
      }
      serverTrans.close(7);
    }
  }

  /**
   * Begin a timer that is used to close this connection when T3 has expired.
   */
  public void startCloseTimer()
  {
    closeTimer = new MyTimerTask() { // NOSONAR
        @Override
        public void run()
        {
          try
          {
            SocketIO socketIO = getSocketIO();
            if( socketIO == null )
            {
              // The exception is caught just below, so a missing socket ends this timer run
              // without closing or rescheduling.
              throw new NullPointerException("P2ppIPConnection.startTimer( ): io is NULL!");
            }
            String remoteAddress = socketIO.getRemoteAddress() + ":"
                + socketIO.getRemotePort();
            String remotePeer = "null";
            
            if (logger.checkLevel() >= 5)
            {
              if (remotePeerID != null)
              {
                remotePeer = remotePeerID.toShortHexString();
              }
              logger.log( "P2ppIPConnection.startTimer( ): The 'delayed close' timer fired. Remote address: "
                              + remoteAddress + ", remote peer: " + remotePeer + ".",
                              5 );
            }
            
            if (hasActiveTransactions())
            {
              // restart the timer as there still are active transactions with this host
              startCloseTimer();
              logger.log(
                  "P2ppIPConnection.startTimer(): The connection still has active transactions using it, " +
                  "so closing will be delayed again.", 5);
              closeAttempts++;
            }
            else
            {
              // Locks this connection so the close does not interleave with a CLOSE handled under
              // the same lock in processIncomingMsg(P2ppMessage).
              synchronized(P2ppIPConnection.this)
              {
                // The core is not informed and no failure is recorded, but a CLOSE message is sent
                // to the peer on non-TCP transports.
                close(false, true, false, false);
              }
            }
          }
          catch(Exception e )
          {
            logger.log( "P2ppIPConnection.startTimer( ): WARNING: An exception was caught\n" + e.toString(),
                            2 );
            e.printStackTrace();
          }
        }
      };
    // Integer division, so the delay is truncated to whole milliseconds.
    int timerNotificationTime = core.getConfigData().getIntProperty("p2ppTimerT3") / 6;
    MyTimer timer = new MyTimer();
    timer.schedule(closeTimer, timerNotificationTime);
    logger.log("P2ppIPConnection.startTimer( ): The 'delayed close' timer ("
        + timerNotificationTime + "ms) was started.", 5);
  }

  /**
   * Opens a throwaway datagram socket only to read the address the host would use, then caches it;
   * the check is not synchronized, so two first callers may both create a socket.
   */
  public String getLocalIPAddress() throws IOException
  {
    if (this.localIPAddress == null)
    {
      // Do this only once, at that time when needed for the first time
      P2pSipLogger.getInstance()
          .log( "P2ppIPConnection.getLocalIPAddress(): Creating a datagram socket to figure out local IP address.", 
              5 );
      MyDatagramSocket socket = new MyDatagramSocket();
      localIPAddress = socket.getLocalAddress();
      socket.close();
    }
    return localIPAddress;
  }
  
  /**
   * Does nothing while a receiver thread reference exists, so repeated calls start at most one
   * thread per open period.
   */
  public void startReceiver()
  {
    if( this.receiver == null )
    {
      try
      {
        logger.debug("P2ppIPConnection.startReceiver( ): Starting to receive on port "
            + getSocketIO().getLocalPort());
      }
      catch (IOException e)
      {
        logger.error("P2ppIPConnection.startReceiver( ): An IOException was caught: "+e.toString());
        e.printStackTrace();
      }
      // Reset before the start so a connection closed earlier can receive again.
      this.receiverStopping = false;
      this.receiver = new Receiver();
      this.receiver.start();
    }
  }

  /**
   * Each loop pass blocks in receive(); errors from handling one datagram are caught inside the
   * loop, while an exception from receive() itself leaves the loop and goes to handleException.
   */
  private class Receiver extends Thread
  {
    public void run()
    {
      logger.log("Entering Receiver.run( ), connection key: " + key + ".",
          5);
      try
      {
        while (receiverStopping == false)
        {
          logger.log("Receiver.run( ): Starting next iteration of the receive loop.", 5);
          byte[] receivedData = null;

          SocketIO socketIO = getSocketIO();
          receivedData = socketIO.receive();

          try
          {
            processIncomingMsg(receivedData);
          }
          catch (NotP2ppMessageException e1)
          {
            String logStr = "P2ppIPConnection.Receiver.run(): The received message is not a P2PP message.";
            logger.debug(logStr);
            logger.logToConsole(logStr, 5);
            
            // Check if it is a Flash policy request and send a response if it is
            String policyRequest = new String(receivedData);
            if(flashPolicyChecker.isPolicyRequest(policyRequest))
            {
              // An IOException thrown here is not caught by the sibling catch below; it ends the
              // loop and goes to handleException.
              handleFlashPolicyRequest();
            }
          }
          catch (Exception e2)
          {
            logger.error("Receiver.run(): An exception was caught: " + e2.toString());
            e2.printStackTrace();
          }
          logger.log("Receiver.run( ): Finished this iteration of the receive loop.", 5);
        } // while receiverStopping == false
      }
      catch (Exception e)
      {
        handleException(e);
      }
      logger.log("Exiting Receiver.run( ), so this connection is no longer listened to! " +
           "(receiverStopping="+receiverStopping+")", 5);
    }
  }
  
  /**
   * Sends the checker's policy response as bytes to the socket's remote endpoint; the remote
   * address string is used only in the log.
   */
  void handleFlashPolicyRequest() throws IOException
  {
    String remoteIP = "null";
    SocketIO ioSocket = getSocketIO();
    IPEndpoint endpoint = ioSocket.getRemoteIPEndpoint();
    if(endpoint != null)
    {
      remoteIP = endpoint.toString();
    }

    String policyResponse = flashPolicyChecker.getPolicyResponse();
    String logStr = "P2ppIPConnection.Receiver.run(): The received message is a Flash policy request. " +
    		"Sending a response to " + remoteIP + ":\n" + policyResponse;
    logger.debug(logStr);
    logger.logToConsole(logStr, 5);
    ioSocket.send(policyResponse.getBytes(), ioSocket.getRemoteIPEndpoint());
  }
  
  /**
   * Callers here ignore the result; the method matters for its effect on remotePeerID and state.
   * Cases in order: a CLOSE or a CLOSED connection changes nothing; a missing sender ID throws;
   * ACTIVE only checks consistency; in a waiting state a TTL below 32 (for example 31) throws on a
   * client connection or moves a server connection to STILL_WAITING, and a TTL of 32 or more
   * records the sender as remote peer and makes the connection ACTIVE.
   */
  private PeerID setIDsWhenReceivingInitialMsg(P2ppMessage message)
  {
    if (message.requestType() == P2ppConstants.CLOSE)
    {
      return null;
    }
    PeerID sourcePeerID = ChordUtils.getSendersPeerID(message);
    if( sourcePeerID == null )
    {
      throw new NullPointerException("P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): sourcePeerID in the message is NULL!");
    }
    
    // The sender check runs before this, so even a message for a closed connection throws when it
    // has no sender ID.
    if (getState() == P2ppIPConnection.CLOSED)
    {
      return null;
    }
    if (getState() == P2ppIPConnection.ACTIVE) // state=2 means that peer IDs are known
    {
      if (remotePeerID == null && localServerConnection == false)
      {
        throw new RuntimeException(
            "P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): State is ACTIVE but remotePeerID is NULL! "
                + "Message: " + message.getRequestTypeAsStr() + " "
                + message.getRequestTypeAsStr());
      }
      return sourcePeerID;
    }

    int messageType = message.commonHeader.requestType();

    // The remaining hop count of the message
    int hopsTravelTotal = message.commonHeader.ttl();
    if( hopsTravelTotal < 32 )
    {
      String logStr =
          "P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): WARNING: An initial request was expected, " +
          "but a message that has traversed multiple hops was received: " +
          P2ppUtils.getMessageName(messageType) + " " +
          message.getReqOrRespString() + ", TTL: " + hopsTravelTotal + 
          ", state: " + getState() + ", local server conn: " + localServerConnection;
      if( localServerConnection == false )
      {
        logger.log(logStr, 2);
        throw new RuntimeException(logStr);
      }
      // else
      setState( P2ppIPConnection.STILL_WAITING_FOR_INITIAL_REQUEST );
      return sourcePeerID;
    }

    // When the remote ID was set earlier but the state is still waiting, only a warning is logged
    // and the state stays as it is.
    if( remotePeerID == null )
    {
      remotePeerID = sourcePeerID;
      if (logger.checkLevel() >= 5)
      {
        logger.log( "P2ppIPConnection.setIDsWhenReceivingInitialMsg( ): remotePeerID was set to: "
                        + remotePeerID.toString(2), 5 );
      }
      setState( P2ppIPConnection.ACTIVE );
    }
    else
    {
      logger.log(
          "P2ppIPConnection.setIDsWhenSendingInitialRequest( ): WARNING: remotePeerID is "
              + "non-NULL although state is not ACTIVE.", 2);
    }
    return sourcePeerID;
  }
  
  /**
   * Gives "n/a" while the remote peer is unknown, for log lines.
   */
  private String getRemotePeerAsStr()
  {
    String remotePeer = "n/a";
    if (remotePeerID != null)
    {
      remotePeer = remotePeerID.toShortHexString();
    }
    return remotePeer;
  }

  /**
   * Method for processing incoming messages. This method could be providing other locations with received
   * messages but it is used internally by the Receiver thread as well. 
   * 
   * @param message A P2PP message that has been received and parsed.
   */
  public void processIncomingMsg( P2ppMessage message ) throws Exception
  {
    SocketIO socketIO = getSocketIO();
    
    // Fetch the timestamp when the message was first received
    this.timestamp = MyTimer.getTime();
    long receptionTime = timestamp;

    if (localServerConnection == true)
    {
      // Mark the messages going back to be sent on the server port
      message.setSendOnServerPort( true );
    }
    
    if (logger.checkLevel() >= 5)
    {
      logger.debug("Receiver.run( ): Received a parsed message. "
              + message.getRequestTypeAsStr() + " " + message.getReqOrRespString() + " (" + 
              message.getCommonHeader().transactionId() + ")");
    }

    // Runs before the CLOSED check; in CLOSED it returns without effect, but its exceptions still
    // reach the caller.
    setIDsWhenReceivingInitialMsg( message );
    
    message.setTimestamp( receptionTime );
    
    IPEndpoint receivedFrom = new IPEndpoint(socketIO.getRemoteAddress(), socketIO.getRemotePort(),
        getTransport());
    if (receivedFrom.getIpAddress() == null)
    {
      logger.warning("P2ppIPConnection.processIncomingMsg( ): WARNING: source IP address of "
                      + "the received message is NULL!");
    }
    // A single parsed message is logged as "1 out of 1".
    logIncomingMsg(socketIO, message, 1, 1);

    PeerID previousHopsID = getPreviousHopsID(message);

    if( this.state == P2ppIPConnection.CLOSED )
    {
      logger.warning("P2ppIPConnection.processIncomingMsg( ): State is CLOSED, so ignoring a received "
                  + message.getRequestTypeAsStr() + " " + message.getReqOrRespString());
      return;
    }

    // A CLOSE on a client connection cancels its transactions and closes with the core informed
    // but no CLOSE sent back; on a server connection it is dropped.
    if (message.requestType() == P2ppConstants.CLOSE)
    {
      // The remote side closes the connection
      if (isLocalServerConnection() == false)
      {
        synchronized (this)
        {
          cancelActiveTransactions();
          close(true, false, false, false);
        }
      }
      return;
    }

    P2ppReceiveTask receiveTask = new P2ppReceiveTask(message, receivedFrom, previousHopsID, this);
    this.core.processTask(receiveTask);

  } // processIncomingMsg( P2ppMessage )

  /**
   * Process incoming messages.
   * 
   * @param receivedData Received data
   */
  public void processIncomingMsg( byte[] receivedData ) throws Exception
  {
    SocketIO socketIO = getSocketIO();
    
    // Fetch the timestamp when the message was first received
    this.timestamp = MyTimer.getTime();
    long receptionTime = timestamp;

    logger.debug("Receiver.run( ): Received " + receivedData.length + " bytes.");
    // The parser needs the overlay's hash length to size the IDs it decodes.
    P2ppParser parser = new P2ppParser( this.core.getOverlayData().getHashAlgorithmLength() );
    Vector decodedMessages = new Vector();
    // The loop uses the count the parser returns, not the vector's size.
    int numberOfMsgs = parser.parse( receivedData, decodedMessages, getTransport() );
    
    for( int i = 0; i < numberOfMsgs; i++ )
    {
      P2ppMessage message = (P2ppMessage)decodedMessages.elementAt(i);
      // An earlier message in the same datagram can already have made the connection ACTIVE, which
      // changes how later ones are checked.
      setIDsWhenReceivingInitialMsg(message);
      
      message.setTimestamp(receptionTime);
      
      if (localServerConnection == true)
      {
        // Mark the messages going back to be sent on the server port
        message.setSendOnServerPort( true );
      }
      
      IPEndpoint receivedFrom = new IPEndpoint(socketIO.getRemoteAddress(), socketIO.getRemotePort(),
          getTransport());
      if (receivedFrom.getIpAddress() == null)
      {
        logger.warning("P2ppIPConnection.receiver.run( ): WARNING: source IP address of "
                        + "the received message is NULL!");
      }
      logIncomingMsg(socketIO, message, i, numberOfMsgs);
      if( this.state == P2ppIPConnection.CLOSED )
      {
        logger.warning("P2ppIPConnection.processIncomingMsg( ): State is CLOSED, so ignoring a received "
                    + message.getRequestTypeAsStr() + " " + message.getReqOrRespString());
        return;
      }

      if (message.requestType() == P2ppConstants.CLOSE)
      {
        // The remote side closes the connection
        if (isLocalServerConnection() == false)
        {
          cancelActiveTransactions();
          close(true, false, false, false);          
        }
        // Runs on server connections too; the first PeerInfo of a CLOSE is reported to the
        // self-tuner as a failed node, which is what sendCloseMessage attaches when leaving.
        if( message.peerInfos != null && ! message.peerInfos.isEmpty() )
        {
          PeerInfo failedSuccessor = (PeerInfo)message.peerInfos.firstElement();
          PeerID nodeID = failedSuccessor.getPeerIDObject();
          this.core.getDHT().getData().getSelfTuner().addFailure(nodeID);
        }
        return;
      }

      PeerID previousHopsID = getPreviousHopsID(message);

	  P2ppReceiveTask receiveTask =
		  new P2ppReceiveTask( message, receivedFrom, previousHopsID, this );
	
	  // Queued for the connection manager rather than processed on this receiver thread.
	  this.core.getConnectionManager().addToIncomingMessageQueue( receiveTask );
    }
  }
  
  /**
   * Logs nothing below level 4; i and numberOfMsgs show the message's position, starting from 0 in
   * the byte[] path. At level 5 the full message and a console copy are written, at level 4 a
   * short form with the transaction ID.
   */
  private void logIncomingMsg( SocketIO socketIO, P2ppMessage message, int i, int numberOfMsgs ) 
                                                                              throws Exception
  {
    if (logger.checkLevel() >= 4)
    {
      StringBuffer buffer = new StringBuffer("\n");
      buffer.append(logger.getTimestamp());
      buffer.append(" Receiver.run( ): A " + message.toShortString() );
      buffer.append(" ("+i+" out of "+numberOfMsgs+")");
      buffer.append(" was received: [");
      buffer.append(socketIO.getLocalAddress()).append(":").append(socketIO.getLocalPort()).append(
          "]");
      buffer.append("<--");
      buffer.append(this);
      buffer.append("--[");
      buffer.append(socketIO.getRemoteAddress()).append(":");
      buffer.append(socketIO.getRemotePort()).append("]");
      buffer.append(", remote Peer-ID: ").append(getRemotePeerAsStr());
      logger.logWithoutTimestamp(buffer.toString(), 4);
      if (logger.checkLevel() >= 5)
      {
        // Print the message to another line
        logger.logWithoutTimestamp(message.toString(), 5);
        logger.logToConsole(buffer.toString(), 5);
      }
      else
      {
        logger.logWithoutTimestamp(message.toShortString() + ", "
            + "trans-ID: " + message.getCommonHeader().transactionId() + "\n", 4);
      }
    }
  }

  /**
   * Defaults to the known remote peer-ID and otherwise takes the sender ID from the message. For
   * example, with the remote ID unknown and TTL 32 the message came from a direct neighbour, so
   * its sender is the previous hop. The two BUBBLE_STORM branches have no null check, so they
   * replace even a known remote ID when the earlier branches did not match.
   */
  private PeerID getPreviousHopsID( P2ppMessage message )
  {
    PeerID previousHopsID = remotePeerID;
    
    if (previousHopsID == null && 
        localServerConnection == true && 
        message.isRequest() == true && 
        P2ppUtils.isAlwaysLocallyServedRequestType( message.getCommonHeader().requestType(),
            this.core.getConfigData() ))
    {
      previousHopsID = ChordUtils.getSendersPeerID(message);
    }
    else if (previousHopsID == null &&
             message.getCommonHeader().ttl() == 32)
    {
 	  // The message has not traversed hops in the network, so it is
  	  // sent by a one-hop neighbor
      previousHopsID = ChordUtils.getSendersPeerID(message);
    }
    else if( this.core.getConfigData().getBooleanProperty("bootstrapMode") == true &&
 	         localServerConnection == true && 
 	         message.requestType() == P2ppConstants.BUBBLE_STORM )
    {
        	previousHopsID = ChordUtils.getSendersPeerID(message);
    }
    else if( localServerConnection == true &&
 	         (message.requestType() == P2ppConstants.BUBBLE_STORM) &&
 	         message.getCommonHeader().ttl() == this.core.getConfigData().getIntProperty("bubbleStormWeight"))
    {
      previousHopsID = ChordUtils.getSendersPeerID(message);
    }    
        

    return previousHopsID;
  }
  
  /**
   * The InterruptedIOException test must precede the IOException test because it is a subclass;
   * swapping them would count timeouts under the general I/O counter. Failures close with the core
   * informed and marked as failure, without a CLOSE message, under the core's lock.
   */
  void handleException( Exception ex )
  {
    if (ex instanceof P2pSipIOException)
    {
 	 SocketIO socketIO = getSocketIO();
 	 try
 	 {
	  String logStr = "Receiver.run( ): A P2pSipIOException was caught: " + ex.toString() +
	    ", local addr: " + socketIO.getLocalAddress() + ":" + socketIO.getLocalPort() + 
	    ", remote addr: " + socketIO.getRemoteAddress() + ":" + socketIO.getRemotePort() +
	    ", remote peer-ID: " + getRemotePeerAsStr();
	  logger.error(logStr);
	  logger.logToConsole(logStr, 3, "IPConn");
 	 }
 	 catch( IOException e2 ) {}
 	  synchronized (core.getLock())
 	  {
 		 try
 		 {
        close(true, false, true, false);
 		 }
 		 catch( IOException e ) {ex.printStackTrace();}
 	  }
    }
    else if (ex instanceof InterruptedIOException)
    {
      logger.log("Receiver.run( ), an InterruptedIOException was caught, remote Peer-ID: "
                      + getRemotePeerAsStr() + ":\n" + ex.toString(), 2);
      core.getMeasurementData().incrementCounter(36);
      try
      {
        synchronized (core.getLock())
        {
          close( true, false, true, false );
        }
      }
      catch (Exception ex2)
      {
        logger.log("Receiver.run( ), an exception was caught while closing the " +
        		"connection:\n" + ex2.toString(), 2);
      }
    }
    else if (ex instanceof IOException)
    {
      // While stopping, an IOException is expected, because close() closes the socket under the
      // blocked receive.
      if (receiverStopping == false)
      {
        logger.log("Receiver.run( ), an IOException was caught, remote peer-ID: "
                        + getRemotePeerAsStr() + "\n" + ex.toString(), 2);
        core.getMeasurementData().incrementCounter(27);
        try
        {
          synchronized (core.getLock())
          {
            close( true, false, true, false );
          }
        }
        catch (Exception ex2)
        {
          logger.log("Receiver.run( ), an exception was caught while closing the "
                          + "connection:\n" + ex2.toString(), 2);
        }
      }
      else
      {
        logger.debug("P2ppIPConnection.Receiver is stopping: " + ex.getMessage() );
      }
    }
    else
    {
      logger.log("Receiver.run( ), WARNING: an Exception was caught, remote peer-ID: "
                      + getRemotePeerAsStr() + ": " + ex.toString(), 2);
      ex.printStackTrace();
      core.getMeasurementData().incrementCounter(35);
    }
  }
  
  /**
   * Throws NullPointerException with a logged message when the message, the destination or its
   * endpoint is null; the messages name send() because that is where it is called.
   */
  protected void checkMessage( P2ppMessage message, Peer destination )
  {
    logger.enter("P2ppIPConnection.checkMessage( )");
    if( message == null )
    {
      String msg = "P2ppIPConnection.send( ): ERROR: Message is NULL!";
      logger.error(msg);
      throw new NullPointerException(msg);
    }

    if( destination == null )
    {
      String msg = "P2ppIPConnection.send( ): ERROR: destination is NULL!";
      logger.error(msg);
      throw new NullPointerException(msg);
    }

    if (destination.getIpEndpoint() == null)
    {
      String msg = "P2ppIPConnection.send( ): ERROR: destination.getIpEndpoint() is NULL!";
      logger.error(msg);
      throw new NullPointerException(msg);
    }
    logger.exit("P2ppIPConnection.checkMessage( )");
  }
  
  /**
   * With useHIP, the peer-ID's HIT string replaces the IP address while the port and transport
   * from the destination endpoint are kept.
   */
  protected IPEndpoint determineDestinationIP( Peer destination )
  {
    IPEndpoint destIP = null;
    if (this.core.getConfigData().getBooleanProperty("useHIP"))
    {
      Hit hit = destination.getPeerID().peerIDToHit();
      // The HIT is placed into the IP field but it is not an IP
      // address!
      IPEndpoint temp = destination.getIpEndpoint();
      destIP = new IPEndpoint(hit.toString(), temp.getPort(), temp.getTransport());
      logger.debug("P2ppIPConnection.send( ): Sending to a HIT: " + hit.toString() + ", port: "
                      + temp.getPort() + " (" + temp.getTransport() + ")");
    }
    else
    {
      destIP = destination.getIpEndpoint();
    }
    return destIP;
  }

  protected void actionsOnMessageSent(SocketIO socketIO, IPEndpoint destIP, 
      P2ppMessage message, int len ) throws IOException
  {
    String remoteAddress = socketIO.getRemoteAddress();
    int remotePort = socketIO.getRemotePort();
    
    // A successful send marks the connection ACTIVE, even one that was still waiting for its
    // initial request, once the remote peer-ID is known. A connection opened to a peer whose ID is
    // not known yet (the bootstrap peer) learns it from the first message it receives.
    if (this.state != P2ppIPConnection.ACTIVE && this.remotePeerID != null)
    {
      this.state = P2ppIPConnection.ACTIVE;
    }

    if( remoteAddress == null )
    {
      // Fall back to the destination endpoint when the socket has no remote address
      remoteAddress = destIP.getIpAddress();
      remotePort = destIP.getPort();
    }
    if (logger.checkLevel() >= 5)
    {
      String remotePeer = "NULL";
      if (remotePeerID != null)
      {
        remotePeer = remotePeerID.toShortHexString();
      }
      
      String logStr = "P2ppIPConnection.send( ): A message was sent ("
            + len + " bytes): " + logger.getTimestamp()
            + " [" + socketIO.getLocalAddress() + ":"
            + socketIO.getLocalPort() + "]--"
            + toString() + "-->[" + remoteAddress + ":"
            + remotePort + "], remote peer-ID: "
            + remotePeer + "\n";
      logger.info( logStr );
      if (logger.checkLevel() >= 5)
      {
        // Print the message to another line
        logger.logWithoutTimestamp(message.toString(), 5);
      }
      else
      {
        logger.info( message.toShortString() + ", "
            + "trans-ID: " + message.getCommonHeader().transactionId() + "\n");
      }
    }
    // Requests are counted with their type and response code, responses with their type only; len
    // is the encoded length in bytes.
    if (message.isRequest())
    {
      core.getMeasurementData().incrementRequestsSent(len,
                                                      message.getCommonHeader().requestType(),
                                                      message.responseCode());
    }
    else
    {
      core.getMeasurementData().incrementResponsesSent(len,
                                                      message.getCommonHeader().requestType());
    }
  } // actionsOnMessageSent

  /**
   * A CLOSED state or an ongoing delayed close only produces log output; the message is still
   * sent. The timestamp is set before sending, so a send that throws still updates it, but it
   * skips actionsOnMessageSent, leaving the state and counters unchanged.
   */
  protected void send( P2ppMessage message, Peer destination ) throws IOException
  {
    logger.enter("P2ppIPConnection.send( )");
    
    if( this.state == P2ppIPConnection.CLOSED )
    {
      String msg = "P2ppIPConnection.send( ): Peer <"
                     + this.core.getDHT().getData().getLocalPeerData().toHexString()
                     + "> is trying to send on a " 
                     + "closed connection to a peer ";
      logger.logToConsole(msg, 2, "IPConn" );
    }
    if (closeTimer != null && logger.checkLevel() >= 2)
    {
      StringBuilder buffer = new StringBuilder("P2ppIPConnection.send( ) ");
      buffer.append("<").append(core.getDHT().getData().getLocalPeerData().toHexString());
      buffer.append("> is trying to send although delayed close is ongoing: ");
      buffer.append(destination.toHexString());
      buffer.append(", message: ").append(message.getRequestTypeAsStr()).append(" "); 
      buffer.append(message.getReqOrRespString());
      logger.log(buffer.toString(), 2);
    }

    checkMessage( message, destination );
    IPEndpoint destIP = determineDestinationIP( destination );
    byte[] msg = message.encode();
    SocketIO socketIO = getSocketIO();
    this.timestamp = MyTimer.getTime();
    socketIO.send(msg, destIP);
    actionsOnMessageSent( socketIO, destIP, message, msg.length );
    logger.exit("P2ppIPConnection.send( )");
  }

  /**
   * Sends nothing when the remote peer-ID or remote endpoint is unknown. When leaving, the local
   * peer's own ID is attached as a PeerInfo for the receiver to report. Exceptions are logged and
   * swallowed so the close goes on; the stack trace is printed only outside simulation.
   */
  private void sendCloseMessage(boolean isLeaving)
  {
    if (remotePeerID == null)
    {
      return;
    }
    SocketIO socketIO = getSocketIO();
    IPEndpoint ipEndpoint = socketIO.getRemoteIPEndpoint();
    if (ipEndpoint == null)
    {
      return;
    }
    try
    {
      P2ppMessage close = new P2ppMessage(0, true, P2ppConstants.CLOSE);
      if (isLeaving)
      {
        Peer me = core.getDHT().getData().getLocalPeerData();
        int nodeIDByteLength = me.getPeerID().getLength();
        PeerInfo info = new PeerInfo(0, nodeIDByteLength, me.getPeerID().getId().getBytes(),
                                     (short) nodeIDByteLength);
        close.peerInfos.addElement(info);
      }
      Peer recipient = new Peer(remotePeerID, ipEndpoint);
      send(close, recipient);
    }
    catch (Exception e)
    {
      logger.error("P2ppIPConnection.sendCloseMessage( ): An exception was caught: "+e.toString());
      if (this.core.getConfigData().isSimulation() == false)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * The CLOSE message is sent only on transports other than TCP (compared without case) and before
   * the state becomes CLOSED, so send() does not log it as use of a closed connection.
   */
  protected void close( boolean informCore, boolean sendCloseMessage, boolean isFailure, 
                        boolean isLeaving ) throws IOException
  {
    if( sendCloseMessage == true && 
        this.getTransport().equalsIgnoreCase("tcp") == false )
    {
      sendCloseMessage(isLeaving);
    }
    
    this.state = P2ppIPConnection.CLOSED;
    if( informCore == true )
    {
      // remotePeerID may still be null here if the peer never identified itself.
      this.core.connectionClosed( this.remotePeerID, isFailure );
    }
    this.core.getConnectionManager().unregisterConnection( this );
    // Must be set before the socket is closed so the receiver treats the resulting IOException as
    // a stop, not a failure.
    receiverStopping = true;
    receiver = null; // Generate a new object if used again
    this.getSocketIO().close(); // NOTE: This might interrupt the receiver
    if (logger.checkLevel() >= 5)
    {
      StringBuffer buffer = new StringBuffer("Closed ");
      buffer.append( this ).append(", remote Peer-ID: ");
      buffer.append(getRemotePeerAsStr());
      buffer.append(", connection key: ").append(key);
      logger.log(buffer.toString(), 5);
    }
  }
  
  public boolean isLocalServerConnection()
  {
    return this.localServerConnection;
  }

  public int getState()
  {
    return this.state;
  }

  /**
   * No range check; values outside the four constants show as "unknown" in getStateAsString.
   */
  public void setState( int state )
  {
    this.state = state;
  }
  
  public String getStateAsString()
  {
    String stateStr = null;
    switch( this.state )
    { 
      case WAIT_FOR_INITIAL_REQUEST:
        stateStr = "waitForInitialReq";
        break;
      case STILL_WAITING_FOR_INITIAL_REQUEST:
        stateStr = "stillWaitingForInitialReq";
        break;
      case ACTIVE:
        stateStr = "active";
        break;
      case CLOSED:
        stateStr = "closed";
        break;
      default:
        stateStr = "unknown";
    }
    return stateStr;
  }
  
  public PeerID getRemotePeerID()
  {
    return this.remotePeerID;
  }
  
  public void setRemotePeerID( PeerID remotePeerID )
  {
    this.remotePeerID = remotePeerID;
  }
  
  public P2ppCore getCore()
  {
    return this.core;
  }
  
  public int getTimeouts()
  {
    return this.timeouts;
  }
  
  /**
   * Returns the count after incrementing, so the first timeout returns 1.
   */
  public int incrementTimeouts()
  {
    timeouts++;
    return timeouts;
  }
  
  public void clearTimeouts()
  {
    timeouts = 0;
  }

  public PeerID getKey()
  {
    return this.key;
  }
  
  public void setKey( PeerID key )
  {
    this.key = key;
  }
  
  /**
   * True once any delayed close has been started, since closeTimer is not cleared here.
   */
  public boolean isDelayedCloseOngoing()
  {
    if (closeTimer == null)
    {
      return false;
    }
    return true;
  }
  
  public void incrementCloseAttempts()
  {
    closeAttempts++;
  }

  /**
   * Overwrites the time that send and processIncomingMsg record automatically.
   */
  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }
  
  public long getTimestamp()
  {
    return this.timestamp;
  }

  
}
