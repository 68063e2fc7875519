/*
 * Timer task that startReturnResultsTimer schedules only when the measurement interval is
 * positive; this task does not reschedule itself. Under the owner's lock, it reports measurement
 * results to the print server and writes the samples using the local IP endpoint and the config.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Task to send measurement results when the measurement timer fires
 */
class ReturnResultsTask extends ScheduledTask {
	final ChordData owner;

	ReturnResultsTask(ChordData owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
    	try {
    		synchronized(owner.getLock()){
    			owner.logger.log("ChordData.returnResultsAtEndOfMeasurement( ): The 'return results at end of measurement' timer fired.", 5);
    			// A negative uptime is treated as not yet set, so it is calculated before
    			// reporting.
    			if (owner.getMeasurementData().getUptime() < 0) {
    				ChordUtils.calculateUptime(owner);
    			}
    			
    			owner.getMeasurementData().reportResultsToPrintServer(owner);
    			owner.getMeasurementData().writeSamplesToFile(owner.getLocalPeerData().getIpEndpoint(),owner.getConfigData());
       		}
    	} catch (Exception e) {
    		owner.logger.log("ChordData.returnResultsAtEndOfMeasurement( ): ERROR: An exception was caught: " + e.toString(), 1);
    		e.printStackTrace();
    	}
    }
}
