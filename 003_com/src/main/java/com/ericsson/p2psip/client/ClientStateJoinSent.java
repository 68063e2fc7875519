package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.ice.PendingPeer;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Represents the state where the Join request has been successfully
 * sent to the admittingPeer (AP) and the client waits for the AP's
 * response.
 */

public class ClientStateJoinSent extends ClientState
{
    /**
     * This method is called when the Join response or responseACK
     * arrives. Parses it and either changes into the Publish sent
     * client state or informs the application that join failed.
     * @param message The response from the overlay (Join response)
     * @param context The context of the event
     */
    @Override
    public void processMessage(P2ppMessage message, 
                               ChordStateContext context)
    {
        P2pSipLogger logger = context.getLogger();
        logger.enter("ClientStateJoinSent.processMessage( )");
        
        // Check that we have received a response
        if (!message.isResponse() && !message.isResponseAck()) 
        {
            context.getLogger().warning("ClientStateJoinSent.processMessage( ): Expecting a response or responseACK, but didn't receive either.");
        }
        else
        {
            // Only Join responses (request type 3) are handled; any other response type is logged
            // and left without a state change.
            if (message.commonHeader.requestType() == P2ppConstants.JOIN)
            {
    
                int respCode = message.getCommonHeader().responseCode();
    
                ChordData data = context.getChordData();
                String reason = P2ppUtils.getRespReasonPhrase(
                                    message.commonHeader.responseCode());
                String text = "ClientStateJoinSent.processMessage( ): A Join "
                  + respCode + " '" + reason + "' response was received.";
            
                data.infoMessageToApplication(text);
                context.log(text, 5);
    
                // Any non-200 code ends the join: the client is terminated through
                // handleJoinErrorResponse.
                if (respCode != P2ppConstants.OK)
                {
                    handleJoinErrorResponse(message, context);
                }
                else
                {
                    Peer sender = ChordUtils.getSender(message, context);
                    
                    ConfigData cfgData = context.getConfigData();
                    
                    // On unreliable transport the Join response is accepted only if its sender
                    // went through NAT traversal and is in the pending attach table.
                    if( cfgData.isUnreliableTransport() )
                    {
                        //check if the peer address has been saved to the
                        //pending attach list during NAT traversal procedure
                        PendingPeer pendPeer =
                            context.getIceCore().getAddressFromPendingAttachTable(sender,
                                                   context, message, 0);
                        
                        if (pendPeer == null)
                        {
                            logger.warning( "ClientJoinSent.processMessage( ): The sender of the Join response (the AP) "
                                + "was not found from the pending attach table!" );

                            //inform the application about the starting error result
                            data.informApplication( 29 );
                            
                            // notify the MeasurementData object about unsuccessful join method invocation
                            context.getMeasurementData().setJoinResult(5);
                            
                            // Returning here leaves the state unchanged at JOIN_SENT_TO_SP, and
                            // logger.exit is skipped.
                            return;
                        }
                    }
    
                    ChordRoutingTable crt = data.getRoutingTable();
    
                    // add the sender of the response to the routing table as
                    //the first successor
                    crt.setFirstSuccessor(sender, context);
                    
                    // notify the MeasurementData object about successful join method invocation
                    context.getMeasurementData().setJoinResult(0);
        
                    // Set before sendPublish, so a failed send leaves the state 1 that it sets.
                    context.getChordData().setState(ClientStateID.PUBLISH_SENT);
                    // to fully join, send a Publish request to the successor
                    sendPublish(sender, context);
                    
                    // write the current time to the ChordData for later use
                    context.getChordData().setJoinTime(MyTimer.getTime());
                }
                // Returning here skips logger.exit for every Join response.
                return;
            }
            else
            {
                context.log("ClientStateJoinSent.processMessage( ): WARNING: No processing implemented for a "
                            + message.commonHeader.requestType() + " response.",
                            2);
            }
        }
        
        logger.exit("ClientStateJoinSent.processMessage( )");
    }


  /**
   * Terminates the client, reports the response code to the application as DHTEvent 3, and records
   * join result 2.
   */
  private void handleJoinErrorResponse(P2ppMessage response, ChordStateContext context)
  {
      ChordData data = context.getChordData();
      int respCode = response.getCommonHeader().responseCode();
      String reason = P2ppUtils.getRespReasonPhrase(response.commonHeader.responseCode());
      
      String senderStr = ChordUtils.getSendersIPAsString(response, context);
      
      String text = "Join failed: " + respCode + " " + reason + ", sender: " + senderStr;
      
      data.showText(text, 3, "JoinSent");
      context.getLogger().logToConsole(text, 2, "JoinSent");
      
      // change the state to terminated
      data.setState(ClientStateID.TERMINATED);
      
      // notify the application
      data.informApplication(new DHTEvent(3, respCode));
                              
      // notify the MeasurementData object about unsuccessful join method invocation
      context.getMeasurementData().setJoinResult(2);      
  }
  
}
