/*
 * Callback interface for integer status updates and SipICEConnection notifications.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipICEConnection;

public interface ProgressListener {

	public void onStatus( int status );
	
	public void onCandidates(SipICEConnection sipICEConn);
}
