package com.ericsson.p2psip.io;

/**
 * A data object for incoming P2P-SIP Protocol encoded messages.
 * Consists mainly of a byte array and the source address
 * information.
 */
public class EncodedMsg {

    /**
     * A byte array holding the encoded P2P-SIP Protocol data.
     */
    private byte[] msg;

    /**
     * Source address of the message.
     */
    String sourceAddress;

    /**
     * Source port of the message.
     */
    int sourcePort;


    /**
     * Constructor.
     * @param msg A byte array holding the encoded P2P-SIP Protocol data.
     * @param addr The source address of the message
     * @param port The source port of the message.
     */
    public EncodedMsg(byte[] msg, String addr, int port) {
        this.msg = msg;
        this.sourceAddress = addr;
        this.sourcePort = port;
    }

    /**
     * Gets the data.
     * @return A byte array holding the encoded P2P-SIP Protocol data.
     */
    public byte[] getData() {
        // The array is returned as stored, so changes made by the caller affect this message.
        return msg;
    }

    /**
     * Gets the source address of the message
     * @return the source address
     */
    public String getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Gets the source port of the message
     * @return the source port
     */
    public int getSourcePort() {
        return sourcePort;
    }

}
