/*
 * Keeps one payload and its Content-Type option in memory per resource, returns them on GET and
 * replaces them on POST or PUT through storePayload, which then calls changed(). A PUT that
 * reaches createSubResource builds a child StorageResource, stores the request data in that child
 * and answers CREATED. The instance made by the one-argument constructor refuses DELETE, while
 * instances made by createSubResource keep readOnly false and can remove themselves.
 */
package com.ericsson.coap.example;

import com.ericsson.coap.OptionName;
import com.ericsson.coap.ResponseCode;
import com.ericsson.coap.core.DeleteRequest;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.Option;
import com.ericsson.coap.core.PostRequest;
import com.ericsson.coap.core.PutRequest;
import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Response;
import com.ericsson.coap.core.WritableResource;

class StorageResource extends WritableResource {
	final ExampleServer server;
	/**
	 * False unless the one-argument constructor sets it; it only gates DELETE, not POST or PUT.
	 */
	private boolean readOnly;
	private byte[] payload;
	private Option option;
	
	public StorageResource(ExampleServer server, String name) {
		super(name);
		this.server = server;
		
		// set a title for discovery
		setTitle("POST your data here or PUT new resources!");
	}
	
	/**
	 * The constructor for the root resource.
	 * 
	 * @param server the server owning this resource
	 */
	public StorageResource(ExampleServer server) {
		this(server, "storage");
		readOnly = true;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// GET
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void performGet(GetRequest exchange) {
		Response resp = new Response(ResponseCode.CONTENT);
		// Before any POST or PUT both fields are still null and are passed on as they are.
		resp.setPayload(payload);
		resp.setOption(option);
		
		exchange.sendResponse(resp);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// POST
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void performPost(PostRequest exchange) {
		storePayload(exchange);
		
		// respond with changed
		exchange.respond(ResponseCode.CHANGED);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// PUT
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void performPut(PutRequest exchange) {
		storePayload(exchange);
		
		// respond with changed
		exchange.respond(ResponseCode.CHANGED);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// DELETE
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void performDelete(DeleteRequest exchange) {
		// check if resource is writable
		if (!readOnly) {
			// The resource is removed before DELETED is sent.
			remove();
			
			// respond with deleted
			exchange.respond(ResponseCode.DELETED);
		} else {
			// disallow delete resource
			exchange.respond(ResponseCode.FORBIDDEN);
		}
		
	}
	
	@Override
	public void createSubResource(PutRequest exchange, String name) {
		
		StorageResource child = new StorageResource(server, name);
		addSubResource(child);
		
		// Called on the child, so the new resource gets the request's payload and content type
		// while this parent's stored data stays unchanged.
		child.storePayload(exchange);
		// respond created
		exchange.respond(ResponseCode.CREATED);
	}
	
	private void storePayload(Request request) {
		payload = request.getPayload();
		// Only the first Content-Type option is kept, and it is replaced together with the payload
		// on every store.
		option = request.getFirstOption(OptionName.CONTENT_TYPE);
		
		// Runs after both fields are set, so anything it triggers sees the new payload and option
		// together.
		changed();
	}

}
