/*
 * Runs the simulation on its own thread. It repeatedly removes the earliest time key from the
 * owner's eventsByTime map, records that key as eventTime, and passes each task stored under it to
 * the owner's execute method. Once the worker exists, SimulatedTimerService.currentTime returns
 * this eventTime, so the simulated clock jumps from one batch time to the next instead of
 * following the wall clock.
 */
package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.tasks.Task;

import java.util.Date;
import java.util.Vector;

/**
 * This class implements a thread that takes care of the execution of the timer
 * events in the simulation environment.
 * 
 */
class ServiceWorker extends Thread {
	final SimulatedTimerService owner;

	/**
	 * Milliseconds of the batch currently running, as reported by getEventTime.
	 */
	private long eventTime; // Simulated time

	ServiceWorker(SimulatedTimerService owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		runSimulation();
	}

	public void setEventTime(long i) {
		eventTime = i;
	}

	public long getEventTime() {
		return eventTime;
	}

	/**
	 * The worker that drops activeCount to zero while dispatchQueue is empty calls dispatchEvents,
	 * which loads the next time's batch.
	 */
	private void processTasks() { // Never called
		Task task;
		long time;
		while (true) {
			synchronized (owner.dispatchQueue) {
				if (owner.dispatchQueue.isEmpty()) {
					try {
						do {
							owner.dispatchQueue.wait();
						} while (owner.dispatchQueue.isEmpty());
					} catch (InterruptedException e) {
						owner.log.log("SimuTimerService.ServiceWorker.processTasks( ): "
										+ "An InterruptedException was caught: "
										+ e.toString(), 1);
					}
				}
				// We have more task(s) to process
				task = (Task) owner.dispatchQueue.firstElement();
				owner.dispatchQueue.removeElementAt(0);
				time = task.getTimestamp();
				eventTime = time;
				owner.simulatedTime = time;
				owner.activeCount++;
			}

			owner.execute(task);

			if (time % 10000 == 0) {
				long currentMillis = new Date().getTime();
				long millis = currentMillis - owner.startMillis;
				owner.log
						.logToConsole("SimuTimerService.mainLoop( ): Events in queue: "
										+ owner.eventsByTime.size()
										+ ", RT: "
										+ millis + ", ST: " + time,
										3, "STT");
				System.out.println("TIME: " + time);
			}
			synchronized (owner.dispatchQueue) {
				owner.activeCount--;
				if (owner.activeCount == 0 && owner.dispatchQueue.isEmpty()) {
					owner.dispatchEvents();
				}
			}
		}
	}

	private void runSimulation() {
		// The emptiness check runs outside the lock, but firstKey and remove run together inside
		// it, so an enqueue from another thread cannot come between them. A task enqueued for the
		// same time i while this batch runs goes into a fresh Vector, because this one is already
		// out of the map, and it runs on a later pass.
		while (!owner.eventsByTime.isEmpty()) {			
			// Take the time with the smallest value and remove it from the TreeMap
			Long i;
			Vector t;

			synchronized (owner.eventsByTime) {
				i = (Long) owner.eventsByTime.firstKey();
				t = (Vector) owner.eventsByTime.remove(i);
			}

			eventTime = i.longValue();

			// Logs only when a key is an exact multiple of 10000 ms: 20000 logs, but 20001 does
			// not.
			if (i.longValue() % 10000 == 0) {
				long currentMillis = new Date().getTime();
				long millis = currentMillis - owner.startMillis;
				owner.log.logToConsole("SimuTimerService.mainLoop( ): Events in queue: "
								+ owner.eventsByTime.size() + ", RT: "
								+ millis + ", ST: " + i, 3,
								"STT");
				System.out.println("TIME: " + i);
			}

			// For all that time value
			for (int j = 0; j < t.size(); j++) {
				Task task = (Task) t.elementAt(j);
				owner.execute(task);

				if (j!=0 && j % 1000 == 0)
					System.out.println("Remaining tasks for " + i + ": "
							+ (t.size() - j) + ", events in the queue: "
							+ owner.eventsByTime.size());
			}
		}
	}
}
