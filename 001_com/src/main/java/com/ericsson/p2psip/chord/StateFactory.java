/*
 * Builds a fixed table of 17 state handler objects once and returns the same instance for a given
 * index on every call, so the state objects are shared between callers.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.util.ConfigData;

public class StateFactory {
	
	private ChordState[] states;
	
	public StateFactory(ConfigData config) {
		states = new ChordState[17];
		
		// Indexes 0 and 1 stay null, as does any index outside 0 to 16, so getState can return
		// null and callers must check for it.
		states[0] = null; // This state does not have a chord state class
		states[1] = null; // This state does not have a chord state class
		states[2] = new ChordStateSendQuery();
		states[3] = new ChordStateQuerySent();
		states[4] = new JoinSentState();
		states[5] = new ChordStateWaitForJoinResponse();
		states[6] = new ChordStateUserRegistration();
		states[7] = new ChordStateActive();
		states[8] = new ChordStateUserDeregistration();
		states[9] = new LeaveSentToPredecessorState();
		states[10] = new ChordStateLeaveSentToSuccessor();
		states[11] = new ChordStateLeaving();
		states[12] = new ChordStateWaitForExchangeTable();
		states[13] = new ChordStateSendBootstrap();
		states[14] = new BootstrapSentState();
		states[15] = new AttachSentToApState();
		// Only the TURN server discovery state receives the configuration.
		states[16] = new ChordStateTURNServerDiscovery(config);
	}
	
	public ChordState getState(int state) {
		ChordState ret = null;
		
		if (state >= 0 && state < 17) {
			ret = states[state];
		}
		
		return ret;
	}

}
