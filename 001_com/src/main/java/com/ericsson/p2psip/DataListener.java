/*
 * Callback that delivers received bytes with an id, a status and the number of valid bytes.
 */
package com.ericsson.p2psip;

public interface DataListener
{
    public static final int TYPE_NONE = 0;
    public static final int TYPE_DATA = 1;

    public void onData (String id, int status, byte[] data, int length);
}
