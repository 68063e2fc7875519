package com.ericsson.p2psip.kademlia;

import static org.junit.Assert.assertEquals;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import org.junit.Test;

public class KademliaStateMachineTest {

    private static void applyResponse(int state) {
        KademliaData data = new KademliaData(null, null, null, null, null);
        data.setState(state);
        new KademliaStateMachine().apply(
                new P2ppMessage(2, true, P2ppConstants.LOOKUP_PEER, P2ppConstants.OK),
                new KademliaStateContext(data));
        assertEquals(state, data.getState());
    }

    @Test
    public void lookupPeerResponseDuringJoinIsHandled() {
        applyResponse(KademliaStateId.JOIN_ONGOING);
    }

    @Test
    public void aMessageAfterProbingCompletedIsHandled() {
        applyResponse(KademliaStateId.PUBLISH_ONGOING);
    }
}
