package com.ericsson.p2psip.stats;

/**
 * Abstract, so it serves only as a holder of static switches.
 */
abstract public class Config {

    /** 
     * Enable or disable compact representation of P2PP headers.
     */
    public static final boolean ENABLED = false;

    /** 
     * Maximum "compact size" for a header field.
     */
    public static final int MAX_SIZE = 125;
    
}
