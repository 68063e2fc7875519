/*
 * Records elapsed clock times into eight numbered slots, each -1 until first written. markStart
 * sets the reference for a chain of intervals: each recordInterval measures from the previous
 * reading and then moves that reading forward. Slot 5 is the exception and measures from the last
 * markEnd. Example: markStart at 1000, slot 0 at 1040 stores 40, then slot 1 at 1100 stores 60.
 */
package com.ericsson.p2psip.stats;

import com.ericsson.p2psip.timer.Clock;

public class TimingStats {

    
    public static final int SLOT_0 = 0;
    
    public static final int SLOT_1 = 1;
    
    public static final int SLOT_2 = 2;
    
    public static final int SLOT_3 = 3;

    public static final int SLOT_4 = 4;
    
    public static final int SLOT_5 = 5;
    
    public static final int SLOT_6 = 6;
    
    public static final int SLOT_7 = 7;    
        
    private int [] intervals = new int[8];

    private long previousTime;
        
    private long markTime;
    
    public TimingStats ( ) {
        for ( int i = 0; i < intervals.length; i ++ ) {
            intervals[i] = -1;
        }
        previousTime = 0;
        markTime = -1;
    }
 
    public void markStart ( ) {
        previousTime = Clock.now();
    }

    public void markEnd ( ) {
        markTime = Clock.now();
    }


    public void recordInterval(int slot) {
        long currentTime = Clock.now();
        // Slot 5 leaves previousTime alone, so the chain measured by the other slots is unaffected
        // by it.
        if (slot == SLOT_5) {
            intervals[slot] = 
                (int) (currentTime - markTime);
        } else {
            intervals[slot] = 
                (int) (currentTime - previousTime);
            previousTime = currentTime;
        }
    }

    public int getInterval (int slot) {
        return intervals[slot];
    }
    
}
