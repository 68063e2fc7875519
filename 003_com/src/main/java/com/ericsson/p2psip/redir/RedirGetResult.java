/*
 * Pairs a RedirResult outcome code with the service provider record returned for a get operation.
 */
package com.ericsson.p2psip.redir;

public class RedirGetResult extends RedirResult {

	private RedirServiceProvider value;
	
	public RedirGetResult(int reason, RedirServiceProvider value) {
		super(reason);
		this.value = value;
	}

	public RedirServiceProvider getValue() {
		return this.value;
	}

}
