/*
 * Builds one handler per supported client state at construction and serves them by number; each
 * lookup returns the same shared instance.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.util.ConfigData;

/**
 * Maps client state numbers to their state handlers.
 */
public class ClientStateRegistry
{
    private ClientState[] states;

    public ClientStateRegistry(ConfigData configData)
    {
        states = new ClientState[30];
        states[0] = null;
        states[1] = null;
        states[29] = new ClientStateSendAttachToSP();
        states[15] = new ClientStateAttachSentToSP();
        states[4] = new ClientStateJoinSent();
        states[6] = new PublishSentState();
        states[7] = new ClientStateActive();
        states[8] = new RemoveObjSentState();
        states[11] = new ClientStateLeaveSent();
        states[16] = new RegistrationState(configData);
    }
    
    public ClientState getState(int state)
    {
        // Numbers outside 0–29 and unfilled slots, including 0 and 1, return null.
        if(state >= 0 && state < 30) { return states[state]; }
        return null;
    }
    
}
