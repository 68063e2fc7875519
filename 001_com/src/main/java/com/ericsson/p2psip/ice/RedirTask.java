package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ResourceRecord;

/**
 * A scheduled timer task for timing service searches in ReDiR.
 */
class RedirTask extends ScheduledTask {
	
	final RedirLauncher owner;
	
	RedirTask(RedirLauncher owner){
		this.owner = owner;
	}
	
	public void run(){
		long now = TimerFacade.currentTime();
		// The current time is taken when the timer fires, not when it was started.
		this.owner.transport.findService( ResourceRecord.kindToStr(4), this.owner.payload, now);		
	}
}
