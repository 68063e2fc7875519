package com.ericsson.p2psip.tasks;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.CircularLinkedList;

/**
 * Producer/consumer queue of tasks: put() appends and wakes one waiting worker, get() blocks until
 * a task is available and removes the oldest one.
 */
public class BagOfTasks {
    
    private CircularLinkedList queue;
    private ThreadPool pool;
    private P2pSipLogger logger=P2pSipLogger.getInstance("Bag");
    private MeasurementData monitor;
    
    /**
     * Name of the bag, used in log messages.
     */
    private String name;
    
    /**
     * Constructor.
     * 
     * @param poolSize Size of the worker thread pool.
     * @param consumer The task consumer that will get the tasks from the queue.
     */
    public BagOfTasks(int poolSize, TaskConsumer consumer, MeasurementData monitor, String _name) {
        queue=new CircularLinkedList();
        pool=new ThreadPool(poolSize, consumer, this);
        this.monitor=monitor;
        name=_name;
    }

    /**
     * Adds a task to the system for later processing.
     * 
     * @param task The task that is to be queued for processing.
     */
    public void put(Task task) {
        if (task==null) throw new IllegalArgumentException("BagOfTasks.put( ): A null task is being placed on the bag!");
        // Adding, logging, reporting and notifying all happen under the queue's monitor, so the
        // size reported always matches the size after this task was added.
        synchronized(queue){
            queue.addLast(task);
            
            logger.logWithoutTimestamp(
            		"BagOfTasks.put( ): A task was added to the bag '" + 
            		name + "'. Size of bag: " + queue.getSize(),6);
            
            if (monitor!=null)
            	monitor.updateAverage(4,queue.getSize());
            
            logger.dev("BagOfTasks.put( ): About to call bag.notify()");
            // notify() wakes only one waiter; that is enough because each put adds exactly one
            // task for one worker to take.
            queue.notify();
        }
    }

    /**
     * Reads a task from the bag. This method is synchronized, and if there are
     * no tasks, the threads waits.
     *  
     * @return A task to be processed.
     */
    public Task get() {
    	Task task;
    	
        synchronized(queue){
            //If the bag is empty, just wait until something arrives
            if (queue.isEmpty()){
                try {
                    // The loop rechecks emptiness after every wake-up, so a spurious wake-up or
                    // another worker taking the task first sends this thread back to waiting.
                    while (queue.isEmpty()){
                    	logger.dev("BagOfTasks.get(): The bag '"+name+"' is "+
                    			   "empty, so waiting (size: "+queue.getSize()+").");
                        queue.wait();
                    }
                } catch (InterruptedException ex) {
                	logger.error("BagOfTasks.get(): An InterruptedException was caught: "+ex.toString());
                    ex.printStackTrace();
                }
            }
            
            logger.dev("BagOfTasks.get( ): Done waiting for bag '"+name+"'. "+
            		   "Size of bag: "+queue.getSize());
            
            // If the queue is still empty here (after an interrupt) or holds a null, this raises
            // NullPointerException; put() never adds null.
            task=(Task)queue.removeFirst();
            if (task!=null){
            	if (monitor!=null){
            		// Waiting time of the task in milliseconds, e.g. created at 1000 and taken at
            		// 1250 gives 250; the cast to int truncates very large gaps.
            		int diff=(int)(TimerFacade.currentTime()-task.getTimestamp());
            		monitor.updateAverage(5,diff);
            	}
            } else {
                logger.error("BagOfTasks.get( ): A null task in bag!");
                throw new NullPointerException("BagOfTasks.get( ): There is a null task in the bag!");
            }
        }
        return task;
    }
    
    /**
     * Returns the number of tasks in the bag.
     * 
     * @return The number of tasks in the bag.
     */
    public int size() {
        // Read without holding the queue's monitor, so the value may already be out of date when
        // the caller uses it.
        return queue.getSize();
    }
    
	/**
	 * @return The task queue.
	 */
	public CircularLinkedList getQueue() {
		return queue;
	}

	/**
	 * Returns the worker thread pool.
	 * 
	 * @return The worker thread pool.
	 */
	public ThreadPool getPool() {
		return pool;
	}
}
