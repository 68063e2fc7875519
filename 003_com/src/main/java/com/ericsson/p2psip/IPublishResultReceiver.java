/*
 * Receives publish outcomes; status is compared against the SUCCESS and FAILED constants.
 */
package com.ericsson.p2psip;

public interface IPublishResultReceiver {
    
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    
    void receivePublishResult(final String key, final int status, final int destinationId);
    
}
