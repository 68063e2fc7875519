package com.ericsson.p2psip.connection;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.LinkedList;

import java.util.Vector;

/**
 * This class represents an observable object. It can be subclassed to
 * represent an object that the application wants to have observed.
 * <p>
 * An observable object can have one or more observers. An observer
 * may be any object that implements interface <tt>Observer</tt>. Calling
 * the <code>Observable</code>'s <code>notifyObservers</code> method
 * queues a task; a shared pool of worker threads then calls the
 * <code>update</code> method of each observer.
 * <p>
 * When an observable object is newly created, its set of observers is
 * empty. Two observers are considered the same if and only if the
 * <tt>equals</tt> method returns true for them.
 *
 * @see     Observer
 */
public abstract class Observable {
    /**
     * Observers are per instance, while the task queue and worker pool are shared by all
     * Observable instances.
     */
    private Vector observers;
    static LinkedList taskQueue;
    private static Vector workers;
    private static int workerCount;

    static {
        workerCount = 1;
        taskQueue = new LinkedList();
    }

    protected Observable() {
        observers = new Vector();
        // Create a pool of processing threads at the first instantiation
        // of this class
        if (workers == null) {
            workers = new Vector();
            for (int i = 0; i < workerCount; i++) {
                ObserverWorker ow = new ObserverWorker(this, i+1);
                workers.addElement(ow);
                new Thread(ow).start();
            }
       }
    }

    /**
     * Adds an observer to the set of observers for this object, provided
     * that it is not the same as some observer already in the set.
     *
     * @param   observer   an observer to be added.
     */
    public void addObserver(Observer observer) {
    synchronized (observers) {
        if (!observers.contains(observer)) {
        	observers.addElement(observer);
        }
    }
    }

    /**
     * Deletes an observer from the set of observers of this object.
     * Passing <CODE>null</CODE> to this method will have no effect.
     * @param   observer   the observer to be deleted.
     */
    public void removeObserver(Observer observer) {
        synchronized (observers) {
            if (observers.contains(observer))
                observers.removeElement(observer);
        }
    }

    /**
     * Queues a notification for all current observers. Each observer has
     * its <code>update</code> method called by a worker thread with two
     * arguments: this observable object and the given argument.
     *
     * @param   argument   any object.
     */
    public void notifyObservers(Object argument) {
        P2pSipLogger logger = P2pSipLogger.getInstance();
        logger.dev("Observable.notifyObservers( ): Trying to obtain the lock.");
        // Notification is asynchronous. With one worker, tasks are delivered in queue order, and
        // notify wakes one waiting worker.
        synchronized(taskQueue) {
            logger.dev("Observable.notifyObservers( ): Adding a task to the " +
                    "linked list.");
            // ObserverTask copies the observer list now, so observers added later miss this
            // notification.
            taskQueue.addToEnd(new ObserverTask(this, this,
                    argument, observers));
            taskQueue.notify();
        }
    }

    /**
     * Returns the number of observers of this <tt>Observable</tt> object.
     *
     * @return  the number of observers of this object.
     */
    public int countObservers() {
        synchronized (observers) {
            return observers.size();
        }
    }

    /**
     * Clears the observer vector.  <tt>Observable</tt>.
     *
     */
    public void clearObservers() {
        synchronized (observers) {
            observers.removeAllElements();
        }
    }
}
