/*
 * Wraps a ScheduledTask as a Task whose timestamp is either Clock.now() at creation or a given
 * execution time; SimulatedTimer uses the latter as its ordering key. Two wrappers are equal only
 * when they hold the same task object.
 */
package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.bagoftasks.Task;

public class TimedTask extends Task {

    private ScheduledTask task;
    
    public TimedTask (ScheduledTask task) {
        this.task = task;
        this.timeStamp = Clock.now();
    }
    
    public TimedTask (ScheduledTask task, long executionTime) {
        this.task = task;
        this.timeStamp = executionTime;
    }
    
    public ScheduledTask getTask ( ) {
        return task;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TimedTask)) {
            return false;
        } else {
            TimedTask t = (TimedTask) o;
            if (task == t.task) {
                return true;
            } else {
                return false;
            }
        }        
    }
    
    
}
