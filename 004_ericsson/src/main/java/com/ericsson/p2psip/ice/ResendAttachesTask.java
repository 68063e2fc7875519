/*
 * Runs under the failure handler's lock, so the resend cannot overlap other code synchronized on
 * that object. It only logs and delegates to the owner's resendQueuedAttaches.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Timer task that resends the queued Attach requests.
 */
class ResendAttachesTask extends ScheduledTask
{
	private final IceUtils owner;

	ResendAttachesTask(IceUtils owner)
	{
		this.owner=owner;
	}

	@Override
	public void run()
	{
		synchronized(owner.failureHandler.getLock())
		{
			owner.logger.debug("IceUtils.startResendAttachesTimer( ): The Attach resend timer fired.");
			owner.resendQueuedAttaches();
		}
	}
}
