/*
 * Keeps one buddy's chat entries in arrival order and notifies observers of each entry as it is
 * added.
 */
package com.ericsson.p2psip.presence;

import java.util.Vector;

public class ChatSession extends EventSource
{
	private Buddy owner;
	private Vector messages;
	
	public ChatSession(Buddy owner)
	{
		this.owner = owner;
		messages = new Vector();
	}
	
	public void addMessage(CallInfo message)
	{
		messages.addElement(message);
		this.notifyObservers((Object)message);
	}
	
	public Buddy getOwner()
	{
		return owner;
	}
}
