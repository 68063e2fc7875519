package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.ContactRecord;

class GenerateBogusLookupsTask extends ScheduledTask {
	final JIAMMidlet midlet;
	
	GenerateBogusLookupsTask( JIAMMidlet am ) {
		super( );
		midlet = am;
	}
	
	public void run() {
		ContactRecord cr;
		String lookup_str;
		
		try {
			midlet.logger.log( "JIAMMidlet.generateLookupsForBogusRecords( ): The 'generate lookups' timer fired.", 5 );
			// Cycles through the records in order using counter. An empty list throws on the
			// modulo and ends the series, since rescheduling is skipped.
			cr = (ContactRecord) midlet.bogusRecords.elementAt( midlet.counter % midlet.bogusRecords.size() );
			midlet.counter++;
			lookup_str = cr.getUserName();
			System.out.println( "Generate bogus lookups timer fired. A Lookup request will be sent. Lookup string: '" +
					lookup_str + "'." );
			midlet.sendInstantMessage( lookup_str, "Bogus lookup!!!" );
			midlet.generateBogusLookups();
		} catch ( Exception e ) {
			midlet.logger.log( "JIAMMidlet.generateLookupsForBogusRecords( ): ERROR: An exception was caught: " + 
					e.toString(), 1 );
			e.printStackTrace();
		}
	}
}
