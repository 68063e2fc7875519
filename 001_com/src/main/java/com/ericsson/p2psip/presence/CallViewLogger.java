/*
 * Sends text to the client's "CallView" display, always with the fixed value 5.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.client.ClientMain;

public class CallViewLogger
{
	private ClientMain client;

	public CallViewLogger(ClientMain client)
	{
		this.client = client;
	}

	public void logToCallView(String text)
	{
		client.showText(text, 5, "CallView");
	}
}
