package com.ericsson.jiam;

import com.ericsson.p2psip.logger.LogWriter;
import com.ericsson.p2psip.util.AppUtils;

import java.util.Date;

/**
 * This class is used to listen to keyboard input from the user.
 */
public class InputListenerWorker extends Thread {

	final OutboundProxy proxy;
	
	/**
	 * Constructor.
	 */
	public InputListenerWorker(OutboundProxy proxy) {
		super();
		this.proxy = proxy;
	}
	
	/**
	 * Execution method.
	 */
	public void run( ) {
		
		String inputLine;
		
		try {
		
			// Loops until 'q' is read; any other input is ignored and the prompt is logged again.
			while ( true ) {
				
				proxy.logger.logToConsole( "Press 'q' to quit.", 5 );

				// Get input from the (keyboard) user:

				inputLine = AppUtils.readLine( OutboundProxy.stdinReader );
				if ( inputLine.equalsIgnoreCase( "q" ) ) {

					// The user has pressed 'q' - quit:
			
					if ( ! proxy.configData.getBooleanProperty( "bootstrapMode" ) )
						proxy.startLeave( );
					else {
						// A negative overlay time means it has not been set yet, so it is only
						// recorded once. Example: start 1000 ms, now 4500 ms gives 3500. The
						// difference is cast to int and wraps after about 24 days.
						if ( proxy.statistics.getUptime( ) < 0 ) {
							// Overlay 'bootstrap' mode. Update the 'overlay time':

							long startTime = proxy.p2pEngine.getDht( ).getData( ).getJoinTime( );
							long currTime = ( new Date( ) ).getTime( );
						
							int diffTime = ( int ) ( currTime - startTime );
							proxy.statistics.setUptime( diffTime );
						}
					}
					
					LogWriter.getInstance( ).close( );
					System.exit( 0 );

				}
				
			}
			
		} catch( Exception e ) {

			proxy.logger.logToConsole( "Not using the InputListenerWorker.", 5 );
			return;

		}		

	}
	
}
