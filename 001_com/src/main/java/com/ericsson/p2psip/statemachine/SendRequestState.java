package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * The state machine where the request messages are handled when they are sent first time.
 */
public class SendRequestState extends State 
{   
  /**
   * The method sends the request to the other peers and starts the timers according to the transport in use. With connection-based transport timer T3 or T3B is started, and for a BubbleStorm request also timer T1.
   * @param msg The P2ppMessage to be processed.
   * @param thCon The transaction context.
   * @return Transaction state code.
   */
  @Override
  public int processMessage( P2ppMessage msg, TransactionContext thCon)
  {
    thCon.log( "P2ppThStateSendRequest( ): Entering method processMessage.", 6);
    
    // Only a result of 1 counts as success. On failure the state stays at 2, so a later apply call
    // tries sending again.
    int sendResult = thCon.getTransaction().placeOutgoingMessage( msg);
    
    //If sending the request succeeded
    if( sendResult == 1)
    {
      //If the transport is connection-based
      if( thCon.getTransaction().getRemoteAddress().getTransport().equalsIgnoreCase("tcp"))
      {
        //Start timers and store the request
        finishSend( msg, thCon);
      }
      else //If datagram-based transport
      {
        //Start timers T1 and T2
        thCon.getTransaction().startTimerT1( thCon.getConfig().getIntProperty("p2ppTimerT0"));
        thCon.getTransaction().startTimerT2( thCon.getConfig().getIntProperty("p2ppTimerT2"));
        //Save a reference to the request in case it needs to be resent.
        thCon.getTransaction().setRequest( msg);
      }
      thCon.getTransaction().setState( 4);
    }
    else
    {
      thCon.log( "P2ppThStateSendRequest.processMessage( ): WARNING: Sending of the " +
                 P2ppUtils.getMessageName( msg.commonHeader.requestType()) + " request failed.", 2);
    }
    thCon.log( "P2ppThStateSendRequest( ): Exiting method processMessage.", 6);    
    return sendResult;
  }
    
  
  /**
   * Starts T3B when configured and the method is allowed in this state, otherwise T3. BubbleStorm
   * also gets T1, since its branches answer separately.
   */
  public void finishSend( P2ppMessage msg, TransactionContext thCon)
  {
    short method = msg.commonHeader.requestType();
        
    //If timer T3B should be used and the method allows it, start timer T3B
    if( thCon.getConfig().getBooleanProperty("useTimerT3_B") && P2ppUtils.isAlwaysLocallyServedRequestType( method, thCon.getConfig()))
    {
      thCon.getTransaction().startTimerT3B();
    }
    //Else start timer T3.
    else
    {
      thCon.getTransaction().startTimerT3();
    }
    //If BubbleStorm, start timer T1
    if( msg.commonHeader.requestType() == P2ppConstants.BUBBLE_STORM)
    {
      thCon.getTransaction().startTimerT1( thCon.getConfig().getIntProperty("p2ppTimerT0"));
    }
    //Save a reference to the request
    thCon.getTransaction().setRequest( msg);
  }
}
