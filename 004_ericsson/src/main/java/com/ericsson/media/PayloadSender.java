/*
 * Callback that is handed a payload together with the RtpConnection it relates to.
 */
package com.ericsson.media;

public interface PayloadSender { 

	public void sendPayload(byte[] payload, RtpConnection rtpConnection); 
	
}
