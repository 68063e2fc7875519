/*
 * Records simulated per-stage delays as int slots, timed with MyTimer. Stage delays chain: each
 * setDelay call stores the time since the last mark and moves the mark forward, so stages are
 * timed back to back; TOTAL_DELAY is measured from the initial timestamp instead and leaves the
 * mark alone.
 */
package com.ericsson.p2psip.simu;

import com.ericsson.p2psip.timer.MyTimer;

public class SimuSensorDelays {
    public static final int PUBLISH_DELAY = 0;
    public static final int LOOKUP_DELAY = 1;
    public static final int ATTACH_DELAY = 2;
    public static final int ICE_DELAY = 3;
    public static final int COAP_DELAY = 4;
    public static final int TOTAL_DELAY = 5;
    public static final int TUNNEL_DELAY = 6;
    /**
     * DELAY_MAX is the slot count, so valid ids run 0 to 6.
     */
    public static final int DELAY_MAX = 7;

    private int[] delays = new int[DELAY_MAX];
    private long currentTimestamp;
    private long initialTimestamp;

    public SimuSensorDelays() {
        for (int i = 0; i < DELAY_MAX; i++){
            // -1 marks a stage not yet measured.
            delays[i] = -1;
        }
        currentTimestamp = 0;
        initialTimestamp = -1;
    }

    public void setTimestampToCurrentTime() {
        currentTimestamp = MyTimer.getTime();
    }
    
    public void setInitialTimestampToCurrentTime() {
        initialTimestamp = MyTimer.getTime();
    }


    public void setDelay(int id) {
        long time = MyTimer.getTime();
        if (id == TOTAL_DELAY)
            delays[id] = (int)(time - initialTimestamp);
        else {
            // Example: mark at 1000, setDelay(LOOKUP_DELAY) at 1250 stores 250, and the next stage
            // counts from 1250.
            delays[id] = (int)(time - currentTimestamp);
            currentTimestamp = time;
        }
    }

    public int getDelay(int id) {
        return delays[id];
    }

}
