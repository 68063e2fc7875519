package com.ericsson.p2psip.client;

/**
 * A client-side DHT algorithm that owns a ClientStateMachine. ClientErrorHandler applies send
 * errors and timeouts to the state machine of the client it is given.
 */
public interface ClientStateMachineOwner {

	public ClientStateMachine getStateMachine();
}
