/*
 * Listener for incoming AppAttach requests: it receives the candidate-gathering time and the
 * resulting SipICEConnection.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipICEConnection;

public interface IncomingAttachListener
{
	public void candidateGatheringForIncomingAppAttachFinished(int milliSecs);

	public void incomingAppAttach(SipICEConnection session);
}
