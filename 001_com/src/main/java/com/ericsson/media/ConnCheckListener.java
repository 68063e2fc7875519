package com.ericsson.media;

import com.ericsson.jiam.sip.SipResponse;
import com.ericsson.p2psip.ice.CandidatePair;

/**
 * The ConnCheckListener interface defines a callback function through which
 * objects can receive connectivity check results from threads other than the
 * one using an instance of the MediaHandler class.
 */
public interface ConnCheckListener {


    /**
     * Indicates the success of a connectivity check attempt.
     */
    public static final int SUCCESS = 0;



    /**
     * Indicates the failure of a connectivity check attempt.
     */
    public static final int FAILURE = 1;




    /**
     * Delivers the results of a connectivity check attempt.
     * 
     * @param result The result of the connectivity check attempt. It can be one
     *                of the constants {@link #SUCCESS SUCCESS} or
     *                {@link #FAILURE FAILURE}.
     * 
     * @param responseSL The session parameters for the call, as included in the
     *                the response to the INVITE request that gave rise to this
     *                connectivity check attempt.
     * 
     * @param selectedCandidate The candidate pair (local and remote candidate)
     *                whose use was verified by the connectivity check or null
     *                if the check failed.
     */
    public void onCheckResult( int result, SipResponse responseSL,
                               CandidatePair selectedCandidate );
}
