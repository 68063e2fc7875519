/*
 * Handles state code 4, entered after SendRequestState has sent a request, while the transaction
 * waits for the next hop's response or ACK. A response or response ACK stops T1 and T2 and ends
 * the transaction, with an ACK sent back on datagram transport; a response ACK also clears
 * connection timeouts. A plain ACK moves the transaction to state 6, OutReqWaitForRespState, with
 * T3 running for the real response. Other requests are only logged.
 */
package com.ericsson.p2psip.statemachine;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.util.ConfigData;

/**
 * The state where the request is sent and the transaction is waiting the reception of a response.
 */
public class TransReqState extends State 
{
  @Override
  public int processMessage( P2ppMessage msg, 
                              TransactionContext thCon)
  {     
    P2pSipLogger log = thCon.getLogger();
    if( msg.isResponse())
    {
      receiveRespOrRespAck( msg, thCon);
    }
    else if( msg.isResponseAck())
    {
      log.debug( "P2ppThStateTransReq.processMessage( ): A ResponseACK was received.");
      receiveRespOrRespAck( msg, thCon);
      // clearTimeouts throws NullPointerException if the transaction has no remote peer.
      clearTimeouts( thCon);
    }
    else if( msg.commonHeader.getRequestType() == P2ppConstants.ACK)
    {
      thCon.getLogger().debug( "P2ppThStateTransReq.processMessage( ): An ACK was received! " 
                               + "Stopping timers T1 and T2. Starting timer T3.");
      thCon.getTransaction().cancelTimerT1();
      thCon.getTransaction().cancelTimerT2();
      // Once the hop has acknowledged, T3 bounds the wait for the actual response.
      thCon.getTransaction().startTimerT3();
      thCon.getTransaction().setState( 6);
      clearTimeouts( thCon);
    }
    else
    {
      thCon.log( "P2ppThStateTransReq.processMessage( ): WARNING: " 
                 + "A request was received although expecting only responses.", 2);
    }
    return StateCodes.ACCEPTED;
  }
    
  
  private void receiveRespOrRespAck( P2ppMessage msg, TransactionContext thCon)
  {
    thCon.log( "Entering P2ppThStateTransReq.receiveRespOrRespAck( ).", 5);
    //Cancel the timers T1 and T2
    thCon.getTransaction().cancelTimerT1();
    thCon.getTransaction().cancelTimerT2();
    
    // The transaction is marked ended before any ACK is sent.
    thCon.getTransaction().setState(StateCodes.ACCEPTED);
        
    ConfigData configData = thCon.getConfig();
    if( configData.isUnreliableTransport())
    {
      // Bootstrap responses under broadcastBPDiscovery are never acknowledged;
      // InReqWaitForResponseState ends such transactions without waiting for an ACK.
      if( !( ( configData.getBooleanProperty("broadcastBPDiscovery")) && ( msg.requestType() == P2ppConstants.BOOTSTRAP)))
      {
        sendAck( msg, thCon);
      }
    }
    thCon.log( "Exiting P2ppThStateTransReq.receiveRespOrRespAck( ).", 5);
  } 
}
