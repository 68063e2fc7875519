package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * The state where the received request is processed.
 */
public class ReceiveRequestState extends State 
{
  /**
   * Sets the state of the transaction to InReqWaitForResponse state. If the transport of the message is datagram, or the request is a BubbleStorm request, the method may return an ACK to the other end or mark the transaction as acknowledged.
   * @param msg The P2ppMessage to be processed.
   * @param thCon The transaction context.
   * @return Transaction state code.
   */
  @Override
  public int processMessage( P2ppMessage msg, TransactionContext thCon)
  {
    thCon.log( "P2ppThStateReceiveRequest( ): Entering method processMessage.", 6);
    
    // The state moves to waiting for a response before any ACK decision, so later messages go to
    // InReqWaitForResponseState.
    thCon.getTransaction().setState( 5);
    short method = msg.commonHeader.requestType();
    
    if( msg.getUseServerPort())
    {
      thCon.getTransaction().setFinished( true);
    }
    
    // This applies only to BubbleStorm requests or datagram transport. Methods not allowed in this
    // state, and method 17, are acknowledged right away; others are only marked acked.
    if( ( ( method == 26) || 
          thCon.getConfig().isUnreliableTransport()))
    {
      if( !P2ppUtils.isAlwaysLocallyServedRequestType( method, thCon.getConfig()))
      {
        //Send an ACK to the prev hop
        sendAck( msg, thCon);
      }
      else
      {
        if( method == 17)
        {
          //Send an ACK to the prev hop
          sendAck( msg, thCon);
        }
        else
        {
          thCon.getTransaction().setAcked( true);
        }
      }
    }
    thCon.log( "P2ppThStateReceiveRequest( ): Exiting method processMessage.", 6);
    return StateCodes.ACCEPTED;
  }
}
