/*
 * Timer task that logs a warning, shows a message and calls midlet.terminate(); if that throws, it
 * logs an error and ends the JVM with System.exit(0), so the process stops even when termination
 * fails.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.timer.ScheduledTask;

class LeaveSupervisionTask extends ScheduledTask
{
	final P2pSipMidlet midlet;
	
	LeaveSupervisionTask(P2pSipMidlet midlet)
	{
		super();
		this.midlet = midlet;
	}
	
	@Override
	public void run()
	{
			try
			{
				midlet.logger.log("P2pSipMidlet.leaveSupervision( ): WARNING: The 'leave supervision' timer fired.", 2);
				midlet.showText("Leave supervision timer fired. Terminating.");
				midlet.terminate();
			}
	
			catch (Exception e1)
			{
				midlet.logger.log(
						"P2pSipMidlet.leaveSupervision( ): ERROR: An exception was caught: ", 1);
				e1.printStackTrace();
				System.exit(0);
			}
	}
}
