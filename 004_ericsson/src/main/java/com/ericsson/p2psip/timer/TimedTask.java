package com.ericsson.p2psip.timer;

import com.ericsson.p2psip.task.BaseMessageHandler;

public class TimedTask extends BaseMessageHandler {

    private ScheduledTask task;
    
    public TimedTask (ScheduledTask task) {
        this.task = task;
        this.time = Clock.now();
    }
    
    public TimedTask (ScheduledTask task, long executionTime) {
        this.task = task;
        this.time = executionTime;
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
