/*
 * When run, asks the launcher's resolver to resolve kind 4's string for the launcher's key at the
 * current Clock time.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.ResourceRecord;

class RedirTask extends ScheduledTask
{
	private final RedirLauncher owner;

	RedirTask(RedirLauncher owner)
	{
		this.owner=owner;
	}

	@Override
	public void run()
	{
		long now = Clock.now();
		owner.resolver.resolve(ResourceRecord.kindToStr(4), owner.key, now);
	}
}
