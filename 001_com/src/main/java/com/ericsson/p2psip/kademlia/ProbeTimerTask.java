package com.ericsson.p2psip.kademlia;
import com.ericsson.p2psip.logger.P2pSipLogger;

import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * This class holds a reference to the shortlist object; when the timer fires it sends
 * further probes and restarts the timer.
 * 
 */

class ProbeTimerTask extends ScheduledTask {

	/**
	* Reference to the Shortlist object that manages the timer.
	*/
	final Shortlist shortlist;

	ProbeTimerTask(Shortlist shortlist)	{
	super();
		this.shortlist = shortlist;
	}

	/**
	* Run method is called by the timer object when
	* the timer expires.
	*/
	@Override
	public void run() {
		// The timer sends another batch of probesPerRound probes and reschedules itself on each
		// firing; cancel only affects the task currently stored in the shortlist. Exceptions are
		// logged so the timer thread survives.
		try {
		P2pSipLogger.getInstance().logWithoutTimestamp(
			"Shortlist.setTimer( ): The Kademlia probe timer (2500ms) fired.", 5);
			// This reads the package-private field, not the KademliaParameters value, so it stays
			// fixed at the value captured at construction.
			shortlist.sendNProbes(shortlist.alpha);
			shortlist.setTimer();
			} catch(Exception e) {
				P2pSipLogger.getInstance().logWithoutTimestamp(
					"Shortlist.setTimer( ): ERROR: An exception was caught\n" + e.toString(), 1);
			}
		}
}
