/*
 * Schedules a delayed ReDiR lookup. start(delay) builds a RedirTask, which reads this launcher's
 * package-private resolver and key when it runs, and hands the task to a new Clock with the given
 * delay.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.resource.ResourceResolver;
import com.ericsson.p2psip.timer.Clock;

public class RedirLauncher
{
	byte[] key;
	private Logger log;
	ResourceResolver resolver;
	private final IceUtils owner;

	public RedirLauncher(IceUtils owner, ResourceResolver resolver, byte[] key)
	{
		this.owner=owner;
		this.resolver = resolver;
		this.log = Logger.getLogger("RedirLauncher");
		this.key = key;
	}

	public void start(int delay)
	{
		RedirTask task = new RedirTask(this);
		log.info("IceUtils.RedirLauncher.execute( ): Starting a timer. Delay: " + delay);
		new Clock().schedule2(task, delay);
	}
}
