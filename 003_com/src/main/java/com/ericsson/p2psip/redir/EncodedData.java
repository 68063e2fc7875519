package com.ericsson.p2psip.redir;

/**
 * Container of a byte array and an integer that is the position where to start decoding.
 * <p>
 * For parsing REDIR messages.
 */

public class EncodedData {
    /**
     * Holds the array and a cursor; parsers read from pos and advance it with setPos.
     */
    private byte[] data;
    private int pos;
    
    public EncodedData(byte[] data, int pos) {
        this.data = data;
        this.pos = pos;
    }
    
    /**
     * Starts decoding at the first byte.
     */
    public EncodedData(byte[] data) {
        this.data = data;
        this.pos = 0;
    }

    public byte[] getData() {
        return data;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int value) {
        pos = value;
    }
    
    public void setData(byte[] data) {
        this.data = data;
    }
}
