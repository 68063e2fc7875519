package com.ericsson.p2psip.timer;

import java.util.Date;
import java.util.Timer;

/**
 * Facade class that hides the underlying timer implementation. It provides 
 * the capability of swithing between simulation and "real time" mode.
 *
 */
public class TimerFacade {
	/**
	 * This flag is separate from TimerService.simulation; the two are never synced here, so both
	 * must be set to the same mode for currentTime and scheduling to agree.
	 */
	private static boolean simulated = false;
	
	/**
	 * The time facade can operate in two different modes: simulation mode
	 * and real time mode.
	 * 
	 * @param b If true, simulation mode is set on, real time mode is used otherwise.
	 */
	public static void setSimulated(boolean b) {
		simulated = b;
	}
	
	/**
	 * Returns true if the simulation mode is in use.
	 * @return True for simulation mode.
	 */
	public static boolean isSimulated(){
		return simulated;
	}
	
	/**
	 * Returns the current time. 
	 * 
	 * @return the current time in milliseconds.
	 */
	public static long currentTime(){
		if (simulated)
			return TimerService.getInstance().currentTime();
		else return new Date().getTime();
	}
	
	/**
	 * Schedules a given task to be executed in the future. The delay is 
	 * relative to the current time. 
	 * 
	 * @param task The task to be executed.
	 * @param ms The delay in milliseconds.
	 */
	public void schedule2(ScheduledTask task, long ms){
		if (simulated){
			// The delay is turned into an absolute time here, using simulated time, before the
			// task is queued.
			task.setScheduledTime(ms);
			TimerService.getInstance().addEvent(task);
		}else {
			// Each real-time call creates its own Timer thread for a single task.
			Timer t = new Timer();
			t.schedule(task, ms);
		}
	}
}
