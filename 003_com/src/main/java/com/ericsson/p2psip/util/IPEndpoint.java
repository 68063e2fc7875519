package com.ericsson.p2psip.util;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Holds an address string, port, transport name and version (IPV4, IPV6, HOST_NAME, or -1 from the
 * no-argument constructor). IPv6 addresses are stored without brackets and with "::" expanded.
 */
public class IPEndpoint implements Serializable {
	private static final long serialVersionUID = 2674218815552531201L;
	private String address;

	private int port;

	private String transport;

	private byte version;

	public static final int IPV4 = 4;

	public static final int IPV6 = 6;

	public static final int HOST_NAME = 2;

	public static final int IPV6_ADDR_LEN = 16;

	public static final int IPV4_ADDR_LEN = 4;

	public IPEndpoint() {
		this.address = null;
		this.port = -1;
		this.transport = null;
		this.version = -1;
	}

	public IPEndpoint(String address, int port) {
		this(address, port, "UNKNOWN");
	}

	/**
	 * Only 4- or 16-byte arrays are accepted; the version follows from the length.
	 */
	public IPEndpoint(byte[] addr, int port) {

		if (addr.length == IPV4_ADDR_LEN) {
			this.version = IPEndpoint.IPV4;
		} else if (addr.length == IPV6_ADDR_LEN) {
			this.version = IPEndpoint.IPV6;
		} else {
			throw new IllegalArgumentException(
					"IPEndpoint.<init>: addr has invalid length: "
							+ addr.length);
		}

		this.transport = "UNKNOWN";
		this.port = port;
		this.address = IPAddrUtils.ipBytesToStr(addr);
	}

	/**
	 * IPv6 input may carry brackets; they are removed and "::" is expanded so later comparisons
	 * and byte conversion work on one form.
	 */
	public IPEndpoint(String address, int port, String transport) {

		if (address == null) {
			throw new IllegalArgumentException(
					"IPEndpoint.<init>: The argument 'address' is null!");
		}

		this.version = getIpVersion(address);

		if (this.version == IPEndpoint.IPV6) {
			// remove brackets if present
			address = IPEndpoint.removeFormatting(address);
			this.address = IPAddrUtils.replaceDoubleColonsInIPv6Addr(address);
		} else if (this.version == IPEndpoint.IPV4) {
			this.address = address;
		} else {
			this.address = address;
		}

		this.port = port;
		this.transport = transport;

	}

	public IPEndpoint(IPEndpoint orig) {
		if (orig == null)
			throw new NullPointerException(
					"IPEndpoint.<init>: The object to be copied is null!");

		this.address = orig.address;
		this.port = orig.port;
		this.transport = orig.transport;
		this.version = orig.version;
	}

	/**
	 * returns the address without formatting. This means the brackets will be
	 * taken out when there is an IPv6 address.
	 */

	public String getIpAddress() {
		return address;
	}

	/**
	 * returns the address with formatting. This means the brackets will be
	 * added when there is an IPv6 address.
	 */

	public String getFormattedIpAddress() {
		if (this.version == IPEndpoint.IPV6) {
			return "[" + this.address + "]";
		}
		return this.address;
	}

	/**
	 * Unlike the constructor, a null address throws from the version check, and a non-IP string
	 * sets the version to HOST_NAME.
	 */
	public void setIpAddress(String address) {
		int ver = getIpVersion(address);
		if (ver == IPEndpoint.IPV6) {
			// remove brackets if present
			address = IPEndpoint.removeFormatting(address);
			address = IPAddrUtils.replaceDoubleColonsInIPv6Addr(address);
			this.version = IPEndpoint.IPV6;
		} else if (ver == IPEndpoint.IPV4) {
			this.version = IPEndpoint.IPV4;
		} else {
			this.version = IPEndpoint.HOST_NAME;
		}
		this.address = address;

	}


	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public byte getVersion() {
		return version;
	}

	public String toString() {

		String transp;

		if (transport == null || transport.length() == 0) {
			transp = "unknown";
		} else {
			transp = transport;
		}
		return address + ":" + port + " (" + transp + ")";
	}

	public String toStringWithoutTransport() {
		return address + ":" + port;
	}

	static public byte getIpVersion(String ip) {

		if (IPEndpoint.isIPv4Address(ip))
			return IPV4;
		else if (IPEndpoint.isIPv6Address(ip))
			return IPV6;
		else
			return HOST_NAME;
	}

	/**
	 * Throws on an empty or all-whitespace string because of charAt(0).
	 */
	static public String removeFormatting(String ip) {
		ip = ip.trim();
		if (ip.charAt(0) == '[')
			ip = ip.substring(1);
		if (ip.charAt(ip.length() - 1) == ']')
			ip = ip.substring(0, ip.length() - 1);
		return ip;
	}

	public byte[] getAddressBytes() {
		return IPEndpoint.ipStrToBytes(address);
	}

	/*
	 * This method relies on the fact that the address is maximum IPV6_ADDR_LEN
	 * long.
	 */
	public byte[] getIpPortBytes20() {
		EncodedSequence encodedSequence = new EncodedSequence(20);
		this.encode(encodedSequence);
		return encodedSequence.getBytes();
	}

	/**
	 * Tries IPv4, then IPv6, then falls back to the raw string bytes for host names. The result
	 * can be null and may be longer than 16 bytes for a host name.
	 */
	static public byte[] ipStrToBytes(String str) {
		byte[] result = null;
		try {
			result = IPAddrUtils.ip4StrToBytes(str);
		} catch (NumberFormatException nfe) {
			try {
				result = IPAddrUtils.ip6StrToBytes(str);
			} catch (NumberFormatException e) {
				if (IPEndpoint.getIpVersion(str) == HOST_NAME)
					result = str.getBytes();
				else
					result = null;
			}
		}
		return result;
	}

	/**
	 * removes the zone id from the address of an IPv6 address. The zone id is
	 * everything we find after an optional % sign, otherwise the address is
	 * left unchanged.
	 */
	public void removeZoneId() {
		address = IPAddrUtils.removeZoneId(address);
	}

	static public boolean isIPv4Address(String ip) {
		String temp = ip.trim();
		try {
			IPAddrUtils.ip4StrToBytes(temp);
		} catch (NumberFormatException nfe) 
		{
			return false;
		}
		return true;
	}

	static public boolean isIPv6Address(String ip) {
		String temp = ip.trim();
		temp = IPEndpoint.removeFormatting(temp);
		try {
			IPAddrUtils.ip6StrToBytes(temp);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * Any non-IPv4 string, including a host name, is tested as IPv6, so host names return false.
	 */
	static public boolean isIPAddress(String ip) {

		byte ver = getIpVersion(ip);
		byte[] result;

		if (ver == IPV4) {
			try {
				result = IPAddrUtils.ip4StrToBytes(ip);
			} catch (NumberFormatException nfe) {
				result = null;
			}
		} else {
			try {
				result = IPAddrUtils.ip6StrToBytes(ip);
			} catch (NumberFormatException nfe) {
				result = null;
			}
		}
		if (result == null) {
			return false;
		}
		return true;
	}

	/**
	 * This overloads rather than overrides Object.equals and does not compare transport or
	 * version; collections that call equals(Object) will not use it.
	 */
	public boolean equals(IPEndpoint ipe) {
		if (this.address.equals(ipe.getIpAddress())
				&& this.port == ipe.getPort()) {
			return true;
		}
		return false;
	}

	/**
	 * Throws RuntimeException when the version is HOST_NAME or -1.
	 */
	public boolean isPrivate() {
		byte[] bytes;

		if (this.version == IPEndpoint.IPV4) {
			bytes = this.getAddressBytes(); /*
											 * test for A,B,C private network
											 * addresses
											 */

			if ((bytes[0] & 0xff) == 10) {
				return true; /* 10.0.0.0 - 10.255.255.255 */
			}

			if ((((bytes[0] & 0xff) == 192) && ((bytes[1] & 0xff) == 168)) /* 192.168.0.0 - 192.168.255.255 /16 */) {
				return true;
			} else if ((((bytes[0] & 0xff) == 172) && ((bytes[1] & 0xff) >= 16))
					&& ((bytes[1] & 0xff) <= 31)) /*
												 * 172.16.0.0 -172.31.255.255
												 * /12
												 */
			{
				return true;
			}

		
		} else if (this.version == IPEndpoint.IPV6) {
			bytes = this.getAddressBytes();
			/*
			 * Unique Local IPv6 Unicast addresses have the prefix fc00::/7.
			 */
			int first4Bytes = BitOperations.mergeBytesToInt(bytes[0], bytes[1],
					bytes[2], bytes[3]);
			int ulaPrefix = 0xFC; // bits 1111 1100

			ulaPrefix = BitOperations.getBitsInIntAsInt(ulaPrefix, 1, 7);
			// Reads the top 7 bits of the first 32-bit word and compares them with the 7-bit
			// fc00::/7 prefix.
			int temp = BitOperations.getBitsInIntAsInt(first4Bytes, 25, 7);
			temp = 0x000000ff & temp;
			temp = BitOperations.setBitInInt(temp, 7, 0);

			if (temp == ulaPrefix) {
				return true;
			}

			/*
			 * Link-Local addresses have the prefix FE80::/10; the deprecated
			 * FEC0::/10 block is treated as private as well.
			 */

			int oldPrefix = 0xFEC00000;
			// Clears the low 20 bits so that only the leading 12 bits remain for the prefix
			// comparison.
			temp = BitOperations.setBitsInInt(first4Bytes, 0, 20, 0);
			int linkLocal = 0xFE800000;

			if ((temp == oldPrefix) || (temp == linkLocal)) {
				return true;
			}
		} else {
			throw new RuntimeException("IPEndpoint.isPrivate(): "
					+ "Invalid IP version: " + this.version);
		}

		return  false;

	}

	/**
	 * Always writes 16 address bytes, zero-padded for IPv4, then a 4-byte port. A host name is
	 * written as the address it resolves to.
	 */
	public void encode(EncodedSequence esIP) {
		byte[] ipbytes = new byte[IPV6_ADDR_LEN]; // The bytes shall initially
		// be set to zero
		byte[] ipv4;
		try {
			ipv4 = (this.version == IPEndpoint.HOST_NAME) ? InetAddress.getByName(address).getAddress()
					: IPEndpoint.ipStrToBytes(address);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("IPEndpoint.encode: Unknown host: " + address);
		}
		System.arraycopy(ipv4, 0, ipbytes, 0, ipv4.length);
		esIP.add(ipbytes);
		esIP.addInt(port);
	}

	private static boolean isPaddedIPv4(byte[] bytes, int pos) {
		for (int i = pos + IPV4_ADDR_LEN; i < pos + IPV6_ADDR_LEN; i++) {
			if (bytes[i] != 0)
				return false;
		}
		return true;
	}

	public static IPEndpoint parse(EncodedSequence esIP) {
		String ipadd;
		// Peeks ahead without consuming: zeros in bytes 4-15 of the 16-byte field are taken to mean
		// a zero-padded IPv4 address. An IPv6 address whose last 12 bytes are zero is read as IPv4.
		if (isPaddedIPv4(esIP.getBytes(), esIP.getPos())) {
			byte[] ipv4 = esIP.parseByteArray(IPV4_ADDR_LEN);
			ipadd = IPAddrUtils.ipBytesToStr(ipv4);
			// Skips the 12 padding bytes so the port is read from the right offset.
			esIP.parseByteArray(IPV6_ADDR_LEN - IPV4_ADDR_LEN);

		} else {
			ipadd = IPAddrUtils.ipBytesToStr(esIP
					.parseByteArray(IPV6_ADDR_LEN));
		}
		int port = esIP.parseInt();
		return new IPEndpoint(ipadd, port);
	}
}
