package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.P2ppMsgValidator;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * This class represents the P2PP base TLV object. Other P2PP TLVs are derived from this class.
 * 
 */
public class TlvObject {

    /**
     * A 2-byte field holding AB and object-type, followed by the 4-byte object length.
     */
    public static final byte HEADER_SIZE = 6;
    public static final byte AB_A = 0, AB_B = 1;

    protected byte ab = 0, objectType;
    protected int objectLength; // the length of the object (excluding the 6-byte header)
    // N.B. objectLength is a four-byte field

    /**
     * Constructor that parses the TLV header from an encoded message.
     * @param p_message the encoded message where the parsing is started.
     */
    public TlvObject(EncodedMsg p_message) throws P2ppParseException {
        // Bits 14-15 of the first short carry AB and bits 4-11 carry the object type; the next 4
        // bytes are the length.
        short shortField = p_message.getNextShort();
        ab = BitOperations.getBitsInIntAsByte(shortField, 14, 2);
        if (!P2ppMsgValidator.validateAB(ab)) {
            throw new P2ppParseException("TlvObject.<init>( ): Invalid AB value: " + ab);
        }
        objectType = (byte) BitOperations.getBitsInIntAsInt(shortField, 4, 8);

        // An object type with no name mapping is treated as unknown and rejected.
        if (P2ppUtils.objTypeToString(objectType).length() == 0) {
            // No mapping
            throw new P2ppParseException("P2ppParser.parseObjectHeader( ): WARNING: Invalid Object-Type: " + objectType);
        }
        objectLength = p_message.getNextInt();
    }
    
    /**
     * Constructor
     * @param p_ab
     * @param p_objType
     * @param p_length
     */
    public TlvObject(int p_ab, byte p_objType, int p_length) {
        ab = (byte) p_ab;
        objectType = p_objType;
        objectLength = p_length;
    }
    
    /**
     * Copy constructor
     * @param p_arg
     */
    public TlvObject(TlvObject p_arg) {
        ab = p_arg.ab;
        objectType = p_arg.objectType;
        objectLength = p_arg.objectLength;
    }
    
    /**
     * Returns the size of the object including the header
     * @return the size of the header plus the object-length.
     */
    public int tlvSize() {
        // For example, a 4-byte payload gives 6 + 4 = 10 bytes on the wire.
        return HEADER_SIZE + objectLength();
    }

    
    
    /**
     * Setter method for the ab field.
     * @param p_ab the AB field.
     */
    public void AB(int p_ab) {
        ab  = (byte) p_ab;
    }
    
    /**
     * Setter method for the objectType field.
     * @param p_objectType the objectType field.
     */
    public void objectType(int p_objectType) {
        objectType =(byte)  p_objectType;
    }
    
    /**
     * Setter method for the objectLength field.
     * @param p_objectLength the length of the object (32-bits).
     */
    public void objectLength(int p_objectLength) {
        objectLength = p_objectLength;
    }
    

    
    /**
     * Getter method for the ab field.
     * @return the AB value of the object.
     */
    public int AB() {
        return (int) ab;
    }

    /**
     * Getter method for the objectType field.
     * @return the object-type.
     */
    public int objectType() {
        return objectType;
    }
    
    /**
     * Getter method for the objectLength field.
     * @return the object-length.
     */
    public int objectLength() {
        return objectLength;
    }

    /**
     * Returns the byte array that represents the object header.
     * @return a byte array containing the 6-byte header of the object.
     */
    public byte[] getBytes() 
    {
        int intField = 0;
        
        // Invalid AB field:
        if (ab != AB_A && ab != AB_B) {             
            // Only AB_A (0) and AB_B (1) fit the 2-bit field as used here; any other value stops
            // encoding.
            throw new RuntimeException("TlvObject.getBytes( ): AB field contains an invalid value!");
        }
        EncodedSequence e_seq = new EncodedSequence( HEADER_SIZE );
        
        intField = 0;
        // Field layout by bit offset: 0-3 zero, 4-11 object type, 12-13 zero, 14-15 AB.
        intField = (int) BitOperations.setBitsInShort((short) intField, (short) 0, (short) 4, 0);
        intField = (int) BitOperations.setBitsInShort((short) intField, (short) 4, (short) 8, (int) this.objectType);
        intField = (int) BitOperations.setBitsInShort((short) intField, (short) 12, (short) 2, (int) 0);
        intField = (int) BitOperations.setBitsInShort((short) intField, (short)14, (short)2, (int) ab);
        
        e_seq.addShort((short) intField);
        // The body is not written here; subclasses copy these 6 bytes first and then append their
        // payload.
        e_seq.addInt(this.objectLength);

        return e_seq.getBytes();
    }

    /**
     * Method that returns printable information about the object.
     * @return a String containing information from the object.
     */
    @Override
    public String toString() {
        String retval = new String();
        retval = retval + "  AB: " + ab + "\n";
        retval = retval + "  Object-Type: " + objectType +" (" + P2ppUtils.objTypeToString(objectType) + ")\n";
        retval = retval + "  Length: " + objectLength + "\n";
        return (retval);
    }
}
