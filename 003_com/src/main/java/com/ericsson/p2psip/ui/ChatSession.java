package com.ericsson.p2psip.ui;

import java.util.Vector;

/**
 * A chat session associated with another peer.
 * 
 */
public class ChatSession extends Observable {
	private Vector messages;
	private Buddy buddy;
		
	public ChatSession(Buddy buddy) {
		this.buddy = buddy;
		messages = new Vector();
	}	
	
/**
	@param m is a ChatMessage that was received. Added to messages.
	Notifies observers.
 */	
	public void addMessage(ChatMessage m) {
		// The message is stored before observers are told, so they can already see it in the
		// session.
		messages.addElement(m);
		this.notifyObservers(m);
	}
	
	/**
	 * @return the Buddy as which the remote peer identifies itself. Set in the constructor at creation and cannot be changed.
	 */
	public Buddy getRemoteBuddy() {
		return buddy;
	}
}
