/*
 * Runs ScheduledTasks in simulated time, ordered by scheduled time rather than by the wall clock.
 * Tasks are wrapped in TimedTasks keyed by their scheduled time and kept in eventsByTime, which is
 * guarded by the map's own monitor. start launches a SimulationWorker thread that drains the map,
 * and currentTime reports the worker's simulated time once started. dispatchEvents offers a second
 * path: it moves the earliest bucket into queue for workers that take one task at a time and track
 * activeCount.
 */
package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.task.BagOfTasks;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.bagoftasks.ITaskProcessor;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

public class SimulatedTimer extends TimerService implements ITaskProcessor {

    private static final int MIN_BATCH = 1;
    private static final int MAX_BATCH = 100;

    
    /**
     * Task queue organized based on execution time (i.e., time), from
     * the earliest to the latest.  
     */
    TreeMap eventsByTime = new TreeMap( );

    
    private TimerTask timerTask;

    
    private BagOfTasks dispatcher = null;

    
    P2pSipLogger log = P2pSipLogger.getInstance("SimuTimerServ");

    
    private long lagTime = 0;

    
    /**
     * Number of tasks a worker has taken from queue and not yet finished; read and written only
     * while holding queue.
     */
    int activeCount = 0;

    
    /**
     * Wall-clock start, used to log real elapsed time beside simulated time.
     */
    long startTime = (new Date( )).getTime();

    
    private long lastTime = 0;

    
    private Hashtable pending = new Hashtable( );

    
    private SimulationWorker worker;
    
    
    /**
     * Hand-off list between dispatchEvents and the workers; its own monitor guards it and serves
     * for wait and notify.
     */
    Vector queue = new Vector( );

    
    private Object lock = new Object( );

    
    /**
     * Last simulated time a worker took from queue; currentTime returns it until start creates the
     * worker.
     */
    long currentTime = 0;
    
    
    protected SimulatedTimer ( ) {
    }


    
    /**
     * Keys the task by its scheduled time rather than by the current time, so tasks run in
     * scheduled order.
     */
    public void addEvent ( ScheduledTask task ) {
        enqueue(new TimedTask(task, task.getScheduledTime()));
    }


    /**
     * Tasks with equal timestamps share one Vector in insertion order: two tasks at 500 give key
     * 500 mapped to a two-element Vector.
     */
    public void enqueue ( Task event ) {
        synchronized (eventsByTime) {
            Long key = new Long(event.getTimeStamp());
            Vector events = (Vector) eventsByTime.get(key);
            if (events == null) {
                events = new Vector( );
                events.addElement(event);
                eventsByTime.put(key,events);
            } else {
                events.addElement(event);
            }
        }
    }

    
    /**
     * Finds the bucket by the task's current scheduled time, so that time must be unchanged since
     * the task was added. The wrapped task is matched by identity, and an emptied bucket stays in
     * the map.
     */
    public boolean removeEvent (ScheduledTask task) {
        Long key = new Long(task.getScheduledTime());
        synchronized (eventsByTime) {
            Vector events = (Vector) eventsByTime.get(key);
            if (events != null) {
                for (int i=0; i<events.size(); i++) {
                    Task bmt = (Task) events.elementAt(i);
                    if (bmt instanceof TimedTask) {
                        TimedTask t = (TimedTask) bmt;
                        if (t.getTask() == task) {
                            events.remove(i);
                            return true;
                        }
                    }
                }
            } else {
                return false;
            }            
        }
        return false;
    }
    
    
    public synchronized void cancelTimer ( ) {
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    
    // Takes the earliest non-empty batch of events off the queue.
    private Vector dequeueBatch ( ) {
        Vector batch = new Vector( );
        synchronized (eventsByTime) {
            // Empty buckets, such as those emptied by removeEvent, are dropped and the search
            // moves on to the next key; null means nothing is queued.
            while (batch.isEmpty()) {
                if (eventsByTime.isEmpty()) {
                    return null;
                }
                Long key = (Long) eventsByTime.firstKey();
                if (key == null) {
                    return null;
                }
                batch = (Vector) eventsByTime.remove(key);
                if (batch == null) {
                    return null;
                }
            }
            return batch;
        }
    }

    
    /**
     * Refuses to run while queue still holds events from the previous batch, throwing a
     * RuntimeException. k is the batch size capped at MIN_BATCH, and k-1 notifies are sent. With
     * MIN_BATCH 1, a batch of 5 gives k = 1 and no notify at all, so the worker that called this
     * finds queue non-empty on its next pass without waiting.
     */
    final void dispatchEvents ( ) {
        Vector batch = dequeueBatch();
        if (batch == null) {
            return;
        }
        synchronized (queue) {
            if (!queue.isEmpty()) {
                log.logToConsole("SimuTimerService.dispatchEvents( ): dispatching events although there are still old events left to process!" , 1, "STT");
                throw new RuntimeException();
            }
            int k;
            if (MIN_BATCH < batch.size()) {
                k = MIN_BATCH;
            } else {
                k = batch.size(); 
            }
            queue.addAll(batch);
            for (int i=0; i < k-1; i++) {
                queue.notify();
            }
        }
    }    

    
    /**
     * The worker begins draining eventsByTime at once and stops when the map is empty, so events
     * should be enqueued before this call.
     */
    public void start ( ) {
        worker = new SimulationWorker( this);
        worker.start();   
        pending = null;
    }

    /**
     * Before start this is the field that workers update through queue, 0 if none has run;
     * afterwards it is the worker's own time.
     */
    public long currentTime() {
        if ( worker == null) {
            return currentTime;
        } else {
            return worker.getCurrentTime();
        }
    }

    public void processTask(Task event) {
        throw new Error("Unresolved compilation problem: \n\tThe method getMessage() from the type CoapMessageTask refers to the missing type CoapMessage\n");
    }
        
    /**
     * Lists pending times in ascending order, each followed by a comma: keys 100 and 250 give
     * "100, 250, ", and an empty map gives an empty string.
     */
    public String toString ( ) {
        String s = "";
        Set times = eventsByTime.keySet();
        Iterator i = times.iterator();
        while (i.hasNext()) {
            Long time = (Long) i.next();
            s += time.longValue() + ", ";
        }
        return s;
    }
}
