/*
 * Thread that sends one prepared SIP request to a given host and port away from the caller's
 * thread. It logs entry and exit through the midlet's logger and reports a SipException through
 * the midlet's error log.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.SipException;
import com.ericsson.jiam.sip.SipRequest;

public class SendSipMessageThread extends Thread {
	SipRequest message;
	String destination;
	int port;
	UacHandler transport;
	final JIAMMidlet midlet;
	
	public SendSipMessageThread( JIAMMidlet am, SipRequest msg, String dest, int port_number ) {
		super();
		midlet = am;
		message = msg;
		transport = transport;
		destination = dest;
		port = port_number;
	}
	
	public void run() {
		midlet.logger.enter( "SendSipMessageWorker.run()" );
		
		try {
			// Only SipException is handled; other runtime failures end the thread without the exit
			// log.
			message.send( destination, port );
		} catch ( SipException e ) {
			midlet.logError( "JIAMMidlet.SendSipMessageWorker.run(): Couldn't send a SIP message." );
		}
		
		midlet.logger.exit( "SendSipMessageWorker.run()" );
	}
}
