/*
 * Timer task that ChordData.startRefreshResourceRecordsTimer schedules ten minutes ahead. Under
 * the owner's lock, it stores TURN server pointers through the ICE core and saves the returned
 * count on the owner.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

class RefreshRecordsTask extends ScheduledTask {

	final ChordData owner;

	RefreshRecordsTask(ChordData owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
    	try {
    		synchronized(owner.getLock()){
    			owner.logger.log("ChordData.startRefreshResourceRecordsTimer( ): The 'refresh resource records' timer fired.", 5);
    			// A fresh context wraps the owner and its logger for this single store call.
    			ChordStateContext context = new ChordStateContext(owner,owner.logger);
    			int id = owner.getIceCore().storeTURNServerPointers(context);
    			owner.setNumberOfTurnServerRecordsStored(id);
       		}
    	} catch (Exception e) {
    		owner.logger.log("ChordData.startRefreshResourceRecordsTimer( ): ERROR: An exception was caught: " + e.toString(), 1);
    		e.printStackTrace();
    	}
    	// The timer is restarted after every run, also when an exception was caught above.
    	owner.startRefreshResourceRecordsTimer();
    }
}
