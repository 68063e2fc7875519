package com.ericsson.p2psip.bagoftasks;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Vector;

/**
 * Used to create a pool of ready-to-allocate threads.
 */
public class ThreadPool {
	
    /**
     * Only holds the started threads; nothing here stops or joins them.
     */
    private Vector pool;

    /**
     * Creates a thread pool.
     * 
     * @param numberOfWorkers The number of threads to be started
     * @param taskProcessor An object of class implementing the ITaskProcessor interface. 
     * This object's processTask method is called by the workers
     */
    public ThreadPool(int numberOfWorkers, 
    		  ITaskProcessor taskProcessor, 
    		  BagOfTasks bag) {

	     P2pSipLogger.getInstance().enter("ThreadPool.<init>: " + 
		                                          numberOfWorkers + " workers " +
		                                          "will be started.");

		pool = new Vector();
		// With zero or a negative count no worker starts, and tasks put in the bag are never
		// taken.
		for(int i = 0; i < numberOfWorkers; i++) {
			// All workers share one processor, so processTask may run on several threads at once.
			Worker worker = new Worker(taskProcessor, bag);
			Thread thread = new Thread(worker);
			// Start the thread; it blocks until a task is placed in the bag:
			thread.start();
			// Add the thread to a pool of already running threads:
			pool.addElement(thread);
		}

     	P2pSipLogger.getInstance().exit("ThreadPool.<init>");
    }
}
