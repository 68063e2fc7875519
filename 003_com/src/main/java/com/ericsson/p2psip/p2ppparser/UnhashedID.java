/*
 * Unhashed-ID TLV whose body is just the raw ID bytes, so objectLength equals the ID length. The
 * public constructors copy the bytes into a private array, and getBytes writes the header followed
 * by those bytes.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;

public class UnhashedID extends TlvObject {
    private byte[] value;

    /**
       Cannot be used from outside.
     **/
    private UnhashedID() {
        super(0,(byte)0,0);
    }

    /**
       @param length Length of the ID in bytes.
       @param b Value of the ID given in a byte array of minimum
       length of <code>length</code>.
     **/
    public UnhashedID(int AB,int length,byte[] b) {
        // Copies the first length bytes of b, so b must hold at least that many.
        super(AB,P2ppConstants.UNHASHED_ID,length);
        value = new byte[length];
        System.arraycopy(b,0,value,0,length);
    }

    public UnhashedID(UnhashedID orig) {
        super(orig.AB(),P2ppConstants.UNHASHED_ID,orig.objectLength);
        value = new byte[orig.value.length];
        System.arraycopy(orig.value,0,value,0,orig.value.length);
    }

    public byte[] getValue() {
        return value;
    }

    public byte[] getBytes() {
        byte[] b = new byte[tlvSize()];
        byte[] superBytes = super.getBytes();
        int    index = 0;
        //-----------------------------------------------------------------------
        // Super
        //-----------------------------------------------------------------------
        System.arraycopy(superBytes,0,b,0,headerLength);
        index += headerLength;
        //-----------------------------------------------------------------------
        // ID
        //-----------------------------------------------------------------------
        System.arraycopy(value,0,b,index,objectLength);
        index += objectLength;
        return b;
    }

    public String toString() {
        String contents = new String("<Unhashed-ID>\n");
        contents += super.toString();
        contents += "  Unhashed-ID: ";
        for (int i=0; i<objectLength(); i++) {
            // Bytes are appended as signed decimal numbers, so 0xff shows as -1.
            contents += value[i];
            if (i < objectLength-1)
                contents += " ";
        }
        // The same bytes are also decoded as text using the platform default charset.
        contents += " (" + new String(value) + ")";
        contents += "\n";
        contents += "</Unhashed-ID>\n";
        return contents;
    }
}
