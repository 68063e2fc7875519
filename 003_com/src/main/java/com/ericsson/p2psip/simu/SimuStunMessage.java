package com.ericsson.p2psip.simu;

public class SimuStunMessage {

    /** the length of a keep-alive message */
    public static final int KEEPALIVE_MESSAGE_LENGTH = 28;

    public SimuStunMessage() {
    }

    /**
     * returns the length of the message
     * 
     * @return the length of the message
     */
    public int getLength() {
        // Every simulated STUN message is treated as a keep-alive of fixed size.
        return KEEPALIVE_MESSAGE_LENGTH;
    }

}
