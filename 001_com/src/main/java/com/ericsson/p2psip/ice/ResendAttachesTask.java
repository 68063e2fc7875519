/*
 * Timer task that holds the chord lock while it logs the firing and runs the owner's pending
 * Attach resends through processResendAttachTasks.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * The resend Attach timeout scheduled task.
 */
class ResendAttachesTask extends ScheduledTask {
	final IceUtils owner;
	
	ResendAttachesTask(IceUtils owner){
		this.owner = owner;
	}
	
	public void run(){
		synchronized(owner.chord.getLock()){
			owner.logger.info("IceUtils.startResendAttachesTimer( ): The Attach resend timer fired.");
			owner.processResendAttachTasks();
		}
	}
}
