package com.ericsson.coap.example;

import com.ericsson.coap.core.PostRequest;
import com.ericsson.coap.core.WritableResource;

/**
 * Takes the payload from requests and returns the uppercase representation.
 */
class ToUpperResource extends WritableResource {
	final ExampleServer server;
	
	public ToUpperResource(ExampleServer server) {
		super("toUpper");
		this.server = server;
		
		// set a title for discovery
		setTitle("POST text here to convert it to uppercase");
	}
	
	@Override
	public void performPost(PostRequest exchange) {
		// 80 is the CoAP code 2.04 Changed expressed in the byte form used by the other handlers.
		// toUpperCase() uses the default locale, so the output for some letters depends on the
		// JVM's locale.
		exchange.sendResponse(80, exchange.getPayloadString().toUpperCase());
	}
}
