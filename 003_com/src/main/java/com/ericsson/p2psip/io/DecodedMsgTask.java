/*
 * Pairs one decoded message with the simulated IO endpoint meant to receive it, as a Task with the
 * given time stamp.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.bagoftasks.Task;

public class DecodedMsgTask extends Task {

	private SimuIO destination;
	private DecodedMsg message;
	
	public DecodedMsgTask(SimuIO dest, DecodedMsg msg, long timeStamp)
	{
		destination = dest;
		message = msg;
		this.timeStamp = timeStamp;
	}
	
	public SimuIO getDestIO()
	{
		return destination;
	}
	
	public DecodedMsg getMessage()
	{
		return message;
	}
}
