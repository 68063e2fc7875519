package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.Lock;
import com.ericsson.p2psip.util.Peer;

public interface IICEErrorReceiver {

	/**
	 * Will be called if ICE mechanism encounters an error.
	 * @param csc
	 *
	 */
	public void receiveIceError(ChordStateContext csc);

	/**
	 * Will be called if p2pp message sending fails.
	 * @param msg
	 * @param reliable
	 * @param recipientId
	 */
	public void receiveSendError(P2ppMessage msg, boolean reliable, String recipientId, Peer p1);
	
	/**
	 * Returns the IceErrorReceivers central lock.
	 * @return Lock object
	 */
	public Lock getLock();
			
}
