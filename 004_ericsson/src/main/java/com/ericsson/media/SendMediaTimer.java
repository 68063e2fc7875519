/*
 * Timer task that, each time it fires, sends a fixed 32-byte payload on every stream of a
 * MediaHandler. It then reschedules itself through the handler unless the handler is closed, which
 * gives a repeating send every 20 ms.
 */
package com.ericsson.media;

import com.ericsson.p2psip.timer.ScheduledTask;

import java.util.Enumeration;

class SendMediaTimer extends ScheduledTask {

	final MediaHandler mediaHandler;
	
	/**
	 * Constructor
	 */
	SendMediaTimer( MediaHandler mediaHandler  ) {
		this.mediaHandler  = mediaHandler ;
	}
	
	@Override
	public void run( ) {
		
		// This only logs; the loop below does nothing, and the timer still reschedules itself.
		if( this.mediaHandler.streams.isEmpty()){
			mediaHandler.log.debug(
					"MediaHandler.startSendMediaTimer( ): "
					+ "The 'send media' timer fired but there are no media streams!" );
		}

		MediaStream ms;
		Enumeration e = this.mediaHandler.streams.elements();
		while (e.hasMoreElements()) {
			ms = (MediaStream) e.nextElement();
			RtpConnection connection = ms.getConnection();

			// Holds bytes 0 through 31 in order, so payload[5] is 5; it is rebuilt for each
			// stream.
			byte [] payload = new byte[32];
			
			//Fill the payload with the counter
			for(int i=0; i<32; i++) {
				payload[i] = (byte) i;
			}
			try {
				if(connection instanceof RtpIceConnection) {
					connection.send(payload, null);
				} else {
					connection.send(payload, ms.getRemoteAddress());
				}
				mediaHandler.log.debug("MediaHandler.startSendMediaTimer( ): Sending 'media'");
			}
			catch (Exception ex) {
				mediaHandler.log.error(
						"MediaHandler.startSendMediaTimer( ): An Exception was caught: "
						+ ex.toString() );
			}
		}

		// closed is read under the same lock that closeAll sets it under, so a run racing closeAll
		// cannot schedule a new timer after closeAll has cancelled the old one.
		synchronized(this.mediaHandler.lock) {
			if(!this.mediaHandler.closed)
				this.mediaHandler.startSendMediaTimer();
		}
	}

}
