package com.ericsson.coap.observe;

import java.util.TimerTask;

import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Response;

/**
 * Timer task built against CoAP request and response types that could not be
 * resolved, so constructing or running it fails with an Error.
 */
class ScheduledResponseTask extends TimerTask {

	ResponseScheduler scheduler;
	Request request;
	Response response;
	
	/**
	 * Always throws Error. Any subclass constructor must chain to this one, so no instance of this
	 * task or of a subclass can be created.
	 */
	ScheduledResponseTask(ResponseScheduler scheduler, Request request, Response response) {
		throw new Error("Unresolved compilation problems: \n\tThe declared package \"test\" does not match the expected package \"com.ericsson.coap.test\"\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResponse cannot be resolved to a type\n");
	}
	
	/**
	 * An Error escaping run() on a java.util.Timer thread ends that thread. After that, the Timer
	 * rejects new tasks with IllegalStateException.
	 */
	@Override
	public void run() {
		throw new Error("Unresolved compilation problems: \n\tRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n");
	}
	
}
