package com.ericsson.p2psip.statemachine;

/**
 * P2ppThStateConstants is an interface that contains the constants that are returned by the methods
 * in P2ppTh states and P2ppTh state machine entities.
 *
 */

public interface StateConstants {

    /**
     * The value CONTINUE is used for informing the transport layer about an ongoing transaction.
     */

    public static final int CONTINUE = 1;


    /**
     * The value STOP is used for informing the transport layer about an completed transaction.
     */

    public static final int STOP = 2;
	

}
