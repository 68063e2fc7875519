package com.ericsson.p2psip.timer;

import java.util.TimerTask;

/**
 * Represents a task that can be scheduled to be executed at a specified moment
 * in the future. The class extends the TimerTask class of the Java library.
 * 
 *
 */
public abstract class ScheduledTask extends TimerTask {
	private long scheduledTime;
	
	@Override
	public abstract void run();
	
	/**
	 * Sets the scheduled time of the task. The start time is 
	 * calculated from the current time. 
	 * 
	 * @param delay The number of milliseconds from the current time.
	 */
	public void setScheduledTime(long delay){
		// The scheduled time is absolute: with currentTime 5000 and delay 200 it becomes 5200.
		scheduledTime = TimerFacade.currentTime() + delay;
	}
	
	/**
	 * Returns the absolute time when the task is to be executed.
	 * 
	 * @return The scheduled time in milliseconds.
	 */
	public long getScheduledTime(){
		return scheduledTime;
	}
	
	@Override
	public boolean cancel(){
		// Cancel follows the facade flag; in simulated mode only queued tasks can be removed, and
		// the result reports whether one was found.
		if (TimerFacade.isSimulated())
			return TimerService.getInstance().removeEvent(this);
		else return super.cancel();
	}
}
