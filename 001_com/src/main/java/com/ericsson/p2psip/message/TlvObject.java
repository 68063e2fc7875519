package com.ericsson.p2psip.message;

import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.MessageValidator;
import com.ericsson.p2psip.util.P2ppUtils;

/** This class is the superclass of all P2PP TLV objects. */
public class TlvObject {
	
	public static final byte AB_REQUEST = 0;
	
	public static final byte AB_RESPONSE = 1;
	
	/** Possible values for ab is AB_REQUEST or AB_RESPONSE. */
	protected byte ab;
    /** The name of an objectType is given by P2ppUtils.getAttributeName( ). */
	protected byte objectType;
    /** the length is the number of bytes in the message _following_ the TLV header */
	protected int length;
  
    /** The length of a TLV header in bytes. */
	public static final byte HEADER_LENGTH = 6;
	
	public TlvObject(int ab, byte objectType, int length)
	{
		this.ab = (byte)ab;
		this.objectType = objectType;
		this.length = length;
	}
	
	/** This constructor copies another tlv object. */
	public TlvObject(TlvObject tlv) {
		this.ab = tlv.ab;
		this.objectType = tlv.objectType;
		this.length = tlv.length;
	}
	
	/** Constructor that parses a TLV header from a byte array. */
	public TlvObject(ByteReader reader) throws P2ppException {		
		short x = reader.readShort();
		
		// The bit layout must match the one used by getBytes( ), or parsed objects will not
		// round-trip.
		this.ab = BitUtils.getBitFieldByte(x, 14, 2);
		if (!MessageValidator.isValidAb(this.ab)) {
        	throw new P2ppException("TlvObject.<init>( ): Invalid AB value: " + ab);
        }
	    
		this.objectType = (byte)BitUtils.getBitFieldInt(x, 4, 8);
		// An empty name from getAttributeName( ) is taken to mean the object type is unknown.
		if (P2ppUtils.objTypeToString(this.objectType).length() == 0) {
            throw new P2ppException("P2ppParser.parseObjectHeader( ): WARNING: Invalid Object-Type: " +
            		this.objectType);
        }
			
		this.length = reader.readInt32();
	}
	
	/** returns the size in bytes of the entire TLV object according to the TLV header */
	public int getTotalLength() {
		// For example, a 4-byte payload gives a total of 6 + 4 = 10 bytes.
		return HEADER_LENGTH + getLength();
	}
	
	/** sets the AB field of this object */
	public void setAb( int ab )
	{
		this.ab = (byte)ab;
	}
	
	/** sets the Object-Type field of this object */
	public void setObjectType( int objectType )
	{
		this.objectType = (byte)objectType;
	}
	
	/** sets the length of the data _following_ the header, in this TLV object */
	public void setLength( int length )
	{
		this.length = length;
	}
	
	/** returns the AB field of this object */
	public int getAb()
	{
		return this.ab;
	}
	
	public int getObjectType()
	{
		return this.objectType;
	}
	
	public int getLength()
	{
		return this.length;
	}
	
	/**
	 * Returns the header of this object as a byte vector.
	 * Subclasses override this method and provide their own data. However, they must also
	 * call super.getBytes( ) and include that data in the returned array!
	 * 
	 * @return The header of this object as a byte vector.
	 */
	public byte[] getBytes()
	{
		int i = 0;
		
		// Only the two defined AB values can be written, because the 2-bit field would also hold
		// other values.
		if( this.ab != AB_REQUEST && this.ab != AB_RESPONSE )
		{
			throw new RuntimeException("TlvObject.getBytes( ): AB field contains an invalid value!");
		}

		EncodedSequence data = new EncodedSequence( TlvObject.HEADER_LENGTH );
		
		short x = (short) i;
		// Bits 0 to 3 and 12 to 13 are written as zero.
		x = BitUtils.setBitFieldShort(x, 0, 4, 0);
		x = BitUtils.setBitFieldShort(x, 4, 8, this.objectType);
		x = BitUtils.setBitFieldShort(x, 12, 2, 0);
		x = BitUtils.setBitFieldShort(x, 14, 2, this.ab);

		data.writeShort(x);
		data.writeInt(length);
		
		return data.getData();
	}
	
    /** Returns a String representation of this object. */
    @Override
    public String toString() 
    {        
        String result;
        result = new String();
        result = result +"  AB: " + this.ab + "\n";
        result = result +"  Object-Type: " + this.objectType + " (" +
            P2ppUtils.objTypeToString(this.objectType) + ")\n";
        result = result +"  Length: " + this.length + "\n";
        return result;
    }
}
