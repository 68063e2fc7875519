package com.ericsson.p2psip.task;

import com.ericsson.p2psip.bagoftasks.ITaskProcessor;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * The worker threads of a BagOfTasks: each one takes the next task from the bag, blocking while
 * the bag is empty, and hands it to the task processor.
 */
public class TaskDispatcher
{
	/**
	 * Starts workerNumber worker threads on the bag; all of them share the one processor.
	 */
	public TaskDispatcher(int workerNumber, ITaskProcessor processor, BagOfTasks bag)
	{
		for (int i = 0; i < workerNumber; i++)
		{
			Thread thread = new Thread(new Worker(processor, bag));
			thread.start();
		}
	}

	/**
	 * Takes tasks from the bag until the thread ends; an exception from one task is logged and
	 * the worker goes on with the next task.
	 */
	private static class Worker implements Runnable
	{
		private final ITaskProcessor processor;
		private final BagOfTasks bag;

		Worker(ITaskProcessor processor, BagOfTasks bag)
		{
			this.processor = processor;
			this.bag = bag;
		}

		public void run()
		{
			P2pSipLogger logger = P2pSipLogger.getInstance("Worker");
			while (true)
			{
				Task task = bag.take();
				try
				{
					processor.processTask(task);
				}
				catch (Exception e)
				{
					logger.error("Worker.run(): ERROR: An Exception was caught: " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
