package com.ericsson.p2psip.presence;

// This interface represents an object which can view the changes in
// Observable-objects.

public interface Observer{

	/**
	 * Called from a notification worker thread, not from the thread that raised the event.
	 */
	void update(Object source, Object arg);
}
