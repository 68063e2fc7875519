package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.IPAddrUtils;

/**
 ** This class is used for storing a TURN server record into a DHT. 
 */
public class RedirTurnServer extends RedirServiceProvider {
	/**
	 * The encoded tail is one IP-version byte, a two-byte port, then 4 or 16 address bytes; the
	 * constructor, parser and getBytes() must agree on this order.
	 */
	private static final int PORT_LENGTH = 2;
	private static final int IP_VER_LENGTH = 1;
	private String ipAddress;
	private short port;
	private byte ipVer;
	
	/**
	 ** Creates a RedirTurnServer object from another RedirTurnServer.
	 ** 
	 ** @param orig The original RedirTurnServer object
	 */
	public RedirTurnServer(RedirTurnServer orig) {
		super(orig);
		
		port = orig.port;
		ipVer = orig.ipVer;
		ipAddress = orig.ipAddress;
	}

	
	/**
	 ** Creates a new RedirTurnServer object
	 ** 
	 ** @param level The tree identifier level
	 ** @param position The tree identifier position
	 ** @param nodeID The node ID
	 ** @param namespace This application's namespace
	 ** @param ipVer The IP version used by the TURN server
	 ** @param ip The IP address of the TURN server
	 ** @param port The port of the TURN server
	 ** @param load Current load
	 ** @param maxLoad Maximum possible load
	 */
	public RedirTurnServer(short level, long position, byte[] nodeID, byte[] namespace, byte ipVer, 	String ip, short port, short load, short maxLoad) {
		super(level, position, nodeID, namespace, load, maxLoad);
			
		this.ipVer = ipVer;
		// ipVer must be set before this call, since the address length depends on it: version 4
		// adds 4+2+1 = 7 bytes, any other value adds 16+2+1 = 19.
		short ipLen = getIPAddrLen();
		setLength((short )(getLength() + ipLen + PORT_LENGTH + IP_VER_LENGTH));
		
		this.ipAddress = ip;
		this.port = port;
	}
	
	
	/**
	 ** Instantiates a new RedirTurnServer object based on the given EncodedData object
	 ** 
	 ** @param ed The EncodedData object
	 ** 
	 ** @exception RedirParseException Error when parsing 
	 */
	public RedirTurnServer(EncodedData ed) throws RedirParseException {
		super(ed);

		byte[] data = ed.getData();
		int index = ed.getPos();
		
		// Fields are read in the same order getBytes() writes them, starting at the position the
		// superclass parser left in ed.
		this.ipVer = data[index];
		index += IP_VER_LENGTH;
		
		this.port = BitOperations.mergeBytesToShort(data[index], data[index + 1]);
		index += PORT_LENGTH;
		
		// The address length comes from the version byte just read, so any version other than 4
		// consumes 16 bytes.
		int ipLen = getIPAddrLen();
		byte[] ip = new byte[ipLen];
		System.arraycopy(data, index, ip, 0, ipLen);
		this.ipAddress = IPAddrUtils.ipBytesToStr(ip);
	}
	
	
	/**
	 ** Returns the length of the IP address, based on the IP version
	 ** 
	 ** @return IPv4 => 4 bytes, IPv6 => 16 bytes
	 */
	private short getIPAddrLen() {
		short ipLen;
		
		if (ipVer == 4)
			ipLen = 4;
		else
			ipLen = 16;
		
		return ipLen;
	}
	
	
	/**
	 ** Returns the Byte representation of the RedirTurnServer object
	 ** 
	 ** @return The byte[] representation of the RedirTurnServer object
	 */
	public byte[] getBytes() {
		byte[] bytes = super.getBytes();
		byte[] temp;
		
		// The superclass allocates the full length set in the constructor, so the TURN fields fill
		// the last 7 or 19 bytes of the array.
		int index = bytes.length - getIPAddrLen() - PORT_LENGTH - IP_VER_LENGTH;
		bytes[index] = ipVer;
		index++;
		
		temp = BitOperations.splitShortToBytes(this.port);
		System.arraycopy(temp, 0, bytes, index, temp.length);
		index += temp.length;
		
		if (ipVer == 4)
			temp = IPAddrUtils.ip4StrToBytes(this.ipAddress);
		else
			temp = IPAddrUtils.ip6StrToBytes(this.ipAddress);
		System.arraycopy(temp, 0, bytes, index, temp.length);
		index += temp.length;
		
		// The first byte is overwritten with 0, the same value getType() returns for this record
		// type.
		bytes[0] = 0;
		
		return bytes;
	}
	
	
	public String getIPAddress() {
		return this.ipAddress;
	}
	
	
	public short getPort() {
		return this.port;
	}
	
	
	public byte getIPVersion() {
		return this.ipVer;
	}
	
	
	public int getType() {
		return 0;
	}
	
	
	public String toString() {
		String result = super.toString();
		
		result += (", IP version: " + this.ipVer +
				   ", IP address: " + this.ipAddress +
				   ", port: " + this.port);

		return result;
	}
}
