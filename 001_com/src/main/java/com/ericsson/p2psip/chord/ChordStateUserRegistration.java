package com.ericsson.p2psip.chord;

import com.ericsson.jiam.SipLog;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Handles the user registration process, from Publish to receiving the
 * Publish response. The peer goes to state ACTIVE after the response.
 */
public class ChordStateUserRegistration extends ChordStateActive
{
   /**
    * The delay after which a failed Publish request 
    * is sent again (in milliseconds).
    */
   public static final int RESEND_DELAY_MS = 1000;
   
   /**
    * Receives a P2PP message.
    *
    * @param msg  the P2PP message to be processed
    * @param context       the MessageContext of this peer
    */
   @Override
   public void receiveMessageAbstract(P2ppMessage msg, MessageContext context)
   {      
      if(msg.isResponse() == false && msg.isResponseAck() == false)
      {
         // A request
         context.logMessage("ChordStateUserRegistration.processMessage( ): WARNING: No processing implemented for a " +
            msg.header.getMessageType() + " request.", 2);         
      }
      else
      {
         // A response

         short method = msg.header.getMessageType();

         if(method == 13)
         {
            receiveResponse(msg, context);
         }
         else if(method == 5)
         {
            handleKeepAliveRespReception(msg, context);
         }
         else if(method == 6)
         {
            // Handle LookupPeer response
            handleLookupPeerRespReception(msg, context);
         }
         else if(method == 10)
         {
            context.logMessage("ChordStateUserRegistration.processMessage( ): " +
               "A LookupObject response was received. Informing upper layers.", 6);

            context.getChord().getScheduler().handleLookupObjectResponse(msg);
         }
         else if(method == 21)
         {
            context.getLookupPeerHandler().handleLookupPeerResponse(msg, context);
         }
         else if(method == 19)
         {
            // An update response was received
            context.logMessage("ChordStateActive.processMessage( ): An Update response was received. " + 
               "Nothing is done.", 6);
         }
         else if(method == 7)
         {
            // A Join response was received
            handleJoinResponse(msg, context);
            if(context.getLog().getLevel() >= 6)
               context.logMessage("ChordStateActive.processMessage( ): Chord routing table:\n" +
                  context.getChord().getRoutingTables().toString(), 6);
         }
         else if(method == 12)
         {
            // A response to the Replicate was received
            context.logMessage("ChordUserRegistration.processMessage( ): A Replicate response was received. " +
               "Nothing is done.", 6);
         }
         else if(method == 9)
         {
            // A Publish response was received - user registration is done or a failure occurred

            ChordData chord = context.getChord();

            // Reset the start time
            context.getTimers().setStartTime(TimerFacade.currentTime());

            // The success or failure of the Publish request.
            short sc = msg.getSequence();
            
            context.getChord().getScheduler().getResponseHandler().handleResponse(msg);
            
            // Any non-200 result falls into retry handling.
            if(sc != 200)
            {
               // A failure response to the Publish request.
               String resp = P2ppUtils.getStatusText(sc);
               
               context.logMessage("ChordStateUserRegistration.processMessage( ): User registration failed: a '" +
                  sc + " " + resp + "' response was received.", 2);            
                              
               chord.logMessage("User registration failed: " + sc + " " + resp);
               
               // For 490, 491 and 493 outside the simulator the retry is delayed on a worker
               // thread, and this method returns without entering ACTIVE.
               if(context.getConfig().isSimuTransport() == false &&
                  (sc == 491 || sc == 490 || sc == 493))
               {
                  // Sleep for a while in a separate thread and send the request again.
                  context.getTimers().setState(22);
                  SipLog.logDebug("ChordStateUserRegistration.processMessage( ): Starting a new PublishResendWorker thread.", 3);
                  new PublishResendWorker(this, context).start();
                  return;
               }

               // Retry by sending a new Publish request.
               context.getLog().debug("ChordStateUserRegistration.processMessage( ): sending another Publish request");
               // For other failures a new Publish is sent at once and execution still falls
               // through to ACTIVE below, so the peer becomes active before the retry is answered.
               publishResource(context, chord.getUserData(), -1);
            }
            

            // Go to the ACTIVE state
            context.logMessage("ChordStateUserRegistration.processMessage( ): " + 
               "A Publish response (" + sc + ") was received, moving to state ACTIVE.", 5);

            // State 7 is entered both on success and after an immediate retry.
            chord.setState(7);

            Peer sender = ChordUtils.getSender(msg, context);
            // The storing peer's unhashed id is logged only when the sender has one.
            if(sender.getUnhashedId() != null)
               chord.logMessage("User registration done. Record stored at " + sender.getUnhashedId());
            else
               chord.logMessage("User registration done");

            chord.showText("Join completed successfully. Time: " +
               context.getTimers().getElapsedTime() + "ms.", 4, "UserReg");

            chord.sendHandle(new ClientEvent(20));
         }
         else if(method == 15)
         {
            context.logMessage("ChordStateUserRegistration.processMessage( ): "+
               "A Connect response was received.", 5);
            
            receiveConnectResponse(msg, context);
         }
         else if(method == 25)
         {
            context.getLog().logMessage("ChordStateUserRegistration.processMessage( ): " +
               "An Attach response was received.", 6);
            context.getAttachHandler().handleAttachResponse(msg, context);
         }
         else if(method == 29)
         {
            context.getLog().logMessage("ChordStateUserRegistration.processMessage( ): " +
               "An AppAttach response was received.", 6);
            context.getAttachHandler().handleAppAttachResponse(msg, context);
         }
         else if(method == 24)
         {
            // Handle the Transfer response
            context.getTransferHandler().handleTransferResponse(msg, context);
         }
         else if(method == 28)
         {
            // Ignored in this state.
         }
         else if(method == 23)
         {
            context.getTransferHandler().handleReplicaResponse(msg, context);
         }
         else if(method == 32)
         {
            context.getChord().getScheduler().getResponseHandler().handleRedirResponse(msg);
         }
         else
         {
            context.logMessage("ChordStateUserRegistration.processMessage( ): WARNING: No processing implemented " +
               "for a " + msg.header.getMessageType() + " response.", 2);
         }
      }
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
      switch(type)
      {
         // A Publish timeout sets ACTIVE and republishes, the same as a send error.
         case 6:
            // No Publish response was received: send a new Publish request.
            context.logMessage("ChordStateUserRegistration.receiveTimeout( ): Publish transaction timed out.", 5);
            context.getChord().logMessage("User registration failed due to Publish timeout.");
            resetSchedules(context);
            break;
            
         default:
            // All other timers fall back to the generic active-state handling.
            super.receiveTimeout2(type, context);
            break;
      }
   }

   /**
    * Implements the functionality carried out when the user registration
    * step has gone wrong.
    *
    * @param context  the MessageContext of this peer
    */
   private void resetSchedules(MessageContext context)
   {
      ChordData chord = context.getChord();
      // The peer is made ACTIVE and the client event is sent before republishing, so a failed
      // registration still leaves the peer joined.
      chord.setState(7);
      context.getTimers().setStartTime(TimerFacade.currentTime());
      chord.sendHandle(new ClientEvent(20));

      context.getLog().debug("ChordStateUserRegistration.actionsOnPublishFailure( ): sending another Publish request");
      publishResource(context, chord.getUserData(), -1);
   }
   
   /**
    * Method called when a send error occurs.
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
         case 9:
            // Do nothing for a resource object of content type 4
            if(isPublishAccepted(msg))
               return;
            
            // Retry by sending a new Publish request.
            context.logMessage("ChordStateUserRegistration.receiveSendError( ): Publish send error occurred.", 2);

            context.getChord().logMessage("User registration failed due to Publish send error.");
            resetSchedules(context);            
            break;

         default:
            // Other send errors are ignored in this state.
            break;
      }
   }   

   /**
    * Checks the content type of the first resource object of the message.
    *
    * @param msg  the Publish request
    * @return true, if the first resource object has content type 4
    */
   private boolean isPublishAccepted(P2ppMessage msg)
   {
      // Null or empty resources count as not accepted, so such a Publish is retried.
      if(msg.resources == null || msg.resources.isEmpty())
         return false;

      ResourceObject ro = (ResourceObject)msg.resources.firstElement();
      if(ro.getContentType() == 4)
         return true;
      else
         return false;
   }
}
