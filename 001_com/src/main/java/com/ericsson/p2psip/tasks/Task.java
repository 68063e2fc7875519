package com.ericsson.p2psip.tasks;

/**
 * A task that is to be executed by anybody. This superclass is very simple, and
 * it only holds information about when this task was created. For more 
 * information, see derived classes.
 * 
 *
 */
public abstract class Task {
	/**
	 * When this task was created, in ms.
	 */
	protected long timestamp;

	public long getTimestamp() {
		return timestamp;
	}	
}
