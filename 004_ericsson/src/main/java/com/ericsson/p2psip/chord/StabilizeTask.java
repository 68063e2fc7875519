package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * Task used to stabilize at regular intervals. It also restarts itself.
 */
class StabilizeTask extends ScheduledTask {

	final ChordData owner;

	/**
	 * Constructs this task and gives ChordData as a parameter.
	 * 
	 * @param owner			The object that stores all Chord data.
	 */
	StabilizeTask(ChordData owner) {
		this.owner = owner;
	}

	@Override
	public void run() {		
		try {
			synchronized(owner.getLock()){
				owner.getMeasurementData().incrementCounter(25);

				// Building the status line walks the routing tables, so it only happens at log
				// level 4 or higher.
				if (owner.logger.checkLevel() >= 4) {
					owner.showInfo("Stabilizing (" + owner.getLocalPeerData().getIpEndpoint().getPort() + ")" 
							+ ", round " + owner.getMeasurementData().getCounter(25) 
							+ ", f: " + owner.getRoutingTable().getFingerTable().getNumberOfNonEmptyFingers()
							+ ", s: " + owner.getRoutingTable().getSuccessorList().size()
							+ ", p: " + owner.getRoutingTable().getPredecessorList().size(),
							"ChordData");					
				}	

				owner.chord.receiveTimeout( 1 );
			}
		} catch (Exception e) {			
			owner.logger.log("ChordData.stabilize( ): ERROR: An exception was caught: " + e.toString(), 1);
			e.printStackTrace();
			
			// Event 31 is reported on failure, in place of the normal round event 25.
			owner.getMeasurementData().incrementCounter(31);
		}
		
		// The timer is restarted after success or failure, so stabilization never stops until
		// stopTimers cancels it.
		owner.stabilize();
	}
}
