package com.ericsson.p2psip.client;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Client state after a Publish request was sent; a response to it or a timeout decides whether to
 * retry or move to state 7.
 */
public class PublishSentState extends ClientState
{
   /**
    * Default Timeout value.
    */
   public static final int DEFAULT_TIMEOUT = 1000 * 1;

   /**
    * Processes an incoming message in this state. Only responses to a request
    * of type 9 are handled.
    * 
    * @param message
    *           The received message.
    * @param context
    *           The Chord object that received the message.
    */
   @Override
   public void processMessage(P2ppMessage message, ChordStateContext context)
   {
      short requestType = message.getCommonHeader().requestType();
      // Requests and responses to other request types are ignored without logging.
      if ((message.isResponse() || message.isResponseAck())
            && requestType == P2ppConstants.PUBLISH)
         handlePublishResponse(message, context);
   }

   /**
    * Handles a response to the Publish request.
    * 
    * @param message
    *           The response message received by the Chord implementation.
    * @param context
    *           The Chord object that the message was received by.
    */
   private void handlePublishResponse(P2ppMessage message, ChordStateContext context)
   {

      ChordData data = context.getChordData();
      // The end time is set before the response code is checked, so the elapsed time also covers
      // failed attempts.
      context.getMeasurementData().setEndTimeOfJoinProcedure(Clock.now());
      short respCode = message.responseCode();
      
        if(respCode != P2ppConstants.OK)
        { // A response code different from 200 was received.

           String reason = P2ppUtils.getRespReasonPhrase(respCode);
           context
                 .log(
                       "ClientStatePublishSent.processMessage( ): User registration failed: a '"
                             + respCode
                             + " "
                             + reason
                             + "' response was received.",
                       2);
           data.showText("User registration failed: " + respCode + " "
                 + reason);

           /*
            * Outside of a simulation, the response codes 491, 490 and 493 are
            * retried by a PublishResendWorker thread. Otherwise another Publish
            * request is sent to the successor right away.
            */
           Peer target = data.getRoutingTable().getSuccessor();

           boolean fatal = false;
           
           
           if (!context.getConfigData().isSimulation())
           {
           // Outside a simulation, codes 491, 490 and 493 go to the resend worker; every other
           // non-200 code, and every code in a simulation, resends to the successor right away.
           fatal =  (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_JOINING || 
             respCode == P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE || respCode == P2ppConstants.RESPONSE_CODE_REJECTED_STATE);
           }
                 
           
           if (fatal) {
              Logger.logToConsole("ClientStatePublishSent.processMessage( ): Starting a new PublishResendWorker thread.", 3);
              PublishResendWorker publishResend = new PublishResendWorker(
                    this, context);
              publishResend.start();
              // Returning here leaves the state unchanged and fires no event; the worker thread
              // handles the retry.
              return;
              
           }
           else
              {context.getLogger().info("ClientStatePublishSent.processMessage( ): sending another Publish request");
              sendPublish(target, context);
              // The state stays unchanged and no event is fired until the next response.
              return;
              }
           
            
           
         }
      
      
         // This is reached only for a 200 response, so the state moves to 7.
         context.log("ClientStatePublishSent.processMessage( ): A Publish response (" + respCode +  ") was received, moving to state ACTIVE.", 5);
         
         data.setState(7);
         
         
         Peer responseSender = ChordUtils.getSender(message, context);
         // The success text names the record holder only when the sender has an unhashed ID.
         if (responseSender.getUnhashedID() != null)
            data.showText("User registration done. Record stored at "
                  + responseSender.getUnhashedID());
         else
            data.showText("User registration done");
         data.showText(
               "Join completed successfully. Time: "
                     + (context.getMeasurementData().getTimeOfJoinProcedure()) + "ms.",
               4, "PubSent");
         // Event 0 is fired on every path that reaches state 7.
         data.informApplication(new DHTEvent(0));
      
   }

   /**
    * Receives notice that a timer has timed out.
    * 
    * @param reason
    * @param context
    */
   @Override
   public void receiveTimeout(int reason, ChordStateContext context)
   {
      P2pSipLogger logger = context.getLogger();
      logger.enter("ClientStatePublishSent.receiveTimeout( )");
      ChordData data = context.getChordData();

      switch (reason)
      {
         case 6:
            // Send a new Publish
            logger
                  .info("ClientStatePublishSent.receiveTimeout( ): Publish request timed out. Resending the reqeust.");
            Peer target = data.getRoutingTable().getSuccessor();
            // State 11 is set before the Publish is resent.
            data.setState(11);
            sendPublish(target, context);
            break;
         default:
            logger
                  .warning("ClientStatePublishSent.receiveTimeout( ): Not prepared to handle a timeout of type "
                        + reason);
      }
      logger.exit("ClientStateRemoveObjSent.receiveTimeout( )");
   }
}
