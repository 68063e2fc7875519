package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.P2ppMsgValidator;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * Common TLV header of 6 bytes. The first 16 bits hold 4 reserved bits, an 8-bit Object-Type, 2
 * reserved bits and 2 AB bits. A 32-bit body length follows, which excludes the header.
 */
public class TlvObject {
    public static final byte MANDATORY = 0; // 00
    public static final byte IGNORE    = 1; // 01

    public static final byte headerLength = 6; // Length of AB+OT+L = 2 + 4 bytes

    protected byte AB         = 0;
    protected byte objectType;
    protected int  objectLength;

    /**
       NOTE that this method modifies the current read position in
       <code>encodedMsg</code>. This method cannot fail due to its own
       reasons.

       @param encodedMsg Message buffer.
       @throws P2ppParseException Thrown if the <code>encodedMsg</code>
       contains some bytes that cannot be parsed by a P2ppParser.
     **/
    public TlvObject(EncodedMsg encodedMsg) throws P2ppParseException {

        // Reads the header and advances the buffer past it. The body is left for subclasses.
        int row = encodedMsg.getNextShort();
        //--------------------------------------------------
        // Get the AB-bits 
        //--------------------------------------------------
        AB = BitOperations.getBitsInIntAsByte(row,14,2);
        if (!P2ppMsgValidator.validateAB(AB))
            throw new P2ppParseException("TlvObject.<init>( ): Invalid AB value: " + AB);

        //--------------------------------------------------
        // Get the Object-Type from the 8 bits starting at bit 4
        //--------------------------------------------------
        objectType = (byte)BitOperations.getBitsInIntAsInt(row,4,8);
        String objTypeStr = P2ppUtils.objTypeToString(objectType);
        // An empty name from objTypeToString is what marks the type as unknown.
        if (objTypeStr.length() == 0)
            throw new P2ppParseException("P2ppParser.parseObjectHeader( ): WARNING: Invalid Object-Type: " +
                                         objectType);
        //--------------------------------------------------
        // Get the Length-field 
        //--------------------------------------------------
        objectLength = encodedMsg.getNextInt();
    }

    public TlvObject(int AB,byte objectType,int objectLength) {
        this.AB          = (byte)AB;
        this.objectType  = objectType;
        this.objectLength= objectLength;
    }

    public TlvObject(TlvObject orig) {
        AB           = orig.AB;
        objectType   = orig.objectType;
        objectLength = orig.objectLength;
    }

    /**
     * The header plus the body. For example, an Uptime gives 6 + 4 = 10.
     */
    public int tlvSize() {
        return TlvObject.headerLength + objectLength();
    }

    public void AB(int AB) {
        this.AB = (byte)AB;
    }

    public void objectType(int ot) {
        objectType = (byte)ot;
    }

    public void objectLength(int ol) {
        objectLength = ol;
    }

    public int AB() {
        return AB;
    }

    public int objectType() {
        return objectType;
    }

    public int objectLength() {
        return objectLength;
    }

    /**
       This method returns a byte-array containing
       - AB bits
       - Object-type
       - Object length (assuming this object does NOT have other objects embedded to it)

       Usually this method is used in getBytes( ) of subclasses.
       It's the subclasses responsibility to include other extensions to this.
     **/
    public byte[] getBytes() {
        short row = 0;
        // Only 0 and 1 can be serialized. Other AB values are rejected here even if they were
        // stored through the setter.
        if (AB != MANDATORY && AB != IGNORE)
            throw new RuntimeException("TlvObject.getBytes( ): AB field contains an invalid value!");
        EncodedSequence es = new EncodedSequence(headerLength);
        //-- reserved bits (4) -----------
        row = BitOperations.setBitsInShort(row,0,4,0);
        //-- OT field (8) ---------
        row = BitOperations.setBitsInShort(row,4,8,objectType);
        //-- reserved (2) ---------
        row = BitOperations.setBitsInShort(row,12,2,0);
        //-- AB bits (2) ---------
        row = BitOperations.setBitsInShort(row,14,2,AB);
        es.addShort(row);
        //-- L field -------------------
        es.addInt(objectLength);
        return es.getBytes();
    }

    public String toString() {
        String contents = new String();
        contents = "  AB: "          + AB          + "\n";
        contents += "  Object-Type: " + objectType + " (" + P2ppUtils.objTypeToString(objectType) + ")\n";
        contents += "  Length: "      + objectLength + "\n";
        return contents;
    }
}
