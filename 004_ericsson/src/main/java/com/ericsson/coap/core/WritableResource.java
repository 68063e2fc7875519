package com.ericsson.coap.core;

import com.ericsson.coap.ResponseCode;

/**
 * A resource whose state clients may change. A PUT to a name right below it that does not exist
 * yet comes to createSubResource().
 */
public class WritableResource extends LocalResource {

	public WritableResource(String name) {
		super(name);
	}

	/**
	 * Creates the sub-resource named by a PUT; refused (4.03 Forbidden) unless a subclass
	 * creates it.
	 */
	public void createSubResource(PutRequest request, String name) {
		request.respond(ResponseCode.FORBIDDEN);
	}
}
