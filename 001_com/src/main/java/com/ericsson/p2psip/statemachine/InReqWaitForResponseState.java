/*
 * Handles messages for an incoming request that has been passed on and now waits for its answer
 * (state code 5). A request arriving here is only acknowledged, while a response is forwarded back
 * through the transaction with placeOutgoingMessage. BubbleStorm responses from several branches
 * are gathered in the transaction's slot array. A success is forwarded when no earlier branch
 * succeeded, and an error only when it comes from the final branch. On datagram transport the
 * forwarded response is stored, timers T1 and T2 start, and the transaction moves to state 7 to
 * wait for its ACK; otherwise the transaction ends.
 */
package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;

/**
 * The state where the transaction expects a response to the received request.
 */
public class InReqWaitForResponseState extends State 
{   
  /**
   * Processes a response to the received request and forwards it.
   * A request received in this state is only acknowledged.
   * @param msg The P2ppMessage to be processed.
   * @param thCon The transaction context.
   * @return Transaction state code.
   */
  @Override
  public int processMessage( P2ppMessage msg, 
                             TransactionContext thCon)
  {
    Transaction trans = thCon.getTransaction();
    // A request in this state is not processed again: it gets an ACK only while isAcked is false,
    // and is then dropped with ACCEPTED.
    if( msg.isRequest())
    {
      thCon.getLogger().warning( "P2ppThStateInReqWaitForResponse.processMessage( ): ERROR: " 
                                + "Received a request in state 'wait for response' Request: " 
                                + msg.getRequestTypeAsStr());
          
      if( !trans.isAcked())
      {
        sendAck( msg, thCon);
      }

      return StateCodes.ACCEPTED;
    }
    // ReceiveRequestState marks the transaction finished when the request used the server port, so
    // the response goes out on the server port too.
    if( trans.isFinished())
    {
      msg.setSendOnServerPort( true);
    }
        
    //If it is a BubbleStorm request
    if( msg.commonHeader.requestType() == P2ppConstants.BUBBLE_STORM)
    {
      return handleBubbleStorm( msg, thCon);
    }
            
    ConfigData configData = thCon.getConfig();
    //If datagram transport
    if( configData.isUnreliableTransport())
    {  
      if( trans.isAcked() )
      {  
        msg.commonHeader.setTBits(3);
      }
      // For a bootstrap response with broadcastBPDiscovery on, no ACK is awaited and the
      // transaction ends at once; TransReqState sends no ACK for such responses.
      if( msg.requestType() == P2ppConstants.BOOTSTRAP && 
          configData.getBooleanProperty("broadcastBPDiscovery"))
      {
        thCon.getTransaction().setState(StateCodes.ACCEPTED);
      }
      else
      {
        Transaction respTrans = thCon.getTransaction();
        //Save the response message attached to the transaction.
        respTrans.setRequest( msg);
              
        // The response is kept so it can be sent again, and T1 is started with the p2ppTimerT0
        // setting; state 7 maps to TransRespState in StateTable, which waits for the ACK.
        respTrans.startTimerT1( thCon.getConfig().getIntProperty("p2ppTimerT0"));
        respTrans.startTimerT2( thCon.getConfig().getIntProperty("p2ppTimerT2"));
        respTrans.setState( 7);
      }
    }
    else //If connection transport
    {   
      thCon.getTransaction().setState( StateCodes.ACCEPTED);
    }
    // Returns the send result rather than ACCEPTED, so a failed forward reaches the caller of
    // StateMachine.apply.
    return trans.placeOutgoingMessage( msg);
  }
  
    
  /**
   * Gathers one response per BubbleStorm branch; the pending count and the split factor decide
   * whether more branches are still outstanding.
   */
  private int handleBubbleStorm( P2ppMessage msg, 
                                 TransactionContext thCon)
  {   
    P2pSipLogger log = thCon.getLogger();
    Transaction trans = thCon.getTransaction();
    int splitFactor = thCon.getConfig().getIntProperty("bubbleStormSplitFactor");
    // nPending is the one-based slot for this response: the split factor minus what
    // decrementPending returns, and it must lie between 1 and the slot array length or the store
    // below throws ArrayIndexOutOfBoundsException.
    int nPending = splitFactor - trans.decrementPending(); 
    boolean success = false;
    
    short respCode = msg.commonHeader.responseCode();
  
    int[] bubbleSlots = trans.getBubbleSlots();
    // Checked before this response is stored, so success reflects earlier branches only.
    success = containsSuccess( bubbleSlots);
        
    bubbleSlots[nPending-1] = respCode;
    log.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): Number of pending branches: " 
               + trans.getPending() + ".");
    // Below the split factor, other branches are still pending and the transaction stays in this
    // state for their responses.
    if( nPending < splitFactor)
    {
      if( respCode != P2ppConstants.OK)       
      {   
        log.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): Negative response, " 
                   + "pending branches exist. Not forwarding yet.");
        return StateCodes.ACCEPTED;
      }
      if( success)
      {
        log.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response has already been returned.");
        return StateCodes.ACCEPTED;
      }
      log.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response to BubbleStorm from one of the branches!");
      return trans.placeOutgoingMessage( msg);
    }

    //No pending branches left
    thCon.getTransaction().setState(StateCodes.ACCEPTED);

    // Example with split factor 3, if branches answer error, OK, error at slots 1, 2, 3: the error
    // at 1 is held, the OK at 2 is forwarded, and at 3 the earlier OK blocks forwarding; with
    // three errors only the third is forwarded.
    if( success)
    {
      log.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response has already been returned.");
      return StateCodes.ACCEPTED;
    }
    // Without an earlier success the final response is forwarded whether OK or error; the two
    // paths differ only in their log text.
    if( respCode != P2ppConstants.OK)
    {
      log.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): All the branches returned an error response.");
      return trans.placeOutgoingMessage( msg);
    }
    log.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response to BubbleStorm from one of the branches!");
    return trans.placeOutgoingMessage( msg);
  }
    
  
  /**
   * Linear scan that is true as soon as any slot holds OK.
   */
  private boolean containsSuccess( int[] slots)
  {
    for( int i = 0; i < slots.length; i++)
    {
      if( slots[i] == P2ppConstants.OK)
      {
        return true;
      }
    }
    return false;
  } 
}
