/*
 * Consumer thread for the queue shared by all EventSource instances. Each pass locks the queue,
 * takes the first task or waits until notifyObservers signals, then releases the lock and calls
 * update on every observer of the task. The loop ends when stop has been called and the worker
 * wakes, or when an exception escapes the loop.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.p2psip.log.Log;

// Class Worker
//
// A Worker takes Tasks from the shared queue of EventSource, processes
// the Tasks and waits for new ones.

class NotificationWorker implements Runnable {

	final EventSource eventSource;
	private boolean stopped;
	private int workerId;

	// Constructor
	public NotificationWorker(EventSource source, int id) {
		eventSource = source;
		stopped = false;
		workerId = id;
	}

	// stop
	public void stop() {
		stopped = true;
	}

	// run
	public void run() {
		NotificationTask task = null;
		Log log = Log.create("Worker" + workerId);

		try {
			while (!stopped) {
				log.dev("Observable.Worker[" + workerId
						+ "].run( ): Trying to "
						+ "obtain the lock of the list.");
				synchronized (EventSource.queue) {
					log.dev("Observable.Worker[" + workerId
							+ "].run( ): Got the lock of the list.");
					// Loops until a task is taken or stopped is seen; after each wake-up the size
					// is checked again, since another worker may already have taken the task.
					while (true) {
						if (!stopped) {
							if (EventSource.queue.getSize() > 0) {
								log.dev("Observable.Worker[" + workerId
										+ "].run( ): The list has events. "
										+ "Removing an event.");
								task = (NotificationTask) EventSource.queue
										.removeFirst();
								break;
							} else {
								try {
									log.dev("Observable.Worker["
											+ workerId
											+ "].run( ): Waiting for an event "
											+ "to appear to the list.");
									// wait releases the queue lock so producers can add tasks;
									// stop does not notify, so a waiting worker sees stopped only
									// after the next notification.
									EventSource.queue.wait();
									log.dev("Observable.Worker["
											+ workerId
											+ "].run( ): Got an event from the "
											+ "list.");
									continue;
								} catch (InterruptedException e) {
									log.error("Observable.Worker["
													+ workerId
													+ "].run( ): An Interrupted"
													+ "Exception was caught: "
													+ e.toString());
									e.printStackTrace();
									continue;
								}
							}
						}

						// Reached only when stopped is set, leaving task null.
						break;
					}
				}

				log.debug("Observable.Worker[" + workerId
						+ "].run( ): Released the lock of the list.");
				// The task is reset after processing, so a worker stopped after a task does not
				// process that same task again.
				if (task != null) {
					log
							.dev("Observable.Worker[" + workerId
									+ "].run(): Processing an element "
									+ "from the list.");
					// Observers run outside the lock, so slow updates do not block
					// notifyObservers.
					process(task, log);
					task = null;
					log
							.dev("Observable.Worker[" + workerId
									+ "].run(): Finished processing the element.");
				} else {
					// Also reached on a normal stop, because task is null when the inner loop
					// broke on stopped.
					log.error("Observable.Worker[" + workerId
							+ "].run(): ERROR: " + "A null element in the list!");
				}

			}
		} catch (Exception e) {
			log.error("Observable.Worker[" + workerId + "].run(): ERROR: An"
					+ " Exception was caught: " + e.toString()
					+ ". As a consequence, this Worker will terminate!");
		}
	}

	// process
	private void process(NotificationTask task, Log log) {
		if (task.getObservers().length == 0) {
			log.warning("Observable.Worker[" + workerId + "].process( ): The "
					+ "task has no observers!");
		}

		for (int index = 0; index < task.getObservers().length; ++index) {
			// Each update is guarded, so one failing observer does not keep the rest from being
			// notified.
			try {
				log.dev("Observable.Worker[" + workerId + "].process( ): "
						+ "Calling the update method of observer " + (index + 1)
						+ ".");
				task.getObservers()[index].update(task
						.getSource(), task.getArg());
			} catch (Exception e) {
				log
						.error("Observable.Worker[" + workerId
								+ "].process( ) An "
								+ "exception was caught: " + e.toString());
				e.printStackTrace();
			}
		}
	}
}
