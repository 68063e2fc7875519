/*
 * Timer task that sends a sensor's keepalives when it fires and then calls startKeepalives, which
 * schedules a fresh instance, so keepalives repeat every keepaliveInterval.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.MyTimerTask;

class KeepaliveTimer extends MyTimerTask {
    
    final SimuSensor sensor;
    KeepaliveTimer( SimuSensor sensor ) {
        this.sensor = sensor;
    }
    @Override
    public void run() {
        sensor.log.debug( "SimuSensor.startKeepalives( ): Sensor " + sensor.uri +
            " is sending keepalives." );
        try {
            sensor.sendKeepalives();
        }
        catch( Exception e ) {
            sensor.log.error( "SimuSensor.startKeepalives( ): An Exception " +
                "was caught: " + e.toString() );
            e.printStackTrace();
        }
        // Rescheduling comes after the catch, so one failed round does not stop later ones.
        sensor.startKeepalives();
    }
}
