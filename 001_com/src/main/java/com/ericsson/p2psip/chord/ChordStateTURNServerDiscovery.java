package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.redir.RedirStatus;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.ContactRecord;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.ResourceRecord;

/**
 * The TURN server discovery state. BubbleStorm requests are used for
 * the discovery.
 */
public class ChordStateTURNServerDiscovery extends ChordState
{
   /** The 'remaining attempts' counter */
   private int remainingAttempts;
   
   /** Handles the Redir results during the discovery */
   private TurnServerDiscovery bubbleStorm = new TurnServerDiscovery();
   
   /**
    * Creates a state instance.
    *
    * @param config  the configuration data of the peer
    */
   public ChordStateTURNServerDiscovery(ConfigData config)
   {
      // Number of remaining allowed attempts
      remainingAttempts = config.getIntProperty("bubbleStormMaxLookups") -
         config.getIntProperty("bubbleStormParallel");
      // Caps the retry budget at zero so a config with more parallel lookups than maximum lookups
      // still falls back at once. Example: max 5, parallel 2 gives 3 more attempts after the first
      // batch.
      if(remainingAttempts < 0)
         remainingAttempts = 0;
   }

   /**
    * Receives a P2PP message. Only processes responses.
    *
    * @param msg      the P2PP message to be processed
    * @param context  the MessageContext of this peer
    */
   @Override
   public void receiveMessageAbstract(P2ppMessage msg, MessageContext context)
   {
      Log log = context.getLog();
      short method = msg.header.getMessageType();

      // Requests are only logged and dropped here; this state reacts to responses and response
      // acks.
      if(msg.isResponse() == false && msg.isResponseAck() == false)
      {
         // No processing implemented for requests in this state
         log.warning("ChordStateTURNServerDiscovery.processMessage( ): A " + 
            P2ppUtils.getMessageName(method) + " request was " +
            "received although expecting a response.");

         return;
      }

      // Responses

      short sc = msg.header.getStatusCode();

      log.debug("ChordStateTURNServerDiscovery( ): A " + sc + " " +
         msg.getMethodName() + " response was received.");

      // Any non-200 BubbleStorm response costs one attempt, the same as a timeout or send error.
      if(method == 26)  // BubbleStorm
      {
         if(sc == 200)  // "Success"
            handleBootstrapFromYourself(msg, context);
         else
            sendBubbleStormRequest(context);  // Failure, try again
      }
      else if(method == 10)  // LookupObject
      {
         log.debug("ChordStateTURNServerDiscovery( ): A LookupObject response was " +
            "received. Informing upper layers.");

         // LookupObject responses are passed on to the scheduler even during discovery, so
         // upper-layer lookups still complete.
         context.getChord().getScheduler().handleLookupObjectResponse(msg);
      }
      else if(method == 32)
         // A Redir response was received.
         context.getChord().getScheduler().getResponseHandler().handleRedirResponse(msg);
      else
         log.warning("ChordStateTURNServerDiscovery.processMessage( ): No processing implemented for " +
            "a " + P2ppUtils.getMessageName(method));      
   }

   /**
    * Handles a successful BubbleStorm response: the TURN server contained in
    * it is stored and the join procedure continues.
    *
    * @param msg      the Success BubbleStorm response received
    * @param context  the MessageContext of this peer
    */
   public void handleBootstrapFromYourself(P2ppMessage msg,
      MessageContext context)
   {
      ChordData chord = context.getChord();
      Log log = context.getLog();

      // A 200 response with no resource records is treated as a protocol error and thrown, not
      // retried.
      if(msg.resources == null || msg.resources.isEmpty())
         throw new RuntimeException("ChordStateTURNServerDiscovery.processMessage( ): " + 
            "A BubbleStorm success response was received, but it doesn't contain any " +
            "resource records!");

      // Only the first resource object is looked at; any further records in the response are
      // ignored.
      ResourceObject data = (ResourceObject)msg.resources.elementAt(0);
      ResourceRecord rec = data.toResource(chord.getOverlayConfig().getResourceParameters());
      // Only kind 1 records are cast to ContactRecord; any other kind would fail the cast, so it
      // triggers a new search instead.
      if(rec.getKind() == 1)
      {
         ContactRecord cr = (ContactRecord)rec;
         Peer turnPeer = new Peer(cr.getPeerId(), cr.getEndpoint());
         // The discovered TURN server is stored in the predecessor slot; the join below reads the
         // successor, so the two must not be swapped.
         chord.setPredecessorId(turnPeer);

         if(log.getLevel() >= 5)
            log.debug("ChordStateTURNServerDiscovery( ): TURN server found: " +
               turnPeer.toString() + ", kind-ID: " + rec.getKind());
         
         usesIceOrTurn(context);   
      }
      else
      {
         // Wrong kind of record, start a new search.
         log.warning("ChordStateTURNServerDiscovery.processMessage( ): Received a record " +
            "with wrong kind: " + rec.getKind());
         sendBubbleStormRequest(context);
      }
   }

   /**
    * Continues the join procedure towards the successor, depending on whether
    * a datagram transport is used.
    *
    * @param context the MessageContext of this peer
    */
   private void usesIceOrTurn(MessageContext context)
   {
      ChordData chord = context.getChord();

      // With a datagram transport the admitting peer is reached through Attach first; otherwise
      // Join is sent directly.
      if(context.getConfig().usesDatagramTransport())
         ChordUtils.sendAttachToAdmittingPeer(context, chord.getSuccessorId());
      else
         ChordUtils.sendJoin(context, chord.getSuccessorId());
   }

   /**
    * Sends a new BubbleStorm request.
    *
    * @param context  the MessageContext of this peer
    */
   private void sendBubbleStormRequest(MessageContext context)
   {
      ChordData chord = context.getChord();

      // When attempts run out the bootstrap peer, held as successor, becomes the TURN server so
      // the join still continues.
      if(remainingAttempts <= 0)
      {
         // No more attempts to find a TURN server.
         String str = "ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): Ran " + 
            "out of allowed attempts to find a TURN server. Using the BP as the TURN server.";
         chord.sendText(str);
         context.getLog().error(str);

         // Copy the BP as the TURN server and continue
         chord.setPredecessorId(chord.getSuccessorId());     
         usesIceOrTurn(context);

         return;
      }

      // Decremented before sending, so an exception in the send still uses up an attempt and the
      // recursion below stops at zero.
      remainingAttempts--;

      context.getLog().debug("ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): " +
         "Starting the TURN server discovery procedure. Remaining attempts " +
         remainingAttempts);

      try
      {
         // Start the discovery procedure
         context.getLog().debug("ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): " +
            "Sending a BubbleStorm request.");
         chord.getLookupService().sendRequest(context, chord.getSuccessorId());
      }
      catch(Exception e)
      {
         context.getLog().debug("ChordStateTURNServerDiscovery.sendBubbleStormRequest( ): " +
            "An exception was caught: " + e.toString() +
            ". Sending the next BubbleStorm request.");
         // The recursion is bounded by remainingAttempts and ends in the fallback branch.
         sendBubbleStormRequest(context);  // Keep on trying
      }
   }
   
   /**
    * Method called when a timer fires.
    *
    * @param type     the type of the timer event
    * @param context  the MessageContext of this peer
    */
   @Override
   public void receiveTimeout2(int type, MessageContext context)
   {
      switch(type)
      {
         // Timer type 14 is the BubbleStorm request timeout; it uses one attempt, like a failure
         // response.
         case 14:
            context.getLog().debug("ChordStateTURNServerDiscovery.receiveTimeout( ): A BubbleStorm " +
               "request timed out. Sending the next one.");
            sendBubbleStormRequest(context);
            break;

         default:
            context.getLog().warning("ChordStateTURNServerDiscovery.receiveTimeout( ): An unrecognized " +
               "timeout event was received: " + type);
            break;
      }
   }
   
   /**
    * Method called when a message sending fails. A failed BubbleStorm request
    * is followed by the next one.
    * 
    * @param msg       the message which failed sending
    * @param receiver  the peer to which sending failed
    * @param context   the MessageContext of this peer
    */
   @Override
   public void receiveSendError(P2ppMessage msg, Peer receiver, MessageContext context)
   {
      // Only BubbleStorm send errors are retried; other send errors are just logged.
      if(msg.getHeader().getMessageType() == 26)
      {
         context.getLog().debug("ChordStateTURNServerDiscovery.receiveSendError( ): A BubbleStorm request " + 
            "send error occurred. Sending the next request.");
         sendBubbleStormRequest(context);
      }
      else
         context.getLog().warning("ChordStateTURNServerDiscovery.receiveSendError( ): Not expecting a " + msg.getMethodName() + 
            " request in this state.");
   }
   
   /**
    * Receives and handles the result of Redir processing.
    * @param result   a RedirStatus object
    * @param context  the MessageContext of this peer
    */
   @Override
   public void receiveRedirStatus(RedirStatus result, MessageContext context)
   {
      // Redir results go to the discovery helper, and the join continues only when it reports
      // completion.
      if(bubbleStorm.receiveRedirResult(context, result))
         usesIceOrTurn(context);
   }
}
