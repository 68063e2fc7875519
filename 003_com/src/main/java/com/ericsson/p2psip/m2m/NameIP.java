/*
 * Holds a name, an IP endpoint and a status byte, and converts them to and from a fixed binary
 * layout. The layout is the name as a zero-padded 32-byte field, then whatever IPEndpoint writes,
 * then the status byte. encode and getBytes write the same layout, the first into a caller's
 * sequence and the second into a new one whose bytes it returns. parse reads the fields back in
 * that order.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;
import com.ericsson.p2psip.util.IPEndpoint;

import java.io.Serializable;

public class NameIP implements Serializable {

	private static final long serialVersionUID = 4407976046281961604L;
	
	public static final int L_NAME = 32;
	public static final int L_IP = 16;
	public static final int L_PORT = 4;
	public static final int L_STATUS = 1;
	/**
	 * 32 + 16 + 4 + 1 = 53 bytes, used as the capacity of the sequence in getBytes.
	 */
	public static final int LENGTH = L_NAME + L_IP + L_PORT + L_STATUS;

	
	private String name;
	private IPEndpoint ip;
	private byte status;
	
	public NameIP(){
		this.name = "";
		this.ip = new IPEndpoint();
		this.status = 0;
	}
	
	/**
	 * The endpoint object is shared with the copied record, not duplicated, so a change to it
	 * shows in both.
	 */
	public NameIP(NameIP another){
		this.name = another.name;
		this.ip = another.ip;
		this.status = another.status;
	}
	
	public NameIP(String name, IPEndpoint ip, byte status){
		this.name = name;
		this.ip = ip;
		this.status = status;
	}
	
	public void encode(EncodedSequence encodedSequence) {
		byte[] namebytes = new byte[L_NAME];
		// Names are zero-padded to 32 bytes; a name longer than 32 bytes in the default charset
		// is cut off.
		System.arraycopy(name.getBytes(), 0, namebytes, 0, Math.min(name.getBytes().length, L_NAME));
		encodedSequence.add(namebytes);
		ip.encode(encodedSequence);
		encodedSequence.addByte(status);
	}
	
	public static NameIP parse(EncodedSequence encodedSequence) {
		NameIP result = new NameIP();
		// trim strips the zero padding, since NUL is below space, but it also removes any leading
		// or trailing spaces of the original name.
		result.setName(new String(encodedSequence.parseByteArray(L_NAME)).trim());
		IPEndpoint ip = IPEndpoint.parse(encodedSequence);
		result.setIp(ip);
		result.setStatus(encodedSequence.parseByte());
		return result;
	}
	
	
	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public IPEndpoint getIp() {
		return ip;
	}

	public void setIp(IPEndpoint ip) {
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public byte[] getBytes() {
		EncodedSequence eS = new EncodedSequence(NameIP.LENGTH);
		byte[] namebytes = new byte[NameIP.L_NAME];
		System.arraycopy(name.getBytes(), 0, namebytes, 0, Math.min(name.getBytes().length, NameIP.L_NAME));
		eS.add(namebytes);
		ip.encode(eS);
		eS.addByte(status);
		return eS.getBytes();
	}
	
	@Override
	public String toString(){
		return "["+name+" | "+this.ip.getIpAddress().toString()+":"+this.ip.getPort()+" | "+this.status+"]";
	}
}
