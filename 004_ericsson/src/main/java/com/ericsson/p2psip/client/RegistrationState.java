package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.chord.TurnServerDiscoveryState;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;

/**
 * Passes every message on to a TurnServerDiscoveryState built from the same configuration.
 */
public class RegistrationState extends ClientState {
	private TurnServerDiscoveryState handler;

	/**
	 * Instantiates a TurnServerDiscoveryState.
	 * 
	 * @param configData
	 */
	public RegistrationState (ConfigData configData){
		handler = new TurnServerDiscoveryState(configData);
	}

	@Override
	public void processMessage(P2ppMessage message, StateContext context) {
		handler.handleMessage(message, context);
	}
}
