/*
 * Timer task that sends one instant message to a generated user name each time it fires and then
 * schedules the next run through the midlet. When dontQueryNonExistUsers is set, the name
 * generator is given the time since registration; otherwise it picks a name with no age input.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;

import java.util.Date;

class GenerateLookupsTask extends ScheduledTask {
	final JIAMMidlet midlet;
	
	GenerateLookupsTask( JIAMMidlet am ) {
		super( );
		midlet = am;
	}
	
	public void run() {
		String lookup_str;
		int age;
		
		try {
			midlet.logger.log( "JIAMMidlet.generateLookups( ): The 'generate lookups' timer fired.", 5 );
			// The age passed on is milliseconds since registerTimeMillis, so a registration made
			// 90 s earlier gives 90000.
			if ( midlet.config.getBooleanProperty( "dontQueryNonExistUsers" ) ) {
				Date now = new Date();
				age = (int) ( now.getTime() - midlet.registerTimeMillis );
				lookup_str = midlet.config.getUserNameGenerator().getRandomUserName( age );
			} else
				lookup_str = midlet.config.getUserNameGenerator().getRandomUserName();
			System.out.println( "Generate lookups timer fired. A Lookup request will be sent. Lookup string: '" +
					lookup_str + "'." );
			midlet.sendInstantMessage( lookup_str, "Hello, world!" );
		} catch ( Exception e ) {
			midlet.logger.log( "JIAMMidlet.generateLookups( ): ERROR: An exception was caught: " + e.toString(), 1 );
			e.printStackTrace();
		} finally {
			// Reschedules the next lookup, also after one that failed.
			midlet.generateLookups();
		}
	}
}
