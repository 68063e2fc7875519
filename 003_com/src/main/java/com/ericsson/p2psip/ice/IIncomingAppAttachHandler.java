/*
 * Receives an incoming attach's ICE connection and its candidate-gathering result code.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipICEConnection;

public interface IIncomingAppAttachHandler {

	public void incomingAppAttach(SipICEConnection conn);
	
	public void candidateGatheringForIncomingAppAttachFinished(int retval);
}
