package com.ericsson.coap.core;

import com.ericsson.coap.RequestMethod;

public class PutRequest extends Request {

	public PutRequest() {
		super(RequestMethod.PUT);
	}

	@Override
	public void dispatch(LocalResource resource) {
		resource.performPut(this);
	}
}
