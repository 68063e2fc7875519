package com.ericsson.p2psip.client;

import com.ericsson.p2psip.util.ConfigData;

/**
 * This class is a member of the client message processor which contains all the
 * possible states of the client.
 */
public class StateTable
{
    private ClientState[] states;
    
    public StateTable(ConfigData cfg)
    {
        // The state constants are used directly as array indexes, so STATE_COUNT must stay larger
        // than the biggest constant, currently 29.
        states = new ClientState[ClientStates.STATE_COUNT];
        
        // Created and Terminated have no handler object, so getState returns null for them as well
        // as for indexes that are out of range.
        states[ClientStates.STATE_CREATED] = null;
        states[ClientStates.STATE_TERMINATED] = null;
        
        states[ClientStates.STATE_INITIAL] = new SendAttachToSuperPeerState();
        states[ClientStates.STATE_ATTACH_SENT] = new AttachSentToSuperPeerState();
        states[ClientStates.STATE_JOIN_SENT] = new JoinSentState();
        // Slots that no constant uses also stay null.
        states[ClientStates.STATE_PUBLISH_SENT] = new ClientStatePublishSent();
        states[ClientStates.STATE_ACTIVE] = new ActiveState();
        states[ClientStates.STATE_REMOVE_OBJECT_SENT] = new ClientStateRemoveObjSent();
        states[ClientStates.STATE_LEAVE_SENT] = new LeaveSentState();
        states[ClientStates.STATE_TURN_DISCOVERY] = new ClientStateForwarder(cfg);
    }

    /**
     * This method returns a state that belongs to the message processor.
     * @param index the index of the state
     * @return the state, or null if the index is out of range
     */
    public ClientState getState(int index)
    {
        if (0 <= index && index < ClientStates.STATE_COUNT)
        {
            return states[index];
        }
        else
        {
            return null;
        }
    }
}
