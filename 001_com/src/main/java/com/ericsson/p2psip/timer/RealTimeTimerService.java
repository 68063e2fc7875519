package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.tasks.BagOfTasks;
import com.ericsson.p2psip.tasks.Task;
import com.ericsson.p2psip.tasks.TaskConsumer;
import com.ericsson.p2psip.util.CircularLinkedList;
import com.ericsson.p2psip.util.ListCursor;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides timers with "real time" - the timers are executed when they expire.
 * This means that the RealTimeTimerService class uses the actual time (the
 * result from the Date.getTime() function) to schedule the tasks.
 * 
 * 
 */
public class RealTimeTimerService extends TimerService implements TaskConsumer {
	/**
	 * Number of consumer threads in the bag that run expired tasks.
	 */
	private static final int POOL_SIZE = 25;
	/**
	 * Kept sorted by scheduled time, earliest first; only the head has a running Timer.
	 */
	private CircularLinkedList eventQueue;
	private TimerTask timerTask;
	/**
	 * The one Timer thread that runs every expiry of this service.
	 */
	private Timer timer;
	private BagOfTasks executor;
	private Log log;
	
	/**
	 * Creates a new timer service.
	 */
	protected RealTimeTimerService() {
		eventQueue = new CircularLinkedList();
		timerTask = null;
		timer = new Timer();
		executor = new BagOfTasks(POOL_SIZE, this, null, "rtts");
		log = Log.create("RTTimerServ");		
	}

	/**
	 * Returns the remaining time for a task given its scheduled time.
	 * 
	 * @param scheduledTime
	 * @return the milliseconds until the task expires. A negative value is
	 *         returned if the task has already expired.
	 */
	private long remainingTime(long scheduledTime) {
		return scheduledTime - new Date().getTime();
	}

	@Override
	public synchronized void addEvent(ScheduledTask task) {
		// The cursor is taken before the empty check and goes unused if the queue is empty.
		ListCursor cursor = this.eventQueue.getFirstCursor();

		if (this.eventQueue.isEmpty()) {			
			log.dev("RTTimerService.addEvent( ): The event queue is empty.");			
			
			// A task that is already due skips the queue and goes straight to the executor, so no
			// Timer is started for it.
			long delay = remainingTime(task.getScheduledTime());
			// If the timer has already expired (delay <= 0), run the task
			// immediately,
			if (delay > 0) {
				log.dev("RTTimerService.addEvent( ): The task will be executed in " +
						delay + "ms");
				this.eventQueue.addLast(task);			
				startTimer(delay);
			} else {
				log.dev("RTTimerService.addEvent( ): The task will be executed immediately.");
				executor.put(new TaskEvent(task));
			}
			return;
		}

		boolean checkNext = true;
		while (checkNext) {
			// The last element is still compared on this pass; the flag only stops the loop after
			// it.
			if (cursor.isLast())
				checkNext = false;

			// Strictly greater, so tasks with equal times keep insertion order after existing
			// ones.
			if (((ScheduledTask) cursor.getValue()).getScheduledTime() > task.getScheduledTime()) {
				// Found the timer with larger expiry - so this timer will
				// be "run" before that.
				if (cursor.isFirst()) {
					log.dev("RTTimerService.addEvent( ): The event is added to the head of the list.");
					
					long delay = remainingTime(task.getScheduledTime());
					if (delay > 0) {
						// If it is the first timer, restart the scheduler
						log.dev("RTTimerService.addEvent( ): Re-scheduling the timer. New delay: " + delay + "ms.");
						
						// The old head's Timer is cancelled because the new task expires sooner
						// and gets its own Timer.
						timerTask.cancel();
						eventQueue.insertAfter(cursor, task);			
						startTimer(delay);
					} else {
						log.dev("RTTimerService.addEvent( ): The task will be  executed immediately.");
						executor.put(new TaskEvent(task));						
					}
				} else {				
					log.dev("RTTimerService.addEvent( ): The task was added. Not the " +
							"first task to expire. Event queue size: " +
							eventQueue.getSize());
						
					// Inserted at the cursor position among later tasks; no Timer change is needed
					// since the head is unchanged.
					this.eventQueue.insertAfter(cursor, task);
				}
			
				return;
			}
			cursor.moveNext();
		}
		// The timer is last (i.e. it will be run in the farthest).
		log.dev("RTTimerService.addEvent( ): Adding to the end of the list.");

		// Reached only when no queued task expires later than the new one.
		this.eventQueue.addLast(task);
	}

	@Override
	public synchronized boolean removeEvent(ScheduledTask task) {
		log.logMethodEntry("RTTimerService.removeEvent( )");
		
		if (this.eventQueue.isEmpty()){
			log.dev("RTTimerService.removeEvent( ): The event queue is empty");
			return false;
		}		
		ListCursor cursor = this.eventQueue.getFirstCursor();

		boolean checkNext = true;
		while (checkNext) {
			// Matching is by identity, not equals.
			if (task == (ScheduledTask) cursor.getValue()) {
				// The timer is found, remove
				boolean wasFirst = cursor.isFirst();
				this.eventQueue.remove(cursor);
				// The pending Timer targeted the removed head; re-arm it for the new head.
				if (wasFirst && timerTask.cancel() && !eventQueue.isEmpty())
					startTimer(Math.max(0, remainingTime(((ScheduledTask) eventQueue.getFirstCursor().getValue()).getScheduledTime())));
				log.logMethodExit("RTTimerService.removeEvent( ): " +
						"The event was found and removed.");
				return true;
			}

			if (cursor.isLast())
				checkNext = false;
			else
				cursor.moveNext();
		}
		
		log.logMethodExit("RTTimerService.removeEvent( ): Couldn't find the timer.");
		
		return false;
	}

	/**
	 * Executes the expired events that are in the event queue.
	 */
	private synchronized void executeExpiredEvents() {
		// Stops at the first task that is not yet due; later ones are sorted and cannot be due
		// either.
		boolean originallyNotLast = true;
		while (originallyNotLast && !eventQueue.isEmpty()) {
			// Ask the first timer
			ScheduledTask task = (ScheduledTask) eventQueue.getFirstCursor().getValue();

			long delay = remainingTime(task.getScheduledTime());
			if (delay <= 0) {
				log.dev("RTTimerService.executeExpiredEvents( ): " +
						"Moving a task from list to bag (i.e., executing it).");
				// Add the task to the bag, they will be run by
				// some of the consumers (threads)
				executor.put(new TaskEvent(task));
				// The head is removed only after it is handed to the executor.
				eventQueue.removeFirst();
			} else {
				originallyNotLast = false;
			}
		}
	}

	/**
	 * Called when a timer has expired. It will execute the expired events.
	 */
	final synchronized void onTimerExpired() {
		// Holds this service's lock for the whole pass, so addEvent and removeEvent wait until the
		// queue is drained and the next Timer is set.
		log.logMethodEntry("RTTimerService.actionsOnTimerExpired()");
		
		// A Timer that was already firing when its head was removed finds the queue empty; the
		// one Timer thread must not die on that.
		if (eventQueue.isEmpty()) {
			log.logMethodExit("RTTimerService.actionsOnTimerExpired(): The event queue is empty.");
			return;
		}

		// Get the first timer
		ScheduledTask task = (ScheduledTask)eventQueue.getFirstCursor().getValue();

		long wait = remainingTime(task.getScheduledTime());
		if (wait > 0) {
			log.warning("RTTimerService.startRunNextTaskTimer( ): " +
					"The first task hasn't" +
					" expired yet (remaining time: " + wait + ")");
			startTimer(wait);
			return;
		}
		
		// Execute the task
		eventQueue.removeFirst();
		executor.put(new TaskEvent(task));

		// Execute all timers that have expired simultaneously		
		executeExpiredEvents();

		if (eventQueue.isEmpty()) {
			log.dev("RTTimerService.startRunNextTaskTimer( ): The event " +
					"queue is empty. Not re-starting the timer.");
			return;
		}

		wait = remainingTime(((ScheduledTask) eventQueue.getFirstCursor().getValue()).getScheduledTime());

		// A zero delay makes the new Timer fire at once.
		if (wait <= 0) {
			log.warning("RTTimerService.startRunNextTaskTimer( ): The" +
					" event queue contains expired events although all such" +
					" events were just removed!");
			wait = 0;
		}

		log.dev("RTTimerService.startRunNextTaskTimer( ): The next task will" +
				" expire in " + wait + "ms.");
		
		startTimer(wait);

		log.logMethodExit("RTTimerService.actionsOnTimerExpired()");
	}

	/**
	 * Starts the Timer so that it will run when the given
	 * amount of time (in milliseconds) has elapsed.
	 * 
	 * @param delay Number of milliseconds to run the Timer.
	 */
	private synchronized void startTimer(long delay){
		// Set the timer to expire, an attempt to execute
		// all expired tasks will be made then.
		timerTask = new ExpiryTask(this);
	
		log.dev("RTTimerService.startRunNextTaskTimer( ): Setting the timer" +
				" to fire in " + delay + "ms.");
		
		// The task will be run only once, on the service's one Timer thread.
		timer.schedule(timerTask, delay);
	}
	
	/**
	 * Returns the current time. 
	 * 
	 * @return the current time in milliseconds.
	 */
	@Override
	public long currentTime() {
		return new Date().getTime(); 
	}

	/**
	 * Runs the ScheduledTask wrapped in the given TaskEvent.
	 * 
	 * @param task The task to be executed.
	 */
	@Override
	public void execute(Task task) {
		// Only TaskEvent objects are put in this executor, so the cast holds.
		TaskEvent event = (TaskEvent) task;		
		event.getTask().run();
	}
}
