package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.util.ConfigData;

/**
 * This class is used to create the object of type ChordState that corresponds
 * to a certain state identifier value.
 */
public class ChordStateFactory
{
	// Array to hold all the state objects.
	private ChordState[] states = new ChordState[ChordStateId.SIZE];

	/**
	 * A constructor for the class that creates the array of state objects.
	 */
	public ChordStateFactory(ConfigData configData)
	{
		// Index 0
		states[ChordStateId.CREATED] = null;
		// Index 1
		states[ChordStateId.TERMINATED] = null;
		// Index 2
		states[ChordStateId.SEND_QUERY] = new ChordStateSendQuery();
		// Index 3
		states[ChordStateId.QUERY_SENT] = new ChordStateQuerySent();
		// Index 4
		states[ChordStateId.JOIN_SENT] = new ChordStateJoinSent();
		// Index 5
		states[ChordStateId.WAIT_FOR_JOIN_RESP] = new ChordStateWaitForJoinResp();
		// Index 6
		states[ChordStateId.USER_REGISTRATION_ONGOING] = new ChordStateUserRegistration();
		// Index 7
		states[ChordStateId.ACTIVE] = new ChordStateActive();
		// Index 8
		states[ChordStateId.USER_DEREGISTRATION_ONGOING] = new ChordStateUserDeregistration();
		// Index 9
		states[ChordStateId.LEAVE_SENT_TO_PREDECESSOR] = new ChordStateLeaveSentToPredecessor();
		// Index 10
		states[ChordStateId.LEAVE_SENT_TO_SUCCESSOR] = new ChordStateLeaveSentToSuccessor();
		// Index 11
		states[ChordStateId.LEAVING] = new ChordStateLeaving();
		// Index 12
		states[ChordStateId.WAIT_FOR_EXCHANGE_TABLE] = new ChordStateWaitForExchangeTable();
		// Index 13
		states[ChordStateId.SEND_BOOTSTRAP] = new ChordStateSendBootstrap();
		// Index 14
		states[ChordStateId.BOOTSTRAP_SENT] = new ChordStateBootstrapSent();
		// Index 15
		states[ChordStateId.ATTACH_SENT_TO_AP] = new ChordStateAttachSentToAP();
		// Index 16
		states[ChordStateId.TURN_SERVER_DISCOVERY_ONGOING] = new ChordStateTURNServerDiscovery(configData);
	}

	/**
	 * A method for returning a state object that corresponds to the state
	 * identifier given as a parameter. If an unknown state identifier is given,
	 * a null reference is returned.
	 *
	 * @param id the identifier of the state that is being requested
	 * @return a reference to the required state object
	 */
	public ChordState getState(int id)
	{
		ChordState state = null;

		// Ids outside 0 to SIZE-1 give null instead of an array index exception; CREATED (0) and
		// TERMINATED (1) also give null because no state object is stored for them.
		if (id >= 0 && id < ChordStateId.SIZE)
		{
			// The same state object is returned for every call with this id, so state classes must
			// keep per-transaction data in the context, not in fields.
			state = states[id];
		}

		return state;
	}
}
