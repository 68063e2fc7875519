/*
 * Periodic probing for a Shortlist lookup: each time the timer fires, the task sends probes to
 * untried contacts, then calls setTimer, which schedules a fresh task 2500 ms later.
 */
package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.ScheduledTask;

class ProbeTimerTask extends ScheduledTask {
	final Shortlist shortlist;

	ProbeTimerTask( final Shortlist s ) {
		this.shortlist = s;
	}
  
	@Override
	public void run() {
	  try {
        Logger.getInstance().log( "Shortlist.setTimer( ): The Kademlia probe timer (2500ms) fired." , 5 );
		// At most alpha probes go out per firing, fewer once the not-yet-tried list empties.
		shortlist.sendProbes( shortlist.alpha );
		  
		// Restart the probe timer.
		shortlist.setTimer();
				
	  } catch( Exception e ) {
				// If sendProbes throws, setTimer is skipped, so probing stops.
				Logger.getInstance().log( "Shortlist.setTimer( ): ERROR: An exception was caught\n" + e.toString() , 1 );
	  } // catch
	} // run
}
