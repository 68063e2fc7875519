/*
 * Timer task that holds the chord lock while it logs the firing and calls owner.resendAttach with
 * the owner's resendAttachToAPTask and the arguments 0 and 1.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * The resend Attach to AP timeout scheduled task.
 */
class ResendAttachToApTask extends ScheduledTask {

	final IceUtils owner;
	
	ResendAttachToApTask(IceUtils owner){
		this.owner = owner;
	}
	
	public void run(){
		synchronized(owner.chord.getLock()) {
			owner.logger.info("IceUtils.startResendAttachToAPTimer( ): The 'resend Attach to AP' timer fired.");
			owner.resendAttach(owner.resendAttachToAPTask, 0, 1);
		}
	}
}
