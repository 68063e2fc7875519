/*
 * Timer task that logs the event and hands control to the midlet's leave procedure when fired; it
 * catches no exceptions itself.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

class LeaveOverlayTask extends ScheduledTask {
	final JIAMMidlet midlet;
	
	LeaveOverlayTask( JIAMMidlet am ) {
		super( );
		midlet = am;
	}
	
	public void run() {
		midlet.logger.log( "JIAMMidlet.leaveOverlay( ): The 'leave overlay' timer fired.", 5 );
		System.out.println( "'Leave overlay' timer fired, so starting the leave procedure." );
		midlet.leaveProcedure();
	}
}
