/*
 * Consumes Observable's notification queue. Each worker thread takes the monitor of the shared
 * static taskQueue, waits until it is non-empty, and removes the front ObserverTask. Only after
 * releasing the monitor does it call update on each observer in that task.
 * Observable.notifyObservers adds tasks under the same monitor and calls notify, which wakes one
 * waiting worker.
 */
package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.logger.P2pSipLogger;

class ObserverWorker implements Runnable {
    final Observable owner;
    /**
     * Read at the top of both loops. stop() does not wake a waiting worker, so a worker blocked in
     * wait() sees the flag only after the next notify.
     */
    private boolean stopped;
    private int workerId;

    public ObserverWorker(Observable owner, int workerId) {
        this.owner = owner;
        this.stopped = false;
        this.workerId = workerId;
    }

    public void stop() {
        this.stopped = true;
    }

    @Override
    public void run() {
        ObserverTask task = null;
        P2pSipLogger logger = P2pSipLogger.getInstance("Worker" + workerId);
        for(;;) {
            try {
                if (stopped)
                    break;
                logger.dev("Observable.Worker[" + workerId + "].run( ): " +
                        "Trying to obtain the lock of the list.");
                synchronized(Observable.taskQueue) {
                    logger.dev("Observable.Worker[" + workerId + "].run( ): " +
                            "Got the lock of the list.");
                    for(;;) {
                        if (stopped)
                            break;
                        // Size is re-read after every wake-up because wait() can return with the
                        // queue still empty. This happens when another worker took the task first
                        // or after an interrupt.
                        int taskQueueLength = Observable.taskQueue.size();
                        if (taskQueueLength > 0) {
                            logger.dev("Observable.Worker[" + workerId + "].run( ): " +
                                    "The list has events. Removing an event.");
                            task = (ObserverTask) Observable.taskQueue.removeFromBeginning();
                            break;
                        } else {
                            try {
                                logger.dev("Observable.Worker[" + workerId + "].run( ): " +
                                        "Waiting for an event to appear to the list.");
                                // wait() releases the monitor so producers can add tasks while
                                // this worker sleeps.
                                Observable.taskQueue.wait();
                                logger.dev("Observable.Worker[" + workerId + "].run( ): " +
                                        "Got an event from the list.");
                            }
                            catch (InterruptedException e) {
                                // An interrupt is only logged; the loop goes back to checking the
                                // queue, so interrupting does not end the worker.
                                logger.error("Observable.Worker[" + workerId +
                                "].run( ): An Interrupted" + "Exception was caught: " +
                                e.toString());
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // When stop breaks the inner loop without taking a task, task is null. The error
                // below is then logged before the outer loop exits.
                logger.info("Observable.Worker[" + workerId + "].run( ): " +
                        "Released the lock of the list.");
                // task is reset after processing, so after stop breaks out of the loop the
                // previously processed task is not delivered again.
                if (task != null) {
                    logger.dev("Observable.Worker[" + workerId + "].run(): "
                            + "Processing an element from the list.");
                    // Observers run outside the lock, so a slow update does not block
                    // notifyObservers callers.
                    process(task, logger);
                    task = null;
                    logger.dev("Observable.Worker[" + workerId + "].run(): "
                            + "Finished processing the element.");
                }
                else {
                    logger.error("Observable.Worker[" + workerId +
                            "].run(): " + "ERROR: A null element in the list!");
                }
            } catch (Exception e) {
                // An exception escaping here ends this worker for good; with the single worker
                // that Observable creates, no later notification is delivered.
                logger.error("Observable.Worker[" + workerId +
                        "].run(): " + "ERROR: An" + " Exception was caught: " +
                        e.toString() + ". As a " + "consequence, this Worker" +
                        " will terminate!");
                return;
            }
        }
    }

    /**
     * Observers come from the array copied when the task was built, so later add or remove calls
     * do not affect it. Each update's exception is caught so the remaining observers are still
     * called.
     */
    private void process(ObserverTask task, P2pSipLogger logger) {
        if (task.getObservers().length == 0) {
            logger.warning("Observable.Worker[" + workerId +
                    "].process( ): The " + "task has no observers!");
        }
        for(int j = 0; j < task.getObservers().length; j++) {
            try {
                logger.dev("Observable.Worker[" + workerId +
                        "].process( ): " + "Calling the update method of " +
                        "observer " + (j+1) + ".");
                task.getObservers()[j].update(task.getSource(),
                        task.getArgument());
            }
            catch (Exception e) {
                logger.error("Observable.Worker[" + workerId +
                        "].process( ) An " + "exception was caught: " +
                        e.toString());
                e.printStackTrace();
            }
        }
    }
}
