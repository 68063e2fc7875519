package com.ericsson.coap.example;

import com.ericsson.coap.ResponseCode;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.LocalResource;
import com.ericsson.coap.core.Response;

/**
 * This resource answers a GET request with "Hello World!"
 */
class HelloWorldResource extends LocalResource {
	final ExampleServer server;
	
	public HelloWorldResource(ExampleServer server) {
		super("helloWorld");
		this.server = server;
		
		// set a title for discovery
		setTitle("GET a friendly greeting!");
	}
	
	@Override
	public void performGet(GetRequest exchange) {
		Response resp = new Response(ResponseCode.CONTENT);
		// The umlauts are written as Unicode escapes so the payload does not depend on the source
		// file's encoding.
		resp.setPayload("Hello World! Some umlauts: \u00e4\u00f6\u00fc");
		
		exchange.sendResponse(resp);
	}
}
