/*
 * Timer task that, while holding the failure handler's lock, calls the owner's resendAttach on its
 * scheduledApRetry with arguments 0 and 1.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.timer.ScheduledTask;

class ResendAttachToApTask extends ScheduledTask
{
	private final IceUtils owner;

	ResendAttachToApTask(IceUtils owner)
	{
		this.owner=owner;
	}

	@Override
	public void run()
	{
		synchronized(owner.failureHandler.getLock())
		{
			owner.logger.debug("IceUtils.startResendAttachToAPTimer( ): The 'resend Attach to AP' timer fired.");
			owner.resendAttach(owner.scheduledApRetry,0,1);
		}
	}
}
