/*
 * Callback through which a connectivity-check thread reports SUCCESS or FAILURE, the SIP response,
 * and the chosen pair.
 */
package com.ericsson.media;

import com.ericsson.jiam.transport.SipResponse;
import com.ericsson.p2psip.ice.CandidatePair;

public interface ConnCheckListener {
	
public static final int SUCCESS =  0;
public static final int FAILURE =  1;

	public void onCheckResult(int status, SipResponse response, CandidatePair pair);

}
