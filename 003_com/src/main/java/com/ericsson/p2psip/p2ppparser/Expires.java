package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitOperations;

public class Expires extends TlvObject {

    /*--- Object variables ---*/
    private int expiryTime;

    /*--- Constructors ---*/
    /**
     * Empty default constructor not allowed.
     */
    protected Expires() {
        // Type 0 and length 0 only make a placeholder; this constructor is not usable for
        // encoding.
        super(0, (byte) 0, 0);
    }

    /**
     * Constructor that takes the object's own parameters as arguments.
     * 
     * @param AB 4byte int AB.
     * @param expiryTime The time, in seconds, for the value(s) to be valid for.
     */
    public Expires(int AB, int expiryTime) {
        // The value is always exactly 4 bytes, the expiry time as an int.
        super(AB, P2ppConstants.EXPIRES, 4);
        this.expiryTime = expiryTime;
    }

    /**
     * Constructor that extracts the object's parameters from an encoded message (i.e. deserializing the byte[]
     * representation of the object).
     * 
     * @param encodedMsg The encoded message containing the bytes to "parse", positioned at this object's value.
     * @param AB 4byte int AB that was parsed in parser.
     */
    public Expires(EncodedMsg encodedMsg, int AB) {
        super(AB, P2ppConstants.EXPIRES, 4);
        // Reads exactly 4 bytes; the caller has already consumed the 6-byte header.
        this.expiryTime = encodedMsg.getNextInt();
    }

    /** Copy constructor */
    public Expires(Expires another) {
        super(another);
        this.expiryTime = another.expiryTime;

    }

    /**
     * @see com.ericsson.p2psip.p2ppparser.TlvObject#getBytes()
     */
    public byte[] getBytes() {
        byte[] b = new byte[tlvSize()]; // create byte[] to store all the bytes in

        byte[] temp;

        // ==== Get the TypeLengthValue
        temp = super.getBytes();
        System.arraycopy(temp, 0, b, 0, 6);
        int index = 6;

        // ==== Get the expiryTime value
        temp = BitOperations.splitIntToBytes(expiryTime);
        System.arraycopy(temp, 0, b, index, 4);
        index += 4;

        return b;
    }

    /**
     * @return Expiry time, in seconds.
     */
    public int getExpiryTime() {
        return expiryTime;
    }

    public String toString() {
        String contents = new String("<Expires>\n");
        contents = contents + super.toString();

        contents = contents + "  Expire time in seconds: " + expiryTime + "\n";

        contents = contents + "</Expires>\n";
        return contents;
    }

}
