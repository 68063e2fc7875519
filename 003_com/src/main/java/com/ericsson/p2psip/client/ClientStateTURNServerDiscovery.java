/*
 * Handles TURN server discovery for a client by passing each incoming message, unchanged, to one
 * ChordStateTURNServerDiscovery built from the given configuration.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordStateTURNServerDiscovery;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;

public class ClientStateTURNServerDiscovery extends ClientState
{

	private ChordStateTURNServerDiscovery cstsd;

	public ClientStateTURNServerDiscovery(ConfigData cfgData)
	{
		cstsd = new ChordStateTURNServerDiscovery(cfgData);
	}

	@Override
	public void processMessage(P2ppMessage message, ChordStateContext context)
	{
		// Nothing else happens here, so all the behaviour comes from the chord state.
		cstsd.processMessage(message, context);
	}

}
