package com.ericsson.p2psip.task;

import com.ericsson.p2psip.bagoftasks.ITaskProcessor;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.LinkedList;

/**
 * This class is needed for supporting worker threads in the dispatch section. A worker thread will wait for a task in
 * the bag and will be notified when one arrives.
 * 
 */
public class BagOfTasks
{
	/**
	 * The bag's tasks.
	 */
	private LinkedList tasks;

	/**
	 * Used for tracing the library execution.
	 */
	private P2pSipLogger log = P2pSipLogger.getInstance("Bag");

	/**
	 * The dispatcher that receives the tasks in this bag.
	 */
	private TaskDispatcher dispatcher;

	/**
	 * The listener that must be notified of various events.
	 */
	private MeasurementData listener;

	/**
	 * The name of this bag.
	 */
	private String bagName;

	/**
	 * Public constructor. Initializes the bag's data structures and creates its dispatcher.
	 * 
	 * @param workerNumber
	 *            the number of worker threads for this bag
	 * @param taskListener
	 *            the listener handed to the dispatcher
	 * @param listener
	 *            the crawler listener that needs to be notified
	 * @param name
	 *            the name of this bag
	 */
	public BagOfTasks(int workerNumber, ITaskProcessor taskListener, MeasurementData listener, String name)
	{
		tasks = new LinkedList();
		// The dispatcher is built before the listener and name are set, so it must not call back
		// into this bag during construction.
		dispatcher = new TaskDispatcher(workerNumber, taskListener, this);
		this.listener = listener;
		bagName = name;
	}

	/**
	 * Place a specified task into the bag. A worker thread will be notified and will perform the task.
	 * 
	 * @param task
	 *            the task to be placed inside the bag
	 */
	public void put(Task task)
	{
		if (task == null)
		{
			throw new IllegalArgumentException(
					"BagOfTasks.put( ): A null task is being placed on the bag!");
		}

		// All access to the task list, including wait and notify, synchronizes on the list itself;
		// put and take rely on that shared monitor.
		synchronized (tasks)
		{
			tasks.addToEnd(task);
			log.log("BagOfTasks.put( ): A task was added to the bag '" + bagName + "'. Size of bag: "
					+ tasks.size(), 6);

			if (listener != null)
			{
				// Report the current size of the bag
				listener.updateAverage(4, tasks.size());
			}

			log.debug("BagOfTasks.put( ): About to call bag.notify()");
			// A single notify wakes at most one waiting worker, which matches adding exactly one
			// task.
			tasks.notify();
		}
	}

	/**
	 * Retrieves a task from this bag. If the bag is empty, the calling thread will wait until a task was placed
	 * there.
	 * 
	 * @return the task that needs to be performed
	 */
	public Task take()
	{
		Task task = null;

		synchronized (tasks)
		{
			if (tasks.isEmpty())
			{
				try
				{
					// The emptiness check is repeated after every wake-up, so a spurious wake-up
					// or another worker taking the task sends this thread back to waiting.
					while (tasks.isEmpty())
					{
						log
								.debug("BagOfTasks.get(): The bag '" + bagName + "' is "
										+ "empty, so waiting (size: " + tasks.size() + ").");
						tasks.wait();
					}
				}
				catch (InterruptedException e)
				{
					log.error("BagOfTasks.get(): An InterruptedException was caught: " + e.toString());
					e.printStackTrace();
				}
			}

			log.debug("BagOfTasks.get( ): Done waiting for bag '" + bagName + "'. " + "Size of bag: "
						+ tasks.size());

			// After an interrupt the bag can be empty here, and the removed value is then null,
			// which leads to the NullPointerException below.
			task = (Task) tasks.removeFromBeginning();
			if (task == null)
			{
				log.error("BagOfTasks.get( ): A null task in bag!");				
				throw new NullPointerException(
						"BagOfTasks.get( ): There is a null task in the bag!");
			}

			if (listener != null)
			{
				// Report how long the task waited in the bag
				int timeDiff = (int) (Clock.now() - task.getTimeStamp());
				listener.updateAverage(5, timeDiff);
			}
		}

		return task;
	}

	/**
	 * Returns the size of this bag.
	 * 
	 * @return the number of tasks that are currently placed on this bag.
	 */
	public int size()
	{
		// This read does not lock the list, so the value can be stale while other threads put or
		// take.
		return tasks.size();
	}

	/**
	 * Returns the list of tasks on this bag.
	 * 
	 * @return the list of tasks on this bag
	 */
	public LinkedList getTasks()
	{
		// The live list is returned, so callers who change it must hold its monitor like put and
		// take do.
		return tasks;
	}

	/**
	 * Returns the dispatcher of this bag.
	 * 
	 * @return the task dispatcher of this bag
	 */
	public TaskDispatcher getDispatcher()
	{
		return dispatcher;
	}
}
