package com.ericsson.p2psip.kademlia;

public class KademliaStateFactory {

    private KademliaState[] states;

    public KademliaStateFactory() {
        super();

        // Indexed directly by the KademliaStateId values, so SIZE must exceed the largest ID.
        states = new KademliaState[KademliaStateId.SIZE];

        // Null entries have no handler; the state machine would fail with a NullPointerException
        // if it reached them.
        this.states[KademliaStateId.CREATED] = null;
        this.states[KademliaStateId.TERMINATED] = null;
        this.states[KademliaStateId.SEND_QUERY] = new KademliaStateSendQuery();
        this.states[KademliaStateId.QUERY_SENT] = new KademliaStateQuerySent();
        this.states[KademliaStateId.JOIN_ONGOING] = new KademliaStateJoinOngoing();
        this.states[KademliaStateId.WAIT_FOR_LOOKUP_RESPONSES] = null;
        this.states[KademliaStateId.PUBLISH_ONGOING] = new PublishOngoing();
        this.states[KademliaStateId.ACTIVE] = new KademliaStateActive();
    }

    /**
     * Returns state associated with the id. If there is no state the return
     * value will be null!
     *
     * @param id KademliaStateId describing the state.
     */
    public KademliaState getState(int id) {
        KademliaState state = null;

        if ((id < 0) || (id >= KademliaStateId.SIZE)) {
            return state;
        }

        return states[id];
    }
}
