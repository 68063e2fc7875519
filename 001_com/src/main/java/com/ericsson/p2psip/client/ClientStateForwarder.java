/*
 * A client state that builds one ChordStateTURNServerDiscovery from the given configuration and
 * hands each message passed to processMessage, with its context, straight to that object.
 */
package com.ericsson.p2psip.client;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.p2psip.chord.ChordStateTURNServerDiscovery;
import com.ericsson.p2psip.util.ConfigData;

public class ClientStateForwarder extends ClientState
{
    private ChordStateTURNServerDiscovery delegate;

    public ClientStateForwarder(ConfigData config)
    {
        delegate = new ChordStateTURNServerDiscovery(config);
    }

    @Override
    public void processMessage(P2ppMessage m, ChordStateContext c)
    {
        delegate.processMessage(m, c);
    }
}
