/*
 * Declares a Task subclass that pairs a source SimuSensor and a target SimuSensor with a
 * CoapMessage, and has a getter for each. The constructor runs the Task no-argument constructor
 * and then throws java.lang.Error, as does every getter, so no handler is ever built and the
 * timeout argument is not stored.
 */
package com.ericsson.p2psip.io;

import com.ericsson.jiam.SimuSensor;
import com.ericsson.p2psip.bagoftasks.Task;

import com.ericsson.coap.CoapMessage;

public class CoapMessageHandler extends Task {
	private SimuSensor sensor;
	private CoapMessage message;
	private SimuSensor target;
	
	public CoapMessageHandler(SimuSensor sensor, SimuSensor target, CoapMessage message, long timeout) {
		super();
		throw new Error("Unresolved compilation problems: \n\tThe import com.ericsson.coap.CoapMessage cannot be resolved\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n");
	}
	
	public SimuSensor getSensor() {
		throw new Error("Unresolved compilation problem: \n");
	}	
	
	public CoapMessage getMessage() {
		throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n");
	}
	
	public SimuSensor getTarget() {
		throw new Error("Unresolved compilation problem: \n");
	}
}
