package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;

/**
 * Class P2ppThStateInReqWaitForResponse represent the InReqWaitForResponse state of
 * the P2ppTransactionHandler State Machine.
 *
 */

public class InReqWaitForResponseState extends ThState {


   /**
    * Implements state InReqWaitForResponse. Contains a list of possible messages that can be
    * received during this state.
    *
    * @param message a received P2P-SIP message that is being processed in this state
    * @param context the state machine, that is responsible for applying this (ThState) state
    * @return see class StateConstants
    */
	
   @Override
   public int processMessage(P2ppMessage message, StateContext context) {

      // Only responses take the main path; requests get at most an ACK and leave the state
      // unchanged.
      P2ppTransaction trans = context.getTransaction();
      //A request is not expected in this state: it is only acknowledged while the
      //transaction is not completed.
      if(message.isRequest()){
         context.getLogger().error("P2ppThStateInReqWaitForResponse.processMessage( ): ERROR: " + //$NON-NLS-1$
				"Received a request in state 'wait for response' Request: " + message.getRequestTypeAsStr());  //$NON-NLS-1$
         if (!trans.isCompleted()) {
            sendAck(message, context);
         }
         return StateConstants.CONTINUE;
      }
		
      //Deferred transactions answer on the server port.
      if(trans.isDeferred()) {
         // Must be set before the response is queued at the end of the method.
         message.setSendOnServerPort(true);
      }
	  //Check if the message is a BubbleStorm response
	  if(message.commonHeader.requestType() == 26) {
		 // Type 26 responses bypass the timer and state handling below.
		 return processBubbleStormResponse(message, context);
	  }
      //If a response is received, we still need to consider the case that ACK is received,
      //when using unreliable transport. The transaction must stay alive until all the possible
      //retransmits have been captured.
      ConfigData config = context.getConfig();
      if(config.isUnreliableTransport()) {
		 //Mark the response of a completed transaction
         if(trans.isCompleted()){
            // Sets both T bits, binary 11, on the response of a completed transaction.
            message.commonHeader.setTBits(3);//11b
         }
         if(message.requestType() == 2 && 
				 config.getBooleanProperty("broadcastBPDiscovery")) {
            // Broadcast discovery responses of type 2 end the transaction at once instead of
            // waiting for an ACK.
            context.getTransaction().setState(1);

         } else {
            P2ppTransaction trans2 = context.getTransaction();
            // The stored response is what TransRespState re-sends if the request is repeated.
            trans2.setMessage(message);
            trans2.startTimerT1(context.getConfig().getIntProperty("p2ppTimerT0"));

			trans2.startTimerT2(context.getConfig().getIntProperty("p2ppTimerT2"));
            trans2.setState(7);
         }
      }
      //In reliable transports, end the transaction
      else {
         context.getTransaction().setState(1);
      }
		
      return trans.placeOutgoingMessageToQueue(message);
   }




   /**
    * Processes BubbleStorm responses
    *
    * @param message a received BubbleStorm response
    * @param context the state machine, that is responsible for applying this (ThState) state
    * @return see class StateConstants
    */

	
   private int processBubbleStormResponse(P2ppMessage message, StateContext context) { 
      Logger logger = context.getLogger(); 
      P2ppTransaction trans = context.getTransaction();
	
	
      int splitFactor = context.getConfig().getIntProperty("bubbleStormSplitFactor");
      // Gives the 1-based position of this response: with split factor 3, the first response after
      // decrementing to 2 yields 1, the last yields 3.
      int msgNumber = splitFactor - trans.decrementReferenceCount();
	
	
      short code = message.commonHeader.responseCode();
	
      int[] responses = trans.getBubbleStormSplits();
	
	
      // Checked before storing this response, so it reflects only earlier branches and a later 200
      // is still forwarded once.
      boolean successFound = hasSuccessResponse(responses);
	
      // msgNumber must be 1 to the array length, or this throws.
      responses[msgNumber-1] = code;
	
      logger.debug("P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): Number of pending branches: " + //$NON-NLS-1$
			trans.getReferenceCount() + "."); //$NON-NLS-1$
	
      //Check if it is the last response	
      if(msgNumber < splitFactor){
         //Success
         if(code == 200) {
            if(!successFound) {
			   //If no success responses has been received send the response
               logger.debug("P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response to BubbleStorm from one of the branches!"); //$NON-NLS-1$
               return trans.placeOutgoingMessageToQueue(message);
            } else {
               logger.debug("P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response has already been returned."); //$NON-NLS-1$
               return StateConstants.CONTINUE ;
            }
         } else {
            //Return without forwarding the message
            logger.debug("P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): Negative response, pending branches exist. Not forwarding yet."); //$NON-NLS-1$
            return StateConstants.CONTINUE ;
         }
         //All the responses have been received
      } else {
         //End the transaction
         context.getTransaction().setState(1); 
		
         //If a success response had been already sent simply return
         if(successFound) {
            logger.debug("P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response has already been returned."); //$NON-NLS-1$
            return StateConstants.CONTINUE ;
         } 
			
         //If the last response is an error response
         if(code != 200) {
				
            //If no success responses have been received send the error response
            logger.debug("P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): All the branches returned an error response."); //$NON-NLS-1$
            return trans.placeOutgoingMessageToQueue(message);
         } else {
            logger.debug("P2ppThStateInReqWaitForResponse.processBubbleStormResponse( ): A success response to BubbleStorm from one of the branches!"); //$NON-NLS-1$
            return trans.placeOutgoingMessageToQueue(message); 
         } 
      }
   }
	



   /**
    * Checks if one of the responses is a success response.
    *
    * @param responses an array of spawned requests responses
    *
    * @return boolean value that stores the status (success/failure) of the operation
    */
	
   private boolean hasSuccessResponse(int[] responses){
      for(int i = 0; i<responses.length; i++){
         if(responses[i] == 200){
            return true;
         }
      }
      return false;
   }
   
}
