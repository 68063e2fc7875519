package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Handles the user de-registration, after which the peer leaves
 * by sending a Leave request to the successor.
 */
public class ChordStateUserDeregistration extends ChordStateActive
{
   /**
    * Receives a P2PP message.
    *
    * @param msg  the P2PP message to be processed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveMessageAbstract(P2ppMessage msg, MessageContext context)
   {
      Log log = context.getLog();

      if(msg.isResponse() == false && msg.isResponseAck() == false)
      {
         // Request
         context.logMessage("ChordStateUserDeregistration.processMessage( ): WARNING: No " +
            "processing implemented for a " + msg.header.getMessageType() +
            " request.", 2);

         return;
      }

      // Response

      short method = msg.header.getMessageType();
      // A RemoveObject response of any status code ends de-registration, because the peer leaves
      // either way.
      if(method == 11)
      {
         short sc = msg.header.getStatusCode();

         // A RemoveObject response
         context.logMessage("ChordStateUserDeregistration( ): A RemoveObject response " + sc +
            " '" + P2ppUtils.getStatusText(sc) + "' was received. A Leave request will be " +
            "sent to the successor.", 5);

         context.getChord().logMessage("User de-registration done");

         // Kept static so other code can start the leave without a state instance.
         resetSchedules(context);
      }
      else if(method == 13)
      {
         receiveResponse(msg, context);
      }
      else if(method == 19)
      {
         // An update response was received
         context.logMessage("ChordStateUserDeregistration.processMessage( ): " + 
            "An Update response was received. Nothing is done.", 6);
      }
      else if(method == 7)
      {
         // A Join response was received
         handleJoinResponse(msg, context);
         if(log.getLevel() >= 6)
            log.dev("ChordStateUserDeregistration.processMessage( ): Chord routing table:\n" +
               context.getChord().getRoutingTables().toString());
      }
      else if(method == 15)
      {
         context.logMessage("ChordStateUserDeregistration.processMessage( ): " + 
            "A Connect response was received.", 6);
         
         receiveConnectResponse(msg, context);
      }
      else if(method == 25)
      {
         log.logMessage("ChordStateUserDeregistration.processMessage( ): " +
            "An Attach response was received.", 6);
         context.getAttachHandler().handleAttachResponse(msg, context);
      }
      else if(method == 29)
      {
         log.logMessage("ChordStateUserDeregistration.processMessage( ): " +
            "An AppAttach response was received.", 6);
         context.getAttachHandler().handleAppAttachResponse(msg, context);
      }
      else if(method == 6)
      {
         // Handle LookupPeer response
         handleLookupPeerRespReception(msg, context);
      }
      else if(method == 21)
      {
         context.getLookupPeerHandler().handleLookupPeerResponse(msg, context);
      }
      else if(method == 10)
      {
         context.logMessage("ChordStateUserDeregistration.processMessage( ): A LookupObject " +
            "response was received. Informing upper layers.", 6);
         context.getChord().getScheduler().handleLookupObjectResponse(msg);
      }
      else if(method == 5)
      {
         // A response to the Keep-Alive was received
         handleKeepAliveRespReception(msg, context);
      }
      else if(method == 12)
      {
         // A response to the Replicate was received
         context.logMessage("ChordUserDeregistration.processMessage( ): A Replicate response was received. " +
            "Nothing is done.", 6);
      }
      else if(method == 24)
      {
         // Handle the Transfer response
         context.getTransferHandler().handleTransferResponse(msg, context);
      }
      else if(method == 28 ||
         method == 31 ||
         method == 23)
      {
         // These responses are ignored in this state.
      }
      else if(method == 9)
      {
         context.getChord().getScheduler().getResponseHandler().handleResponse(msg);
      }
      else if(method == 32)
      {
         // A Redir response was received
         context.getChord().getScheduler().getResponseHandler().handleRedirResponse(msg);
      }
      else
      {
         context.logMessage("ChordStateUserDeregistration.processMessage( ): WARNING: No " + 
            "processing implemented for a " + 
            msg.header.getMessageType() + " response.", 2);
      }
   }

   /**
    * Stops the timers, cancels any pending join, changes the peer state
    * and starts the leave procedure.
    *
    * @param context       the MessageContext of this peer
    */
   public static void resetSchedules(MessageContext context)
   {
      ChordData chord = context.getChord();
            
      // Stop timers
      chord.stopTimers();
      
      // Cancel any pending join requests
      if(chord.hasPendingPeer())
         chord.getLookupService().cancelPendingJoin(context);
      
      // The state is switched before the leave starts, so replies to the Leave are handled by
      // state 11 and not by this one.
      chord.setState(11);

      // Leave the overlay
      simpleLeaveProcedure(context);
   }

   /**
    * Receive an Join request.
    * These requests are not supported in this state.
    *
    * @param msg           the Join message to be parsed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveJoin(P2ppMessage msg, MessageContext context)
   {
      context.logMessage("Entering method ChordStateUserDeregistration.receiveJoin( )", 5);
      
      // Rejected with a 490 response
      P2ppMessage resp = ChordUtils.createResponse(msg, 490, context);
      // Joins are rejected with 490 because a peer that is leaving cannot admit new peers.
      sendMessage(resp, context);

      context.logMessage("Exiting method ChordStateUserDeregistration.receiveJoin( )", 5);
   }

   /**
    * Method called when a timer fires.
    *
    * @param type the type of the event
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveTimeout2(int type, MessageContext context)
   {
      context.logMessage("Entering method ChordStateUserDeregistration.receiveTimeout( ): a " +
         ChordUtils.describeAction(type) + " timeout was received.", 5);

      switch(type)
      {
         case 1:
            // Join retransmission timer
            handleJoinTimeout(context);
            break;

         case 2:
            // Fix fingers retransmission timer
            handleFixFingersTimeout(context);            
            break;

         case 3:
            handleStabilizationTimeout(context);
            break;

         // Timer type 5 is the de-registration timeout; the peer leaves even without a
         // RemoveObject response.
         case 5:
            // User de-registration failed - leave anyway
            context.logMessage("ChordStateUserDeregistration.receiveTimeout( ): User de-registration " +
               "failed. Sending a leave request to the successor.", 5);

            context.getChord().logMessage("User de-registration failed");
            resetSchedules(context);            
            break;

         // Timer types 15 and 16 are ignored silently here, so they do not produce the
         // unsupported-timer warning.
         case 15:
         case 16:
            break;

         default:
            context.logMessage("ChordStateUserDeregistration.receiveTimeout( ): " +
               "WARNING: An unsupported timeout event was received.", 2);
            break;
      }

      context.logMessage("Exiting method ChordStateUserDeregistration.receiveTimeout( ).", 5);
   }

   /**
    * Sends a RemoveObject request. Not supported in this state.
    * 
    * @param msg      the RemoveObject request
    * @param context  the MessageContext of this peer
    */
   @Override
   public void sendRemoveObject2(P2ppMessage msg, MessageContext context)
   { 
      // No processing implemented for a send request in this state.
      context.logMessage("ChordStateUserDeregistration.sendRemoveObject( ): WARNING: sendRemoveObject( ) not supported " +
         "in this state.", 2);
   }

   /**
    * Receives a LookupPeer request.
    *
    * @param msg  the LookupPeer request to be processed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveLookupPeer(P2ppMessage msg, MessageContext context)
   {
      // Handle a LookupPeer request

      context.logMessage("Entering method ChordStateUserDeregistration.receiveLookupPeer( ).", 5);

      // Rejected with a 490 response
      P2ppMessage resp = ChordUtils.createResponse(msg, 490, context);
      // LookupPeer requests get 490 as well; this peer should no longer take part in routing.
      sendMessage(resp, context);

      context.logMessage("Exiting method ChordStateUserDeregistration.receiveLookupPeer( ).", 5);
   }

   /**
    * Method called when a message send error occurs.
    *
    * @param msg       the outgoing message which failed sending
    * @param receiver  the node to which sending of the message m failed
    * @param context   the MessageContext of this peer
    */
   @Override
   public void receiveSendError(P2ppMessage msg, Peer receiver, MessageContext context)
   {
      short method = msg.header.getMessageType();
      switch(method)
      {
         case 11:
            context.logMessage("ChordStateUserDeregistration.receiveSendError( ):" + 
               "Sending of a RemoveObject request failed.", 2);
            // A failed RemoveObject send also goes on to leave, so a broken link to the storing
            // peer cannot block the leave.
            resetSchedules(context);
            break;

         default:
            context.logMessage("ChordStateUserDeregistration.receiveSendError( ): " + 
               "Implementation of " + P2ppUtils.getMessageName(method) + " request " +
               "send error is missing.", 6);
            break;
      }
   }   
}
