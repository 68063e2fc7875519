/*
 * Handles messages for a Chord peer that has sent a Join and is waiting for the answer.
 * processMessage sorts incoming responses by the request type they answer. A Join response closes
 * the bootstrap connection when needed, records the join result and finishes the join. Connect,
 * Attach, AppAttach, CheckFinger, Publish and MultihopPing responses go to their own handlers.
 * Most incoming requests are handed to shared ChordState handlers or to the ICE core, while a new
 * Join request is refused.
 */
package com.ericsson.p2psip.chord;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.timer.TimerFacade;

public class ChordStateWaitForJoinResponse extends ChordState 
{ 
   @Override
   public void processMessage(P2ppMessage message, ChordStateContext context)
   {
      // Only responses and response acks are dispatched; any other message is logged as a level 2
      // warning and dropped.
      if(message.isResponse() || message.isResponseAck())
      {
         // A response carries the type of the request it answers, so this value picks the handler
         // below.
         short requestType = message.commonHeader.getRequestType();

         if(requestType == P2ppConstants.JOIN)
         {
            // Join response
            String info = "ChordStateWaitForJoinResp.processMessage( ): A Join response ("+message.commonHeader.getResponseCode()+") was received.";
            context.getLogger().debug(info);
            context.getChordData().infoMessageToApplication(info);

            // The bootstrap connection is dealt with before the join result is recorded and the
            // join is finished.
            ChordUtils.removeConnWithBootstrapPeerIfNecessary(context);

            // The result 0 is recorded for every Join response, whatever response code was logged
            // above.
            context.getMeasurementData().setJoinResult(0);

            // Runs the join-finished actions and stamps the join time.
            usesIceOrTurn(context);
         }
         else if(requestType == P2ppConstants.CONNECT)
         {
            context.log("ChordStateWaitForJoinResponse.processMessage( ): A Connect response was received.", 6);

            receiveConnectResponse(message, context);   
         }
         else if(requestType == P2ppConstants.ATTACH)
         {
            context.getLogger().logWithoutTimestamp("ChordStateWaitForJoinResponse.processMessage( ): An Attach response was received.", 6);

            // Attach and AppAttach responses are both passed on to the ICE core together with the
            // context.
            context.getIceCore().receiveAttachResponse(message, context);
         }
         else if(requestType == P2ppConstants.APP_ATTACH)
         {
            context.getLogger().logWithoutTimestamp("ChordStateWaitForJoinResponse.processMessage( ): An AppAttach response was received.", 6);

            context.getIceCore().receiveAppAttachResponse(message, context);
         }
         else if(requestType == P2ppConstants.CHECK_FINGER)
         {
            // CheckFinger responses go to the object returned by getPNS.
            context.getPNS().handleCheckFingerRespReception(message, context);
         }
         else if(requestType == P2ppConstants.PUBLISH)
         {
            // Publish and MultihopPing responses go to the DHT held by the chord core.
            context.getChordData().getCore().getDHT().publishResponseReceived(message);
         }
         else if(requestType == P2ppConstants.MULTIHOP_PING)
         {
            context.getChordData().getCore().getDHT().multihopPingResponseReceived(message);
         }
         else
         {
            // Response types with no branch above are logged and otherwise ignored.
            context.log("ChordStateWaitForJoinResp.processMessage( ): WARNING: No processing implemented for a "+message.commonHeader.getRequestType()+" response.", 2);
         }
      }
      else
      {
         context.log("ChordStateWaitForJoinResp.processMessage( ): WARNING: No processing implemented for a "+message.commonHeader.getRequestType()+" request.", 2);
      }
   }

   /**
    * Runs the actions for a finished join and records the current time
    * as the start time of the chord data.
    *
    * @param messageContext The context where the execution occurs.
    */
   public static void usesIceOrTurn(ChordStateContext messageContext)
   {
      ChordData chordData = messageContext.getChordData();

      // The finish actions run first, so the join time is stamped only after they return.
      actionsOnJoinFinished(messageContext);

		chordData.setJoinTime(TimerFacade.currentTime());
   }

   @Override
   public void receiveTransfer(P2ppMessage message, ChordStateContext context)
   {
      // The record count is logged only when a resource list is present, and the handler below
      // runs in either case.
      if(message.resourceObjects != null)
      {
         context.log("Entering method ChordStateWaitForJoinResponse.receiveTransfer( ): The Transfer request contains "+message.resourceObjects.size()+" resource records.", 5);
      }
      
      // Transfer and Replicate requests share one handler.
      handleTransferOrReplicateReception(message, context);
      context.getChordData().showText("Transfer done");
      context.log("Exiting method ChordStateWaitForJoinResponse.receiveTransfer( ).", 5);
   }  
   
   @Override
   public void receiveReplicate(P2ppMessage message, ChordStateContext context)
   {
      context.log("Entering method ChordStateWaitForResponse.receiveReplicate( ): The Replicate request contains "+message.resourceObjects.size()+" resource records.", 6);
      handleTransferOrReplicateReception(message, context);
      context.log("Exiting method ChordStateWaitForResponse.receiveReplicate( ).", 6);
   }
   
   @Override
   public void receiveConnect(P2ppMessage message, ChordStateContext context)
   {
      handleConnectReception(message, context);
   }
   
   @Override
   public void receiveAttach(P2ppMessage message, ChordStateContext context)
   {
      context.getIceCore().receiveAttachRequest(message, context);
   }

   @Override
   public void receiveAppAttach(P2ppMessage message, ChordStateContext context)
   {
      context.getIceCore().receiveAppAttachRequest(message, context);
   }
   
   @Override
   public void receiveJoin(P2ppMessage message, ChordStateContext context)
   {
      context.log("ChordStateWaitForJoinResponse.receiveJoin( ): The Join request is not supported in state " + ChordStateId.stateName(context.getChordData().getState()), 5);
      context.getChordData().showText("Join request was rejected with a 491 response in state " + ChordStateId.stateName(context.getChordData().getState()));
      // The Join is answered with RESPONSE_CODE_REJECTED_JOINING, which the text shown above
      // reports as 491, and the response is built from the incoming request.
      P2ppMessage msg = ChordUtils.createResponse(message, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
      sendResponse(msg, context);
   }
   
   @Override
   public void receivePublish(P2ppMessage message, ChordStateContext context)
   {
      context.log("Entering method ChordStateWaitForJoinResponse.receivePublish( ).", 6);
      // Publish requests are handled by the shared ChordState handler, just as in the other
      // request handlers here.
      handlePublishReception(message,context);
      context.log("Exiting method ChordStateWaitForJoinResponse.receivePublish( ).", 6);
   }
   
   @Override
   public void receiveLeave(P2ppMessage message, ChordStateContext context)
   {
      context.log("Entering method ChordStateActive.receiveLeave( ): The Leave request contains "+message.resourceObjects.size()+" resource records.", 6);
      // The shared Leave handler is used, so a Leave is handled here with the same code that the
      // log text names.
      handleLeaveReception(message, context);
      context.log("Exiting method ChordStateActive.receiveLeave( ).", 6);
   }
   
   @Override
   public void receiveRemoveObject(P2ppMessage message, ChordStateContext context)
   {
      context.log("Entering method ChordStateWaitForJoinResp.receiveRemoveObject( )", 6);
      handleRemoveObjectReception(message, context);
      context.log("Exiting method ChordStateWaitForJoinResp.receiveRemoveObject( )", 6);
   }
   
   @Override
   public void receiveRemoveReplica(P2ppMessage message, ChordStateContext context)
   {
      context.log("Entering method ChordStateWaitForJoinResp.receiveRemoveReplica( )", 6);
      handleRemoveReplicaReception(message, context);
      context.log("Exiting method ChordStateWaitForJoinResp.receiveRemoveReplica( )", 6);
   }
   
   @Override
   public void receiveLookupPeer(P2ppMessage message, ChordStateContext context)
   {
      context.log("Entering method ChordStateWaitForJoinResp.receiveLookupPeer( ).", 6);
      // LookupPeer and SelfLookup requests share one handler.
      handleLookupPeerOrSelfLookupReception(message, context);
      context.log("Exiting method ChordStateWaitForJoinResp.receiveLookupPeer( ).", 6);
   }
   
   @Override
   public void receiveSelfLookup(P2ppMessage message, ChordStateContext context)
   {
      context.log( "Entering method ChordStateJoinSent.receiveSelfLookup( ).", 6);
      handleLookupPeerOrSelfLookupReception(message, context);
      context.log( "Exiting method ChordStateJoinSent.receiveSelfLookup( ).", 6);
   }
   
   @Override
   public void receiveExchangeTable(P2ppMessage message, ChordStateContext context)
   {
      context.log("Entering method ChordStateWaitForJoinResp.receiveExchangeTable( ).", 6);
      handleExchangeTableReception(message, context);
      context.log("Exiting method ChordStateWaitForJoinResp.receiveExchangeTable( ).", 6);
   }
   
   @Override
   public void receiveKeepAlive(P2ppMessage message, ChordStateContext context)
   {
      context.log("Entering method ChordStateWaitForJoinResp.receiveKeepAlive( ).", 6);
      handleKeepAliveReception(message, context);
      context.log("Exiting method ChordStateWaitForJoinResp.receiveKeepAlive( ).", 6);
   }
   
   @Override
   public void receiveGetPredecessor(P2ppMessage message, ChordStateContext context)
   {
      context.log("Entering method ChordStateWaitForJoinResp.receiveGetPredecessor( ).", 6);
      // GetPredecessor requests are answered by the shared handler even though this peer is still
      // joining.
      handleGetPredecessorReception(message, context);
      context.log("Exiting method ChordStateWaitForJoinResp.receiveGetPredecessor( ).", 6);
   }
}
