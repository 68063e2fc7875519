package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.util.ConfigData;

/* Maps Chord state numbers to the ChordState objects that handle them, so
 * that state methods can be called polymorphically.
 */

public class StateTable {

    private ChordState[] states;

    public StateTable(ConfigData config) {
        // Size 17 fixes the valid state numbers to 0 through 16; a new state needs a larger array
        // and bound.
        states = new ChordState[17];

        // Indices 0 and 1 have no state object.
        states[0] = null;

        states[1] = null;

        states[2] = new SendQueryState();

        states[3] = new QuerySentState();

        states[4] = new JoinSentState();

        states[5] = new ChordStateWaitForJoinResponse();

        states[6] = new UserRegistrationState();

        states[7] = new ChordStateActive();

        states[8] = new UserDeregistrationState();

        states[9] = new LeaveSentToPredecessorState();

        states[10] = new LeaveSentToSuccessorState();

        states[11] = new ChordLeavingState();

        states[12] = new WaitForExchangeTableState();

        states[13] = new SendBootstrapState();

        states[14] = new BootstrapSentState();

        states[15] = new AttachSentState();

        states[16] = new TurnServerDiscoveryState(config);
    }

    // Returns null for an index out of range.
    public ChordState getState(int index) {
        ChordState state = null;
        // The bound must match the array size set in the constructor.
        if ((index >= 0) && (index < 17))
            state = states[index];
        return state;
    }
}
