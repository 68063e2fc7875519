package com.ericsson.coap.example;

import com.ericsson.coap.ResponseCode;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.LocalResource;
import com.ericsson.coap.core.Response;

/**
 * This resource answers a GET request in a separate response
 * and holds up the response for 1 second.
 * In between, it acknowledges the request.
 */
class SeparateResource extends LocalResource {
	final ExampleServer server;
	
	public SeparateResource(ExampleServer server) {
		super("separate");
		this.server = server;
		
		// set a title for discovery
		setTitle("GET a response in a separate CoAP Message");
	}
	
	@Override
	public void performGet(GetRequest exchange) {
		// tell the client we are working on it
		exchange.accept();
		
		// sleep a second to simulate being slow
		try {
			// An interrupt only cuts the wait short; the response is still sent afterwards, and
			// the interrupt status is not restored.
			Thread.sleep(1000);
		} catch (InterruptedException e) { }
		
		// respond
		Response resp = new Response(ResponseCode.CONTENT);
		resp.setPayload("This message was sent by a separate response.\n" +
				"Your client will need to acknowledge it, otherwise it will be retransmitted.");
		// Because accept() already acknowledged the request, this response goes out as its own
		// confirmable message, which the client must acknowledge.
		exchange.sendResponse(resp);
	}
}
