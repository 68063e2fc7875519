/*
 * Timer task that has its sensor send keepalives, logs any failure, then calls startKeepalives on
 * the sensor to schedule the next run.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

class KeepaliveTask extends ScheduledTask {
	
	final SimuSensor sensor;
	
	KeepaliveTask( SimuSensor sensor) {
		this.sensor = sensor;
	}

	@Override
	public void run() {

		this.sensor.log.debug("SimuSensor.startKeepalives( ): Sensor " + sensor.uri + " is sending keepalives." );
		
		// Catching every exception here lets rescheduling below still happen, so one failed send
		// doesn't stop later keepalives.
		try {
			this.sensor.sendKeepalives();
			
		} catch (Exception ex) {
			this.sensor.log.error("SimuSensor.startKeepalives( ): An Exception was caught: " + ex.toString() );
			ex.printStackTrace();
		}
		
		// Set the timer again
		this.sensor.startKeepalives();
	}
}
