/*
 * Handles the step where a node registers its user by publishing a record and waiting for the
 * answer. Any Publish response records the join end time and informs the DHT. A non-OK code
 * outside simulation that is one of three rejected codes starts a PublishResendWorker thread and
 * returns without changing state. Every other code ends in state 7 with DHT event 20; a non-OK
 * code among them first sends a new Publish through publishResource. Timeout 6, and a Publish send
 * error whose first object is not content type 4, go through actionsOnPublishFailure. Other
 * responses use the ChordStateActive handlers, and other timeouts go to its receiveTimeout.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.jiam.Logger;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * This class represents Chord node State where a user is about
 * to be registered with a node. Registration is done by sending a 
 * Publish request that contains a ContactRecord object.
 */
public class UserRegistrationState extends ChordStateActive
{
	public static final int PUBLISH_TIMEOUT = 1000;
	
	@Override
	public void processMessage(final P2ppMessage pmessage, final ChordStateContext context)
    {
        // Requests arriving here are only logged at level 2; the dispatch below covers responses
        // and response acks.
        if (pmessage.isResponse() || pmessage.isResponseAck())
        {
		    final short requestType = pmessage.commonHeader.requestType();
		    
		    if (requestType == P2ppConstants.TRANSFER) 
		    {
		    	handleTransferRespReception(pmessage, context);
	    	}
		    else if (requestType == P2ppConstants.KEEP_ALIVE) 
	    	{
	    		handleKeepAliveRespReception(pmessage, context);
	    	}
		    else if (requestType == P2ppConstants.LOOKUP_PEER) 
	    	{
	    		handleLookupPeerRespReception(pmessage, context);
	    	}
	        else if (requestType == P2ppConstants.LOOKUP_OBJECT)
	        {
                context.log("ChordStateUserRegistration.processMessage( ): " +
                                "A LookupObject response was received. Informing upper layers.",
        				6);
                context.getChordData().getCore().lookupResponseReceived(pmessage);
	        }
		    else if (requestType == P2ppConstants.SELF_LOOKUP)
		    {
		        context.getStrongStab().processSelfLookupResponse(pmessage, context);
		    }
		    else if (requestType == P2ppConstants.UPDATE) 
	        {
	            // No actions are taken.
	            context.log("ChordStateActive.processMessage( ): " +
	                        "An Update response was received. Nothing is done.",
	                        6);
	        } 
		    else if (requestType == P2ppConstants.EXCHANGE_TABLE) 
		    {
	            handleExchangeTableRespReception(pmessage, context);
	          
	            if (context.getLogger().checkLevel() >= 6) {
	                context.log("ChordStateActive.processMessage( ): " +
                                "Chord routing table:\n" + 
	                            context.getChordData().getLocalPeerData().toString(),
	                            6);
	            }
	        } 
		    else if (requestType == P2ppConstants.REPLICATE) 
		    {
		        context.log("ChordUserRegistration.processMessage( ): " +
			                "A Replicate response was received. Nothing is done.",
			                6);
	      	} 
		    else if (requestType == P2ppConstants.PUBLISH) 
		    {
	            final ChordData chordData = context.getChordData();
			    
			    // The end time is set before the code is checked. A failed Publish therefore
			    // closes the join measurement just as a successful one does.
			    context.getMeasurementData().setEndTimeOfJoinProcedure(Clock.now());
			    
				final short responseCode = pmessage.responseCode();

	            // The DHT layer is told about every Publish response, whatever the outcome, before
	            // this state reacts to it.
	            chordData.getCore().getDHT().publishResponseReceived(pmessage);
	    
	            // Transaction failed.
	            if (responseCode != P2ppConstants.OK)
	            {
	            	final String errorText = P2ppUtils.getRespReasonPhrase(responseCode); 
	            	
	                context.log("ChordStateUserRegistration.processMessage( ): " +
	                        	"User registration failed: a '" + responseCode + " " +
	                        	errorText + "' response was received.",
	                        	2);
	                
	                chordData.showText("User registration failed: " + responseCode +
	                		" " + errorText);
	                
	                // The worker path needs both conditions. It must not be a simulation run, and
	                // the code must be rejected-joining, rejected-leave or rejected-state. For
	                // example, a rejected-state code in a live run starts the worker, while the
	                // same code in simulation falls through to publishResource below.
	                if (!context.getConfigData().isSimulation() &&
	                		((responseCode == P2ppConstants.RESPONSE_CODE_REJECTED_JOINING) ||
	                		 (responseCode == P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE) ||
	                		 (responseCode == P2ppConstants.RESPONSE_CODE_REJECTED_STATE)) )
	                {
	                    // Start a worker thread to resend the Publish message.
	                    context.getMeasurementData().incrementCounter(22);
				    
	                    Logger.logToConsole("ChordStateUserRegistration.processMessage( ): Starting a new PublishResendWorker thread.", 3);
				    
	                    (new PublishResendWorker(this, context)).start();
	                    // The return skips the state change, the success texts and the DHT event.
	                    // The worker thread runs alongside later calls on this context.
	                    return;
	                } // if
	                
	                context.getLogger().info("ChordStateUserRegistration.processMessage( ): sending another Publish request");
	                // This path does not return. After the new Publish is sent, the code below
	                // still moves to state 7 and reports the registration as done.
	                publishResource(context, chordData.getUserData(), -1);
	            } // if

	            context.log("ChordStateUserRegistration.processMessage( ): " +
	                        "A Publish response (" + responseCode + ") was received, " +
	                        "moving to state ACTIVE.", 5);

	            chordData.setState(7);
	            
	            // The sender's unhashed ID may be null. In that case the plain completion text is
	            // shown instead of one naming the storing peer.
	            final Peer peer = ChordUtils.getSender(pmessage, context);
	            
	            if (peer.getUnhashedID() != null)
	            {
	                chordData.showText("User registration done. Record stored at " +
	                        peer.getUnhashedID());
	            } else {
	                chordData.showText("User registration done");
	            }

                // The duration comes from the measurement data, whose end time was set at the top
                // of this branch.
                chordData.showText( "Join completed successfully. Time: " + context.getMeasurementData().getTimeOfJoinProcedure() + "ms.", 4, "UserReg" );

                chordData.informApplication(new DHTEvent(
                		20
                        ));
		    } 
		    else if (requestType == P2ppConstants.CONNECT) 
		    {
		    	context.log("ChordStateUserRegistration.processMessage( ): A Connect response was received.",
		    			    5);
		    	receiveConnectResponse(pmessage, context);
		    } 
		    else if (requestType == P2ppConstants.ATTACH)
		    {
		    	context.getLogger().log("ChordStateUserRegistration.processMessage( ): An Attach response was received.", 
		    			6);
		    	context.getIceCore().receiveAttachResponse(pmessage, context);
		    } 
		    else if (requestType == P2ppConstants.APP_ATTACH)
		    {
		    	context.getLogger().log("ChordStateUserRegistration.processMessage( ): An AppAttach response was received.", 
    			        6);
		    	context.getIceCore().receiveAppAttachResponse(pmessage, context);
		    }
		    else if (requestType == P2ppConstants.PING)
			{
				context.getPNS().handlePingRespReception(pmessage, context);
			}
			else if (requestType == P2ppConstants.PROBE) {
			    // Ignore.
			} 
			else if (requestType == P2ppConstants.CHECK_FINGER) {
			    context.getPNS().handleCheckFingerRespReception(pmessage, context);
			}
			else if (requestType == P2ppConstants.MULTIHOP_PING)
			{
				context.getChordData().getCore().getDHT().multihopPingResponseReceived(pmessage);
			}
			else 
		    {
			    context.log("ChordStateUserRegistration.processMessage( ): " +
		                    "WARNING: No processing implemented for a " +
		                    pmessage.commonHeader.requestType() + " response.",
		                    2);
	      }
        }
        else
        {
            context.log("ChordStateUserRegistration.processMessage( ): " +
                        "WARNING: No processing implemented for a " +
                        pmessage.commonHeader.requestType() + " request.",
                        2);
        }
    }
    
    @Override
    public void receiveTimeout(final int timeoutType, final ChordStateContext context)
    {
    	// Only timeout 6, logged as a Publish transaction timeout, is handled here. Every other
    	// type goes to the ChordStateActive behaviour.
    	if (timeoutType == 6)
    	{
    	    final String text = "ChordStateUserRegistration.receiveTimeout( ): Publish transaction timed out.";
    		
    		context.log(text, 
    		        5);
    		
    		context.getChordData().showText("User registration failed due to Publish timeout.");
    		
    		actionsOnPublishFailure(context);
    	}
    	else
    	{
    	    super.receiveTimeout(timeoutType, context);
    	}
    }
    
    /**
     * Moves this node to state 7, fires the DHT event and sends another
     * Publish request.
     * 
     * @param context Chord state machine.
     */
    private void actionsOnPublishFailure(final ChordStateContext context)
    {
        // Ends registration as a success would: state 7, the end time and event 20. It then sends
        // a new Publish, whose response is handled in state 7.
        final ChordData chordData = context.getChordData();
        
        chordData.setState(7);
        
        context.getMeasurementData().setEndTimeOfJoinProcedure(Clock.now());
	    
        chordData.informApplication(new DHTEvent(
                20
                ));
    
        String text = "ChordStateUserRegistration.actionsOnPublishFailure( ): sending another Publish request"; 
        
        context.getLogger().info(text);
        
        publishResource(context, chordData.getUserData(), -1);
    }
    
	private boolean hasContactRecord(final P2ppMessage pmessage)
	{
		// Only the first resource object is inspected. A null or empty list counts as having no
		// contact record.
		if ((pmessage.resourceObjects != null) &&
			    (!pmessage.resourceObjects.isEmpty()))
        {
			final ResourceObject ro = (ResourceObject) pmessage.resourceObjects.firstElement();

			if (ro.getContentType() == 4)
        	{
        		return true;
        	} else {
                return false;
        	}
        } else {
            return false;
        }
    }
    
    @Override
    public void receiveSendError(final P2ppMessage pmessage,
            final Peer destination,
            final ChordStateContext context) 
    {
        // Send errors for any other request type are ignored here without a log entry.
        if (pmessage.commonHeader.requestType() == P2ppConstants.PUBLISH)
        {
        	// A failed Publish whose first object is of content type 4 is dropped silently: no
        	// retry, no state change. Any other failed Publish goes through
        	// actionsOnPublishFailure.
        	if (hasContactRecord(pmessage))
        	{
        		return;
        	}
            
            context.log("ChordStateUserRegistration.receiveSendError( ): " +
            		    "Publish send error occurred.", 
                        2);
            
            context.getChordData().showText("User registration failed due to Publish send error.");
            
            actionsOnPublishFailure(context);
        }
    } // receiveSendError
} // ChordStateUserRegistration
