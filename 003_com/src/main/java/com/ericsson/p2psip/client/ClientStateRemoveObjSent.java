/*
 * Drives the client's leave after a RemoveObject request has gone out. Any RemoveObject response,
 * whatever its code, a type-5 timeout, or a RemoveObject send error leads to a Leave sent to the
 * routing table's successor and the LEAVE_SENT state. If that Leave cannot be sent, the state
 * becomes TERMINATED and the application receives DHTEvent 13. Requests, responses to other
 * request types, other timeouts and response send errors are only logged.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * Represents the state where a Remove Object request has been successfully
 * sent by the client. 
 */
public class ClientStateRemoveObjSent extends ClientState
{ 
    /**
     * @param msg The response received to the RemoveObject.
     * @param context The context, which includes the event
     */
    @Override
    public void processMessage(P2ppMessage msg, ChordStateContext context)
    {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ClientStateRemoveObjSent.processMessage( )");
        
        ChordData data = context.getChordData();
        // The response code and request type are read before the request check, so they are
        // computed even for messages that are then rejected.
        int respCode = msg.responseCode();
        int reqType = msg.getCommonHeader().getRequestType();
        String reqName = P2ppUtils.getMessageName(reqType);
        
        // Incoming requests get no answer here; only responses are expected in this state.
        if (msg.isRequest())
        {
            logger.warning("ClientStateRemoveObj.processMessage( ): Not expecting a " + reqName 
                                + " request in this state.");
            return;
        }
        
        // The request type says which request this response answers. Only a RemoveObject response
        // moves the state forward.
        switch (reqType) 
        {
            case P2ppConstants.REMOVE_OBJECT :  
                handleRemObjResponse(msg, context);
                break;
            default :
                logger.warning("ClientStateRemoveObj.processMessage( ): Not expecting a " + reqName 
                                + " response in this state.");
        }
        
        logger.exit("ClientStateRemoveObjSent.processMessage( )");
    }

    /**
     * A failed de-registration is reported but does not stop the leave. Both branches end in the
     * same Leave request.
     */
    private void handleRemObjResponse(P2ppMessage message,
                                      ChordStateContext context)
    {
        int respCode = message.responseCode();
    
        ChordData data = context.getChordData();
        P2pSipLogger logger = context.getLogger();
    
        if (respCode != P2ppConstants.OK)
        {
            // The reason phrase is looked up from the code for both the log line and the text
            // shown to the application.
            String reasonPhrase = P2ppUtils.getRespReasonPhrase(respCode);
    
            String text =
                "ClientStateRemoveObjSent.handleRemObjResponse( ): User de-registration failed: "
                    + "a '" + respCode + " " + reasonPhrase + "' response was received.";
            context.log(text, 2);
            data.showText("User de-registration failed: " + respCode + " "
                + reasonPhrase);
        }
        else
        {
            // The success text is both logged at debug level and shown to the application.
            String text = "ClientStateRemoveObjSent.handleRemObjResponse( ): A 200 OK response was received to a RemoveObject request.";
            logger.debug(text);
            data.showText(text);
        }
    
        //proceed by sending a Leave request either ways
        sendLeave(context);
    }

    
    /**
    * Sends a Leave request to the successor peer.
    * @param context The context of the event is needed for e.g. the logger
    */
    private void sendLeave(ChordStateContext context)
    {
        P2pSipLogger logger = context.getLogger();
        ChordData data = context.getChordData();
        
        // The Leave always goes to the current successor taken from the routing table.
        Peer target = data.getRoutingTable().getSuccessor();
        
        P2ppMessage leave = new P2ppMessage( 0, false, P2ppConstants.LEAVE );
        //include the local peer's IP address/port info in the request
        PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context.getChordData().getLocalPeerData(), context.getConfigData());
        // Carries the local peer's address info so the successor can identify the leaving peer.
        leave.peerInfos.addElement(pi);

        // Destination and direction 0 are stored on the context before the send, as the other
        // senders in this package do.
        context.setDestination(target);
        context.setMessageDirection(0);
        SendResult result = context.getChordData().getCore().sendRequest(leave, target, true);
        // LEAVE_SENT is set before the result is checked, and a failed send then overrides it with
        // TERMINATED.
        data.setState(ClientStateID.LEAVE_SENT);
        
        if( !result.isSuccessful() )
        {
            logger.error("ClientStateRemoveObjSent.sendLeave( ): Couldn't send a Leave request.");
            // With no Leave in flight, the client terminates at once and the application is
            // notified with event 13.
            data.setState(ClientStateID.TERMINATED);
            data.informApplication(new DHTEvent(13));
        }
    }
  
    /**
     * Handles possible timeouts that may occur while waiting the
     * RemoveObject request replies.
     */
    @Override
    public void receiveTimeout(int timeoutType, ChordStateContext context)
    {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ClientStateRemoveObjSent.receiveTimeout( )");
        
        ChordData data = context.getChordData();
        
        switch (timeoutType)
        {
            // Type 5 is the only timeout handled. For example, an unanswered RemoveObject still
            // leads to a Leave, just as any response code would.
            case 5:
                logger.debug("ClientStateRemoveObjSent.receiveTimeout( ): RemoveObject "
                                + "request timed out. However, proceeding by sending a Leave request.");
                // sendLeave sets LEAVE_SENT again and may change it to TERMINATED if the send
                // fails.
                data.setState(ClientStateID.LEAVE_SENT);
                sendLeave(context);
                break;
            default:
                logger.warning("ClientStateRemoveObjSent.receiveTimeout( ): "
                                + "Not prepared to handle a timeout of type " + timeoutType);
                break;
        }
    
        logger.exit("ClientStateRemoveObjSent.receiveTimeout( )");
    }

    @Override
    public void receiveSendError(P2ppMessage message, Peer destination, ChordStateContext context)
    {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ClientStateRemoveObjSent.receiveSendError( )");
    
        int reqType = message.getCommonHeader().getRequestType();
        ChordData data = context.getChordData();
        
        // Only failures to send requests are handled. A failed response send is just logged.
        if( message.isRequest() )
        {
          switch (reqType)
          {
            // A RemoveObject that could not be sent is treated like a timed-out one, and the
            // client proceeds to the Leave.
            case P2ppConstants.REMOVE_OBJECT:
              logger.debug("ClientStateRemoveObjSent.receiveSendError( ): Could not send a "
                            + "RemoveObject request. However, proceeding by sending a Leave request.");
              data.setState(ClientStateID.LEAVE_SENT);
              sendLeave(context);
              break;
            default:
              logger.warning("ClientStateRemoveObjSent.receiveSendError( ): "
                            + "Not prepared to handle a " + message.getRequestTypeAsStr()
                            + " request send error.");
              break;
          }
        }
        else
        {
          // Response send errors change no state.
          logger.warning("ClientStateRemoveObjSent.receiveSendError( ): Not expecting response send errors!");
        }
        
        logger.exit("ClientStateRemoveObjSent.receiveSendError( )");
    }

}
