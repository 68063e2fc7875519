/*
 * Holds a joining node while it waits for routing state from the ring. An Update request ends the
 * wait: it stops the join supervision timer, updates the routing table, may drop the bootstrap
 * connection, acknowledges the request and runs actionsOnJoinFinished. Timeout 10, logged as the
 * supervision timer firing, runs actionsOnJoinFinished without any table. ExchangeTable requests
 * are only acknowledged, and Transfer and Replicate resources are stored. Join, Publish and Leave
 * are refused with the rejected-joining code. Among responses only Publish and MultihopPing are
 * passed to the DHT.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * This class represents Chord state where the joining node
 * is waiting for ExchangeTable request.
 */
public class WaitForExchangeTableState extends ChordState
{
    
    @Override
    public void processMessage(final P2ppMessage pmessage, final ChordStateContext context)
    {
        if (pmessage.isResponse() || pmessage.isResponseAck())
        {
        	final short requestType = pmessage.getCommonHeader().getRequestType();
        	
            // Only Publish and MultihopPing responses reach the DHT layer. Any other response is
            // logged at level 2 and dropped.
            if (requestType == P2ppConstants.PUBLISH) 
                {
                    context.getChordData().getCore().getDHT().publishResponseReceived(pmessage);
		}
                else if (requestType == P2ppConstants.MULTIHOP_PING)
                  {
                  	  context.getChordData().getCore().getDHT().multihopPingResponseReceived(pmessage);
                  }
                else 
                  {
                	  context.log("ChordStateWaitForExchangeTable.processMessage( ): " +
                          "WARNING: No processing implemented for a " +
                          pmessage.commonHeader.requestType() + " response.", 2);
                }
        } 
        else 
        {
        	// Requests reaching this method are only logged; no response is sent from here.
        	context.log("ChordStateWaitForExchangeTable.processMessage( ): " +
                        "WARNING: No processing implemented for a " +
                        pmessage.commonHeader.requestType() + " request.",
                        2);
        } // if - else
    } // receiveMessage
   
    @Override
    public void receiveUpdate(final P2ppMessage pmessage, final ChordStateContext context)
    {
        context.log("Entering method ChordStateWaitForExchangeTable.receiveUpdate( ).",
                        6);

        final ChordData chordData = context.getChordData();
        
        // Stopping the timer first keeps timeout 10 from running actionsOnJoinFinished a second
        // time after this Update has already finished the join.
        chordData.stopJoinSupervisionTimer();
        // The table is updated before the acknowledgement is built, so the routing state is in
        // place before the sender learns the Update arrived.
        updateRoutingTableOnJoin(pmessage, context);
        ChordUtils.removeConnWithBootstrapPeerIfNecessary(context);

        final String msg = "Routing table updated (Update request).";
        chordData.showText(msg);
        chordData.infoMessageToApplication(msg);
        final P2ppMessage ack = createResponse(pmessage, context);

        // The acknowledgement goes out before actionsOnJoinFinished, so the sender is answered
        // even if the follow-up work takes time.
        sendResponse(ack, context);

        actionsOnJoinFinished(context);

        context.log("Exiting method ChordStateWaitForExchangeTable.receiveUpdate( ).",
                    6);
    } 
    
    @Override
    public void receiveExchangeTable(final P2ppMessage pmessage, final ChordStateContext context)
    {
        context.log("Entering method ChordStateWaitForExchangeTable.receiveExchangeTable( ).",
                6);

        // The ExchangeTable is acknowledged with no table change, and the node keeps waiting in
        // this state.
        final P2ppMessage resp = createResponse(pmessage, context);

        sendResponse(resp, context);

        context.log("Exiting method ChordStateWaitForExchangeTable.receiveExchangeTable( ).",
                6);
    } // handleExchangeTable
    
    @Override
    public void receiveKeepAlive(final P2ppMessage pmessage, final ChordStateContext context)
    {
        context.log("Entering method ChordStateWaitForExchangeTable.receiveKeepAlive( ).",
                6);

        handleKeepAliveReception(pmessage, context);

        context.log("Exiting method ChordStateWaitForExchangeTable.receiveKeepAlive( ).",
                6);
    } // receiveKeepAlive
    
    @Override
    public void receiveTransfer(final P2ppMessage pmessage, final ChordStateContext context)
    {
        // The null check only guards the log line. The message is handed to the shared handler
        // whether or not it carries resource objects.
        if (pmessage.resourceObjects != null)
        {
            context.log("Entering method ChordStateWaitForExchangeTable.receiveTransfer( ): " +
                    "The Transfer request contains " +
                    pmessage.resourceObjects.size() +
                    " resource records.", 5);
        } 

        handleTransferOrReplicateReception(pmessage, context);
        // toString supplies the text WaitForET as the source label for this info message.
        context.getChordData().showInfo("Transfer done", toString());

        context.log("Exiting method ChordStateWaitForExchangeTable.receiveTransfer( ).",
                    5);	
    } 
    
    @Override
    public void receiveReplicate(final P2ppMessage pmessage, final ChordStateContext context)
    {
        // Replicate goes through the same storage handler as Transfer, so replicated resources are
        // kept before the join finishes. No info message is shown here.
        context.log("Entering method ChordStateWaitForExchangeTable.receiveReplicate( ): " +
                "The Replicate request contains " +
                pmessage.resourceObjects.size() +
                " resource records.", 6);

        // Process the received Replicate message.
        handleTransferOrReplicateReception(pmessage, context);

        context.log("Exiting method ChordStateWaitForExchangeTable.receiveReplicate( ).",
                6);
    } // receiveReplicate
    
    /**
     * Handles timer events. This function handles cases where
     * some timer has expired.
     */
    @Override
    public void receiveTimeout(final int timeoutType, final ChordStateContext context)
    {
        switch( timeoutType )
        {
	        // The join is finished without an Update, so the routing table is not changed by this
	        // path.
	        case 10:
	        {
	    	    context.log("ChordStateWaitForExchangeTable.receiveTimeout( ): " +
	                        "The Join supervision timer fired (i.e. an " +
	                        "ExchangeTable request was never received). " +
	                        "User registration will be done.", 5);
	
	    	    // Printed to standard output on every firing, independent of the logger's level.
	    	    System.out.println("ChordStateWaitForET( ): Join supervision timer fired!");
	    	
	    	    actionsOnJoinFinished(context);
	    	
			    break;
	        }
	        // Timeouts 15 and 16 are dropped silently, while any other unknown type gets a level-2
	        // warning.
	        case 15:
	        case 16:
		    {
		    	// Ignore.
		        break;
		    }
	        default:
	        {
	            context.log("ChordStateWaitForExchangeTable.receiveTimeout( ): " +
	                        "WARNING: An unsupported timeout type: " +
	                        timeoutType, 2);
	        }
        } // switch
    } // receiveTimeout
    
    @Override
    public void receiveConnect(final P2ppMessage pmessage, ChordStateContext context)
    {
    	// Connect requests are served through the shared handler, so peers can still set up
    	// connections while this node waits.
    	handleConnectReception(pmessage, context);
    }
    
    @Override
    public void receiveAttach(final P2ppMessage pmessage, final ChordStateContext context)
    { 
    	context.getIceCore().receiveAttachRequest(pmessage, context);
    } 

    @Override
    public void receiveAppAttach(final P2ppMessage pmessage, final ChordStateContext context)
    {
    	context.getIceCore().receiveAppAttachRequest(pmessage, context);
    } 
    
	/**
     * Rejects a Join request with a 491 response.
     *  
     * @param pmessage Join request.
     * @param context Chord state machine.
     */
    @Override
    public void receiveJoin(final P2ppMessage pmessage, final ChordStateContext context)
    {
        // The state name comes from the stored state number, so the log reflects whatever getState
        // returns at this moment.
        context.log("ChordStateWaitForExchangeTable.receiveJoin( ): " +
                    "The Join request is not supported in state " +
                    ChordStateId.stateName(
                    		context.getChordData().getState()), 
                    5);
        
        context.getChordData().showText("Join request was rejected with a 491 response in state " +
                ChordStateId.stateName(
                        context.getChordData().getState()));
        
        // Reject the Join request with a 491 response.
        sendResponse(ChordUtils.createResponse(pmessage, 
                P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context), 
                context);
    } // receiveJoin
	
	@Override
	public void receivePublish(final P2ppMessage pmessage, final ChordStateContext context)
	{
		// Publish is refused with the same rejected-joining code as Join, because this node does
		// not accept stores yet.
		context.log("ChordStateWaitForExchangeTable.receivePublish( ): " +
                         "The Publish request is not supported in state " + 
                         ChordStateId.stateName(
                        		 context.getChordData().getState()),
                         5);
		
		context.getChordData().showText("Publish request was rejected with a 491 response in state " +
                ChordStateId.stateName(
                        context.getChordData().getState()));
		
		// Reject the Publish request with a 491 response.
        sendResponse(ChordUtils.createResponse(pmessage, 
        		                              P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context), 
        		                              context);
	} // receivePublish
    
    /**
     * Handle Chord Leave request.
     *  
     * @param pmessage Leave request.
     * @param context Chord state machine.
     */
	@Override
	public void receiveLeave(final P2ppMessage pmessage, final ChordStateContext context)
    {
		// Store the resources carried in the Leave request.
		storeResourceObjectsCarriedInLeave(pmessage, context);
		
		// The Leave's resources were stored above even though the Leave itself is refused, so the
		// leaving peer's data is kept here while the peer is still answered with the
		// rejected-joining code.
		context.log("ChordStateWaitForExchangeTable.receiveLeave( ): " +
		            "Leave request was rejected with a 491 response in state " + 
		            ChordStateId.stateName(
		            		context.getChordData().getState()),
		            5);
		
        sendResponse(ChordUtils.createResponse(pmessage, 
                P2ppConstants.RESPONSE_CODE_REJECTED_JOINING, context), 
                context);
    } // handleLeave
	
	 @Override
	 public String toString() 
	    {
	        // This short name is the label that receiveTransfer passes to showInfo.
	        return "WaitForET";
	    }
	
} // ChordStateWaitForExchangeTable
