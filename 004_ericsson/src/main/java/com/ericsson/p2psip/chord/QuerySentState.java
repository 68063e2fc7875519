package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Peer;

/**
 * Implementation of the "QuerySent" state. When in this state we have sent a Query and have not yet gotten a response
 * or a timer above the Query has fired.
 * 
 */
public class QuerySentState extends ChordState
{
	/**
	 * Handles a Query response. On success the overlay data is stored and the Bootstrap is started, possibly after a
	 * provisioned join delay.
	 * 
	 * @param message
	 *            the query response
	 * @param stateTools
	 *            StateContext
	 */
	@Override
	public void handleMessage(P2ppMessage message, StateContext stateTools)
	{
		stateTools.log("Entering method ChordStateQuerySent.processmessage( ).", 5);

		// If we have an Invalid message then just return
		if (!QuerySentUtils.isValidQueryResponse(message, stateTools))
		{
			return;
		}

		short responseCode = message.commonHeader.responseCode();
		if (responseCode != 200)
		{
			QuerySentUtils.handleErrorResponse(stateTools, responseCode);
			return;
		}

		QuerySentUtils.setOverlayData(stateTools, message);

		// At this point the Query has completed

		ChordData chord = stateTools.getChord();
		stateTools.getChord().showMessage("Query done");
		stateTools.getChord().sendInfoToApplication("Query done");

		// The sender of the Query response is the target when the join is delayed.
		Peer successor = ChordUtils.getSender(message, stateTools);

		/*
		 * Before joining read the user data conveyed in the Query response, if any.
		 */
		if (message.userData != null)
		{
			QuerySentUtils.registerUserName(message, stateTools);

			// Read the fast startup data, if any
			QuerySentUtils.setFastStartupData(message, stateTools);

			// Check whether there is any provisioned join delay
			int joinDelay = message.userData.getJoinDelay();

			// In simulation the join delay is ignored.
			if (joinDelay > 0 && !chord.getConfigData().isSimulation())
			{
				// Delay the join until joinDelay seconds have elapsed
				QuerySentUtils.delayJoin(stateTools, successor, joinDelay);
				// The delayed path returns early, so the start time and the Bootstrap below are
				// left to the delayed join.
				return;
			}
		}

		// On the immediate path the sender is replaced by the local predecessor as the Bootstrap
		// target.
		successor = chord.getPredecessor();

		// Set the time so that an event can be issued
		stateTools.getStateMachine().setStartTime(Clock.now());

		// Start the Bootstrap immediately
		ChordUtils.startBootstrap(stateTools, successor);

		stateTools.log("Exiting method ChordStateQuerySent.processMessage( ).", 5);
	}

	/**
	 * Overridden method for handling a timeout event.
	 * 
	 * @param timeoutEvent
	 *            int The reason of the timeout.
	 * @param stateTools
	 *            StateContext
	 */
	@Override
	public void handleTimeout(int timeoutEvent, StateContext stateTools)
	{
		QuerySentUtils.receiveTimeout(timeoutEvent, stateTools);
	}

	/**
	 * Handle a send error.
	 * 
	 * @param message
	 *            P2ppMessage P2PP message gotten from Transaction.
	 * @param peer
	 *            Peer Target peer for the message.
	 * @param stateTools
	 *            StateContext
	 */
	@Override
	public void handleSendError(P2ppMessage message, Peer peer, StateContext stateTools)
	{
		QuerySentUtils.handleSendError(message, peer, stateTools);
	}

	/**
	 * Returns the name of this state.
	 * 
	 * @return the name of this state
	 */
	@Override
	public String toString()
	{
		return "QuerySent";
	}
}
