/*
 * Checked SIP exception that records whether the failure came from the P2P layer and, through the
 * three-argument constructor only, carries a DHTEvent; the other constructors leave the event
 * null.
 */
package com.ericsson.jiam.sip;

import com.ericsson.p2psip.util.DHTEvent;

/**
 * P2P-SIP version of SipException.
 */
public class SipException extends Exception
{
	private boolean causedByP2P;
	private DHTEvent event;
	
	public SipException(String str)
	{
		super(str);
		event = null;
		causedByP2P = false;
	}
	
	/**
	 * The subError argument is stored as the causedByP2P flag.
	 */
	public SipException(String str, boolean subError)
	{
		super(str);
		event = null;
		causedByP2P = subError;
	}
	
	public SipException(String str, boolean causedByP2P, DHTEvent event)
	{
		super(str);
		this.causedByP2P = causedByP2P;
		this.event = event;
	}
	
	public DHTEvent getEvent()
	{
		return event;
	}
	
	public boolean wasCausedByP2P()
	{
		return causedByP2P;
	}
}
