package com.ericsson.p2psip.timer;

import java.util.Vector;

/**
 * Represents a bucket that can contain timer tasks
 * to be run.
 */
public class TaskBucket {
	/**
	 * Created empty and never read or written after construction.
	 */
	private Vector tasks;
	final SimulatedTimerService owner;

	public TaskBucket(SimulatedTimerService owner ) {
		this.owner = owner;
		tasks = new Vector();
	}	
}
