/*
 * A fixed-layout peer entry of a name, an IPEndpoint and a status byte, readable from and writable
 * to an EncodedSequence. write and toBytes produce the same layout, but write appends to a
 * caller's sequence and toBytes fills a fresh buffer of RECORD_SIZE bytes. read reverses the
 * layout.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.Serializable;

public class PeerRecord implements Serializable {
	private static final long serialVersionUID = 4407976046281961604L;
	
	public static final int NAME_SIZE = 32;
	public static final int ID_SIZE = 16;
	public static final int IPV4_SIZE = 4;
	public static final int FLAG_SIZE = 1;
	/**
	 * 32 + 16 + 4 + 1 = 53 bytes, the buffer size toBytes allocates.
	 */
	public static final int RECORD_SIZE = (NAME_SIZE + ID_SIZE + IPV4_SIZE + FLAG_SIZE);
	
	private String name;
	private IPEndpoint address;
	private byte status;
	
	public PeerRecord() {
		name = "";
		address = new IPEndpoint();
		status = 0;
	}
	
	/**
	 * The address object is shared with the source, not copied.
	 */
	public PeerRecord (PeerRecord o) {
		name = o.name;
		address = o.address;
		status = o.status;
	}
	
	public PeerRecord(String name, IPEndpoint address, byte status) {
		this.name = name;
		this.address = address;
		this.status = status;
	}
	
	public void write(EncodedSequence enc) {
		byte[] nameBytes = new byte[NAME_SIZE];
		// A name longer than 32 encoded bytes is cut off; shorter names are padded with zero bytes.
		System.arraycopy(name.getBytes(), 0, nameBytes, 0, Math.min(name.getBytes().length, NAME_SIZE));
		enc.add(nameBytes);
		address.encode(enc);
		enc.addByte(status);
		
	}
	
	public static PeerRecord read (EncodedSequence enc) {
		PeerRecord rec = new PeerRecord();
		// trim drops the zero padding that write adds, but it also removes any leading or trailing
		// spaces that were part of the name.
		rec.setName(new String(enc.parseByteArray(NAME_SIZE)).trim());
		rec.setAddress(IPEndpoint.parse(enc));
		rec.setStatus(enc.parseByte());
		return rec;
	}

	
	
	/**
	 * @return the status
	 */
	public byte getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(byte status) {
		this.status = status;
	}
	/**
	 * @return the address
	 */
	public IPEndpoint getAddress() {
		return address;
	}
	/**
	 * @param address the address to set
	 */
	public void setAddress(IPEndpoint address) {
		this.address = address;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Repeats write into a new RECORD_SIZE buffer, with the same cut-off of names at 32 bytes.
	 */
	public byte[] toBytes() {
	    EncodedSequence enc = new EncodedSequence (RECORD_SIZE);
        byte[] nameBytes = new byte[NAME_SIZE];
        System.arraycopy(name.getBytes(), 0, nameBytes, 0, Math.min(name.getBytes().length, NAME_SIZE));
        enc.add(nameBytes);
        address.encode(enc);
        enc.addByte(status);
        return enc.getBytes();
	}
	
	public String toString() {
		return "["+name+" | "+address.getIpAddress().toString()+":"+address.getPort()+" | "+status+"]";
	}
	
	
	
}
