/*
 * Tallies failed requests by cause. incrementCount raises the total and passes the response code
 * to setCause, which adds one to exactly one of twelve cause counters. As a result, after
 * construction or clear the total always equals the sum of the cause counters. Getters read single
 * counters, and toString lays them out as tab-separated label and value lines; no method is
 * synchronized.
 */
package com.ericsson.p2psip.measurement;

import com.ericsson.p2psip.P2ppConstants;

public class FailedRequestRecord{
    /**
     * Total failures since the last clear; it is never printed by toString and is read only
     * through getCount.
     */
    private int count;
    private int failedPeerLeaving;
    private int failedFwdNotAllowed;
    private int failedPeerJoining;
    private int failedSendError;
    private int failedTimeoutResp;
    private int failedNotFound;
    private int failedTtl;
    private int failedRejected;
    private int failedRouting;
    private int failedSuper;
    private int failedSendToSelf;
    /**
     * Receives every response code that setCause has no case for.
     */
    private int failedOther;


    public FailedRequestRecord(){
	clear();
    }

    
    /**
     * Resets the total and all cause counters together, which keeps the total equal to their sum.
     */
    public void clear() {
	count = 0;
	failedPeerLeaving = 0;
	failedFwdNotAllowed = 0;
	failedPeerJoining = 0;
	failedSendError = 0;
	failedTimeoutResp = 0;
	failedNotFound = 0;
	failedTtl = 0;
	failedRejected = 0;
	failedRouting = 0;
	failedSuper = 0;
	failedSendToSelf = 0;
	failedOther = 0;
    }

    /**
     * For example, a record with count 3 given RESPONSE_CODE_TIMEOUT ends with count 4 and
     * failedTimeoutResp one higher.
     */
    public void incrementCount(int respCode){
	count += 1;
	setCause(respCode);
    }
    
    public int getCount(){
	return count;
    }
    
    
    public int getFailedPeerLeaving(){
	return failedPeerLeaving;
    }


    public int getFailedPeerJoining(){
	return failedPeerJoining;
    }


    public int getFailedFwdNotAllowed(){
	return failedFwdNotAllowed   ;
    }


    public int getFailedSendError(){
	return failedSendError;
    }


    public int getFailedNotFound(){
	return failedNotFound         ;
    }


    /**
     * Counts failures whose code was RESPONSE_CODE_TTL_HOPS.
     */
    public int getFailedTtlHops(){
	return failedTtl;
    }

    
    public int getFailedRouting(){
	return failedRouting;
    }
    
        
    public int getFailedRejected(){
	return failedRejected;
    }

    
    public int getFailedSendToSelf(){
	return failedSendToSelf;
    }


    public int getFailedOther(){
	return failedOther;
    }


    public int getFailedSuper(){
	return failedSuper;
    }


    public int getFailedTimeoutResp(){
	return failedTimeoutResp;
    }
   

    /**
     * Counts the failure under the cause given by the response code.
     *
     * @param respCode
     */
    private void setCause(int respCode) {
	// Each case matches one P2ppConstants response code and adds one to a single counter; a code
	// with no case falls to failedOther.
	switch(respCode){
	case P2ppConstants.RESPONSE_CODE_NOT_FOUND: failedNotFound += 1; break;
	case P2ppConstants.RESPONSE_CODE_REJECTED: failedRejected += 1; break;
	case P2ppConstants.RESPONSE_CODE_TTL_HOPS: failedTtl += 1; break;
	case P2ppConstants.RESPONSE_CODE_TIMEOUT: failedTimeoutResp += 1; break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_LEAVE: failedPeerLeaving += 1; break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_JOINING: failedPeerJoining += 1; break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_SEND_TO_SELF: failedSendToSelf += 1; break;
	// RESPONSE_CODE_REJECTED_STATE feeds the counter returned by getFailedFwdNotAllowed and
	// printed as "Rejected fwd".
	case P2ppConstants.RESPONSE_CODE_REJECTED_STATE: failedFwdNotAllowed   += 1; break; 
	case P2ppConstants.RESPONSE_CODE_REJECTED_SUPER: failedSuper += 1; break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_ROUTING: failedRouting += 1; break;
	case P2ppConstants.RESPONSE_CODE_REJECTED_SEND_ERR: failedSendError += 1; break;
	default:  failedOther += 1; break;
	}
    }

    /**
     * Leaves out count, and labels differ from getter names: failedRejected prints as "Rejected
     * other" and failedTtl as "Failed TTL". The last line has no trailing newline.
     */
    public String toString(){
	String result = "";
	result += "Rejected leaving:\t" + failedPeerLeaving     + "\n";
	result += "Rejected fwd:\t" + failedFwdNotAllowed       + "\n";
	result += "Rejected join:\t" + failedPeerJoining        + "\n";
	result += "Send error:\t" + failedSendError             + "\n";
	result += "Timeout resp:\t" + failedTimeoutResp         + "\n";
	result += "Not found:\t" + failedNotFound               + "\n";
	result += "Failed TTL:\t" + failedTtl                   + "\n";
	result += "Rejected other:\t" + failedRejected          + "\n";
	result += "Rejected routing:\t" + failedRouting         + "\n";
	result += "Rejected super:\t" + failedSuper             + "\n";
	result += "Send to self:\t" + failedSendToSelf          + "\n";
	result += "Failed other:\t" + failedOther;
	return result;
    }

}
