package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;

/**
 * The RLookup object is represented with this class
 * 
 *
 */
public class RLookup extends TlvObject implements Encodable {
    
    // Variables
    private int kind;

    /**
     * Constructor to create instance of this object from a received P2PP message
     * 
     */
    protected RLookup() {
        // Type and length are zero here; the parser fills the fields in afterwards.
        super(0, (byte) 0x00, 0);
    }

    /**
     * Copy constructor
     * 
     */
    public RLookup(RLookup rlookup) {
        super(rlookup);
        this.kind = rlookup.kind;
    }       
    
    /**
     * Constructor to create a new instance of this object from local values
     * 
     * @param ab               The A- and B-bits of the RLookup object
     * @param kind             The Kind-ID bitmap
     */
    public RLookup(int ab, int kind) {
        // The value is always 4 bytes, holding the 32-bit Kind-ID bitmap.
        super(ab, (byte) 0x58, 4);
        this.kind = kind;
    }    

//*********************************************************************
// Public methods
//*********************************************************************
    
    
    /**
     * To get the object as a bytestream as it should be encoded in the TLV
     * 
     * @return Object as a bytestream
     */
    public byte[] getBytes() {
        int tlvSize = this.tlvSize();
        
        byte[] toReturn = new byte[tlvSize];
        
        byte[] tmpValue = super.getBytes();
        int pos = 0;
        System.arraycopy(tmpValue, 0, toReturn, 0, 6);
        pos += 6;
 
        // Written as four bytes directly after the 6-byte header; the order is whatever
        // splitIntToBytes produces.
        System.arraycopy(BitOperations.splitIntToBytes(this.kind), 0, toReturn, pos, 4);
        pos += 4;                 
        
        return toReturn;
    }   
 
    /**
     * Retrieves the Kind-ID bitmap as an integer.
     */    
    public int getKind() {
        return this.kind;
    }    
    
    /**
     * The object is printed on a human readable form to the console
     */
    public String toString() {
       String toString = new String("");
       toString += "<RLookup>\n";
       
       toString += super.toString();
       toString += "  Kind-ID: " + kind + "\n";
       
       toString += "</RLookup>\n";
       
       return toString;
    }    
}
