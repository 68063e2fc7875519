/*
 * Picks simulated or wall-clock time using its own static flag, which is separate from
 * TimerService.simulated. now() returns the service's time or epoch milliseconds. schedule2 either
 * stores time on the task and queues it with the service, or runs it after time milliseconds on a
 * new java.util.Timer created per call.
 */
package com.ericsson.p2psip.timer;

import java.util.Date;
import java.util.Timer;

public class Clock {

    private static boolean simulated = false;


    public static void setSimulated ( boolean simulation ) {
        simulated = simulation;
    }
    
    
    public static boolean isSimulated ( ) {
        return simulated;
    }
    
    
    public static long now () {
        if (simulated) {
            return TimerService.getInstance().currentTime();
        } else {
            return new Date().getTime();
        }        
    }
    
    
    public void schedule2(ScheduledTask task, long time) {
        if (simulated) {
            task.setScheduledTime(time);
            TimerService.getInstance().addEvent(task);
        } else {
            new Timer().schedule(task, time);
        }
    }
    
}
