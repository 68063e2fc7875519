/*
 * Receives tunnel outcomes; result codes are the SUCCESS and FAILURE constants.
 */
package com.ericsson.p2psip;

public interface ITunnelResultReceiver {
    
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    
   void receiveTunnelResult( String appName, int result, byte[] key, int fLn );

}
