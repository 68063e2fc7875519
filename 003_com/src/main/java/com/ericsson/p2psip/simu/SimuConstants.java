package com.ericsson.p2psip.simu;

public abstract class SimuConstants {
    /***********************************************************************************************************
     * simulation constants
    ***********************************************************************************************************/

    /**
     * whether connection layer should be used
     */
    public static final boolean USE_CONNECTION_LAYER = false;

    /**
     * default delay of delivery of a message
     */
    public static final int MESSAGE_DELAY = 125;
}
