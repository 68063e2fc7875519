package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.ProtocolConstants;

/**
 * The Request-Options object is represented with this class.
 * 
 *
 */
public class RequestOptions extends TlvObject implements ProtocolConstants {
    
    // Variables
    boolean iBit = false;
    boolean pBit = false;
    boolean rBit = false;
    boolean nBit = false;
    boolean eBit = false;
    boolean aBit = false;
    boolean sBit = false;
    
    // Constants
    private static final int VALUE_LENGTH = 4;
    
    
    /**
     * Constructor to create instance of this object from a received P2PP message
     * 
     */
    private RequestOptions() {
        // Private, so instances only come from the other two constructors or from code inside this
        // class.
        super(0, (byte) 0x00, 0);
    }
    
    /**
     * Copy constructor
     * 
     */
    public RequestOptions(RequestOptions requestOptions) {
        super(requestOptions);
        this.iBit = requestOptions.iBit;
        this.pBit = requestOptions.pBit;
        this.rBit = requestOptions.rBit;
        this.nBit = requestOptions.nBit;
        this.eBit = requestOptions.eBit;
        this.aBit = requestOptions.aBit;
        this.sBit = requestOptions.sBit;
    } 
    
    /**
     * Constructor to create a new instance of this object from local values
     * 
     * @param ab               The A- and B-bits of the Request-Options object
     * @param iBit     The I-bit
     * @param pBit     The P-bit
     * @param rBit     The R-bit
     * @param nBit     The N-bit
     * @param eBit     The E-bit
     * @param aBit     The A-bit
     * @param sBit     The S-bit
     */
    public RequestOptions(int ab, boolean iBit, boolean pBit, boolean rBit, boolean nBit, boolean eBit, boolean aBit, boolean sBit) {
        // The value field is always 4 bytes.
        super(ab, (byte) 0x07, VALUE_LENGTH);
        this.iBit = iBit;
        this.pBit = pBit;
        this.rBit = rBit;
        this.nBit = nBit;
        this.eBit = eBit;
        this.aBit = aBit;
        this.sBit = sBit;        
    }   

    /**
     * To get the object as a bytestream as it should be encoded in the TLV
     * 
     * @return Object as a bytestream
     */
    public byte[] getBytes() {
        byte[] toReturn = new byte[this.tlvSize()];
        
        byte[] tmpValue = super.getBytes();
        int pos = 0;
        System.arraycopy(tmpValue, 0, toReturn, 0, 6);
        pos += 6;
        
        int value = 0;
        
        int iBitPos = 31;
        int pBitPos = 30;
        int rBitPos = 29;
        int nBitPos = 28;
        int eBitPos = 27;
        int aBitPos = 26;
        int sBitPos = 25;
        
        // Each flag sets a distinct bit, so the order of these calls does not change the result.
        value = BitOperations.setBitInInt(value, sBitPos, sBit);
        value = BitOperations.setBitInInt(value, aBitPos, aBit);
        value = BitOperations.setBitInInt(value, eBitPos, eBit);
        value = BitOperations.setBitInInt(value, nBitPos, nBit);
        value = BitOperations.setBitInInt(value, rBitPos, rBit);
        value = BitOperations.setBitInInt(value, pBitPos, pBit);
        value = BitOperations.setBitInInt(value, iBitPos, iBit);
         
        System.arraycopy(BitOperations.splitIntToBytes(value), 0, toReturn, pos, 4);
        pos += 4;        
        
        return toReturn;
    }    

    /**
     * The object is printed on a human readable form to the console
     */
    public String toString() {
       String toString = new String("");
       toString += "<Request-Options>\n"
                 + super.toString()
                 + "  I-bit: " + iBit + "\n"
                 + "  P-bit: " + pBit + "\n"
                 + "  R-bit: " + rBit + "\n"
                 + "  N-bit: " + nBit + "\n"
                 + "  E-bit: " + eBit + "\n"
                 + "  A-bit: " + aBit + "\n"
                 + "  S-bit: " + sBit + "\n" 
                 + "</Request-Options>\n";

       return toString;
    }        
}
