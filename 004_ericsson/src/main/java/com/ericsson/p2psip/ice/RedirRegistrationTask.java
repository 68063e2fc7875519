/*
 * When run, registers the owning worker's registration and key with its ReDiR resolver under the
 * bytes of kind 4's string, passing the current Clock time.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.ResourceRecord;

class RedirRegistrationTask extends ScheduledTask
{
	private final RedirRegistrationWorker owner;

	RedirRegistrationTask(RedirRegistrationWorker owner)
	{
		this.owner=owner;
	}

	@Override
	public void run()
	{
		long now = Clock.now();
		owner.resolver.registerService(ResourceRecord.kindToStr(4).getBytes(), owner.key, owner.registration, now);
	}
}
