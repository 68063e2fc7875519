package com.ericsson.p2psip.timer;

/**
 * Represents a timer service that can add and remove events (ScheduledTask objects).
 * Depending on the environment, the timer system is really a timer or an efficient
 * simulator of timers. The basic operating modes are:<br>
 * 
 * 1) Real time mode in which the timer service executes the events when the timers will
 * expire. To be able to change the scheduling of the events, it is necessary to operate
 * as a timer system. The RTTimerService
 * implements of a real time timer system. <br>
 * 
 * 2) Simulation mode is meant to simulate in a more efficient way longer time periods and 
 * large numbers of events in a faster than real time system. This is done by sorting and
 * running the events in batches that contain events that have their scheduled time as the
 * same. In this mode, it is not possible to change the scheduling of the events (except removing).
 * 
 * The class uses the singleton design pattern. Either a simulated or a real time timer
 * service is returned by the TimerService. To use simulation mode, the setSimulation(true)
 * method must be called before using the time facility for the first time. 
 *
 */
public abstract class TimerService {	
	/**
	 * Created lazily with no synchronization, so concurrent first calls can each build an
	 * instance.
	 */
	public static TimerService instance;
	
	/**
	 * Read only at first creation; changing it afterwards does not switch the existing instance.
	 */
	public static boolean simulation;
	
	static {
		instance = null;
		simulation = false;
	}

	/**
	 * Returns a new instance of TimerService if one is not yet created.
	 * Otherwise it returns the existing one. The mode of the service is
	 * determined by the setSimulation() method call.
	 * 
	 * @return a timer service.
	 */
	public static TimerService getInstance() {
		if (instance == null) {			
			// The mode is fixed here; TimerFacade.simulated must match it for the facade's
			// branches to be consistent.
			if (simulation) instance = new SimuTimerService();
			else instance = new RTTimerService();
		}
		return instance;
	}
	
	/**
	 * The setSimulation method determines 
	 * whether the event-driven simulator is used. 
	 * It has to be called before the instance 
	 * is initialized by the getInstance() method call. 
	 * By default the timer operates in the real time mode
	 * which means that the tasks are executed at the moment
	 * they should be executed.
	 * 
	 * @param b True if simulation mode is used.
	 */
	public static void setSimulation(boolean b) {
		simulation = b;
	}
	
	/**
	 * Returns the current time. 
	 * 
	 * @return the current time in milliseconds.
	 */
	public abstract long currentTime();
	
	/**
	 * Adds a new event to the event queue. The event will be run when it has expired (according to
	 * the scheduling time of the ScheduledTask).
	 * 
	 * @param task to be run when it expires. 
	 */
	public abstract void addEvent(ScheduledTask task);
	
	/**
	 * Stops a ScheduledTask from being run.
	 * 
	 * @param task TimerTask to be removed from the event queue.
	 * @return True if found and removed.
	 */
	public abstract boolean removeEvent(ScheduledTask task);
}
