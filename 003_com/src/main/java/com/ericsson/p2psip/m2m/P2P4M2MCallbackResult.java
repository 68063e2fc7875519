package com.ericsson.p2psip.m2m;

/**
 * Results from the upcalls.
 */
public class P2P4M2MCallbackResult {
    /**
     * Success value.
     */
    public static final int SUCCESS = 0;

    /**
     * Failed value.
     */
    public static final int FAILED = 1;

    /**
     * The error code.
     */
    int code;

    /**
     * Basic class constructor with code - success or failed.
     * 
     * @param code
     *            - the code to set
     */
    public P2P4M2MCallbackResult(int code) {
        // Codes other than SUCCESS and FAILED are accepted and print as "unknown".
        this.code = code;
    }

    @Override
    public String toString() {
        String result = "";
        // 0 and 1 match the status values that lookupReady checks.
        switch (code) {
            case SUCCESS:
                result = "success";
                break;
            case FAILED:
                result = "failed";
                break;
            default:
                result = "unknown";
                break;
        }
        return result;
    }
}
