/*
 * Models a fixed-size ack-data TLV whose payload is one request-or-response byte followed by three
 * zero bytes. Every instance therefore reports a length of 4 and serializes to HEADER_LENGTH + 4 =
 * 10 bytes. getBytes( ) takes the 6-byte header from TlvObject and appends the payload, while
 * getTypeName( ) and toString( ) render the stored byte as text.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;

/** This class represents an ack-data TLV object. */
public class AckData extends TlvObject {
	/**
	 * Written as the first payload byte; REQUEST and RESPONSE are the named values, and any other
	 * value is kept as given and shown as unknown.
	 */
	private byte requestOrResponse;
	
	public static final byte REQUEST = 0;
	
	public static final byte RESPONSE = 1;
	
	/** This constructor copies an ack-data TLV object. */
	public AckData(AckData data) {
		super(data);
		this.requestOrResponse = data.requestOrResponse;
	}
	
	public AckData(int ab, byte requestOrResponse) {
		super(ab, P2ppConstants.ACK_DATA, 4);
		this.requestOrResponse = requestOrResponse;
	}
	
        @Override
        public byte[] getBytes( )
        {
        int currentOffset;
        byte [] data = new byte[ this.getTotalLength( ) ];
        byte [] header = super.getBytes( );
        
        currentOffset = 0;
        System.arraycopy( header, 0, data, currentOffset, TlvObject.HEADER_LENGTH );
        currentOffset += TlvObject.HEADER_LENGTH;
        // Offsets 7 to 9 are set to zero as padding, so the payload fills the declared length of
        // 4.
        data[ currentOffset ] = this.requestOrResponse;
        currentOffset++;        
        data[ currentOffset ] = 0;
        currentOffset++;        
        data[ currentOffset ] = 0;
        currentOffset++;        
        data[ currentOffset ] = 0;
        currentOffset++;        

        return data;
        }
	
	/** Returns the requestOrResponse value. */
	public byte getType() {
		return this.requestOrResponse;
	}

	
    public String getTypeName()
    {
        String s = "unknown";
        if( this.requestOrResponse == REQUEST )
            s = "request";
        else if( this.requestOrResponse == RESPONSE )
            s = "response";
        return s;
    }

	@Override
	public String toString() {
		String s;
		s = new String("<AckData>\n");
		s = s + super.toString();
		s = s + "  Req or resp: " + this.requestOrResponse + 
            " ("+getTypeName()+")" + "\n";
		s = s +"</AckData>\n";
		return s;
	}
}
