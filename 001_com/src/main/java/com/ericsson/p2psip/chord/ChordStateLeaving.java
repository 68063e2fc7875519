/*
 * Runs the peer's side of its own Leave. Leave responses and Leave timeouts are recorded in the
 * chord's node status. Once the node status reports completion, terminate records elapsed times,
 * moves the chord to state 1 and sends status 16. While leaving, most incoming requests get a 490
 * response built by ChordUtils.createResponse, and Leave requests that carry resources are
 * forwarded to the successor. Send errors affect the monitor only when they belong to the node
 * status's own Leave transaction.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * The state in which a leaving initiated by this peer is active.
 * 
 *
 */
public class ChordStateLeaving extends ChordState {
   
    /**
     * The only messages processed in this state are Leave responses.
     * 
     * @param message
     * @param context
     */
    @Override
    public void processMessage(P2ppMessage message, ChordContext context) {
        // Only responses and response acks go on; any other request is logged at level 2 and
        // dropped here, and no reply is sent.
        if (!message.isResponse() && !message.isResponseAck()){
            context.logMessage("ChordStateLeaving.processMessage( ): WARNING: "+
            		           "No processing implemented for a "+
            		           message.header.getType()+" request.",2);
            return;
        }
        
        // Only type 4 responses, logged as Leave responses, change the node status; other response
        // types reach the warning branch below and are ignored.
        if (message.header.getType()==4){
            ChordData chord=context.getChord();
            short responseCode=message.header.getResponseCode();

            context.logMessage("ChordStateLeaving( ): A Leave response " + 
            		            responseCode+" '"+P2ppUtils.getStatusText(responseCode)+"' was received.",5);

            
            // Any code other than 200 sets node status 3. The monitor's node mode becomes 2 only
            // when this response's transaction id equals the one held by the node status, so a
            // failure from another Leave transaction changes the status but not the mode.
            if (responseCode!=200){
                chord.logMessage("Leave request failed: " + 
                		          responseCode+" '"+P2ppUtils.getStatusText(responseCode)+"'");
                chord.getNodeStatus().setStatus(3);
                if (message.header.getTransactionId()==context.getChord().
                     getNodeStatus().getTransactionId())
                  context.getMonitor().setNodeMode(2);
            } else {
                chord.logMessage("Leave request succeeded");
                chord.getNodeStatus().setStatus(4);
            }
            
            // This check runs after both success and failure, so the leave ends as soon as the
            // node status reports completion, whichever outcome arrived last.
            if (chord.getNodeStatus().isCompleted(context)){
                context.logMessage("ChordStateLeaving.processMessage( ): All leave transactions have "+
                		           "been completed. Terminating.",5);
                chord.showText("ChordStateLeaving.processMessage( ): "+
                		       "All Leave transactions completed",5,"Leaving");
                terminate(context);
            }
        } else {
        	context.logMessage("ChordStateLeaving.processMessage( ): WARNING: No processing implemented "+
        			           "for a "+message.header.getType()+" response.",2);
        	return;
        }
    }

    /**
     * Records elapsed time on the chord, then reports the total duration of monitor event 0 as now
     * minus that event's stored time, narrowed to int. For example, event 0 stored at 1000 and a
     * current time of 4500 report 3500.
     */
    private void terminate(ChordContext context) {
        context.logMessage("Entering method ChordStateLeaving.terminate( ).",5);
        
        ChordUtils.recordElapsedTime(context.getChord());
        
        //-- report total elapsed time
        long endTime=TimerFacade.currentTime();
        long startTime=context.getMonitor().getEventTime(0);
        context.getMonitor().reportEventTime(
        		      0,
        		      (int)(endTime-startTime)
        );
        
        // After this, events go to the factory's state for 1, and ChordStateMachine.applySendError
        // returns early in that state.
        context.getChord().setState(1);
        
        context.getChord().sendStatus(16);
        
        context.logMessage("Exiting method ChordStateLeaving.terminate( ).",5);
    }
    
    /**
     * Processes a timeout event.
     * 
     * @param action The action feeding the FSM event.
     * @param context The object with contextual information (the Chord peer,
     * the associated state machines, etc.).
     */
	@Override
	public void receiveTimeout(int action,ChordContext context) {
		
		context.logMessage(
				           "Entering method ChordStateLeaving.receiveTimeout( ): a "+
				           ChordUtils.describeAction(action)+ " timeout was received.",5);
		
		// Only action 4, logged as a Leave timeout, is counted. It sets node status 2 and runs the
		// same completion check as responses, so a leave can finish with a mix of responses and
		// timeouts.
		if (action==4){
        	context.logMessage("ChordStateLeaving.receiveTimeout( ): A Leave request timed out.",5);
        	ChordData chord=context.getChord();
        	chord.logMessage("Leave failed: local timeout");
            chord.getNodeStatus().setStatus(2);
            
            if (chord.getNodeStatus().isCompleted(context)){
                context.logMessage("ChordStateLeaving.receiveTimeout( ): All leave transactions have "+
                		           "been completed. Terminating.",5);
                terminate(context);
            }
        } else {
        	// Other timeout actions are only logged; they change no status and cannot trigger
        	// termination.
        	context.logMessage("ChordStateLeaving.receiveTimeout( ): WARNING: An unsupported timeout event was received.",2);
        }
		
		context.logMessage("Exiting method ChordStateLeaving.receiveTimeout( ).",5);
	}

	/**
	 * Connect is refused whatever it contains: a 490 response is created from the incoming message
	 * and sent back. The ExchangeTable, GetPredecessor, KeepAlive and Ping handlers below follow
	 * the same pattern.
	 */
	@Override
	public void receiveConnect(P2ppMessage message, ChordContext context) {
        context.logMessage(
        		           "ChordStateLeaving.receiveConnect( ): Connect request is not supported in state "+PeerState.getName(context.getChord().getState()),
        		           5
        );
        
        sendMessage(
        		    ChordUtils.createResponse(message, 490, context),
        		    context
        );
	}	

	@Override
	public void receiveExchangeTable(P2ppMessage message,ChordContext context) {
        context.logMessage(
        		           "ChordStateLeaving.receiveExchangeTable( ): ExchangeTable request is not supported in state "+
        		           PeerState.getName(context.getChord().getState()),
        		           5
        );
        
        sendMessage(
        		    ChordUtils.createResponse(message, 490, context),
        		    context
        );
    }
	
	@Override
	public void receiveGetPredecessor(P2ppMessage message,ChordContext context) {
        context.logMessage(
        		           "ChordStateLeaving.receiveGetPredecessor( ): GetPredecessor request is not supported in state "+
        		           PeerState.getName(context.getChord().getState()),
        		           5
        );
        
        sendMessage(
        		    ChordUtils.createResponse(message, 490, context),
        		    context
        );
    }
	
	@Override
	public void receiveKeepAlive(P2ppMessage message,ChordContext context) {
        context.logMessage(
        		           "ChordStateLeaving.receiveKeepAlive( ): A KeepAlive request is not supported in state "+
        		           PeerState.getName(context.getChord().getState()),
        		           5
        );
        
        sendMessage(
        		    ChordUtils.createResponse(message, 490, context),
        		    context
        );
    }
	
	@Override
	public void receivePing(P2ppMessage message,ChordContext context) {
        context.logMessage(
        		           "ChordStateLeaving.receivePing( ): A Ping request is not supported in state "+
        		           PeerState.getName(context.getChord().getState()),
        		           5
        );
        
        sendMessage(
        		    ChordUtils.createResponse(message, 490, context),
        		    context
        );
    }
	
    /**
     * Publish is refused the same way, but the rejection is also written to the chord's own log
     * alongside the context log.
     */
    @Override
    public void receivePublish(P2ppMessage message,ChordContext context) {
        context.logMessage(
        		           "ChordStateLeaving.receivePublish( ): The Publish request is not supported in state "+
        		           PeerState.getName(context.getChord().getState()),
        		           5
        );
        
        context.getChord().logMessage("Publish request was rejected with a 491 response in state "+PeerState.getName(context.getChord().getState()));
        
        sendMessage(
        		    ChordUtils.createResponse(message, 490, context),
        		    context
        );
    }
    
    /**
     * Join gets the 490 response whatever it contains; only entry and exit are logged.
     */
    @Override
    public void receiveJoin(P2ppMessage message,ChordContext context) {
        context.logMessage("Entering method ChordStateLeaving.receiveJoin( )",5);

        sendMessage(
        		    ChordUtils.createResponse(message, 490, context),
        		    context
        );
        
        context.logMessage("Exiting method ChordStateLeaving.receiveJoin( )",5);
    }
    
    @Override
    public void receiveLookupObject(P2ppMessage message,ChordContext context) {
        context.logMessage("Entering method ChordStateLeaving.receiveLookupObject( )",5);
        
        sendMessage(
    		       ChordUtils.createResponse(message, 490, context),
    		       context
        );
        
        context.logMessage("Exiting method ChordStateLeaving.receiveLookupObject( )",5);
    }
    
    /**
     * Leave requests from other peers are split by their resource list. Without resources they are
     * refused; with resources they are forwarded unchanged to this peer's successor, and no
     * response is sent from here.
     */
    @Override
    public void receiveLeave(P2ppMessage message,ChordContext context) {
        context.logMessage("Entering method ChordStateLeaving.receiveLeave( ).",6);
        
        // A null list and an empty list are treated alike, and both get the 490 response.
        if (message.resources==null || message.resources.isEmpty()){
            context.logMessage(
        		"ChordStateLeaving.receiveLeave( ): Leave requests with no resource "+
        		"objects are rejected in state "+
        		PeerState.getName(context.getChord().getState()),
        		5
            );
            
            sendMessage(
        		        ChordUtils.createResponse(message, 490, context),
        		        context
            );
        } else {
            context.logMessage(
        		"ChordStateLeaving.receiveLeave( ): A Leave request with resource objects was received. "+
        		"It will be forwarded to the local peer's successor.",
        		5
            );
        	Peer successor=context.getChord().getRoutingTables().getSuccessor();
        	// With no successor in the routing tables the request is dropped: nothing is
        	// forwarded, no response goes back, and the exit log line is skipped by this return.
        	if (successor==null){
                context.logMessage(
            		"ChordStateLeaving.receiveLeave( ): Successor is NULL, so can't forward the Leave request.",
            		2
                );
                return;
        	} else {
        		// The context is pointed at the successor and given state code 0 before the
        		// scheduler send, so it describes the outgoing forward rather than the received
        		// request.
        		context.setRemotePeer(successor);
        		context.setStateCode(0);
        	    context.getChord().getScheduler().send(message,successor,true);
        	}
        }
        
        context.logMessage("Exiting method ChordStateLeaving.receiveLeave( ).",6);
    }
    
    @Override
    public void receiveSendError(P2ppMessage message, Peer transaction, ChordContext context){
		// Only type 4 Leave send errors are handled. The node mode becomes 5 only when the failed
		// request carries the node status's transaction id; other types are only logged.
		short type=message.header.getType();
		
		switch (type) {
		case 4:
			context.logMessage("ChordStateLeaving.receiveSendError( ): Sending of a Leave request failed.",2);
			
			if (message.header.getTransactionId()==context.getChord().
                    getNodeStatus().getTransactionId())
						context.getMonitor().setNodeMode(5);
			break;
		default:
			context.logMessage("ChordStateActive.receiveSendError( ): Implementation of "+
					P2ppUtils.getMessageName(type)+" request send error is missing.",6);
			break;
		}
	}
}
