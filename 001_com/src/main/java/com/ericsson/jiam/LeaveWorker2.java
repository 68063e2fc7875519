package com.ericsson.jiam;

/**
 * The LeaveWorker class is used for performing the 'leave procedure'
 * in the background.
 */
class LeaveWorker2 extends Thread {
	
	final OutboundProxy proxy;
	
	LeaveWorker2(OutboundProxy proxy) {
		super( );
		this.proxy = proxy;
	}
	
	public void run( ) {
		
		// Runs the leave on its own thread so the caller is not blocked; failures are only logged
		// and printed.
		try {
		
			proxy.leave( );
			
		} catch( Exception e ) {
			
			proxy.logger.logToConsole( "leaveWorker.run( ): An exception was caught:", 1 );
			if ( e != null ) e.printStackTrace( );
			
		}
		
	}

}
