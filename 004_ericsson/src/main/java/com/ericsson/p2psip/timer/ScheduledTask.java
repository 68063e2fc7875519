/*
 * TimerTask carrying an absolute execution time that setDelay computes as Clock.now() plus the
 * delay: a delay of 500 at time 2000 gives 2500. cancel removes the task from the timer service in
 * simulated mode, and otherwise uses TimerTask.cancel.
 */
package com.ericsson.p2psip.timer;

import java.util.TimerTask;

public abstract class ScheduledTask extends TimerTask {

    private long executionTime;

    abstract public void run ( );

    public void setDelay (long delay) {
        executionTime = Clock.now() + delay;
    }

    public long getExecutionTime ( ) {
        return executionTime;
    }

    public boolean cancel ( ) {
        if (Clock.isSimulated()) {
            return TimerService.getInstance().removeEvent(this);
        } else {
            return super.cancel();
        }
    }
    
}
