package com.ericsson.p2psip.kademlia;

/**
 * This class is a state table that returns the state object handling a given state index
 * of the node in the state machine.
 *
 */
public class StateTable {
	private KademliaState[] states;
	
	public StateTable(){
		// Slots 4, 5 and 6 stay null even though the state indices 4 and 6 are set elsewhere.
		states = new KademliaState[8];
		states[0] = null;
		states[1] = null;
		states[2] = new SendQueryState();
		states[3] = new QuerySentState();
		states[7] = new KademliaStateActive();
	}
	
	/**
	 * Returns null for indexes outside 0..7 and for unfilled slots (0, 1, 4, 5, 6); callers must
	 * handle null.
	 */
	public KademliaState getState(int stateIndex){
		KademliaState state = null;
		
		if (stateIndex>=0 && stateIndex<8){
			state = states[stateIndex];
		}
		return state;	
	}

}
