/*
 * Timer task that places a test call each time it fires. It picks a callee, either a random
 * generated user name or, when bogus records are enabled, a random bogus contact. It then sends an
 * INVITE with a fixed SDP audio offer to that user and a second INVITE with the same offer to the
 * successor, stamping the midlet's start times before each send. Success increments statistics
 * counter 16; any exception is logged, and nothing here reschedules the task.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.ContactRecord;

import java.util.Date;
import java.util.Random;

class MakeCallsTask extends ScheduledTask {
	final JIAMMidlet midlet;
	
	MakeCallsTask( JIAMMidlet am ) {
		super( );
		midlet = am;
	}
	
	public void run() {
		String lookup_str;
		int record_index;
		
		try {
			midlet.logger.log( "JIAMMidlet.makeCalls( ): The 'make calls' timer fired.", 5 );
			if ( !JIAMMidlet.bogusRecordsEnabled )
				lookup_str = midlet.config.getUserNameGenerator().getRandomUserName();
			else {
				// nextInt throws when the list is empty, and the catch below only logs it.
				record_index = ( new Random() ).nextInt( midlet.bogusRecords.size() );
				lookup_str = ( ( ContactRecord) midlet.bogusRecords.elementAt( record_index ) ).getUserName();
			}
			midlet.logger.log( "JIAMMIDlet.makeCalls(): A call will be made to user " + lookup_str + ".", 5 );
			String str_message_body = new String( "v=0\n" + 
					"o=alice 2890844526 2890844526 IN IP4 client.atlanta.example.com\n" +
					"s=-\n" +
					"c=IN IP4 192.0.2.101\n" +
					"t=0 0\n" +
					"m=audio 49172 RTP/AVP 0\n" +
					"a=rtpmap:0 PCMU/8000\n" );
			long now = ( new Date() ).getTime();
			
			// joinStartMillis is taken before the first INVITE and lookupStartMillis before the
			// second, so each marks its own send start.
			midlet.joinStartMillis = now;
			midlet.sendInvite( lookup_str, str_message_body );
			
			now = ( new Date() ).getTime();
			midlet.lookupStartMillis = now;
			midlet.sendInviteToSuccessor( str_message_body );
			
			midlet.statistics.incrementCounter( 16 );
		} catch ( Exception e ) {
			midlet.logger.log( "JIAMMidlet.makeCalls( ): ERROR: An exception was caught: " + e.toString(), 1 );
			e.printStackTrace();
		}
	}
}
