/*
 * Timer task that acts as a fallback when leaving takes too long: it logs a warning and terminates
 * the midlet. If termination throws, it closes the shared log manager and exits the JVM with
 * status 0.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.logging.LogManager;
import com.ericsson.p2psip.timer.ScheduledTask;

class LeaveSupervisionTask extends ScheduledTask {
	final JIAMMidlet midlet;
	
	LeaveSupervisionTask( JIAMMidlet am ) {
		super( );
		midlet = am;
	}
	
	public void run() {
		try {
			midlet.logger.log( "JIAMMidlet.leaveSupervision( ): WARNING: The 'leave supervision' timer fired.", 2 );
			System.out.println( "Leave supervision timer fired. Terminating." );
			midlet.terminate();
		} catch ( Exception e ) {
			midlet.logger.log( "JIAMMidlet.leaveSupervision( ): ERROR: An exception was caught: " +
					e.toString(), 1 );
			e.printStackTrace();
			LogManager.getInstance().close();
			System.exit( 0 );
		}
	}
}
