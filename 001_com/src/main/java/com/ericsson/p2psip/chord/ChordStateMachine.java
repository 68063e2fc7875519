/*
 * Routes events for a chord peer to the ChordState object for its current state number, supplied
 * by a StateFactory built from the configuration. apply handles messages: it first moves a peer
 * still in state 0 into a starting state, then picks a handler by the context's state code and the
 * message type. Timeouts, send errors, ICE errors and redirect results are forwarded to the
 * current state's matching method.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.redir.RedirStatus;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;

public class ChordStateMachine {
	/**
	 * Resolves state numbers to state objects. A null result is logged and ignored by apply and
	 * applyTimeout, but raises NullPointerException in applySendError and applyRedirResult.
	 */
	StateFactory stateFactory;
	
	/**
	 * Constructor.
	 * 
	 * @param config Configuration data used by the state factory.
	 */
	public ChordStateMachine(ConfigData config) {
		stateFactory=new StateFactory(config);
	}

	/**
	 * Applies a new message to the current state of the state machine.
	 * 
	 * @param message The message to be processed.
	 * @param context The corresponding context (source, destination,
	 * associated state machines, etc.).
	 */
	public void apply(P2ppMessage message,ChordContext context) {
		context.logMessage("Entering method ChordStateMachine.apply( )",5);

		// A peer in state 0 accepts only an event with state code 0, and the message type picks
		// the first state before the lookup: type 8, dispatched below as Query, gives state 2, and
		// any other type gives 13. For example, a type 8 message with code 0 sets state 2, fetches
		// state 2 from the factory and, as type 8 is not 11, reaches its processMessage.
		if (context.getChord().getState()==0){
			if (context.getStateCode()!=0){
				context.logMessage("ChordStateMachine.apply( ): WARNING: "+
								   "A message was received in state 'CREATED'.",2);
				return;
			}
			if (message.header.getType()==8)
				context.getChord().setState(2);
			else
				context.getChord().setState(13);
		}
		
		ChordState state=stateFactory.getState(context.getChord().getState());
		if (state==null){
			context.logMessage("ChordStateMachine.apply( ): applying a message to the "+
							   "state machine in a null state: "+PeerState.getName(context.getChord().getState()),
							   2);
			return;
		}
		
		short transType=message.header.getType();
		
		// State code 1 selects a receive handler by message type; types 13 and 31 share
		// receiveTransfer, and any type not listed goes to processMessage.
		if (context.getStateCode()==1){
			switch (transType){
			case 2: state.receiveBootstrap(message,context);break;
			case 3: state.receiveJoin(message,context);break;
			case 4: state.receiveLeave(message,context);break;
			case 5: state.receiveKeepAlive(message,context);break;
			case 6: state.receiveLookupPeer(message,context);break;
			case 7: state.receiveExchangeTable(message,context);break;
			case 8: state.receiveQuery(message,context);break;
			case 9: state.receivePublish(message,context);break;
			case 10: state.receiveLookupObject(message,context);break;
			case 11: state.receiveRemoveObject(message,context);break;
			case 12: state.receiveSelfLookup(message,context);break;
			case 13: 
			case 31: 
				state.receiveTransfer(message,context);break;
			case 14: state.receiveUpdate(message,context);break;
			case 15: state.receiveConnect(message,context);break;
			case 17: state.dispatchByBootstrapMode(message,context);break;
			case 18: state.receiveCheckFinger(message,context);break;
			case 19: state.receiveBubbleStorm(message,context);break;
			case 21: state.receiveReplicate(message,context);break;
			case 22: state.receiveGetPredecessor(message,context);break;
			case 23: state.receiveAttach(message,context);break;
			case 24: state.receivePing(message,context);break;
			case 25: state.receiveAppAttach(message, context);break;
			case 26: state.receiveTunnel(message,context);break;
			case 28: state.receiveProbe(message,context);break;
			case 29: state.receiveMultihopPing(message,context);break;
			case 32: state.forwardToMembership(message,context);break;
			default: state.processMessage(message,context);
			}
		} else if (context.getStateCode()==0){
			// With state code 0 only type 11 is special and goes to sendRemoveObject; every other
			// type goes to processMessage.
			if (transType==11)
				state.sendRemoveObject(message,context);
			else
        	    state.processMessage(message,context);
		} else {
			// Any other state code sends type 17 to handleNonOkResponse and everything else to
			// processMessage.
			if (transType==17)
				state.handleNonOkResponse(message,context);
			else
	    	    state.processMessage(message,context);
		}
		
		context.logMessage("Exiting method ChordStateMachine.apply( )",5);
	}
	
	/**
	 * A timeout notification.
	 * 
	 * @param action The timeout value.
	 * @param context Context.
	 */
	void applyTimeout(int action,ChordContext context) {
		context.logMessage("Entering method ChordStateMachine.applyTimeout( )",6);
		
		// Timeouts are passed on in every state, including 0 and 1, as long as the factory returns
		// a state.
		ChordState state=stateFactory.getState(context.getChord().getState());
		if (state==null)
			context.logMessage(
					"ChordStateMachine.applyTimeout( ): WARNING: "+
					"Current state is NULL!",
					2
			);
		else
			state.receiveTimeout(action,context);
		
		context.logMessage("Exiting method ChordStateMachine.applyTimeout( )",6);
	}

	/**
	 * Applies a send error to the state machine.
	 * 
	 * @param message The message that failed.
	 * @param context The context (source, destination, transaction id, etc.).
	 */
	public void applySendError(P2ppMessage message, Peer transaction,ChordContext context) {
		context.logMessage("Entering method ChordStateMachine.applySendError( )",6);
		
		int state=context.getChord().getState();
		 
		// Send errors in state 1 are dropped before any lookup; this is the state
		// ChordStateLeaving.terminate sets.
		if (state==1){
			return;
		}
		
		// Get the appropriate state from the state factory.
		ChordState s=stateFactory.getState(state);
		if (s==null)
			throw new NullPointerException(
					"ChordStateMachine.applySendError( ): Could not fetch state "+context.getChord().getState()+
					" from the state factory!");
		
		// And finally feed the event to it.
		s.receiveSendError(message, transaction, context);
		
		context.logMessage("Exiting method ChordStateMachine.applySendError( )",6);
	}

	public void applyIceError(ChordContext context) {
		context.getLog().logMethodEntry("ChordStateMachine.applyIceError( )");
		ChordState s=stateFactory.getState(context.getChord().getState());
		s.receiveIceError(context);
		context.getLog().logMethodExit("ChordStateMachine.applyIceError( )");
	}

	public void applyRedirResult(RedirStatus redirStatus, ChordContext context) {
		context.getLog().logMethodEntry("ChordStateMachine.applyRedirResult( )");
		ChordState s=stateFactory.getState(context.getChord().getState());
		if (s==null){
			throw new NullPointerException(
					"ChordStateMachine.applyRedirResult( ): Trying to apply to a null state: "
					+PeerState.getName(context.getChord().getState())
		        );
		}
		s.applyRedirResult(redirStatus,context);
		context.getLog().logMethodExit("ChordStateMachine.applyRedirResult( )");
	}
}
