package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.tasks.Task;

/**
 * Represents an event that runs a ScheduledTask. A typical example is
 * to instantiate a new TaskEvent object with a ScheduledTask (object) and
 * then run the new TaskEvent. Thus it is possible to run tasks
 * immediately (non-real time) although they are scheduled to expire in the
 * future.
 *
 */
public class TaskEvent extends Task {
	private ScheduledTask task;

	/**
	 * Constructs a new TaskEvent for the given ScheduledTask object. The
	 * timestamp is set to the current time.
	 * 
	 * @param task ScheduledTask to run.
	 */
	public TaskEvent(ScheduledTask task){
		this.task = task;
		// Stamped with the facade's current time, which is simulated or wall-clock time depending
		// on TimerFacade.simulated.
		this.timestamp = TimerFacade.currentTime();
	}
	
	/**
	 * Constructs a new TaskEvent with a specific scheduling time.
	 * 
	 * @param task ScheduledTask to run.
	 * @param timestamp When the encapsulated task should be run.
	 */
	public TaskEvent(ScheduledTask task, long timestamp){
		this.task = task;
		this.timestamp = timestamp;
	}
	
	/**
	 * 
	 * @return ScheduledTask encapsulated in the TaskEvent.
	 */
	public ScheduledTask getTask(){
		return task;
	}
	
	@Override
	public boolean equals(Object o){
		if (!(o instanceof TaskEvent)) return false;
		TaskEvent e = (TaskEvent)o;
		// Equality is by identity of the wrapped task; hashCode is not overridden to match.
		if (task == e.task) return true;
		else return false;
	}
}
