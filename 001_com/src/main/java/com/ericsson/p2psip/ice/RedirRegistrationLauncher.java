/*
 * Delays a ReDiR service registration. start builds a task and schedules it on a new TimerFacade
 * with the given timeout. When the task fires, it registers the stored payload with the registrar
 * through the ReDiR transport, using the bytes of ResourceRecord.kindToStr(4) as the service ID.
 */
package com.ericsson.p2psip.ice;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.p2psip.redir.ReDiR;
import com.ericsson.p2psip.redir.RedirIpServiceProvider;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.ResourceRecord;

public class RedirRegistrationLauncher {
	
	byte[] payload;
	ReDiR transport;
	private P2pSipLogger log;
	RedirIpServiceProvider registrar;
	
	final IceUtils owner;
	
	
	
	public RedirRegistrationLauncher(IceUtils owner, ReDiR transport, byte[] payload, RedirIpServiceProvider registrar){
		this.owner = owner;
		this.transport = transport;
		this.log = P2pSipLogger.getInstance("RedirRegistrationWorker");
		this.payload = payload;
		this.registrar = registrar;
	}
	
	
	public void start(int timeout){
		ScheduledTask task = new ScheduledTask() {
			public void run() {
				// The timestamp is read when the task fires, not when start is called.
				transport.registerService(ResourceRecord.kindToStr(4).getBytes(), payload, registrar, TimerFacade.currentTime());
			}
		};
		this.log.debug("IceUtils.RedirRegistrationWorker.execute( ): Startinga timer. Delay: "+timeout);
		TimerFacade timer = new TimerFacade();
		timer.schedule2( task, timeout );
	}
}
