/*
 * Holds the Call-ID string that SipSession reads back through getCallId to tie a request to its
 * session; writeValue emits it unchanged.
 */
package com.ericsson.jiam.header;

public class CallIdHeader extends SipHeader {
    private String callId;

    public CallIdHeader() {
    }

    public CallIdHeader(String callId) {
        this.callId = callId;
    }

    /**
     * A null callId makes this header equal to nothing, even a copy of itself.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CallIdHeader
                && callId != null
                && callId.equals(((CallIdHeader) obj).callId))
            return true;
        else
            return false;
    }

    public String getName() {
        return "Call-ID";
    }

    public void writeValue(StringBuffer buffer) {
        buffer.append(callId);
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public Object clone() {
        return new CallIdHeader(callId);
    }
}
