/*
 * Models a user-data TLV carrying a join delay, an uptime with a fast-start flag, a fast-start
 * time, a time to end of measurement and a username. The constructor sums the payload length as 16
 * bytes of fixed fields plus the username bytes. getBytes( ) lays the fields out after the 6-byte
 * header in that order, with the username last, and toString( ) and the getters expose the stored
 * values.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.util.BitUtils;

/** This class represents a user-data TLV object. */
public class UserData extends TlvObject {
	private byte[] username;
	private int joinDelay;
	/**
	 * Shares one 4-byte word with uptimeValue on the wire: it becomes bit 31, while the uptime
	 * fills bits 0 to 30.
	 */
	private boolean fastStart;
	private int uptimeValue;
	private int fastStartTime;
	private int measurementEnd;
	
	/** This constructor copies a user-data TLV object. */
	public UserData (UserData data) {
		super(data);
		username = new byte[data.username.length];
		System.arraycopy(data.username, 0, this.username, 0, data.username.length);
		this.joinDelay = data.joinDelay;
		this.uptimeValue = data.uptimeValue;
		this.fastStart = data.fastStart;
		this.fastStartTime = data.fastStartTime;
		this.measurementEnd = data.measurementEnd;
	}
	
	public UserData(int ab, byte[] username, int joinDelay, int uptimeValue, boolean fastStart, int fastStartTime, int measurementEnd)  {
		// The length starts at 0 and grows as each field is added; for a 5-byte username it ends
		// at 5 + 4 + 4 + 4 + 4 = 21, giving a total of 27 bytes with the header.
		super(ab, P2ppConstants.USER_DATA, 0);
		
		int l = username.length;
		
		this.username = new byte[l];
		System.arraycopy(username, 0, this.username, 0, l);
		this.length += l;
		
		this.joinDelay = joinDelay;
		this.length += 4;
		
		this.fastStart = fastStart;
		this.uptimeValue = uptimeValue;
		// A single 4 bytes is counted for uptimeValue and fastStart together, because getBytes( )
		// packs both into one word.
		this.length += 4;
		
		this.fastStartTime = fastStartTime;
		this.length += 4;
		
		this.measurementEnd = measurementEnd;
		this.length += 4;
	}
	
        @Override
        public byte[] getBytes( )
        {
        int currentOffset;
        int flags;
        byte [] data = new byte[ this.getTotalLength( ) ];
        byte [] header = super.getBytes( );
        
        currentOffset = 0;
        System.arraycopy( header, 0, data, currentOffset, TlvObject.HEADER_LENGTH );
        currentOffset += TlvObject.HEADER_LENGTH;
        System.arraycopy( BitUtils.toBytes( this.joinDelay ), 0, data, currentOffset, 4 );
        currentOffset += 4;
     
        // Uptime in the low 31 bits, fast-start flag in bit 31
        flags = BitUtils.setBitField( 0, 0, 31, this.uptimeValue );
        
        if( this.fastStart == true )
            flags = BitUtils.setBit( flags, 31, 1);
        else
            flags = BitUtils.setBit( flags, 31, 0);

        System.arraycopy( BitUtils.toBytes( flags ), 0, data, currentOffset, 4 );
        currentOffset += 4;        
        System.arraycopy( BitUtils.toBytes( this.fastStartTime ), 0, data, currentOffset, 4 );
        currentOffset += 4;        
        System.arraycopy( BitUtils.toBytes( this.measurementEnd ), 0, data, currentOffset, 4 );
        currentOffset += 4;        
        // The username goes last with no length prefix of its own, so its size is only implied by
        // the TLV length minus the 16 fixed bytes.
        System.arraycopy( this.username, 0, data, currentOffset, this.username.length );
        currentOffset += this.username.length;
        
        return data;
        }
		
	@Override
	public String toString() {
		String s;
        int i;
		s = new String("");
		s = s + "<UserData>\n";
		s = s + super.toString();
                s = s + "  Join delay: " + this.joinDelay + "\n";
		s = s + "  Fast start: " + this.fastStart + "\n";
                s = s + "  Uptime: " + this.uptimeValue + "\n";
                s = s + "  Fast start time: " + this.fastStartTime + "\n";
                s = s + "  Time to end of measurement: " + this.measurementEnd + "\n";
                s = s + "  Username: ";
                for (i = 0; i < this.username.length; i++) {
                        s = s + this.username[i];
                        if (i < (this.username.length - 1)) {
                                s = s + " ";
                        }
                }
                s = s + " (" + new String(username) + ")";        
		s = s +"\n";
		s = s +"</UserData>\n";
		return s;
	}
	
	/** Returns the username */
	public String getUsername() {
		// The bytes are decoded with the platform default charset, as in toString( ).
		return new String(this.username);
	}
	
	/** Returns the join delay. */
	public int getJoinDelay() {
		return this.joinDelay;
	}
	
	/** Returns the fast-start flag. */
	public boolean isFastStart() {
		return this.fastStart;
	}
	
	public int getUptime()
	{
		return this.uptimeValue;
	}
	
	public int getFastStartTime()
	{
		return this.fastStartTime;
	}
	
	public int getMeasurementEnd()
	{
		return this.measurementEnd;
	}
}
