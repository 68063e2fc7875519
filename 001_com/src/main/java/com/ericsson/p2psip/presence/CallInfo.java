/*
 * Holds a buddy, a call ID and the creation time, which is stamped at construction; none can
 * change afterwards.
 */
package com.ericsson.p2psip.presence;

import java.util.Date;

public class CallInfo
{
	private Buddy peer;
	private String callId;
	private Date created;
	
	public CallInfo(Buddy peer, String callId)
	{
		this.created = new Date();
		this.callId = callId;
		this.peer = peer;
	}
	
	public Date getCreated()
	{
		return created;
	}

	public String getCallId()
	{
		return callId;
	}

	public Buddy getPeer()
	{
		return peer;
	}
}
