/*
 * Uptime TLV with a fixed 4-byte body holding one int, which toString reports as seconds; getBytes
 * writes the header and then that int split by BitOperations.splitIntToBytes.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;

public class Uptime extends TlvObject {
    private int uptime;

    /**
     * Builds a header with object type 0 and length 0; being protected, it can be called only from
     * subclasses and this package.
     */
    protected Uptime() {
        super(0,(byte)0,0);
    }

    public Uptime(int AB,int uptime) {
        // Length 4 matches the single int written by getBytes, giving a tlvSize of 10.
        super(AB,P2ppConstants.UPTIME,4);
        this.uptime = uptime;
    }

    public Uptime(Uptime another) {
        super(another);
        uptime = another.uptime;
    }

    public byte[] getBytes() {
        byte[] b = new byte[tlvSize()];
        byte[] superBytes = super.getBytes();
        int    index      = 0;
        //-----------------------------------------------------------------------
        // Super
        //-----------------------------------------------------------------------
        System.arraycopy(superBytes,0,b,0,headerLength);
        index += headerLength;
        //-----------------------------------------------------------------------
        // Uptime
        //-----------------------------------------------------------------------
        byte[] timeBytes = BitOperations.splitIntToBytes(uptime);
        System.arraycopy(timeBytes,0,b,index,4);
        index += 4;
        return b;
    }

    public int getUptime() {
        return uptime;
    }

    public String toString() {
        String contents = new String("<Uptime>\n");
        contents += super.toString();
        contents += "  Uptime in seconds: " + uptime + "\n";
        contents += "</Uptime>\n";
        return contents;
    }
}
