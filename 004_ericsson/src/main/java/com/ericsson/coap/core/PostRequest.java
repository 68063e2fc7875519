package com.ericsson.coap.core;

import com.ericsson.coap.RequestMethod;

public class PostRequest extends Request {

	public PostRequest() {
		super(RequestMethod.POST);
	}

	@Override
	public void dispatch(LocalResource resource) {
		resource.performPost(this);
	}
}
