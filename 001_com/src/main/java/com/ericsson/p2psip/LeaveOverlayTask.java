/*
 * Timer task that logs its firing to both the logger and the midlet's own text log, then calls the
 * midlet's leave procedure. It catches nothing, so any exception from leaveOverlay leaves run
 * unhandled.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.timer.ScheduledTask;

class LeaveOverlayTask extends ScheduledTask
{
	final P2pSipMidlet midlet;

	LeaveOverlayTask (final P2pSipMidlet midlet)
	{
	   this.midlet = midlet;
	}

	@Override
	public void run ()
	{
		/* Start the leave procedure for this node.  */
		this.midlet.logger.logMessage ("P2pSipMidlet.leaveOverlay( ): The 'leave overlay' timer fired.", 5);
		this.midlet.logMessage ("'Leave overlay' timer fired, so starting the leave procedure.");
		this.midlet.leaveOverlay ();
	}
}
