/*
 * Timer task that picks a random user name and stores it in P2pSipMidlet's static
 * lookupStringForLookupWorker field. It then starts a LookupWorker thread, which reads that field,
 * and calls generateLookups to request the next round. The field is written before the worker
 * starts, so the worker sees the new string. Any exception is logged and swallowed, and one thrown
 * before generateLookups means no new round is requested.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.timer.ScheduledTask;

class GenerateLookupsTask extends ScheduledTask
{
	final P2pSipMidlet midlet;

	GenerateLookupsTask (final P2pSipMidlet midlet)
	{
		this.midlet = midlet;
	}

	@Override
	public void run ()
	{
		try
		{
			this.midlet.logger.logWithoutTimestamp
				("P2pSipMidlet.generateLookups( ): The 'generate lookups' timer fired.", 5);

			/* Get the lookup string */
			P2pSipMidlet.lookupStringForLookupWorker = this.midlet.configData.getUserNameGenerator().getRandomUserName();

			this.midlet.showText ("Generate lookups timer fired. A Lookup request will be sent. Lookup string: '" + P2pSipMidlet.lookupStringForLookupWorker + "'.");

			/* Start the 'lookup worker' thread. */
			(new LookupWorker(this.midlet)).start ();

			/* Generate a new 'generate lookups' request */
			this.midlet.generateLookups ();  
		}
		catch (Exception e)
		{
			this.midlet.logger.logWithoutTimestamp
				("P2pSipMidlet.generateLookups( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace ();
		}
	}
}
