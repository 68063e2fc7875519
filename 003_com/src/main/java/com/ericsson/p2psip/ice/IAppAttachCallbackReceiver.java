package com.ericsson.p2psip.ice;

import com.ericsson.jiam.sip.SipICEConnection;

public interface IAppAttachCallbackReceiver {

	// This callback is called when an application attach procedure has finished (either successfully or unsuccessfully)
	
	 // return values
    public static final int SUCCESS = 0;
    public static final int TIMEOUT = 1;
    public static final int SEND_ERROR = 2;
    public static final int ICE_ERROR = 3;
    public static final int ERROR_RESP = 4;
    
	/**
	 * retval is one of the constants above, with SUCCESS as 0 and failures from 1 to 4.
	 */
	public void receiveCallback(int retval, SipICEConnection conn, String callbackData);

	public void appAttachRespReceived();

	public void candGatheringForAppAttachFinished(long timestamp);
}
