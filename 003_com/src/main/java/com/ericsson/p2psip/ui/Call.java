package com.ericsson.p2psip.ui;

import com.ericsson.jiam.sip.SipDialog;
import com.ericsson.jiam.sip.SipSession;
import com.ericsson.p2psip.util.PeerID;

/**
 * This class contains information about a call.
 * 
 */
public class Call {
	/**
	 * SIP session of the call.
	 * 
	 */
	private SipSession session;
	
	/**
	 * SIP dialog of the call.
	 * 
	 */
	private SipDialog dialog;
	
	/**
	 * Call-ID.
	 * 
	 */
	private String callID;
	
	/**
	 * PeerID of the remote peer.
	 * 
	 */
	private PeerID remotePeerID;

	/**
	 * Constructor.
	 * 
	 * @param session
	 *            SIP session of the call.
	 * @param callID
	 *            Call-ID.
	 * @param remotePeerID
	 *            PeerID of the remote peer.
	 */
	public Call(SipSession session, String callID, PeerID remotePeerID) {
		// The dialog starts as null; it is attached later through setDialog.
		this.session = session;
		this.callID = callID;
		this.remotePeerID = remotePeerID;
	}

	public SipSession getSession() {
		return session;
	}

	/**
	 * Can be set after construction, so getDialog may return null until then.
	 */
	public void setDialog(SipDialog dialog) {
		this.dialog = dialog;
	}

	public SipDialog getDialog() {
		return dialog;
	}

	public String getCallID() {
		return callID;
	}

	public PeerID getRemotePeerID() {
		return remotePeerID;
	}
}
