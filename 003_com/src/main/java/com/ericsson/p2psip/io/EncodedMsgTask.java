/*
 * Pairs one encoded message's bytes and source with the simulated IO endpoint meant to receive
 * them, as a time-stamped Task.
 */
package com.ericsson.p2psip.io;

import com.ericsson.p2psip.bagoftasks.Task;

public class EncodedMsgTask extends Task {
	
	private SimuIO destination;
	private EncodedMsg message;
	
	public EncodedMsgTask(SimuIO dest, EncodedMsg msg, long timeStamp)
	{
		destination = dest;
		message = msg;
		this.timeStamp = timeStamp;
	}
	
	public SimuIO getDestIO()
	{
		return destination;
	}
	
	public EncodedMsg getMessage()
	{
		return message;
	}
}
