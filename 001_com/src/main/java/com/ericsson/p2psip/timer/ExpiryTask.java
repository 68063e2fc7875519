package com.ericsson.p2psip.timer;

import java.util.TimerTask;

/**
 * Class ExpiryTask inherits the TimerTask. ExpiryTasks are run
 * when the current timer expires. The ExpiryTask calls the
 * owning Timerservices onTimerExpired function.
 */
class ExpiryTask extends TimerTask {
	final RealTimeTimerService owner;

	ExpiryTask(RealTimeTimerService owner){
		super();
		this.owner = owner;
	}
	
	/**
	 * Executed when the timer has expired. It calls the 
	 * onTimerExpired method of the TimerService. 
	 */
	@Override
	public void run() {
		// Locking the owner here makes the expiry pass exclusive with queue changes on the same
		// service.
		synchronized (this.owner) {
			owner.onTimerExpired();
		}
	}
}
