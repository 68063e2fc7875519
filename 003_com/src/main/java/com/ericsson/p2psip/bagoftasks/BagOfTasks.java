package com.ericsson.p2psip.bagoftasks;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.LinkedList;

/**
 *  The implementation of the Bag of tasks, used to keep a list of
 *  tasks to be executed by a set of threads.
 */


public class BagOfTasks {

    /**
     * Shared by all workers and every producer; each access to it goes through synchronized(bag),
     * which is also the monitor for wait/notify.
     */
    private LinkedList bag;

    private ThreadPool pool;

    private P2pSipLogger logger = P2pSipLogger.getInstance("Bag");

    private MeasurementData measurementData;

    private String id;

    /**
     *
     * @param numberOfWorkers
     *            The number of threads to start up
     * @param tp
     *            The processor object that all thread should use to process
     *            tasks
     * @param md
     *            The MeasurementData instance to use for performance statistics
     */
    public BagOfTasks(int numberOfWorkers, ITaskProcessor tp, MeasurementData md, String id) {

        bag = new LinkedList();
        // Start the specified number of Worker threads:
        pool = new ThreadPool(numberOfWorkers, tp, this);
        measurementData = md;
        this.id = id;
    }

    /**
     *  Places a task object in the bag of tasks.
     */
    public void put(Task task) {

        // A null entry would make get() throw later in a worker, so it is refused here at the
        // producer.
        if(task == null) {
            throw new IllegalArgumentException("BagOfTasks.put( ): A null task is " +
                        "being placed on the bag!");
        }

        synchronized(bag) {
            // LinkedList is not thread-safe, so this method needs to
            // lock the bag before putting in the task

            bag.addToEnd(task);

            logger.log("BagOfTasks.put( ): A task was added to the bag '" + id + "'. Size " +
                       "of bag: " + bag.size(),
                       6);

            if(measurementData != null) {
                // The average is fed with the bag size just after the add, so it tracks queue
                // length as seen by producers.
                measurementData.updateAverage(4,
                                              bag.size());
            }

            logger.dev("BagOfTasks.put( ): About to call bag.notify()");

            // Notify the thread that is waiting on this bag (if any)
            bag.notify();

        }
    }

    /**
     *
     * @return A Task object from the bag of tasks.
     */
    public Task get() {

        Task task;

        synchronized(bag) {
            // LinkedList is not thread-safe, so this method needs
            // to lock the bag before retriving a task

            if(bag.isEmpty()) {
                // There is no task in the bag. "Wait" until somebody put
                // something in it.
                // Loop for avoiding spurious wakeups (not likely, but
                // possible)
                try {
                    // The loop re-checks after every wakeup, since another worker may have taken
                    // the task first.
                    while(bag.isEmpty()) {
                        logger.dev("BagOfTasks.get(): The bag '" + id + "' is " +
                                      "empty, so waiting (size: " + bag.size() +
                                      ").");

                        bag.wait();
                    }
                } catch(InterruptedException ie) {
                    // An interrupt leaves the wait loop with the bag possibly still empty;
                    // removeFromBeginning then runs on an empty bag.
                    logger.error("BagOfTasks.get(): An InterruptedException " +
                               "was caught: " + ie.toString());
                    ie.printStackTrace();

                }
            }

            logger.dev("BagOfTasks.get( ): Done waiting for bag '" + id + "'. " +
                          "Size of bag: " + bag.size());

            // Fetch the task before leaving synchronized block:
            task = (Task)bag.removeFromBeginning();

            if(task == null) {
                    logger.error("BagOfTasks.get( ): A null task in bag!");
                    throw new NullPointerException("BagOfTasks.get( ): There is " +
                                                   "a null task in the bag!");
            }

            if(measurementData != null) {
                // Collect statistics:
                int timeToFetchTaskFromPool = (int)(MyTimer.getTime() -
                                                    task.getTimeStamp());

                measurementData.updateAverage(5,
                                              timeToFetchTaskFromPool);
            }
        }

        return task;
    }

    /**
     *
     * @return The size of the bag.
     */
    public int size() {

        // Read without the lock, so the value may be stale while other threads add or remove.
        return bag.size();
    }

    // method used for debugging:
    public LinkedList getList() {

        // Hands out the internal list; callers must synchronize on it themselves before touching
        // it.
        return bag;
    }

    public ThreadPool getPool() {

        return pool;
    }
}
