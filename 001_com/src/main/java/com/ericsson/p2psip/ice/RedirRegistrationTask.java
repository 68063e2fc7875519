/*
 * Timer task that, when run, registers the owning launcher's payload with its registrar through
 * the launcher's ReDiR transport.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ResourceRecord;

/**
 * A scheduled timer task for timing the ReDiR service registrations.
 */
class RedirRegistrationTask extends ScheduledTask {

	final RedirRegistrationLauncher owner;
	
	RedirRegistrationTask(RedirRegistrationLauncher owner){
		this.owner = owner;
	}
	
	public void run(){
		long now = TimerFacade.currentTime();
		byte[] svcId = ResourceRecord.kindToName(4).getBytes();
		// The launcher's fields are read at run time, so values changed after scheduling are the
		// ones used.
		this.owner.transport.registerService(svcId, this.owner.payload, this.owner.registrar, now);
	}
}
