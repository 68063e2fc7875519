/*
 * Handles the node while the local user is being de-registered. Responses are routed by request
 * type to the shared handlers inherited from ChordStateActive. Three events end de-registration
 * through resetMaintenance, which stops the timers, moves to state 11 and runs the simple leave
 * procedure: a RemoveObject response with any code, a failed RemoveObject send, and timeout 5.
 * Until then the maintenance timeouts 1, 2 and 3 are still served. Incoming Join and LookupPeer
 * requests are answered with the rejected-leave code, and local RemoveObject sends are refused.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Chord state in which the local user is being de-registered.
 */

public class UserDeregistrationState extends ChordStateActive {
    
    @Override
    public void processMessage(final P2ppMessage pmessage, ChordStateContext context)
    {    
        // Only responses and response acks are acted on. A request that reaches this method is
        // logged at level 2 and gets no reply from here.
        if (pmessage.isResponse() || pmessage.isResponseAck())
        {
            final short requestType = pmessage.commonHeader.requestType();
            
		    if (requestType == P2ppConstants.REMOVE_OBJECT) 
		    {
				// The response code is only logged and shown. Success and failure alike lead to
				// resetMaintenance, so the leave goes ahead even when the record removal was not
				// confirmed.
				final short responseCode = pmessage.commonHeader.responseCode(); 
				
				context.log("ChordStateUserDeregistration( ): A RemoveObject response " + responseCode + " '" +
			            P2ppUtils.getRespReasonPhrase(responseCode) + "' was received. A Leave request will be sent to the successor.",
			            5);
				
				context.getChordData().showText("User de-registration done");
				
				resetMaintenance(context);
		    } 
		    else if (requestType == P2ppConstants.TRANSFER) 
		    {
				handleTransferRespReception(pmessage, context);
		    } 
		    else if (requestType == P2ppConstants.UPDATE) 
		    {
				// No actions are taken.
				context.log("ChordStateUserDeregistration.processMessage( ): An Update response was received. Nothing is done.",
						6);
		    } 
		    else if (requestType == P2ppConstants.EXCHANGE_TABLE) 
		    {
				handleExchangeTableRespReception(pmessage, context);
				// The level check keeps the whole routing table from being turned into a string
				// unless level 6 or higher is enabled.
				if (context.getLogger().checkLevel() >= 6) {
					context.getLogger().debug("ChordStateUserDeregistration.processMessage( ): " +
							"Chord routing table:\n" + context.getChordData().getLocalPeerData().toString());
				} // if
		    } 
		    else if (requestType == P2ppConstants.CONNECT) 
		    {
		    	context.log("ChordStateUserDeregistration.processMessage( ): A Connect response was received.",
				            6);
		    	receiveConnectResponse(pmessage, context);
		    } 
		    else if (requestType == P2ppConstants.ATTACH)
		    {
		    	context.getLogger().log("ChordStateUserDeregistration.processMessage( ): An Attach response was received.", 
		    			6);
		    	context.getIceCore().receiveAttachResponse(pmessage, context);
		    } 
		    else if (requestType == P2ppConstants.APP_ATTACH)
		    {
		    	context.getLogger().log("ChordStateUserDeregistration.processMessage( ): An AppAttach response was received.", 
    			        6);
		    	context.getIceCore().receiveAppAttachResponse(pmessage, context);
		    } 
		    else if (requestType == P2ppConstants.SELF_LOOKUP)
		    {
		        context.getStrongStab().processSelfLookupResponse(pmessage, context);
		    } 
		    else if (requestType == P2ppConstants.LOOKUP_PEER) 
		    {
				handleLookupPeerRespReception(pmessage, context);
		    } 
			else if (requestType == P2ppConstants.LOOKUP_OBJECT)
			{
				context.log("ChordStateUserDeregistration.processMessage( ): A LookupObject response was received. Informing upper layers.",
						6);
				context.getChordData().getCore().lookupResponseReceived(pmessage);
			}
		    else if (requestType == P2ppConstants.KEEP_ALIVE)
		    {
		    	handleKeepAliveRespReception(pmessage, context);
		    } 
			else if (requestType == P2ppConstants.REPLICATE) 
			{
				context.log("ChordUserDeregistration.processMessage( ): A Replicate response was received. " +
						"Nothing is done.", 6);
			}
			else if (requestType == P2ppConstants.PING)
			{
				// Ping responses go to the PNS component even during de-registration, because the
				// node is still part of the ring until it leaves.
				context.getPNS().handlePingRespReception(pmessage, context);
			}
			// These response types are ignored.
			else if ((requestType == P2ppConstants.PROBE) ||
			         (requestType == P2ppConstants.TRANSFER_FH) ||
			         (requestType == P2ppConstants.CHECK_FINGER)) {
			    // This is okay.
			} 
			else if (requestType == P2ppConstants.PUBLISH)
			{
				context.getChordData().getCore().getDHT().publishResponseReceived(pmessage);
			}
			else if (requestType == P2ppConstants.MULTIHOP_PING)
			{
				context.getChordData().getCore().getDHT().multihopPingResponseReceived(pmessage);
			}
			else 
			{
			    // Unknown response types are logged at level 2 with the raw numeric type, not the
			    // message name, and are otherwise dropped.
			    context.log("ChordStateUserDeregistration.processMessage( ): " +
		                "WARNING: No processing implemented for a " +
		                pmessage.commonHeader.requestType() + " response.",
		                2);
			} // if - else
        }
        else
        {
            context.log("ChordStateUserDeregistration.processMessage( ): " +
                        "WARNING: No processing implemented for a " +
                        pmessage.commonHeader.requestType() + " request.",
                        2);
        } // if - else
    }

    /**
     * Stops the timers, cancels a pending join, moves to state 11 and
     * performs a simple leave.
     * 
     * @param context Chord state machine.
     */
    public static void resetMaintenance(final ChordStateContext context)
    {
        // Runs on three paths: a successful RemoveObject response, de-registration timeout 5, and
        // a RemoveObject send error. Each path therefore ends in the same leave.
        final ChordData chordData = context.getChordData();

        // Timers are stopped before the state change, so the periodic stabilize, check-predecessor
        // and fix-fingers cases in receiveTimeout are not fed while the node leaves.
        chordData.stopTimers();

        // A local TURN server drops its TURN server pointers before leaving.
        if (chordData.getIsLocalPeerTURNServer())
        {
            // Only a node that is itself acting as TURN server has pointers to drop. For other
            // nodes this step is skipped.
            chordData.getIceCore().removeTURNServerPointers(context);
        } // if

        // The new state is set before the leave procedure runs, so the leave starts with the node
        // already out of this state.
        chordData.setState(11);

        simpleLeaveProcedure(context);
    } // resetMaintenance

	@Override
	public void receiveJoin(final P2ppMessage pmessage, ChordStateContext context) {
		context.log("Entering method ChordStateUserDeregistration.receiveJoin( )",
				5);

		// A joining node is refused with the rejected-leave code, since a node that is leaving
		// cannot take on a new neighbour.
		final P2ppMessage resp = ChordUtils.createResponse(pmessage, 
		        P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, 
		        context);

		sendResponse(resp, context);

		context.log("Exiting method ChordStateUserDeregistration.receiveJoin( )",
				5);
	} // receiveJoin
	
    @Override
    public void receiveTimeout(final int timeoutType, ChordStateContext context)
    {
		context.log("Entering method ChordStateUserDeregistration.receiveTimeout( ): " +
				"a " + ChordUtils.getTimeoutName(timeoutType) +
				" timeout was received.", 5);

		switch (timeoutType) {
			// Cases 1, 2 and 3 reuse the maintenance handlers of the active state. This keeps the
			// ring repaired while the RemoveObject is outstanding.
			case 1:
			{
				handleStabilizeTimeout(context);
				
				break;
			}
			case 2:
			{
				handleCheckPredecessorTimeout(context);
				
				break;
			}
			case 3:
			{
				handleFixFingersTimeout(context);
				
				break;
			}
			// According to its log text this case reports a failed de-registration. It still calls
			// resetMaintenance, exactly as a RemoveObject response does.
			case 5:
			{
				context.log("ChordStateUserDeregistration.receiveTimeout( ): " +
						"User de-registration failed. Sending a leave request to the successor.",
						5);

				context.getChordData().showText("User de-registration failed");

				resetMaintenance(context);

				break;
			}
			// Timeouts 15 and 16 are dropped without any log entry, unlike the default case.
			case 15:
			case 16:
			{
				// Ignore.
				break;
			}
			default:
			{
				context.log("ChordStateUserDeregistration.receiveTimeout( ): " +
                        "WARNING: An unsupported timeout event was received.",
                        2);
				
				break;
			}
		} // switch

		context.log("Exiting method ChordStateUserDeregistration.receiveTimeout( ).",
		        5);
	} // receiveTimeout

	/**
     * Send a RemoveObject request.
     * 
     * @param request A RemoveObject request
     */
    @Override
    public void sendRemoveObject(final P2ppMessage request, 
                                 ChordStateContext context)
    {
        // The request is neither sent nor queued; only a level-2 warning is written.
        context.log("ChordStateUserDeregistration.sendRemoveObject( ): " +
                "WARNING: sendRemoveObject( ) not supported in this state.",
                2);
    } // sendRemoveObject

	@Override
	public void receiveLookupPeer(final P2ppMessage pmessage, ChordStateContext context)
	{
		context.log("Entering method ChordStateUserDeregistration.receiveLookupPeer( ).",
		        5);
		
		// Lookups through this node are refused with the same rejected-leave code used for Join.
		final P2ppMessage resp = ChordUtils.createResponse(pmessage, 
				P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, 
				context);
		
		sendResponse(resp, context);
		
		context.log("Exiting method ChordStateUserDeregistration.receiveLookupPeer( ).",
                5);
	} // receiveLookupPeer

    @Override
    public void receiveSendError(final P2ppMessage pmessage,
            final Peer destination,
            ChordStateContext context) 
    {
        final short requestType =  pmessage.commonHeader.requestType();
        
        // The switch needs REMOVE_OBJECT to be a compile-time short constant, because it is
        // matched against the short request type.
        switch (requestType)
        {
            case P2ppConstants.REMOVE_OBJECT:
            {
                context.log("ChordStateUserDeregistration.receiveSendError( ):" +
                            "Sending of a RemoveObject request failed.",
                            2);
                // A RemoveObject that could not be sent is treated like a finished one, and the
                // node leaves anyway.
                resetMaintenance(context);
                break;
            }
            
            // Send errors for any other request type are logged at level 6 only; there is no retry
            // and no state change.
            default: 
            {
                // Unknown message, just ignore it
                context.log("ChordStateUserDeregistration.receiveSendError( ): " +
                            "Implementation of " + P2ppUtils.getMessageName(requestType) + 
                            " request send error is missing.",
                            6);
            }
        } // switch
    } // receiveSendError
	
} // ChordStateUserDeregistration
