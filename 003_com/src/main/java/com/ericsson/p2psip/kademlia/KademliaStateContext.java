package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.util.Peer;

/**
 * When running the kademlia statemachine information about the current state
 * needs to be sendt with the message. The context class keeps track of the
 * state information.
 */
public class KademliaStateContext {
    /**
     * Constant used in setting and reading the MessageDirection.
     *
     */
    public static final int CLIENT = 0;
    /**
     * Constant used in setting and reading the MessageDirection.
     */
    public static final int SERVER = 1;

    /**
     * Kademlia data object is required to support many methods.
     */
    private KademliaData data;

    /**
     * Used when sending out requests. Indicates where the message is to be sent.
     */
    private Peer destination;

    /**
     * Determines if the message is to be handle as a client or as a server
     * message. Relevant values are SERVER or CLIENT.
     */
    private int messageDirection;

    /**
     * Used when replying to request. Needed in order to set transactionID.
     */
    private String transactionKey;

    /**
     * Creates a standard context object. Valuse that needs to be set are
     * destination at the client side and transactionKey at the server side.
     *
     * @param data
     */
    public KademliaStateContext(KademliaData data) {
        this.data = data;
        destination = null;
        // -1 matches neither CLIENT nor SERVER, so an unset direction is handled as a response.
        messageDirection = -1;
        // Remains empty unless setTransactionKey is called, as on the server side.
        transactionKey = new String("");
    }

    public KademliaData getKademliaData() {
        return data;
    }

    public Peer getDestination() {
        return destination;
    }

    public void setDestination(Peer destination) {
        this.destination = destination;
    }

    public int getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(int messageDirection) {
        this.messageDirection = messageDirection;
    }

    public String getTransactionKey() {
        return transactionKey;
    }

    public void setTransactionKey(String key) {
        transactionKey = key;
    }
}
