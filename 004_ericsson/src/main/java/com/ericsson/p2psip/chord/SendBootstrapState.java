package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * ChordState for the SEND BOOTSTRAP state. It is the state in which a Bootstrap request is sent.
 * 
 */
public class SendBootstrapState extends ChordState
{
	/**
	 * Method for performing a send operation on the message.
	 * 
	 * @param message
	 *            P2ppMessage The Bootstrap to send.
	 * @param stateTools
	 *            ChordStateContext
	 */
	@Override
	public void processMessage(P2ppMessage message, ChordStateContext stateTools)
	{
		// Both checks fail fast, so only a Bootstrap request (type 2) is ever sent from this
		// state.
		if (!message.isRequest())
		{
			throw new IllegalArgumentException("ChordStateSendBootstrap.processMessage( ): The "
					+ "message to be sent is not a request!");
		}

		if (message.commonHeader.requestType() != P2ppConstants.BOOTSTRAP)
		{
			throw new IllegalArgumentException("ChordStateSendBootstrap.processMessage( ): The "
					+ "message to be sent is not a Bootstrap!");
		}

		ChordData chord = stateTools.getChordData();

		// Change the state to Bootstrap sent
		chord.setState(14);

		// Send the Bootstrap request
		int result = chord.getCore().sendRequest(message, stateTools.getDestination(), true).getResult();
		// Any result other than 1 is a send failure. It reports event 22, returns to state 1 and
		// records join result 3.
		if (result != 1)
		{
			chord.informApplication(22);
			chord.setState(1);

			// Record the join result
			stateTools.getMeasurementData().setJoinResult(3);
		}
		else
		{
			// Everything is OK. Log an event
			String message1 = "Bootstrap request was sent.";
			chord.showText(message1);
			chord.infoMessageToApplication(message1);
		}
	}
}
