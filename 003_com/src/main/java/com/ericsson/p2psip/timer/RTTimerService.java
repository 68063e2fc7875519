package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.bagoftasks.BagOfTasks;
import com.ericsson.p2psip.bagoftasks.ITaskProcessor;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.LinkedList;
import com.ericsson.p2psip.util.LinkedListItr;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps pending tasks sorted by ascending execution time; one java.util.Timer fires for the head
 * only, and due tasks run on a pool of 25.
 */
public class RTTimerService extends TimerService implements ITaskProcessor 
{
	private static final int THREAD_POOL_SIZE = 25;
	private LinkedList events = new LinkedList();
	private TimerTask runNextTaskTimer = null;
	private Timer timer = new Timer();
	private BagOfTasks bag = new BagOfTasks(THREAD_POOL_SIZE, this, null, "rtts");
	private P2pSipLogger logger = P2pSipLogger.getInstance("RTTimerServ");


	protected RTTimerService()
	{
	}




	/**
	 * Positive result means the time is still ahead; zero or negative means it is already due.
	 * E.g. time 1200 at now 1000 gives 200.
	 */
	private long diffToCurrentTime(long time)
	{
		long now = new Date().getTime();
		return time - now;
	}





	public synchronized void addEvent(MyTimerTask tt)
	{

		LinkedListItr iter = events.first();

		if (events.isEmpty())
		{
			logger.dev( "RTTimerService.addEvent( ): The event queue is empty.");
			
			// An already-due task skips the queue and goes straight to the bag, so no timer is
			// started for it.
			long delay = diffToCurrentTime(tt.getExecutionTime());
			if (delay > 0)
			{
				logger.dev( "RTTimerService.addEvent( ): The task will be executed in " + delay + "ms");
				events.addToEnd(tt);
				startRunNextTaskTimer(delay);
			}
			else
			{
				logger.dev( "RTTimerService.addEvent( ): The task will be executed immediately.");
				bag.put( new TimerServiceTask(tt));
			}
			return;			
		}

		boolean keepGoing = true;
		while(keepGoing)
		{
			// Checked before the comparison so the last element is still compared once before the
			// loop ends.
			if (iter.isLast())
			{
				keepGoing = false;
			}


			MyTimerTask current = (MyTimerTask) iter.retrieve();

			// Compare the execution times.
			if (current.getExecutionTime() > tt.getExecutionTime())
			{
				if (iter.isFirst())
				{
					logger.dev( "RTTimerService.addEvent( ): The event is added to the head of the list.");
					long delay = diffToCurrentTime(tt.getExecutionTime());

					if (delay > 0)
					{
						logger.dev( "RTTimerService.addEvent( ): Re-scheduling the timer. New delay: " + delay + "ms.");
						// The old timer targeted the previous head; it must be cancelled before
						// the new head gets its own timer, or the old head would fire early.
						runNextTaskTimer.cancel( );
						events.insertBefore(iter, tt);
						startRunNextTaskTimer(delay);
					}
					else
					{
						logger.dev( "RTTimerService.addEvent( ): The task will be " +
						" executed immediately.");
						// A due task never enters the list, so the current head and its timer stay
						// unchanged.
						bag.put( new TimerServiceTask(tt));
					}
				}
				else   // Not the first task to expire. Just add the task to the queue.
				{
					logger.dev( "RTTimerService.addEvent( ): The task was added. Not the first task to expire. Event queue size: " + events.size());

					// The events are in ascending order in the list.
					events.insertBefore(iter, tt);
				}
				return;	
			}
			iter.advance();
		}

		// The TimerTask will be expired after all of the existing ones. Add to the end of the list.	
		logger.dev( "RTTimerService.addEvent( ): Adding to the end of the list.");
		// Equal execution times also land after existing entries, so tasks with the same time keep
		// insertion order.
		events.addToEnd(tt);

	}



	public synchronized boolean removeEvent(MyTimerTask tt)
	{
		logger.enter("RTTimerService.removeEvent( )");

		// A task that has already been moved to the bag of tasks can no longer be removed.
		if (events.isEmpty())
		{
			logger.dev( "RTTimerService.removeEvent( ): The event queue is empty");
			return false;
		}


		boolean keepGoing = true;
		LinkedListItr iter = events.first();

		while (keepGoing)
		{
			MyTimerTask current = (MyTimerTask) iter.retrieve();
			// Matched by identity, not equals().
			if (tt == current)
			{
				boolean wasHead = iter.isFirst();
				events.remove(iter);
				// The pending timer targeted the removed head; re-arm it for the new head.
				if (wasHead && runNextTaskTimer.cancel() && !events.isEmpty())
				{
					startRunNextTaskTimer(Math.max(0, diffToCurrentTime(((MyTimerTask) events.first().retrieve()).getExecutionTime())));
				}
				logger.exit("RTTimerService.removeEvent( ): The event was found and removed.");
				return true;
			}
			if (iter.isLast())
			{
				keepGoing = false;
			}
			else
			{
				iter.advance();
			}
		}

		logger.exit("RTTimerService.removeEvent( ): Couldn't find the timer.");
		return false;
	}




	// Generates tasks for bag processing for all of the tasks whose expiration time
	// is already in the past.
	private synchronized void executeExpiredEvents()
	{
		boolean keepGoing = true;
		MyTimerTask tt; 

		// The list is sorted, so the first task not yet due ends the scan.
		while (keepGoing && ! events.isEmpty())
		{
			tt = (MyTimerTask) events.first().retrieve(); 
			long delay = diffToCurrentTime(tt.getExecutionTime());
			if (delay <= 0)
			{
				logger.dev( "RTTimerService.executeExpiredEvents( ): Moving " +
				"a task from list to bag (i.e., executing it).");
				bag.put(new TimerServiceTask(tt));			 
				events.removeFromBeginning();
			}
			else
			{
				keepGoing = false;
			}    
		}
	}




	private synchronized void actionsOnTimerExpired( )
	{

		logger.enter("RTTimerService.actionsOnTimerExpired()");

		// A timer that was already firing when its head was removed finds the list empty; the one
		// Timer thread must not die on that.
		if (events.isEmpty())
		{
			logger.exit("RTTimerService.actionsOnTimerExpired(): The event queue is empty.");
			return;
		}
		MyTimerTask tt = (MyTimerTask) events.first().retrieve();
		long delay = diffToCurrentTime(tt.getExecutionTime());

		if (delay > 0)
		{
			logger.warning( "RTTimerService.startRunNextTaskTimer( ): The first task" +
			" hasn't expired yet (remaining time: " + delay + ")");
			startRunNextTaskTimer(delay);
			return;
		}

		events.removeFromBeginning();
		bag.put(new TimerServiceTask(tt));		// Put to task processing

		// Also hand over any other tasks that have already expired.
		executeExpiredEvents();

		// This must be in the same method call as bag.put(...) to avoid allowing other threads to addEvent between
		// these two, and adding a new head before this re-start timer.
		if(events.isEmpty())
		{
			logger.dev( "RTTimerService.startRunNextTaskTimer( ): The event queue is empty." +
			" Not re-starting the timer.");
			return;
		}
		else               
		{
			MyTimerTask newTt = (MyTimerTask) events.first().retrieve(); 
			delay = diffToCurrentTime(newTt.getExecutionTime());
			if (delay <= 0)
			{
				logger.warning( "RTTimerService.startRunNextTaskTimer( ): " +
				"The event queue contains expired events although all such events were just removed!"); 
				// A negative delay would make Timer.schedule throw, so it is clamped to zero.
				delay = 0;
			}
			logger.dev( "RTTimerService.startRunNextTaskTimer( ): The next task will expire " +
			"in " + delay + "ms.");

			startRunNextTaskTimer(delay);
		}
		logger.exit("RTTimerService.actionsOnTimerExpired()");
	}




	private synchronized void startRunNextTaskTimer( long delay)
	{
		// Starts the timer that takes the task at the head of the list and moves
		// it to the bag of tasks for processing.
		runNextTaskTimer = new TimerTask() 
		{
			public void run()
			{
				// Holds the service lock for the whole hand-over, so addEvent cannot put in a new
				// head between removal and restart.
				synchronized (RTTimerService.this)
				{
					actionsOnTimerExpired( ); 
				}
			}
		};

		logger.dev( "RTTimerService.startRunNextTaskTimer( ): Setting the timer to fire in " +
		delay + "ms.");

		Timer t = timer;

		t.schedule(runNextTaskTimer, delay);
	}

	public long getCurrentTime()
	{
		return new Date().getTime();
	}

	/* The TimerService of the build works with ScheduledTask; the tasks given to this service are MyTimerTasks. */
	public long currentTime()
	{
		return getCurrentTime();
	}

	public void addEvent(ScheduledTask task)
	{
		addEvent((MyTimerTask) task);
	}

	public boolean removeEvent(ScheduledTask task)
	{
		return removeEvent((MyTimerTask) task);
	}


	public void processTask( Task task) 
	{
		TimerServiceTask wt = (TimerServiceTask)task;
		wt.getTask().run();
	}
}
