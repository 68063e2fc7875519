package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.client.ClientMain;

/**
 * Shows call related text in the client's "CallView".
 * 
 */
public class CallViewAdapter {

	private ClientMain client;

	public CallViewAdapter(ClientMain m) {
		client = m;
	}

	public void show(String text) {
		// Text goes to the "CallView" area; the meaning of 5 is defined by ClientMain.showText.
		client.showText(text, 5, "CallView");
	}

}
