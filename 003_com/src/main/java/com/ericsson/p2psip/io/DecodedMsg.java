package com.ericsson.p2psip.io;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * A class to hold decoded data.
 * Consists mainly of P2ppMessage object and the source address
 * information.
 */
public class DecodedMsg {
  

    /** a P2ppMessage object holding the data. **/
    P2ppMessage msg;

    /** the source address of the message **/
    String sourceAddress;

    /** the source port of the message. **/
    int sourcePort;


    /**
     * Constructor.
     * @param msg the P2ppMessage object holding the data.
     * @param addr the source address of the message
     * @param port the source port of the message.
     */
    public DecodedMsg(P2ppMessage msg, String addr, int port) {
        this.msg = msg;
        sourceAddress = addr;
        sourcePort = port;
    }

    /**
     * Gets the data.
     * @return a P2ppMessage object holding the data
     */
    public P2ppMessage getMessage() {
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
