/*
 * Receives remove outcomes, reporting status through the SUCCESS and FAILED constants.
 */
package com.ericsson.p2psip;

public interface IRemoveResultReceiver {

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

void receiveRemoveResult(final String key, final int status, final int destinationId);

}
