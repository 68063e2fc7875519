/*
 * Timer task that bounds how long leaving may take: when it fires, it logs a warning and calls the
 * midlet's terminate.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.timer.ScheduledTask;

class LeaveSupervisionTask extends ScheduledTask 
{
	final P2pSipMidlet midlet;

	LeaveSupervisionTask (final P2pSipMidlet midlet)
	{
	   this.midlet = midlet;
	}

	@Override
	public void run ()
	{
		try
		{
			/* If the leave procedures take too long, then force termination.  */
			this.midlet.logger.logMessage ("P2pSipMidlet.leaveSupervision( ): WARNING: The 'leave supervision' timer fired.", 2);
			this.midlet.logMessage ("Leave supervision timer fired. Terminating.");

			this.midlet.terminate ();
		}
		catch (Exception e)
		{
			this.midlet.logger.logMessage ("P2pSipMidlet.leaveSupervision( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace ();
			// Exits with status 0 even after an error, so the process still ends when terminate
			// throws.
			System.exit (0);
		}
	}
}
