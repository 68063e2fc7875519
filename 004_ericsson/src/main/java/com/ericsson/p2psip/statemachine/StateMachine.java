package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
* P2ppThStateMachine asks the current state for the method that it wants to apply.
*
*/

public class StateMachine {

   /** Provides states for this state machine, and that must implement method processMessage. */
   StateFactory stateFactory;

	

	
	
   public StateMachine() {

      stateFactory = new StateFactory();
   }

	
	



   /**
    * Applies the state contained in the transaction/context.
    *
    * @param message the P2P-SIP message that was recently received
    * @param context the state machine, that is responsible for applying this (ThState) state
    * @return see class StateConstants
    */

   public int applyState(P2ppMessage message, StateContext context) {

      // State 0 means not started: role 0 begins at SendRequest, any other role at ReceiveRequest.
      if(context.getTransaction().getState() == 0){
         if(context.getTransaction().getRole() == 0){
            context.getTransaction().setState(2);
         }
			else{
            context.getTransaction().setState(3);
         }
      }

      int stateNumber = context.getTransaction().getState();
      
      ThState state = stateFactory.getState(stateNumber);
      
      
      	
		
      //Check if terminated
      if(stateNumber == 1){
         return StateConstants.CONTINUE;
      }
      
      if(state == null){

    	//Building detailed messages for extra lines in log --> essential to handle problems later	 
	    context.getTransaction();
		String transactionObjStr = new StringBuilder(
				message.getRequestTypeAsStr()).append(" ").append(
				message.getReqOrRespString()).toString();
			  
		 
		if (message.isResponse() || message.isResponseAck()) {
			short resp = message.responseCode();
			transactionObjStr = new StringBuilder(transactionObjStr)
					.append(" ").append(resp).append(" ").append(
							P2ppUtils.getRespReasonPhrase(resp)).toString();
		} 
		// Unused.
		String transactionID = "null";  		
			     
		
     	throw new NullPointerException(
       		new StringBuilder(
       			"P2ppThStateMachine.apply( ): A NULL state was returned. State name: ").append(StateNames.getName(context.getTransaction().getState()))
       		    .append(", transaction type: ")
       			.append(context.getTransaction().getRoleName())
       			.append(", message: ")
       			.append(transactionObjStr)
       			.append(", TTL: ")
       			.append(message.getCommonHeader().ttl()).toString());  
      }
      
      return state.processMessage(message, context);
   }
}
