package com.ericsson.mediaproxy;

import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.p2psip.ice.IceCandidatePair;

/**
 * Interface used by the MediaProxy when it needs to callback the SignalingProxy
 * from an independent Thread (like the MediaHandler) to inform it about the result
 * of calling startConnectivityTests( )
 */
public interface IRtpCallbackReceiver {
    /** 
     * Constant used when calling the receiveCallback( ) method, to indicate a
     * successful result.
     */
    public static final int SUCCESS = 0;
    
    /**
     * Constant used when calling the receiveCallback( ) method, to indicate a
     * failure result.
     */
    public static final int FAILURE = 1;
    
    /**
     * Callback method, called by the Media Proxy when the socket(s) have been
     * checked and are able to send and receive traffic. Call this when a 200 OK
     * response has already been received in response to an INVITE request. Then
     * send the ACK.
     *
     * @param result The result of the connectivity checks. Can have one of the
     *               values of SUCCESS or FAILURE
     * @param inviteResponse The 200 OK response that was sent in response of an
     *        INVITE.
     * @param selectedCandPair The selected candidate pair from the connectivity
     *        checks.
     */
    public void receiveCallback(int result, SipResponse inviteResponse,
                                IceCandidatePair selectedCandPair);
}
