/*
 * Models an uptime TLV carrying one int, so the length is fixed at 4. getBytes( ) yields the
 * 6-byte header followed by the 4 bytes that BitUtils.toBytes( ) produces for the value, 10 bytes
 * in all.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;

/** This class represents an uptime TLV object. */
public class Uptime extends TlvObject
{
	private int uptime;
	
	/**
	 * Starts with object type 0 and length 0; unlike the public constructor, it sets neither the
	 * UPTIME type nor the 4-byte length.
	 */
	protected Uptime()
	{
		super( 0, (byte) 0, 0 );
	}
	
	public Uptime(int ab, int uptime)
	{	
		super(ab, P2ppConstants.UPTIME, 4);
		this.uptime = uptime;
	}
	
	/** This constructor copies a uptime TLV object. */
	public Uptime (Uptime uptime)
	{
		super(uptime);
		this.uptime = uptime.uptime;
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
		System.arraycopy( BitUtils.toBytes( this.uptime ), 0, data, currentOffset, 4 );
		currentOffset += 4;

		return data;
	}
	
	public int getUptime()
	{
		return this.uptime;
	}
	
	@Override
	public String toString() {
		String s;
		s = new String("<Uptime>\n");
		s = s + super.toString();
		s = s + "  Uptime in seconds: " + uptime + "\n";
		s = s +"</Uptime>\n";
		return s;
	}
}
