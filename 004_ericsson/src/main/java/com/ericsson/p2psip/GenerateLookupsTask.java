/*
 * Timer task that picks a random user name from the midlet's configured generator, starts an
 * ObjectLookupTask for it and then calls midlet.generateLookups(); any exception is logged and
 * printed rather than rethrown.
 */
package com.ericsson.p2psip;

import com.ericsson.p2psip.timer.ScheduledTask;

/** Generate lookups. */
class GenerateLookupsTask extends ScheduledTask
{
	final P2pSipMidlet midlet;

	GenerateLookupsTask(P2pSipMidlet midlet)
	{
		super();
		this.midlet = midlet;
	}

	@Override
	public void run()
	{
		try
		{
			midlet.logger.log("P2pSipMidlet.generateLookups( ): The 'generate lookups' timer fired.", 5);
			// searchId is static on P2pSipMidlet, so each firing overwrites the one shared value
			// before the new lookup task starts.
			P2pSipMidlet.searchId = midlet.config.getUserNameGenerator().getRandomUserName();
			midlet.printMessage("Generate lookups timer fired. A Lookup request will be sent. " + "Lookup string: '"
					+ P2pSipMidlet.searchId + "'.");

			ObjectLookupTask task = new ObjectLookupTask(midlet);
			task.start();

			midlet.generateLookups();

		}
		catch (Exception e1)
		{
			midlet.logger.log(
					"P2pSipMidlet.generateLookups( ): ERROR: An exception was caught: " + e1.toString(), 1);
			e1.printStackTrace();
		}
	}
}
