/*
 * Handles the client after a RemoveObject request has gone out, and in every handled case
 * continues the departure by sending a Leave request. A RemoveObject response of any code, a
 * timeout of reason 5, or a failed send of the RemoveObject request each lead to sendLeave.
 * sendLeave addresses the successor from the routing table and moves the chord data to state 11.
 * If the Leave cannot be sent, it moves to state 1 and informs the application with a
 * DHTEvent(13). Incoming requests, responses to other request types, other timeout reasons and
 * other send errors are only logged.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * Client state after a RemoveObject request was sent. Whatever the outcome,
 * the state continues by sending a Leave request.
 * 
 */
public class RemoveObjSentState extends ClientState
{

   /**
    * Process an incoming response.
    * 
    * @param message
    *           The received message.
    * @param context
    *           The Chord object that received the message.
    */
   @Override
   public void processMessage(P2ppMessage message, ChordStateContext context)
   {
      P2pSipLogger logger = context.getLogger();
      logger.enter("ClientStateRemoveObjSent.processMessage( )");
      ChordData data = context.getChordData();
      int respCode = message.responseCode();
      short requestType = message.getCommonHeader().getRequestType();
      String requestTypeStr = P2ppUtils.getMessageName(requestType);

      // Requests are turned away before the type switch, so only responses are dispatched by
      // request type below.
      if (message.isRequest())
      {
         logger
               .warning("ClientStateRemoveObj.processMessage( ): Not expecting a "
                     + requestTypeStr + " request in this " + "state.");
         return;
      }
      switch (requestType)
      {
         case P2ppConstants.REMOVE_OBJECT:
            handleRemoveObjResponse(message, context);
            break;
         default:
            logger.warning("ClientStateRemoveObj.processMessage( ): "
                  + "Not expecting a " + requestTypeStr
                  + " response in this " + "state.");
      }
      logger.exit("ClientStateRemoveObjSent.processMessage( )");
   }

   private void handleRemoveObjResponse(P2ppMessage message,
         ChordStateContext context)
   {
      short respCode = message.responseCode();
      ChordData data = context.getChordData();
      P2pSipLogger logger = context.getLogger();
      String info;

      // Whether or not the code is 200, control reaches sendLeave below. A failed de-registration
      // is logged at level 2 and shown to the user but does not stop the Leave.
      if (respCode != P2ppConstants.OK)
      {
         // A response code different from 200 was received.
         String reason = P2ppUtils.getRespReasonPhrase(respCode);
         info = "ClientStateRemoveObjSent.handleRemObjResponse( ): "
               + "User de-registration failed: a '" + respCode + " " + reason
               + "' response was received.";
         context.log(info, 2);
         data.showText("User de-registration failed: " + respCode + " "
               + reason);
      }
      else
      {
         info = "ClientStateRemoveObjSent.handleRemObjResponse( ): A 200 OK response was received to a RemoveObject request.";
         logger.info(info);
         data.showText(info);
      }

      // The Leave is sent whatever the RemoveObject outcome, so a failed removal never keeps the
      // client from leaving.
      sendLeave(context);
   }

   private void sendLeave(ChordStateContext context)
   {
      P2pSipLogger logger = context.getLogger();
      ChordData data = context.getChordData();
      String info;

      // Send a Leave to the successor.
      Peer target;

      // The Leave always goes to the current successor, not to the peer that answered the
      // RemoveObject.
      target = data.getRoutingTable().getSuccessor();
      // send a Leave request
      P2ppMessage message = new P2ppMessage(0x00, false,
            P2ppConstants.LEAVE);
      // The local peer's info, with its address, is attached so the receiver of the Leave can tell
      // which peer is departing.
      PeerInfo info1 = ChordUtils.createPeerInfoWithAddress(context
            .getChordData().getLocalPeerData(), context.getConfigData());
      message.peerInfos.addElement(info1);
      // The destination and message direction are recorded on the context before sendRequest is
      // called.
      context.setDestination(target);
      context.setMessageDirection(0);
      SendResult reqPublish = context.getChordData().getCore()
            .sendRequest(message, target, true);
      // State 11 is set as soon as the send is attempted. A failed send then overrides it with
      // state 1, so after a failure the client ends in state 1, not 11.
      data.setState(11);
      if (!reqPublish.isSuccessful())
      {
         info = "ClientStateRemoveObjSent.sendLeave( ): Couldn't send a Leave request.";
         logger.error(info);
         data.setState(1);
         data.informApplication(new DHTEvent(13));
      }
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
      String info = "ClientStateRemoveObjSent.receiveTimeout( )";
      logger.enter(info);

      ChordData data = context.getChordData();

      switch (reason)
      {
         // Reason 5 is the only timeout this state handles. A lost RemoveObject response is
         // treated like a completed removal and the Leave is sent anyway.
         case 5:
            info = "ClientStateRemoveObjSent.receiveTimeout( ): RemoveObject request "
                  + "timed out. However, proceeding by sending a Leave request.";
            logger.info(info);
            data.setState(11);
            sendLeave(context);
            break;
         default:
            info = "ClientStateRemoveObjSent.receiveTimeout( ): Not prepared "
                  + "to handle a timeout of type " + reason;
            logger.warning(info);
      }
      logger.exit("ClientStateRemoveObjSent.receiveTimeout( )");
   }

   /**
    * Handle the reception of a notice that we failed to send a request.
    * 
    * @param req
    *           The request that could not be sent.
    * @param failedPeer
    *           The Peer to which the send error happened.
    * @param context
    *           Current state context
    */
   @Override
   public void receiveSendError(P2ppMessage req, Peer failedPeer,
         ChordStateContext context)
   {
      P2pSipLogger logger = context.getLogger();
      logger.enter("ClientStateRemoveObjSent.receiveSendError( )");

      short requestType = req.getCommonHeader().getRequestType();
      ChordData data = context.getChordData();

      // Only send errors on requests are acted on, and of those only a RemoveObject failure, which
      // proceeds to the Leave just as a timeout does.
      if (req.isRequest())
         switch (requestType)
         {
            case P2ppConstants.REMOVE_OBJECT:
               logger
                     .info("ClientStateRemoveObjSent.receiveSendError( ): Could not send a RemoveObject request. "
                           + "However, proceeding by sending a Leave request.");
               data.setState(11);
               sendLeave(context);
               break;
            default:
               logger
                     .warning("ClientStateRemoveObjSent.receiveSendError( ): Not prepared to handle a "
                           + req.getRequestTypeAsStr() + " request send error.");
         }
      else
         logger
               .warning("ClientStateRemoveObjSent.receiveSendError( ): Not expecting response send errors!");

      logger.exit("ClientStateRemoveObjSent.receiveSendError( )");
   }
}
