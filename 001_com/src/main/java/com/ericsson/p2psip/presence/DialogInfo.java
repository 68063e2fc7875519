/*
 * Holds a SIP session, a target string and a peer ID, all fixed at construction; the SipDialog
 * handler is set separately and stays null until setHandler is called.
 */
package com.ericsson.p2psip.presence;

import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.p2psip.util.PeerID;

public class DialogInfo {
	private SipSession dialog;
	private SipDialog handler;
	private String target;
	private PeerID payload;
	
	public DialogInfo ( SipSession dialog, String target, PeerID payload )
	{
		this.dialog = dialog;
		this.target = target;
		this.payload = payload;
	}

	public SipSession getDialog ( )
	{
		return this.dialog;
	}
	
	public void setHandler ( SipDialog handler )
	{
		this.handler = handler;
	}
	
	public SipDialog getHandler ( )
	{
		return this.handler;
	}
	
	public String getTarget ( )
	{
		return this.target;
	}
	
	public PeerID getPayload ( )
	{
		return this.payload;
	}
}
