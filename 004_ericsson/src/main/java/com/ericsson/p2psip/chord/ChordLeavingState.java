package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * ChordState for the LEAVING state. It is the state in which a local peer is while it leaves the overlay.
 * 
 */
public class ChordLeavingState extends ChordState
{
	/**
	 * Overridden method for processing a message. Only Leave responses are processed; once all Leave transactions
	 * have completed, this state terminates.
	 * 
	 * @param message
	 *            P2ppMessage The message for which processing should be done.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void processMessage(P2ppMessage message, ChordStateContext stateTools)
	{
		// Only responses are handled here. Requests reaching this generic handler are just logged.
		if (message.isResponse() || message.isResponseAck())
		{
			// Request type 4 is the Leave type, the same value handleSendError switches on.
			if (message.commonHeader.requestType() == P2ppConstants.LEAVE)
			{
				ChordData chord = stateTools.getChordData();
				short responseCode = message.commonHeader.responseCode();
				stateTools.log("ChordStateLeaving( ): A Leave response " + responseCode + " '"
							+ P2ppUtils.getRespReasonPhrase(responseCode) + "' was received.", 5);

				if (responseCode != P2ppConstants.OK)
				{
					chord.showText("Leave request failed: " + responseCode + " '"
							+ P2ppUtils.getRespReasonPhrase(responseCode) + "'");
					chord.getLeaveData().update(3);

					// A failure is recorded in the measurements only when the response belongs to
					// the Leave sent to the first successor. Other failed Leaves are counted
					// but not reported.
					if (message.commonHeader.transactionId() == stateTools.getChordData().getLeaveData()
							.getTransIdOfLeaveSentToFirstSuccessor())
					{
						stateTools.getMeasurementData().setLeaveSentToFirstSuccessorFailed(2);
					}
				}
				else
				{
					chord.showText("Leave request succeeded");
					chord.getLeaveData().update(4);
				}

				// Termination waits until every outstanding Leave transaction has finished,
				// whether it succeeded, failed or timed out.
				if (chord.getLeaveData().allDone(stateTools))
				{
					stateTools
							.log("ChordStateLeaving.processMessage( ): All leave transactions "
										+ "have been completed. Terminating.", 5);
					chord.showText(
							"ChordStateLeaving.processMessage( ): All Leave transactions completed",
							5, "Leaving");
					terminate(stateTools);
				}
			}
			else
			{
				stateTools.log("ChordStateLeaving.processMessage( ): WARNING: No processing "
									+ "implemented for a " + message.commonHeader.requestType()
									+ " response.", 2);
			}
		}
		else
		{
			stateTools.log("ChordStateLeaving.processMessage( ): WARNING: No processing "
								+ "implemented for a " + message.commonHeader.requestType()
								+ " request.", 2);
		}
	}

	/**
	 * Overridden method for handling a timeout event. A timed out Leave request is counted as failed; once all Leave
	 * transactions have completed, this state terminates. Other timeout events are not supported.
	 * 
	 * @param timeoutEvent
	 *            int The reason of the timeout.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveTimeout(int timeoutEvent, ChordStateContext stateTools)
	{
		stateTools.log("Entering method ChordStateLeaving.receiveTimeout( ): a "
					+ ChordUtils.getTimeoutName(timeoutEvent) + " timeout was received.", 5);

		// Timeout event 4 is the Leave timeout; a timed-out Leave counts as a completed
		// transaction so that termination can still happen.
		if (timeoutEvent == 4)
		{
			stateTools
					.log("ChordStateLeaving.receiveTimeout( ): A Leave request timed out.", 5);
			ChordData chord = stateTools.getChordData();

			chord.showText("Leave failed: local timeout");
			// A timeout is recorded as result 2, separate from a failed response (3) and a success
			// (4).
			chord.getLeaveData().update(2);

			if (chord.getLeaveData().allDone(stateTools))
			{
				stateTools
						.log("ChordStateLeaving.receiveTimeout( ): All leave transactions "
									+ "have been completed. Terminating.", 5);
				terminate(stateTools);
			}
		}
		else
		{
			stateTools.log("ChordStateLeaving.receiveTimeout( ): WARNING: An unsupported "
								+ "timeout event was received.", 2);
		}

		stateTools.log("Exiting method ChordStateLeaving.receiveTimeout( ).", 5);
	}

	/**
	 * This method terminates the Leaving state.
	 * 
	 * @param stateTools
	 *            ChordStateContext
	 */
	private void terminate(ChordStateContext stateTools)
	{
		stateTools.log("Entering method ChordStateLeaving.terminate( ).", 5);

		// Update the uptime and then compute the elapsed time
		ChordUtils.calculateUptime(stateTools.getChordData());
		long newTime = Clock.now();
		long previousTime = stateTools.getMeasurementData().getLongOneTimeEventValue(0);
		int timeDiff = (int) (newTime - previousTime);
		stateTools.getMeasurementData().setOneTimeEventValue(0, timeDiff);

		// The state is changed before the event is sent, so listeners of event 16 already see the
		// new state.
		stateTools.getChordData().setState(1);
		stateTools.getChordData().informApplication(16);
		stateTools.log("Exiting method ChordStateLeaving.terminate( ).", 5);
	}

	/**
	 * This method rejects a Join request since the local peer is currently in the process of leaving the overlay.
	 * 
	 * @param message
	 *            P2ppMessage The Join request to reject.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveJoin(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools.log("Entering method ChordStateLeaving.receiveJoin( )", 5);

		P2ppMessage response = ChordUtils.createResponse(
				message, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, stateTools);
		sendResponse(response, stateTools);

		stateTools.log("Exiting method ChordStateLeaving.receiveJoin( )", 5);
	}

	/**
	 * This method rejects a LookupObject request since the local peer is currently in the process of leaving the
	 * overlay.
	 * 
	 * @param message
	 *            P2ppMessage The LookupObject request to reject.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveLookupObject(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools.log("Entering method ChordStateLeaving.receiveLookupObject( )", 5);

		P2ppMessage response = ChordUtils.createResponse(
				message, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, stateTools);
		sendResponse(response, stateTools);

		stateTools.log("Exiting method ChordStateLeaving.receiveLookupObject( )", 5);
	}

	/**
	 * This method handles a Leave request. A Leave request with resource objects is forwarded to the local peer's
	 * successor; a Leave request without resource objects is rejected.
	 * 
	 * @param message
	 *            P2ppMessage The Leave request.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveLeave(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools.log("Entering method ChordStateLeaving.receiveLeave( ).", 6);
		// Only Leaves that carry resource objects are forwarded. A null list and an empty list are
		// both rejected below.
		if ((message.resourceObjects != null) && (!message.resourceObjects.isEmpty()))
		{
			stateTools.log("ChordStateLeaving.receiveLeave( ): A Leave request with "
								+ "resource objects was received. It will be forwarded to the "
								+ "local peer's successor.", 5);

			// Try to get the successor
			Peer successor = stateTools.getChordData().getRoutingTable().getSuccessor();
			if (successor == null)
			{
				stateTools.log("ChordStateLeaving.receiveLeave( ): Successor is NULL, "
									+ "so can't forward the Leave request.", 2);
				// With no successor the request is dropped without any response to the sender.
				return;
			}
			// The peer and sequence 0 are set before sending, so later handling treats this
			// message as one being sent out, not as one received.
			stateTools.setDestination(successor);
			stateTools.setMessageDirection(0);
			stateTools.getChordData().getCore().sendRequest(message, successor, true);
		}
		else
		{
			stateTools.log("ChordStateLeaving.receiveLeave( ): Leave requests with no "
								+ "resource objects are rejected in state "
								+ ChordStateId.stateName(stateTools.getChordData().getState()), 5);
			P2ppMessage leaveResp = ChordUtils.createResponse(
					message, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, stateTools);
			sendResponse(leaveResp, stateTools);
		}
		stateTools.log("Exiting method ChordStateLeaving.receiveLeave( ).", 6);
	}

	/**
	 * Overridden method for handling a send error on a request. A failed Leave request of the current transaction is
	 * reported; send errors of other requests are only logged.
	 * 
	 * @param message
	 *            P2ppMessage The request that failed.
	 * @param peer
	 *            Peer The peer for which the message was destined.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveSendError(P2ppMessage message, Peer peer, ChordStateContext stateTools)
	{
		short requestType = message.commonHeader.requestType();

		switch (requestType)
		{
			case P2ppConstants.LEAVE:
				stateTools.log("ChordStateLeaving.receiveSendError( ): Sending of a Leave "
									+ "request failed.", 2);

				// As with failed responses, only the tracked transaction reports a failure; a send
				// error is reported with code 5.
				if (message.commonHeader.transactionId() == stateTools.getChordData().getLeaveData()
						.getTransIdOfLeaveSentToFirstSuccessor())
				{
					stateTools.getMeasurementData().setLeaveSentToFirstSuccessorFailed(5);
				}
				break;
			default:
				stateTools.log("ChordStateActive.receiveSendError( ): Implementation of "
						+ P2ppUtils.getMessageName(requestType) + " request send error is " + "missing.",
						6);
				break;
		}
	}

	/**
	 * This method rejects a Connect request.
	 * 
	 * @param message
	 *            P2ppMessage The Connect request to reject.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveConnect(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools.log("ChordStateLeaving.receiveConnect( ): Connect request is not "
							+ "supported in state "
							+ ChordStateId.stateName(stateTools.getChordData().getState()), 5);

		P2ppMessage connectResp = ChordUtils.createResponse(
				message, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, stateTools);
		sendResponse(connectResp, stateTools);
	}

	/**
	 * This method rejects all KeepAlive request to the local peer that's in the process of leaving the overlay.
	 * 
	 * @param message
	 *            P2ppMessage The KeepAlive request to reject.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveKeepAlive(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools.log("ChordStateLeaving.receiveKeepAlive( ): A KeepAlive request is "
							+ "not supported in state "
							+ ChordStateId.stateName(stateTools.getChordData().getState()), 5);
		P2ppMessage response = ChordUtils.createResponse(
				message, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, stateTools);
		sendResponse(response, stateTools);
	}

	/**
	 * This method rejects a Publish request.
	 * 
	 * @param message
	 *            P2ppMessage The Publish request to reject.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receivePublish(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools.log("ChordStateLeaving.receivePublish( ): The Publish request is not "
						+ "supported in state "
						+ ChordStateId.stateName(stateTools.getChordData().getState()), 5);

		// The text shown says 491 while the response actually sent uses code 490.
		stateTools.getChordData().showText(
				"Publish request was rejected with a 491 response in state "
						+ ChordStateId.stateName(stateTools.getChordData().getState()));

		P2ppMessage publishResp = ChordUtils.createResponse(
				message, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, stateTools);
		sendResponse(publishResp, stateTools);
	}

	/**
	 * This method rejects a Ping request.
	 * 
	 * @param message
	 *            P2ppMessage the Ping request to reject.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receivePing(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools.log("ChordStateLeaving.receivePing( ): A Ping request is not "
							+ "supported in state "
							+ ChordStateId.stateName(stateTools.getChordData().getState()), 5);

		P2ppMessage template = ChordUtils.createResponse(
				message, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, stateTools);
		sendResponse(template, stateTools);
	}

	/**
	 * This method rejects a GetPredecessor request.
	 * 
	 * @param message
	 *            P2ppMessage the GetPredecessor request to reject.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveGetPredecessor(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools
				.log("ChordStateLeaving.receiveGetPredecessor( ): GetPredecessor request is "
							+ "not supported in state "
							+ ChordStateId.stateName(stateTools.getChordData().getState()), 5);

		P2ppMessage response = ChordUtils.createResponse(
				message, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, stateTools);
		sendResponse(response, stateTools);
	}

	/**
	 * This method rejects an ExchangeTable request.
	 * 
	 * @param message
	 *            P2ppMessage the ExchangeTable request to reject.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void receiveExchangeTable(P2ppMessage message, ChordStateContext stateTools)
	{
		stateTools.log("ChordStateLeaving.receiveExchangeTable( ): ExchangeTable "
							+ "request is not supported in state "
							+ ChordStateId.stateName(stateTools.getChordData().getState()), 5);

		P2ppMessage response = ChordUtils.createResponse(
				message, P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE, stateTools);
		sendResponse(response, stateTools);
	}
}
