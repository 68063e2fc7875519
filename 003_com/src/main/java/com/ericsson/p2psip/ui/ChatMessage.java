package com.ericsson.p2psip.ui;

import java.util.Date;

/**
 * Represents a chat message received or sent.
 *
 */
public class ChatMessage {
	private Date time;
	private String text;
	private Buddy sender;
	
	public ChatMessage(Buddy sender, String text) {
		// The time is taken at construction, so it is when the object was made, not when the
		// message left the peer.
		time = new Date();
		this.text = text;
		this.sender = sender;
	}
	
	/**
	 * @return time when the message was received or sent 
	 */
	public Date getTime() {
		return time;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * @return the sender
	 */
	public Buddy getSender() {
		return sender;
	}
}
