package com.ericsson.coap.core;

import com.ericsson.coap.RequestMethod;

public class DeleteRequest extends Request {

	public DeleteRequest() {
		super(RequestMethod.DELETE);
	}

	@Override
	public void dispatch(LocalResource resource) {
		resource.performDelete(this);
	}
}
