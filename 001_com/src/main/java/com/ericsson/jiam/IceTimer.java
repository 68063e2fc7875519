/*
 * Timer task that ends its sensor's simulated ICE phase by calling iceDone when it fires.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.MyTimerTask;

class IceTimer extends MyTimerTask {
    
    final SimuSensor sensor;
    IceTimer( SimuSensor sensor ) {
        this.sensor = sensor;
    }
    @Override
    public void run() {
        sensor.iceDone();
    }
}
