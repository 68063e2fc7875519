package com.ericsson.p2psip.bagoftasks;

/**
 * 
 * The Task object contains the data to be processed by a worker thread. 
 * This class and its descendants are used by the BagOfTasks class.
 *
 */
public abstract class Task {

    /**
     * Subclasses must set this in their constructors; otherwise it stays 0 and the measured queue
     * delay equals the current time.
     */
    protected long timeStamp;

    /**
     * This method is needed in the performance evaluation tools of P2P-SIP
     * and should be used to calculate the amount of time spent in the  
     * message queue.
     * 
     * @return The time when this Task was created.
     */
    public long getTimeStamp() {
	    return timeStamp;
    }
}
