/*
 * Lazily builds one shared timer service: a SimulatedTimer if simulated is true at the first
 * getInstance call, a RealTimeTimer otherwise. Calling setSimulated afterwards does not replace
 * the instance already made.
 */
package com.ericsson.p2psip.timer;

public abstract class TimerService {

    public static TimerService instance = null;
    
    
    public static boolean simulated = false;
    
    
    public static TimerService getInstance ( ) {
        if (instance == null) {
            if (simulated) {
                instance = new SimulatedTimer( );                
            } else {
                instance = new RealTimeTimer( );
            }
        }
        return instance;
    }
    
    
    public static void setSimulated ( boolean b ) {
        simulated = b;
    }
    
    
    public abstract long now();
    
    
    public abstract void addEvent(ScheduledTask task);
    
    
    public abstract boolean removeEvent(ScheduledTask task);
    
}
