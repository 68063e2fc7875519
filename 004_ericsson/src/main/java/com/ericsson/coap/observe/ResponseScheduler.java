package com.ericsson.coap.observe;

import java.util.Timer;

import com.ericsson.coap.core.Response;

/**
 * Built against CoAP request and response types that could not be resolved,
 * so every member fails with an Error when called.
 */
public class ResponseScheduler {
	
	/**
	 * No constructor of this class completes, so neither field is ever assigned on a live object.
	 * The Timer is never created, started or cancelled here, so no timer thread is owned.
	 */
	Response response;	
	Timer timer;
	
	public ResponseScheduler() {
		throw new Error("Unresolved compilation problems: \n\tThe declared package \"test\" does not match the expected package \"com.ericsson.coap.test\"\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n");
	}
	
	/**
	 * Throws Error on every call. No request is sent and no task is scheduled.
	 */
	public void startObserving() {
		throw new Error("Unresolved compilation problems: \n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n");
	}
	
	/**
	 * Declares InterruptedException but never blocks or waits. It always throws Error, so code
	 * that only handles InterruptedException will not see this failure.
	 */
	public void awaitResponse()
			throws InterruptedException {
		throw new Error("Unresolved compilation problems: \n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n");
	}
}
