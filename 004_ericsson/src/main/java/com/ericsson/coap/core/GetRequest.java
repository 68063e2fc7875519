package com.ericsson.coap.core;

import com.ericsson.coap.OptionName;
import com.ericsson.coap.RequestMethod;

public class GetRequest extends Request {

	public GetRequest() {
		super(RequestMethod.GET);
	}

	@Override
	public void dispatch(LocalResource resource) {
		// a GET with the Observe option also registers for notifications of changes
		if (getFirstOption(OptionName.OBSERVE) != null)
			resource.addObserver(this);
		resource.performGet(this);
	}
}
