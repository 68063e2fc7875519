package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Task that handles the fix-fingers timer and restarts it.
 **/
class FixFingersTask extends ScheduledTask {

	final ChordData owner;

	/**
	 * Construct this task and give ChordData as a parameter
	 * 
	 * @param owner
	 */
	FixFingersTask(ChordData owner) {
		this.owner = owner;
	}

	@Override
	public void run() {		
		try {
			// The work runs under the shared lock so it does not overlap with other timer tasks.
			synchronized(owner.getLock()){
				owner.chord.receiveTimeout( 3 );
				owner.getMeasurementData().incrementCounter(26);
			}
		} catch (Exception e) {			
			owner.logger.log("ChordData.fixFingers( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
			owner.getMeasurementData().incrementCounter(33);
		}
		
		// This is outside the try so the timer keeps running even after an exception.
		owner.fixFingers();
	}
}
