/*
 * Timer task that logs and displays that the leave timer fired, then hands control to
 * midlet.leaveProcedure(); it catches no exception itself.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.timer.ScheduledTask;

/** Orderly "leave overlay" procedure. */
class LeaveOverlayTask extends ScheduledTask
{
	final P2pSipMidlet midlet;

	LeaveOverlayTask(P2pSipMidlet midlet)
	{
		super();
		this.midlet = midlet;
	}

	@Override
	public void run()
	{
		midlet.logger.log("P2pSipMidlet.leaveOverlay( ): The 'leave overlay' timer fired.", 5);
		midlet.showText("'Leave overlay' timer fired, so starting the leave procedure.");
		midlet.leaveProcedure();
	}
}
