/*
 * One queued notification: the source and argument for update plus a snapshot of the observers to
 * call, as built by EventSource and consumed by NotificationWorker.
 */
package com.ericsson.p2psip.presence;

import java.util.Vector;

class NotificationTask {

	final EventSource eventSource;
	private Observer[] observers;
	private Object arg;
	private Object source;

	public NotificationTask(EventSource source, Object inSource, Object inArg,
			Vector inObservers) {

		eventSource = source;
		if (inObservers == null) {
			throw new IllegalArgumentException(
					"Task.<init>: Vector 'observers' is null!");
		}

		// Copying into an array means observers added or removed after enqueueing do not change
		// who receives this notification.
		observers = new Observer[inObservers.size()];
		inObservers.copyInto(observers);

		arg = inArg;
		this.source = inSource;
	}

	public Observer[] getObservers() {
		return observers;
	}

	public void setObservers(Observer[] observers) {
		this.observers = observers;
	}

	public Object getArg() {
		return arg;
	}

	public void setArg(Object arg) {
		this.arg = arg;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

}
