package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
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
	 * Handles a Query response. On success the overlay data is stored and the join is started, possibly after a
	 * provisioned join delay.
	 * 
	 * @param message
	 *            the query response
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void processMessage(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools.log("Entering method ChordStateQuerySent.processmessage( ).", 5);

		// If we have an Invalid message then just return
		if (!QuerySentUtils.checkMessage(message, stateTools))
		{
			return;
		}

		short responseCode = message.commonHeader.responseCode();
		if (responseCode != P2ppConstants.OK)
		{
			QuerySentUtils.handleErrorResponse(stateTools, responseCode);
			return;
		}

		QuerySentUtils.fillOverlayData(stateTools, message);

		// At this point the Query has completed

		ChordData chord = stateTools.getChordData();
		stateTools.getChordData().showText("Query done");
		stateTools.getChordData().infoMessageToApplication("Query done");

		// The sender of the Query response is the target when the join is delayed.
		Peer successor = ChordUtils.getSender(message, stateTools);

		/*
		 * Before joining read the user data conveyed in the Query response, if any.
		 */
		if (message.userData != null)
		{
			QuerySentUtils.changeUserName(message, stateTools);

			// Read the fast startup data, if any
			QuerySentUtils.setFastStartupRelatedData(message, stateTools);

			// Check whether there is any provisioned join delay
			int joinDelay = message.userData.getJoinDelay();

			// In simulation the join delay is ignored.
			if (joinDelay > 0 && !chord.getConfigData().isSimulation())
			{
				// Delay the join until joinDelay seconds have elapsed
				QuerySentUtils.delayJoin(stateTools, successor, joinDelay);
				// The delayed path returns early, so the start time and the join below are
				// left to the delayed join.
				return;
			}
		}

		// On the immediate path the sender is replaced by the bootstrap peer as the target.
		successor = chord.getBootstrapPeer();

		// Set the time so that an event can be issued
		stateTools.getMeasurementData().setStartTimeOfJoinProcedure(Clock.now());

		// Start the join immediately
		ChordUtils.sendJoinOrAttachToAPOrDoTurnServerDiscovery(stateTools, successor);

		stateTools.log("Exiting method ChordStateQuerySent.processMessage( ).", 5);
	}

	/**
	 * Overridden method for handling a timeout event.
	 * 
	 * @param timeoutEvent
	 *            int The reason of the timeout.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveTimeout(int timeoutEvent, ChordStateContext stateTools)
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
	 *            ChordStateContext
	 */
	@Override
	public void receiveSendError(P2ppMessage message, Peer peer, ChordStateContext stateTools)
	{
		QuerySentUtils.receiveSendError(message, peer, stateTools);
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
