package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;

/**
 * Specifies the actions of the P2PP transaction handler in the state
 * when an incoming request has been received and a response
 * is expected at application level.
 */
public class P2ppThStateInReqWaitForResponse extends P2ppThState {

  /**
   * Performs the actions of a P2PP transaction handler in the state
   * when an incoming request has been received and a response
   * is expected at application level.
   * @param msg is a pointer to the received message.
   * @param context is the pointer to the object context.
   * @return int is a value that indicates whether the message processing was successful.
   */
  @Override
  public int processMessage( P2ppMessage msg, P2ppThStateContext context ) {
    P2ppTransaction transaction = context.transaction();
    int result;
    // A repeated request here is ACKed again, unless the ACK is due to travel in the response.
    if ( msg.isRequest() ) { //A request has been received
      context.getLogger().warning( "P2ppThStateInReqWaitForResponse.processMessage( ): ERROR: Received a request in state 'wait for response' Request: "+msg.getRequestTypeAsStr() );
      if( !transaction.getSendResponseAck() ){
        sendAck( msg, context );
      }
      result = P2ppThConstants.SUCCESS;
    }
    else {
      // The response leaves through the port on which the request came in.
      if ( transaction.getReqReceivedOnServerPort() ) {
          msg.setSendOnServerPort( true );
      }
      // Request type 26 follows the BubbleStorm branch path and skips the retransmission setup
      // below.
      if ( msg.commonHeader.requestType() == P2ppConstants.BUBBLE_STORM ) {
    	  return processBubbleStormResponse( msg, context );
      }
      ConfigData cfg = context.getConfigData();
      if ( cfg.isUnreliableTransport() ) {
        // The T bits 0x03 make the response carry the delayed ACK.
        if( transaction.getSendResponseAck() ) {
          //Set AT and FT bits in the header of the outgoing message.
          msg.commonHeader.setTBits( 0x03 );
        }
        // A broadcast bootstrap discovery response (type 2) is not retransmitted and ends the
        // transaction.
        if ( msg.requestType() == P2ppConstants.BOOTSTRAP &&
            cfg.getBooleanProperty( "broadcastBPDiscovery" ) ) {
          //Broadcast for bootstrapping peer discovery so result in state transition.
          context.transaction().setState(P2ppThStateId.TERMINATED);
        }
        else {
          P2ppTransaction trans = context.transaction();
          trans.setMsgToBeRetransmitted( msg );
          // T1 is read from the p2ppTimerT0 property, not p2ppTimerT1.
          trans.setTimerT1(
            context.getConfigData().getIntProperty(
              "p2ppTimerT0" ) );
          trans.setTimerT2(
            context.getConfigData().getIntProperty(
              "p2ppTimerT2" ) );

          //Go to state transaction sending response.
          context.transaction().setState( P2ppThStateId.TRANS_RESP );
        }
      }
      else {
        //Send the response, and go to 'terminated'
        context.transaction().setState( P2ppThStateId.TERMINATED );
      }
      // The state is changed before the response is queued.
      result = transaction.placeOutgoingMessageToQueue( msg );
    }
    return ( result );
  }

  /**
   * Process a response to a BubbleStorm request.
   */
  private int processBubbleStormResponse( P2ppMessage resp, P2ppThStateContext context ) {
	  P2pSipLogger logger = context.getLogger();
	  P2ppTransaction transaction = context.transaction();
	  int maxBranches = context.getConfigData().getIntProperty(
			  "bubbleStormSplitFactor" );
	  int branchesLeft = transaction.decrementNumberOfPendingBranches();
	  // With a split factor of 3, the first response leaves 2 pending, so the count is 1 and the
	  // code is stored at index 0.
	  int receivedBranchesCount = maxBranches - branchesLeft;
	  int respCode = resp.commonHeader.responseCode();
	  int[] resps = transaction.getResponseCodesFromClientBranches();
	  // Checked before this response is stored, so it covers only earlier branches.
	  boolean successRespAlreadyReturned = arrayContainsSuccessResponses( resps );
	  resps[ receivedBranchesCount - 1 ] = respCode;
	  logger.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): Number of pending branches: " + 
			  			transaction.getNumberOfPendingBranches() +"." );
	  // If more responses arrive than the split factor, the count passes maxBranches and the array
	  // index can go out of range.
	  if( receivedBranchesCount < maxBranches ) { // Not the last response.
		  if (respCode != P2ppConstants.OK) {
			  logger.debug("P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): Negative response, pending branches exist. Not forwarding yet.");
			  // Not the last negative response. Do not forward.
			  return P2ppThConstants.SUCCESS;
		  }
		  else if ( successRespAlreadyReturned ) {
			  logger.debug("P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response has already been returned.");
			  // A success response has already been returned.
			  return P2ppThConstants.SUCCESS;
		  }
		  else { // A success response is forwarded immediately.
			  logger.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response to BubbleStorm from one of the branches!" );
			  return transaction.placeOutgoingMessageToQueue( resp );
		  }
	  }
	  else {
		  context.transaction().setState( P2ppThStateId.TERMINATED );
		  if( successRespAlreadyReturned ) {//Now the last repsonse.
			  logger.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response has already been returned.");
			  return P2ppThConstants.SUCCESS;
		  }
		  else if( respCode != P2ppConstants.OK ) {
			  logger.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): All the branches returned an error response.");
			  return transaction.placeOutgoingMessageToQueue( resp ); // All branches returned an error response.
		  }
		  else {
			  logger.debug( "P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response to BubbleStorm from one of the branches!" );
			  return transaction.placeOutgoingMessageToQueue( resp ); // A success response from the last branch.
		  }
	  }
  }

  	/**
  	 * Checks whether any of the response codes is a success (200).
  	 */
  	private boolean arrayContainsSuccessResponses( int[] array ) {
		for( int i = 0; i < array.length; i++ ) {
			if( array[ i ] == P2ppConstants.OK ){
				return true;
			}
		}
		return false;
	}
}
