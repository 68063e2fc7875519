/*
 * Observer registry whose notifications are delivered on worker threads. notifyObservers wraps a
 * copy of the current observers and the message in a NotificationTask, appends it to a queue
 * shared by every EventSource, and wakes a worker. NotificationWorker threads, started once by the
 * first instance constructed, take tasks from that queue and call each observer's update.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.CircularLinkedList;
import java.util.Vector;

public abstract class EventSource {

	private Vector observers;
	static CircularLinkedList queue = new CircularLinkedList();
	private static Vector workers;
	/**
	 * Number of worker threads; with a single worker, notifications from all sources are delivered
	 * in queue order.
	 */
	private static int workerCount = 1;

	// Constructor
	protected EventSource() {
		observers = new Vector();

		if (workers == null) {
			workers = new Vector();

			for (int index = 0; index < workerCount; ++index) {
				NotificationWorker theWorker = new NotificationWorker(this,
						index + 1);
				workers.addElement(theWorker);
				new Thread(theWorker).start();
			}
		}
	}

	// addObserver
	public void addObserver(Observer observerToAdd) {
		synchronized (observers) {
			if (!observers.contains(observerToAdd)) {
				observers.addElement(observerToAdd);
			}
		}
	}

	// removeObserver
	public void removeObserver(Observer observerToRemove) {
		synchronized (observers) {
			if (observers.contains(observerToRemove)) {
				observers.removeElement(observerToRemove);
			}
		}
	}

	// notifyObservers
	public void notifyObservers(Object message) {
		Log log = Log.createDefault();
		log.dev("Observable.notifyObservers( ): Trying to obtain the lock.");

		synchronized (queue) {
			log.dev("Observable.notifyObservers( ): Adding a task to the linked list.");
			queue.addLast(new NotificationTask(this, this, message, observers));
			// notify wakes one waiting worker, which suffices because each task is taken by
			// exactly one worker.
			queue.notify();
		}
	}

	// countObservers
	public int countObservers() {
		int retMe = -1;
		synchronized (observers) {
			retMe = observers.size();
		}
		return retMe;
	}

	// deleteObservers
	public void deleteObservers() {
		synchronized (observers) {
			observers.removeAllElements();
		}
	}
}
