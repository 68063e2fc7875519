package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordStateTURNServerDiscovery;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;

/**
 * Passes every message on to a ChordStateTURNServerDiscovery built from the same configuration.
 */
public class RegistrationState extends ClientState {
	private ChordStateTURNServerDiscovery handler;

	/**
	 * Instantiates a ChordStateTURNServerDiscovery.
	 * 
	 * @param configData
	 */
	public RegistrationState (ConfigData configData){
		handler = new ChordStateTURNServerDiscovery(configData);
	}

	@Override
	public void processMessage(P2ppMessage message, ChordStateContext context) {
		handler.processMessage(message, context);
	}
}
