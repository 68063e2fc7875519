package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.P2ppMessage;

/**
 * The peer waits for an ExchangeTable or Update request during the join.
 */
public class ChordStateWaitForExchangeTable extends ChordState
{
   /**
    * Receives a P2PP message. These are handled only if they are responses.
    *
    * @param msg  the P2PP message to be processed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveMessageAbstract(P2ppMessage msg, MessageContext context)
   {      
      if(msg.isResponse() == false && msg.isResponseAck() == false)
      {
         // No processing implemented for requests in this state
         context.logMessage("ChordStateWaitForExchangeTable.processMessage( ): WARNING: No " +
            "processing implemented for a " + msg.header.getMessageType() + " request.", 2);
      }
      else
      {
         // This dispatch switches on getMessageType, like the other states.
         int code = msg.getHeader().getMessageType();
         if(code == 9)
         {
            context.getChord().getScheduler().getResponseHandler().handleResponse(msg);
         }
         else if(code == 32)
         {
            // A Redir response was received
            context.getChord().getScheduler().getResponseHandler().handleRedirResponse(msg);
         }
         else
            context.logMessage("ChordStateWaitForExchangeTable.processMessage( ): WARNING: No processing implemented " +
               "for a " + msg.header.getMessageType() + " response.", 2);
      }
   }

   /**
    * Receives an Update request.
    *
    * @param msg      the Update request to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveUpdate(P2ppMessage msg, MessageContext context)
   {
      context.logMessage("Entering method ChordStateWaitForExchangeTable.receiveUpdate( ).", 6);

      ChordData chord = context.getChord();

      // Stop the join supervision timer
      chord.stopJoinSupervisionTimer();
      // The join supervision timer is stopped before the routing table update, so the timeout
      // cannot also finish the join.

      // The routing table must be filled before the OK response and before actionsOnJoinFinished,
      // which works from it.
      updateRoutingTableOnJoin(msg, context);
      ChordUtils.dropBootstrapConnectionIfUnneeded(context);

      String str = "Routing table updated (Update request).";
      chord.logMessage(str);
      
      chord.sendText(str);

      // Send an OK response back
      sendMessage(createOkResponse(msg, context), context);

      actionsOnJoinFinished(context);
     
      context.logMessage("Exiting method ChordStateWaitForExchangeTable.receiveUpdate( ).", 6);
   }

   /**
    * Receives an ExchangeTable request and answers it with an OK response.
    *
    * @param msg      the ExchangeTable request to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveExchangeTable(P2ppMessage msg, MessageContext context)
   {
      context.logMessage("Entering method ChordStateWaitForExchangeTable.receiveExchangeTable( ).", 6);

      // ExchangeTable is only acknowledged; the join does not finish until an Update arrives or
      // the supervision timer fires.
      sendMessage(createOkResponse(msg, context), context);      

      context.logMessage("Exiting method ChordStateWaitForExchangeTable.receiveExchangeTable( ).", 6);
   }

   /**
    * Receives a KeepAlive request.
    *
    * @param msg      the KeepAlive request to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveKeepAlive(P2ppMessage msg, MessageContext context)
   {
      context.logMessage("Entering method ChordStateWaitForExchangeTable.receiveKeepAlive( ).", 6);

      // Handle a received KeepAlive request
      handleKeepAliveReception(msg, context);

      context.logMessage("Exiting method ChordStateWaitForExchangeTable.receiveKeepAlive( ).", 6);
   }

   /**
    * Receives a Transfer request.
    *
    * @param msg  the Transfer message to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveTransfer(P2ppMessage msg, MessageContext context)
   {  
      // The size is logged only when resources exist. receiveReplicate reads msg.resources.size()
      // without this check.
      if(msg.resources != null)
         context.logMessage("Entering method ChordStateWaitForExchangeTable.receiveTransfer( ): " +
            "The Transfer request contains " + msg.resources.size() + " resource records.", 5);
      
      // Handle the transfer reception
      handleTransferOrReplicateReception(msg, context);
      
      context.getChord().logInfo("Transfer done", toString());
      
      context.logMessage("Exiting method ChordStateWaitForExchangeTable.receiveTransfer( ).", 5);
   }

   /**
    * Receives a Replicate request.
    *
    * @param msg  the Replicate request to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveReplicate(P2ppMessage msg, MessageContext context)
   {
      context.logMessage("Entering method ChordStateWaitForExchangeTable.receiveReplicate( ): " +
         "The Replicate request contains " + msg.resources.size() + " resource records.", 6);

      // Handle the replicate reception and response
      handleTransferOrReplicateReception(msg, context);

      context.logMessage("Exiting method ChordStateWaitForExchangeTable.receiveReplicate( ).", 6);
   }

   /**
    * Method called when a timer fires.
    *
    * @param eventType the type of the event
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveTimeout2(int eventType, MessageContext context)
   {
     switch(eventType)
      {
         // Timer type 10 is the join supervision timeout; without an Update the join is finished
         // anyway, so registration still takes place.
         case 10:
            // The join supervision timer fired: no ExchangeTable request was received.
            context.logMessage("ChordStateWaitForExchangeTable.receiveTimeout( ): The Join supervision timer " + 
               "fired (i.e. an ExchangeTable request was never received). User registration will be done.", 5);

System.out.println("ChordStateWaitForET( ): Join supervision timer fired!");
            
            actionsOnJoinFinished(context);
            break;

         // Timer types 15 and 16 are ignored without a warning.
         case 15:
         case 16:
            break;

         default:
            context.logMessage("ChordStateWaitForExchangeTable.receiveTimeout( ): " + 
               "WARNING: An unsupported timeout type: " + eventType, 2);
            break;
      }
   }

   /**
    * Receives an Connect request.
    *
    * @param msg           the Connect message to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveConnect(P2ppMessage msg, MessageContext context)
   {
      // Handle a Connect request
      handleConnectReception(msg, context);
   }

   /**
    * Receives an Attach request.
    *
    * @param msg           the Attach message to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveAttach(P2ppMessage msg, MessageContext context)
   {
      context.getAttachHandler().handleAttachRequest(msg, context);
   }

   /**
    * Receives an AppAttach request.
    *
    * @param msg           the AppAttach message to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveAppAttach(P2ppMessage msg, MessageContext context)
   {
      context.getAttachHandler().handleAppAttachRequest(msg, context);
   }

   /**
    * Receives an Join request.
    * These requests are not supported in this state.
    *
    * @param msg           the Join message to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveJoin(P2ppMessage msg, MessageContext context)
   {
      context.logMessage("ChordStateWaitForExchangeTable.receiveJoin( ): The Join request is not supported in state " + 
         PeerState.stateName(context.getChord().getState()), 5);      
      context.getChord().logMessage("Join request was rejected with a 491 response in state " + 
         PeerState.stateName(context.getChord().getState()));
      
      // A 491 reply tells the sender to retry later, once this peer has finished joining.
      P2ppMessage resp = ChordUtils.createResponse(msg, 491, context);
      sendMessage(resp, context);
   }

   /**
    * Receives a Publish request.
    * These requests are not supported in this state.
    *
    * @param msg           the Publish message to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receivePublish(P2ppMessage msg, MessageContext context)
   {
      context.logMessage("ChordStateWaitForExchangeTable.receivePublish( ): The Publish request is not supported in state " + 
         PeerState.stateName(context.getChord().getState()), 5);      
      context.getChord().logMessage("Publish request was rejected with a 491 response in state " + 
         PeerState.stateName(context.getChord().getState()));

      P2ppMessage resp = ChordUtils.createResponse(msg, 491, context);
      sendMessage(resp, context);
   }

   /**
    * Receives a Leave request.
    *
    * @param msg           the Leave message to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveLeave(P2ppMessage msg, MessageContext context)
   {
      // Store resource records that were contained in the Leave request
      storeResourceObjectsCarriedInLeave(msg, context);

      context.logMessage("ChordStateWaitForExchangeTable.receiveLeave( ): Leave request was rejected with a 491 response " +
         "in state " + PeerState.stateName(context.getChord().getState()), 5);
      
      P2ppMessage resp = ChordUtils.createResponse(msg, 491, context);
      sendMessage(resp, context);
   }

   /**
    * A textual description of the state.
    * @return  the short name of the state
    */
   @Override
   public String toString()
   {
      return "WaitForET";
   }
}
