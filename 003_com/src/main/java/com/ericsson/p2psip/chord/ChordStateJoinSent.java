package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * This class represents the JoinSent state of the Chord finite state machine.
 */
public class ChordStateJoinSent extends ChordState {

    /**
     * Only Join responses are acted on here; any other request type is logged, and anything that
     * is not a response is only warned about.
     */
    @Override
    public void processMessage(P2ppMessage message, ChordStateContext context) {
        int respCode;  
        context.log("Entering method ChordStateJoinSent.processMessage( ).", 5);
        String response;
        P2pSipLogger logger = context.getLogger();

        // The received message should be either a response or a
        // responseACK message
        if (!message.isResponse() && !message.isResponseAck())
        {
            // Other requests are not expected here, so log a warning.
            logger.warning("ChordStateJoinSent.processMessage( ): Expecting a response or responseACK, but didn't receive either.");
        }
       
        else {
            // The request type must be a join
            if (message.commonHeader.requestType() == P2ppConstants.JOIN) {

                // Find out the response code
                respCode = message.commonHeader.responseCode();
                // The response text is sent to the application before success or failure is
                // decided, so it is reported for every Join response code.
                ChordData data = context.getChordData();

                // Get the response reason phrase for logging
                String reason = P2ppUtils.getRespReasonPhrase(message.commonHeader.responseCode());
                // Now we have got a response to our join.
                // Log that.

                response = "ChordStateJoinSent.processMessage( ): A Join " + respCode + " '" + reason + "' response was received.";
                
                data.infoMessageToApplication(response);
                
                context.log(response, 5);
                

                // If the response was not a success...
                if (respCode != P2ppConstants.OK) {
                    // Handle the (error) response to a failed join.
                    handleJoinErrorResponse(message, context);
                } // if

                // The join was successful!
                else {
                	
                	// The sender is the peer that answered the Join and becomes the first
                	// successor if none is set yet.
                	Peer sender = ChordUtils.getSender(message, context);
                    
                    ConfigData cfgData = context.getConfigData();
                    // With unreliable transport the sender must already be in the pending attach
                    // table; if it is not, the join is abandoned, the state is left unchanged and
                    // no successor is set.
                    if (cfgData.isUnreliableTransport()) {
                        // Look up the sender from the pending attach table
                        PendingPeer pendPeer = context.getIceCore().getAddressFromPendingAttachTable(sender, context, message, 0);
                        if (pendPeer == null) {
                            logger.warning("ChordJoinSent.processMessage( ): The sender of the Join response (the AP) was not found from the pending attach table!");
                            data.informApplication(29);
                            context.getMeasurementData( ).setJoinResult(5);
            				// Returning here skips the exit log line at the end of the method.
            				return;
            			}

                    }
                    
                    // Initialize the routing table
                    ChordRoutingTable crt = data.getRoutingTable();
                    // If the successor is not set, set it now. 
                    if (crt.getSuccessor() == null) {
                        // The sender of the join response is set as the first successor.
                        crt.setFirstSuccessor(sender, context);
                    }

                    // Update the measurement object (for statistics)
                    context.getMeasurementData( ).setJoinResult(0);

                    // Set the state to Wait_for_ExchangeTable
                    context.getChordData().setState(ChordStateId.WAIT_FOR_EXCHANGE_TABLE); 

                    // Initialize join supervision
                    context.getChordData().joinSupervision();
                    
                    // Set the join time 
                    context.getChordData().setJoinTime( MyTimer.getTime( ) );

                    // The display text is only shown when an unhashed id exists, which avoids
                    // printing "null".
                    if(sender.getUnhashedID()!=null)
                    	data.showText("Join response received from " + sender.getUnhashedID(),this.toString());
                } // else
                // This return skips the exit log for every handled Join response, successful or
                // not.
                return;
            } // if
            else {
                // A response to another request type falls through to the exit log with no state
                // change.
                context.log("ChordStateJoinSent.processMessage( ): WARNING: No processing implemented for a "
                        + message.commonHeader.requestType() + " response.",2);
            }
        } // else
        context.log("Exiting method ChordStateJoinSent.processMessage( ).", 5);
    } // processMessage

    //-------------------------------------------------------------------------------------------------------
    /**
     * Resends the join request.
     * 
     * @param context The Chord state context of the sender of this request
     */
    public static void retryJoin(ChordStateContext context) {
        ChordUtils.resendJoin(context);

    } // retryJoin

    //-------------------------------------------------------------------------------------------------------
    /**
     * Handling of the an error response to a previously sent Join request.
     * 
     * @param message the Join response message 
     * @param context the Chord state context
     */          
    private void handleJoinErrorResponse(P2ppMessage message, ChordStateContext context) {

        // The state is set to QUERY_SENT first and then always overwritten below, by JOIN_SENT on
        // a retry or TERMINATED otherwise.
        ChordData data = context.getChordData();

        // Find out the response code
        int respCode = message.commonHeader.responseCode();

        // Get the response reason phrase for logging
        String reason = P2ppUtils.getRespReasonPhrase(message.commonHeader.responseCode());

        // State change to QuerySent
        data.setState(ChordStateId.QUERY_SENT);

        // Get the string representation of the response sender...
        String senderStr = ChordUtils.getSendersIPAsString(message,context); 
        
        String text = "Join failed: " + respCode + " " + reason + ", sender: " + senderStr;
        data.showText(text, 3, toString());

        context.getLogger().logToConsole(text, 2, "JoinSent");

        // The returned property is not used.
        context.getConfigData().getProperty("transportProtocol");

        // Only 490, 491, 493 and 410 lead to a retry; every other non-200 code ends the join for
        // good.
        if (respCode == P2ppConstants.RESPONSE_CODE_REJECTED_JOINING || respCode == P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE || 
            respCode == P2ppConstants.RESPONSE_CODE_REJECTED_STATE || respCode == P2ppConstants.RESPONSE_CODE_TTL_HOPS) {
            // These response codes allow the join to be retried.

            context.getMeasurementData( ).setJoinResult(4);
            
            // The join retry count is increased.
            data.incrementJoinRetries();

            // The retry count is increased before it is logged, so the first retry shows (1) when
            // the counter starts at zero.
            text = "ChordStateJoinSent.handleJoinErrorResponse( ): Join will be retried (" + data.getJoinRetries() + ")";
            context.getLogger().logToConsole(text, 2, "JoinSent");
            data.showText(text, 3, toString());

            // Stay in Join_Sent state wait for a Join Retry timer and
            // re-send the JOIN
            data.setState(ChordStateId.JOIN_SENT);
            
            // Start the join retry timer
            data.startJoinRetryTimer();
        }

        else {
            // Any other response:
            // Go to terminated state
            data.setState(ChordStateId.TERMINATED);

            // The application is informed about the join failed!
            data.informApplication(new DHTEvent(3,respCode));    
            // Join result 2 records a final failure, 4 a failure that will be retried, 5 an AP
            // missing from the pending table, and 0 success.
            context.getMeasurementData( ).setJoinResult(2);

        }      
    }
    
    //-------------------------------------------------------------------------------------------------------

    /**
     * When receiving an update request from the successor, update the routing
     * table and send response. Afterwards the state is changed to WaitForJoinResponse.
     * 
     * @param exchangeTable The routing table exchange message
     * @param context       Chord state context
     */
    @Override
    public void receiveUpdate(P2ppMessage exchangeTable,
            ChordStateContext context) {
        // An update can come from the successor before the Join response does; the table is
        // updated and answered here, and the state then moves to WAIT_FOR_JOIN_RESP.
        context.log("Entering method ChordStateJoinSent.receiveUpdate( ).", 6);

        Peer sender = ChordUtils.getSender(exchangeTable, context);
        
        ConfigData cfgData = context.getConfigData();
        P2pSipLogger logger = context.getLogger( );
        ChordData data = context.getChordData();

        // This is the same pending attach check as for the Join response; if it fails, the update
        // is neither applied nor answered.
        if (cfgData.isUnreliableTransport()) {

            // Look up the sender from the pending attach table
            PendingPeer pendPeer = context.getIceCore().getAddressFromPendingAttachTable(sender, context, exchangeTable, 0);
            if (pendPeer == null) {
                logger.warning("ChordJoinSent.receiveUpdate( ): The sender of the Join response (the AP) was not found from the pending attach table!");
                data.informApplication(29);
                context.getMeasurementData( ).setJoinResult(5);
    			return;
			}
        }
        
   
        
        // Initialize the routing table
        ChordRoutingTable crt = data.getRoutingTable();
      
        // If the successor is not set, set it now. 
        if (crt.getSuccessor() == null) {
            // The sender of the update is set as the first successor.
            crt.setFirstSuccessor(sender, context);
        }

        // The first successor is set before the table update, so the update works on a table that
        // already has a successor.
        updateRoutingTableOnJoin(exchangeTable, context);

        String text = "Routing table updated (Update request).";
        context.getChordData().infoMessageToApplication(text);
        context.getChordData().showText(text, this.toString());

        // Create the update response
        P2ppMessage response = createResponse(exchangeTable, context);

        // Send the above created response
        sendResponse(response, context);

        // State change to WaitForJoinResponse
        data.setState(ChordStateId.WAIT_FOR_JOIN_RESP);

        context.log("Exiting method ChordStateJoinSent.receiveUpdate( ).", 6);
    } // receiveUpdate

    
    //-------------------------------------------------------------------------------------------------------
    /**
     * Handle transfer request.
     * @param transfer Transfer request.
     * @param context Chord state context */
    @Override
    public void receiveTransfer(P2ppMessage transfer,
            ChordStateContext context) {

        context.log("Entering method ChordStateJoinSent.receiveTransfer( ): The Transfer request contains "
                                + transfer.resourceObjects.size() + " resource records.", 5);

        // Handle both transfer and replicate reception...
        handleTransferOrReplicateReception(transfer, context);

        context.getChordData().showText("Transfer done");

        context.log("Exiting method ChordStateJoinSent.receiveTransfer( ).", 5);

    } // receiveTransfer()

  //-------------------------------------------------------------------------------------------------------
    /**
     * Handle replicate request.
     * @param replicate Replicate request
     * @param context Chord state context
     */
    @Override
    public void receiveReplicate(P2ppMessage replicate,
                                 ChordStateContext context)
    {
        context.log("Entering method ChordStateJoinSent.receiveReplicate( ): The Replicate request contains " +
                    replicate.resourceObjects.size() + " resource records.", 6);

        // Handle both transfer and replicate reception...
        handleTransferOrReplicateReception(replicate, context);

        context.log("Exiting method ChordStateJoinSent.receiveReplicate( ).", 6);

    } // receiveReplicate( )

    
    
    //-------------------------------------------------------------------------------------------------------
    /**
     * Handle the reception of a Connect request.
     * @param request   Connect request
     * @param context   Chord state context */
    @Override
    public void receiveConnect(P2ppMessage request,
            ChordStateContext context) {
       
        // Connect, Attach and AppAttach are handled the same way as in other states; joining does
        // not block them.
        handleConnectReception(request, context);
    } // receiveConnect
    
    
    //-------------------------------------------------------------------------------------------------------
    /**
     * Handle the reception of an attach request.
     * 
     * @param attach The attach message
     * @param context Chord state context */
    @Override
    public void receiveAttach(P2ppMessage attach,
                              ChordStateContext context) {
        context.getIceCore().receiveAttachRequest(attach, context);
    } // receiveAttach
 
   
    //-------------------------------------------------------------------------------------------------------
    @Override
    public void receiveAppAttach(P2ppMessage appAttach,
                              ChordStateContext context) {
        context.getIceCore().receiveAppAttachRequest(appAttach, context);
    } // receiveAppAttach

 
    //-------------------------------------------------------------------------------------------------------
    /**
     * Reject a Join request.
     * 
     * @param request Join request.
     * @param context Chord state context 
     */
    @Override
    public void receiveJoin(P2ppMessage request,
            ChordStateContext context) {

        context.log("ChordStateJoinSent.receiveJoin( ): The Join request is not supported in state " +
        		ChordStateId.stateName(context.getChordData().getState()),5);
        
        context.getChordData().showText("Join request was rejected with a 491 response in state " + ChordStateId.stateName(context.getChordData().getState()));


        // Respond to Join with 491 error code
        
        P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
        // 491 rejects the Join while this peer is still joining itself; the request is not
        // processed.
        sendResponse(response, context);
        
    } // receiveJoin
    
    //-------------------------------------------------------------------------------------------------------
    /**
     * Handle a Publish request.
     * 
     * @param request Publish request.
     * @param context Chord state context 
     */
    @Override
    public void receivePublish(P2ppMessage request,
            ChordStateContext context) {

        context.log("ChordStateJoinSent.receivePublish( ): The Publish request is not supported in state " +
        		ChordStateId.stateName(context.getChordData().getState()),5);
        context.getChordData().showText("Publish request was rejected with a 491 response in state " + ChordStateId.stateName(context.getChordData().getState()));

        P2ppMessage response = ChordUtils.createResponse(request, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
        // Publish is rejected with 491 while joining.
        sendResponse(response, context);

    } // receivePublish
    
    //-------------------------------------------------------------------------------------------------------
    /**
     * When a Leave request is received and unable to process, the request is answered with a 491 error code.
     * @param leave     Leave request to be processed.
     * @param context   Chord state context */
    @Override
    public void receiveLeave(P2ppMessage leave,
            ChordStateContext context) {

        // Store the resource records carried in the Leave, if present..
        
        storeResourceObjectsCarriedInLeave(leave, context);

        // The records carried in the Leave are stored first, and only then is the Leave rejected
        // with 491, so the data is kept even though the Leave is refused.
        context.log("ChordStateJoinSent.receiveLeave( ): Leave request was rejected with a 491 response in state " +
                ChordStateId.stateName(context.getChordData().getState()),5);

        P2ppMessage response = ChordUtils.createResponse(leave, P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context);
        sendResponse(response, context);
    } // receiveLeave

    //-------------------------------------------------------------------------------------------------------

    /** 
     * A method for getting the name of this state.
     *
     * @return the general name of this state
     */
    @Override
    public String toString()
    {
        // This name is passed to showText as the source label.
        return "JoinSent";
    } // toString

} // ChordStateJoinSent
