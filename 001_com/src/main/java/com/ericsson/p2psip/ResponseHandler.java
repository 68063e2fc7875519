/*
 * Callback that receives a response as a MessageInfo; AsyncSender.sendAsync takes one as its
 * listener.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.util.MessageInfo;

public interface ResponseHandler
{
	public void onResponse (MessageInfo response);
}
