/*
 * Timer task that sends a CoAP response to each observer in the sensor's observers table, reusing
 * the message ID stored in its entry. It then calls startNotificationTimer, which schedules a new
 * instance, so notifications repeat every NOTIFICATION_DELAY.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.MyTimerTask;

import java.util.Enumeration;
import java.util.Hashtable;

class NotificationTimer extends MyTimerTask {
    
    final SimuSensor sensor;
    NotificationTimer( SimuSensor sensor ) {
        this.sensor = sensor;
    }
    @Override
    public void run() {
        // The sensor's own table is walked, not a copy.
        Hashtable obs = sensor.observers;
        sensor.log.debug( "SimuSensor.startNotificationTimer( ): The timer " + 
            "fired! Observers: " + obs.size() );
        try {
            Enumeration enu = obs.elements();
            ObserverEntry entry;
            while( enu.hasMoreElements() ) {
                entry = (ObserverEntry) enu.nextElement();
                sensor.log.debug( "SimuSensor.startNotificationTimer( ): " +
                    "Sending notification to " + 
                    entry.getObserver().getHost() );
                sensor.sendCoapResponse( entry.getObserver(), entry.getPort() );
            }
        }
        catch( Exception e ) {
            // An exception ends the loop early, so observers not yet reached miss this round. The
            // timer is still rescheduled below.
            sensor.log.error( "SimuSensor.startNotificationTimer( ): " +
                "An Exception was caught: " + e.toString() );
            e.printStackTrace();
        }
        sensor.startNotificationTimer();
    }
}
