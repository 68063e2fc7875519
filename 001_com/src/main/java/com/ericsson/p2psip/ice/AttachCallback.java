package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipICEConnection;

/**
 * Interface that the application must implement in order to receive up calls from the ICE state machine.
 */

public interface AttachCallback {

	/**
	 * Constant describing an IDLE phase.
	 */
	public static final int PHASE_IDLE = 0;

	/**
	 * Constant describing a GATHERING phase.
	 */
	public static final int PHASE_GATHERING = 1;
	
	/**
	 * Constant describing a CHECKING phase.
	 */
	public static final int PHASE_CHECKING = 2;
	
	/**
	 * Constant describing a CONNECTED phase.
	 */
	public static final int PHASE_CONNECTED = 3;
	
	/**
	 * Constant describing a FAILED phase.
	 */
	public static final int PHASE_FAILED = 4;
	
	
	/**
	 * Called when ICE state goes to FAILED.
	 */
	public void onFailure();
	
	
	/**
	 * Called when ICE attach request was received.
	 */
	public void onAttachReceived(int code, SipICEConnection connection, String senderId);

	/**
	 * Receives the candidate gathering time in the units of TimerFacade.currentTime(), not divided
	 * into seconds.
	 */
	public void onDelay(long delay);
}
