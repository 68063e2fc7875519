/*
 * Wraps an ICE candidate type as an int code and translates it to and from the SDP tokens "host",
 * "srflx", "prflx" and "relay". Text that matches none of these yields -1, which toString prints
 * as "unknown" and toIceCandidate keeps as -1. The codes 0 to 3 are the same numbers as the
 * IceCandidate address types, so toIceCandidate returns them unchanged.
 */
package com.ericsson.jiam.sdp;

public class ICECandidateType {
    public static final int HOST = 0;
    public static final int SRFLX = 1;
    public static final int PRFLX = 2;
    public static final int RELAY = 3;

    public static final int UNKNOWN = -1;

    private static final String HOST_STR = "host";
    private static final String SRFLX_STR = "srflx";
    private static final String PRFLX_STR = "prflx";
    private static final String RELAY_STR = "relay";
    private static final String UNKNOWN_STR = "unknown";

    /**
     * Holds 0 to 3, or -1, when built from text; the int constructor accepts any value without a
     * check, and values outside 0 to 3 print as "unknown".
     */
    private int type;

    public ICECandidateType(String str) {
        type = strToCandType(str);
    }

    public ICECandidateType(ICECandidateType another) {
        type = another.type;
    }

    public ICECandidateType(int type) {
        this.type = type;
    }

    private static String candTypeToStr(int type) {
        String result;

        switch (type) {
            case HOST:
                result = HOST_STR;
                break;
            case SRFLX:
                result = SRFLX_STR;
                break;
            case PRFLX:
                result = PRFLX_STR;
                break;
            case RELAY:
                result = RELAY_STR;
                break;
            default:
                result = UNKNOWN_STR;
                break;
        }

        return result;
    }

    /**
     * Matching ignores case, so "HOST" gives 0; a null str throws NullPointerException.
     */
    public static int strToCandType(String str) {
        if (str.equalsIgnoreCase(HOST_STR)) {
            return HOST;
        } else if (str.equalsIgnoreCase(SRFLX_STR)) {
            return SRFLX;
        } else if (str.equalsIgnoreCase(PRFLX_STR)) {
            return PRFLX;
        } else if (str.equalsIgnoreCase(RELAY_STR)) {
            return RELAY;
        } else {
            return -1;
        }
    }

    public String toString() {
        return candTypeToStr(type);
    }

    public int getType() {
        return type;
    }

    /**
     * Maps the type to an IceCandidate address type
     * (0 host, 1 server reflexive, 2 peer reflexive, 3 relayed), or -1.
     */
    public int toIceCandidate() {
        int result;

        switch( type ) {
            case ICECandidateType.UNKNOWN:
                result = -1;
                break;
            case ICECandidateType.HOST:
                result = 0;
                break;
            case ICECandidateType.SRFLX:
                result = 1;
                break;
            case ICECandidateType.PRFLX:
                result = 2;
                break;
            case ICECandidateType.RELAY:
                result = 3;
                break;
            default:
                result = -1;
                break;
        }

        return result;
    }

}
