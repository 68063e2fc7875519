/*
 * Runs ScheduledTasks at wall-clock times. Pending tasks sit in events, sorted by scheduled time,
 * and a single java.util.Timer is armed only for the head. When it fires, onTimerExpired moves
 * every due task into the dispatcher and re-arms for the new head. Tasks already due when added
 * skip the list and go straight to the dispatcher, whose callback processTask runs them. Every
 * method that touches events or expiryTask holds this object's monitor, including the expiry
 * callback.
 */
package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.task.BagOfTasks;
import com.ericsson.p2psip.bagoftasks.Task;
import com.ericsson.p2psip.bagoftasks.ITaskProcessor;
import com.ericsson.p2psip.util.LinkedList;
import com.ericsson.p2psip.util.LinkedListItr;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RealTimeTimer extends TimerService implements ITaskProcessor {

    
    private static final int POOL_SIZE = 25;

    /**
     * Pending tasks in ascending scheduled time; tasks with equal times keep their insertion
     * order.
     */
    private LinkedList events = new LinkedList( );

    /**
     * The TimerTask currently armed for the head of events; startTimer replaces it each time.
     */
    private TimerTask expiryTask = null;

    // The one Timer thread that runs every expiry of this service.
    private Timer timer = new Timer();

    private BagOfTasks dispatcher = new BagOfTasks(POOL_SIZE, this, null, "rtts");

    private P2pSipLogger log = P2pSipLogger.getInstance("RTTimerServ");
    
    
    protected RealTimeTimer ( ) {
    }


    /**
     * Milliseconds from now until instant, zero or negative once it is due: instant 5000 at time
     * 4200 gives 800.
     */
    private long timeUntil ( long instant ) {
        long current = new Date().getTime();
        return instant - current;
    }

    
    /**
     * The new task goes before the first queued task with a strictly later time, so among equal
     * times it lands last; only a new head changes the timer. Example: with 100, 200 and 300
     * queued, a task at 200 passes 100 and 200 and is inserted before 300.
     */
    public synchronized void addEvent ( ScheduledTask task ) {
        LinkedListItr itr = events.first();
        if (events.isEmpty()) {
            log.debug("RTTimerService.addEvent( ): The event queue is empty.");
            long timeToGoMS = timeUntil(task.getScheduledTime());
            if (timeToGoMS > 0) {
                log.debug("RTTimerService.addEvent( ): The task will be executed in "+timeToGoMS+"ms");
                // Put it on the list from which expired events
                // are watched.
                events.addToEnd(task);
                startTimer(timeToGoMS);
            } else {
                log.debug("RTTimerService.addEvent( ): The task will be executed immediately.");
                // Put directly into "execution bag", because it
                // already expired.
                dispatcher.put(new TimedTask(task));
            }
        } else {
            boolean continueSearching = true;
            while (continueSearching) {
                // isLast is read before the comparison so that the final element is still compared
                // once before the loop stops.
                if (itr.isLast()) {
                    continueSearching = false;
                }
                ScheduledTask t = (ScheduledTask) itr.retrieve();
                if (t.getScheduledTime() > task.getScheduledTime()) {
                    if (itr.isFirst()) {
                        log.debug("RTTimerService.addEvent( ): The event is added to the head of the list.");
                        long timeToGoMS = timeUntil(task.getScheduledTime());
                        if (timeToGoMS > 0) {
                            log.debug("RTTimerService.addEvent( ): Re-scheduling the timer. New delay: "+timeToGoMS+"ms.");
                            // The old expiry targeted the previous head and must be cancelled
                            // before re-arming, because startTimer only overwrites the field.
                            expiryTask.cancel();
                            events.insertBefore(itr,task);
                            startTimer(timeToGoMS);
                        } else {
                            log.debug("RTTimerService.addEvent( ): The task will be  executed immediately.");
                            // A due task is dispatched without being inserted, so the timer stays
                            // armed for the current head.
                            dispatcher.put(new TimedTask(task));
                        }
                    } else {
                        log.debug("RTTimerService.addEvent( ): The task was added. Not the first task to expire. Event queue size: "+events.size());
                        events.insertBefore(itr, task);
                    }
                    return;
                } else {
                    itr.advance();
                }
            }
            log.debug("RTTimerService.addEvent( ): Adding to the end of the list.");
            // No queued task is later, so the task goes last and the existing timer still covers
            // the head.
            events.addToEnd(task);            
        }
    }


    /**
     * Matches by object identity rather than by time, and removes at most one entry.
     */
    public synchronized boolean removeEvent (ScheduledTask task) {
        log.dev("RTTimerService.removeEvent( )");
        if (events.isEmpty()) {
            log.debug("RTTimerService.removeEvent( ): The event queue is empty");
            return false;
        }
        LinkedListItr itr = events.first();
        boolean continueSearching = true;
        while (continueSearching) {
            ScheduledTask t = (ScheduledTask) itr.retrieve();
            if (task == t) {
                // Captured before remove so that the head check refers to the removed entry.
                boolean wasFirst = itr.isFirst();
                events.remove(itr);
                // The pending timer targeted the removed head; re-arm it for the new head.
                if (wasFirst && expiryTask.cancel() && !events.isEmpty()) {
                    // The delay is clamped at 0 because Timer.schedule rejects a negative delay.
                    // cancel runs before the emptiness check, so removing the only task still
                    // stops its timer. A false cancel means that expiry is already under way and
                    // will find the new head itself.
                    startTimer(Math.max(0, timeUntil(((ScheduledTask) events.first().retrieve()).getScheduledTime())));
                }
                log.info("RTTimerService.removeEvent( ): The event was found and removed.");
                return true;
            } else {
                if (itr.isLast()) {
                    continueSearching = false;
                    break;
                } else {
                    itr.advance();
                }
            }
        }
        log.info("RTTimerService.removeEvent( ): Couldn't find the timer.");
        return false;
    }

    
    /**
     * Because events is sorted, the loop stops at the first task not yet due; everything ahead of
     * it goes to the dispatcher in order.
     */
    private synchronized void executeExpired () {
        boolean continueSearching = true;
        while (continueSearching) {
            if (events.isEmpty()) {
                break;
            }
            ScheduledTask task = (ScheduledTask) events.first().retrieve();
            if (timeUntil(task.getScheduledTime()) <= 0) {
                log.debug("RTTimerService.executeExpiredEvents( ): Moving a task from list to bag (i.e., executing it).");
                dispatcher.put(new TimedTask(task));
                events.removeFromBeginning();
            } else {
                continueSearching = false;
                break;
            }        
        }        
    }
    
    
    /**
     * Example: head due at 1000, others at 1000 and 1500, fired at 1000. Both 1000 tasks are
     * dispatched and the timer is re-armed for 500 ms.
     */
    final synchronized void onTimerExpired ( ) {
        log.dev("RTTimerService.actionsOnTimerExpired()");
        // A timer that was already firing when its head was removed finds the list empty; the one
        // Timer thread must not die on that.
        if (events.isEmpty()) {
            return;
        }
        // Move expired task to "fire bag".
        ScheduledTask task = (ScheduledTask) events.first().retrieve();
        long sleepTime = timeUntil(task.getScheduledTime());
        // The head can still lie in the future, for instance if the timer fired early; then the
        // timer is only re-armed for the remaining time.
        if (sleepTime > 0) {
            log.warning("RTTimerService.startRunNextTaskTimer( ): The first task hasn't expired yet (remaining time: "+sleepTime+")");
            startTimer(sleepTime);
            return;
        }        
        events.removeFromBeginning();
        dispatcher.put(new TimedTask(task));
        // Move other expired tasks to "fire bag".
        executeExpired();
        // Re-start the timer to run the next task.
        if (events.isEmpty()) {
            log.debug("RTTimerService.startRunNextTaskTimer( ): The event queue is empty. Not re-starting the timer.");
            return;
        }
        ScheduledTask nextTask = (ScheduledTask) events.first().retrieve();
        sleepTime = timeUntil(nextTask.getScheduledTime());
        // Zero makes the next expiry fire at once instead of passing a negative delay to
        // Timer.schedule.
        if (sleepTime <= 0) {
            log.warning("RTTimerService.startRunNextTaskTimer( ): The event queue contains expired events although all such events were just removed!");
            sleepTime = 0;
        }
        log.debug("RTTimerService.startRunNextTaskTimer( ): The next task will expire in "+sleepTime+"ms.");
        startTimer(sleepTime);
        log.info("RTTimerService.actionsOnTimerExpired()");
    }

    
    /**
     * A fresh TimerTask is built each time because a java.util.TimerTask can be scheduled only
     * once. Any expiry still pending must be cancelled by the caller first.
     */
    private synchronized void startTimer (long sleepTimeMS) {
        // The built ExpiryTask serves RealTimeTimerService, so the expiry task is written here.
        expiryTask = new TimerTask() {
            public void run() {
                synchronized (RealTimeTimer.this) {
                    onTimerExpired();
                }
            }
        };
        log.debug("RTTimerService.startRunNextTaskTimer( ): Setting the timer to fire in "+sleepTimeMS+"ms.");
        timer.schedule(expiryTask, sleepTimeMS);
    }
    
    
    public long currentTime() {
        return new Date().getTime();
    }

    
    /**
     * Dispatcher callback that runs the wrapped ScheduledTask on the calling thread; a Task that
     * is not a TimedTask fails the cast.
     */
    public void processTask(Task event) {
        ((TimedTask)event).getTask().run();
    }
    
}
