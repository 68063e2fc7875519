package com.ericsson.p2psip;

/**
 * This interface specifies the API for returning a ping result from the DHT algorithm.
 */
public interface IPingResultReceiver {

    /**
     * Result codes passed as resultCode to receivePingResult.
     */
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;

    public void receivePingResult( final String appName, final int resultCode );

}
