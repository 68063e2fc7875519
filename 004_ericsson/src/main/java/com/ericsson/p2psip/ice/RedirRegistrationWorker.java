/*
 * Holds what a delayed ReDiR service registration needs: resolver, key and registration.
 * start(delay) schedules a RedirRegistrationTask on a new Clock, and that task reads these
 * package-private fields back when it fires.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.redir.RedirTurnServer;
import com.ericsson.p2psip.timer.Clock;

public class RedirRegistrationWorker
{
	byte[] key;
	RedirTurnServer registration;
	private P2pSipLogger log;
	ReDiR resolver;
	private final IceUtils owner;

	public RedirRegistrationWorker(IceUtils owner, ReDiR resolver, byte[] key, RedirTurnServer registration)
	{
		this.owner=owner;
		this.resolver = resolver;
		this.log = P2pSipLogger.getInstance("RedirRegistrationWorker");
		this.key = key;
		this.registration = registration;
	}

	/**
	 * Each call creates its own task and Clock, so calling twice schedules two registrations.
	 */
	public void start(int delay)
	{
		RedirRegistrationTask task = new RedirRegistrationTask(this);
		log.info("IceUtils.RedirRegistrationWorker.execute( ): Startinga timer. Delay: " + delay);
		new Clock().schedule2(task, delay);
	}
}
