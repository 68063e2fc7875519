package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.LinkedList;

import java.util.Vector;

/**
 * This is the superclass of objects that want to be visibly "stateful" so that their changes of state
 * cause calling of certain methods in currently registered observers
 *
 */
public abstract class Observable {
    private Vector observers = new Vector( );
    /**
     * This queue is static, so tasks from every Observable share it and the worker pool.
     */
    private static LinkedList list = new LinkedList( );
    /**
     * This is created only once, by the first Observable constructed, and the threads are never
     * stopped.
     */
    private static Vector workers;
    private static int numberOfWorkers = 1;

    
    /**
     * Class task is a single task fetched from "list" by a Worker. It contains the
     * observers that must be called in order "update" to be called for each observer
     * with the "event" as the second parameter
     */
    private class Task
    {
        private IObserver[] observers;
        private Object event;
        private Object owner;
        
        public Task(Object owner, Object event, Vector observers)
        {
            if (observers == null)
            {
            	throw new IllegalArgumentException("Task.<init>: Vector 'observers' is null!");
            }
            
            // The observers are copied at notify time, so later additions or removals do not
            // change who receives this event.
            this.observers = new IObserver[observers.size( )];
            // Other callers lock the vector while changing it, but this copy does not take that
            // lock.
            observers.copyInto(this.observers);
            this.event = event;
            this.owner = owner;
        }
        public IObserver[] getObservers() {
            return observers;
        }
        public void setObservers(IObserver[] observers) {
            this.observers = observers;
        }
        public Object getEvent() {
            return event;
        }
        public void setEvent(Object event) {
            this.event = event;
        }
        public Object getOwner() {
            return owner;
        }
        public void setOwner(Object owner) {
            this.owner = owner;
        }
        
        
    }

    /**
     * Class worker is a thread which runs in a loop and waits for new "tasks" to appear in
     * "list". When this happens, the worker is signalled and it fetches the task and calls update 
     * on each listener
     */
    private class Worker implements Runnable {
        private boolean stop = false;
        private int id;
        
        public Worker(int id)
        {
            this.id = id;
        }
        
        public void stop( ) {
            this.stop = true;
        }
        
        public void run( ) {
            Object element = null;
            P2pSipLogger logger = P2pSipLogger.getInstance("Worker" + id);
            
            try {
                // The stop flag is not volatile, and no code shown calls stop.
                while (stop == false) {
                    logger.dev("Observable.Worker[" + id + "].run( ): Trying " +
                    	"to obtain the lock of the list.");
                    
                    // The outer loop is there so the lock is released before observers are called,
                    // letting notifyObservers go on while a task is processed.
                    synchronized(list) {
                        logger.dev("Observable.Worker[" + id + "].run( ): Got " +
                        	"the lock of the list.");
                       
                        // Waiting in a loop guards against spurious wakeups; an interrupt is
                        // logged and the wait starts again.
                        while (stop == false) {
                            if (list.size( ) > 0) {
                            	logger.dev("Observable.Worker[" + id + "].run( ): The list has events. " +
                            		"Removing an event.");
                                element = list.removeFromBeginning( );
                                break;
                            }
                            
                            try {
                            	logger.dev("Observable.Worker[" + id + "].run( ): Waiting for an event " +
                            		"to appear to the list.");
                                list.wait( );
                                logger.dev("Observable.Worker[" + id + "].run( ): Got an event from the " +
                            		"list.");
                            }
                            catch(InterruptedException e) {
                                logger.error("Observable.Worker[" + id + "].run( ): An Interrupted" +
                	    			"Exception was caught: " + e.toString( ));
                		        e.printStackTrace( );
                            }
                        }
                    }
                    
                    logger.debug("Observable.Worker[" + id + "].run( ): " +
                    		"Released the lock of the list.");
                    
                    // element is reset after each task, so if stop is set while waiting, the last
                    // task is not processed again.
                    if (element != null) {
                    	logger.dev("Observable.Worker[" + id + "].run(): " +
                    		"Processing an element from the list.");
                        process((Task) element, logger);
                        element = null;
                        logger.dev("Observable.Worker[" + id + "].run(): " +
                    		"Finished processing the element.");
                    }
                    else {
                    	logger.error("Observable.Worker[" + id + "].run(): " +
                    		"ERROR: A null element in the list!");
                    }
                }
            }
            catch(Exception e) {
            	logger.error("Observable.Worker[" + id + "].run(): ERROR: An" +
                	" Exception was caught: " + e.toString( ) + ". As a " +
                	"consequence, this Worker will terminate!");
            }
        }
        
        private void process(Task task, P2pSipLogger logger) {
            if (task.getObservers( ).length == 0)
            {
            	logger.warning("Observable.Worker[" + id + "].process( ): The " +
            		"task has no observers!");
            }
            
            // Observers are called in the order they were added, one after another on this worker
            // thread.
            for(int n = 0; n < task.getObservers( ).length; n++) {
                // An exception thrown by one observer does not prevent notifying the others
                try {
                	logger.dev("Observable.Worker[" + id + "].process( ): " +
                		"Calling the update method of observer " + (n + 1) + ".");
                    task.getObservers( )[n].update(task.getOwner( ), task.getEvent( ));
                }
                catch(Exception e) {
                    logger.error("Observable.Worker[" + id + "].process( ) An " +
                    	"exception was caught: " + e.toString( ));
                    e.printStackTrace( );
                }

            }
        }
    }
    
    protected Observable( ) {
        // This check-then-create is not synchronized, so concurrent first constructions could
        // start more than one pool.
        if (workers == null) {
            workers = new Vector( );
            
            for(int n = 0; n < numberOfWorkers; n++) {
                Worker worker = new Worker(n + 1);
                workers.addElement(worker);
        
                // With a single worker, events from all Observables are delivered in the order
                // they were queued.
                new Thread(worker).start( );
            }
        }
    }
    
    /**
     * Adds an observer to this Observable. Observers will always be added to the end of the observer
     * list (1st added gets notified 1st)
     * @param o Instance of the observer
     */
    public void addObserver(IObserver o) {
        synchronized(observers) {
            // Duplicates are ignored, so each observer is notified at most once per event.
            if (observers.contains(o) == false) {
                observers.addElement(o);
            }
        }
    }
     
    /**
     * Deletes an observer from this Observable
     * @param o Instance of the observer to be deleted
     */
    public void deleteObserver(IObserver o) {
        synchronized(observers) {
            if (observers.contains(o) == true) {
                observers.removeElement(o);
            }
        }
    }
     
    /**
     * Notifies all observers of an event that may happen to this Observable. All registered observers will
     * be called one by one
     * @param event Instance of the event
     */
    public void notifyObservers(Object event) {
        P2pSipLogger logger = P2pSipLogger.getInstance( );
        //jlintstatic_off
	    logger.dev("Observable.notifyObservers( ): Trying to obtain the lock.");
	    
        synchronized(list) {
        	logger.dev("Observable.notifyObservers( ): Adding a task to the linked list.");
            // The event is only queued, so delivery is asynchronous and happens after this method
            // returns.
            list.addToEnd(new Task(this, event, observers));
        	// notify wakes one worker, which is enough because each task is handled by exactly one
        	// worker.
        	list.notify( );
        }
        //jlintstatic_on
    }
     
    /**
     * @return Number of registered observers
     */
    public int getNumberOfObservers( ) {
        int size;
        synchronized(observers) {
            size = observers.size( );
        }
        return size;
    }
    
    /**
     * Clears observers -> no observers are registered
     */
    public void deleteObservers( ) {
        synchronized(observers) {
            observers.removeAllElements( );
        }
    }
}
