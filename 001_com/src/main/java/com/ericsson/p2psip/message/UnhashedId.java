/*
 * Models an unhashed_id TLV whose payload is a raw id byte array, with the TLV length equal to the
 * array size. Both constructors take private copies of the bytes. getBytes( ) appends them after
 * the 6-byte header, and toString( ) prints them both as signed decimal values and as text.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;

/** This class represents an unhashed_id TLV object. */
public class UnhashedId extends TlvObject {
	private byte[] id;
	
	@SuppressWarnings( "unused" )
	private UnhashedId( )
	{
		super( 0, (byte) 0, 0 );
	}
	
	/** This constructor creates an unhashed_id TLV object. */
	public UnhashedId(int ab, int length, byte[] id) {
		super(ab, P2ppConstants.UNHASHED_ID, length);
		// Only the first length bytes of the given array are copied, so a length of 3 with a
		// 5-byte array keeps bytes 0 to 2. An array shorter than length makes System.arraycopy
		// throw.
		this.id = new byte[length];
		System.arraycopy(id, 0, this.id, 0, length);
	}
	
	/** This constructor copies another unhashed_id TLV object. */
	public UnhashedId(UnhashedId id) {
		super(id.getAb(), P2ppConstants.UNHASHED_ID, id.length);
		this.id = new byte[id.id.length];
		System.arraycopy(id.id, 0, this.id, 0, id.id.length);
	}

	/** returns the id byte array */
	public byte[] getId()
	{
		return id;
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
        System.arraycopy( this.id, 0, data, currentOffset, super.getLength( ) );
        currentOffset += super.getLength( );

        return data;
        }
	
	@Override
	public String toString() {
		String s;
		int i;
		s = new String("<Unhashed-ID>\n");
		s = s + super.toString();
		s = s + "  Unhashed-ID: ";
		for (i = 0; i < super.getLength(); i++) {
			s = s + id[i];
			if (i < (this.length - 1)) {
				s = s + " ";
			}
		}
		s = s + " (" + new String(id) + ")";
		s = s +"\n";
		s = s +"</Unhashed-ID>\n";
		return s;
	}
}
