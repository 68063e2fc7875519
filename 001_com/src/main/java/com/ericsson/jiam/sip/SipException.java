/*
 * Checked exception for SIP stack failures that can carry a retry flag and a DHTEvent response.
 * The flag stays false and the response stays null unless a constructor taking them supplies a
 * value.
 */
package com.ericsson.jiam.sip;

import com.ericsson.p2psip.util.DHTEvent;

public class SipException extends Exception {
    private DHTEvent response = null;
    private boolean retryable = false;


    public SipException(String message) {
        super(message);
    }

    public SipException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }


    public SipException(String message, boolean retryable, DHTEvent response) {
        super(message);
        this.retryable = retryable;
        this.response = response;
    }

    /**
     * @return response
     */
    public DHTEvent getResponse() {
        return response;
    }

    /**
     * @return retryable
     */
    public boolean isRetryable() {
        return retryable;
    }

}
