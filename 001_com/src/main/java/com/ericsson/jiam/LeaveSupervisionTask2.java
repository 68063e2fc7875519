package com.ericsson.jiam;

import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.timer.ScheduledTask;

/**
 * This task is used to terminate the P2p-Sip proxy and Jiam if the
 * 'leave procedure' takes too long.
 */
class LeaveSupervisionTask2 extends ScheduledTask {
	
	final OutboundProxy proxy;
	
	/**
	 * Constructor.
	 */
	LeaveSupervisionTask2(OutboundProxy proxy) {
		super( );
		this.proxy = proxy;
	}

	/**
	 * This method terminates the proxy (and Jiam). 
	 */
	public void run() {
		
		// Any failure while terminating falls back to closing the logger and exiting the process,
		// so the supervision timer always ends the program.
		try {
			
			// The task has fired. This means that the leave
			// procedure has taken too long. Terminate the proxy (and Jiam)
			// now:
			
			proxy.logger.logToConsole( "OutboundProxy.leaveSupervision( ): WARNING: The 'leave supervision' timer fired.", 2 );

			proxy.logger.logToConsole( "Leave supervision timer fired. Terminating.", 2 );			
			proxy.terminate( );

		} catch( Exception e ) {

			proxy.logWarning( "OutboundProxy.leaveSupervision( ): WARNING: An exception was caught: " + e.toString( ) );
			if ( e != null ) e.printStackTrace( );
			LogWriter.getInstance( ).close( );
			System.exit( 0 );

		}		
		
	}

}
