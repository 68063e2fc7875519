/*
 * Handles state code 6, in which the next hop has acknowledged an outgoing request and its answer
 * is still due. A response or response ACK ends the transaction, cancels timers T1, T2 and T3, and
 * is acknowledged on datagram transport. Any other message is only logged and leaves the state
 * unchanged.
 */
package com.ericsson.p2psip.statemachine;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

public class OutReqWaitForRespState extends State 
{   
  @Override
  public int processMessage( P2ppMessage msg, 
                             TransactionContext thCon)
  {
    thCon.log( "Entering P2ppThStateOutReqWaitForResp.receiveResponse( ).", 5);

    // Every path returns ACCEPTED, so stray messages are simply dropped.
    if( !( msg.isResponse()) && !(msg.isResponseAck()))
    {
      if( msg.commonHeader.getRequestType() == P2ppConstants.ACK)
      {
        thCon.getLogger().warning( "P2ppThStateOutReqWaitForResp.processMessage( ): An ACK was received although waiting for a response.");
      }
      else
      {
        thCon.log( "P2ppThStateOutReqWaitForResp.processMessage( ): WARNING: " 
                  + "A request was received although expecting only responses.", 2);
      }
    }
    else
    {
      thCon.getTransaction().setState(StateCodes.ACCEPTED);
      
      //Cancel timeouts
      thCon.getTransaction().cancelTimerT1();
      thCon.getTransaction().cancelTimerT2();
      thCon.getTransaction().cancelTimerT3();
      
      if( thCon.getConfig().isUnreliableTransport())
      { 
        //Send ACK
        sendAck( msg, thCon);
      }
    }        
    thCon.getLogger().exit( "P2ppThStateTransMsg.processMessage( )");
    return StateCodes.ACCEPTED;
  }
}
