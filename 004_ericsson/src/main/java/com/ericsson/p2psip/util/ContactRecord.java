package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logging.Logger;

/**
 * A struct type of data definition.
 * 
 */
public class ContactRecord extends ResourceRecord {

	/**
	 * Decoded from the start of the record bytes, or taken from the Peer passed to the second
	 * constructor.
	 */
	private PeerID peerID;
	/**
	 * Assumed non-null by getBytes (which checks it), toString and equals (which do not).
	 */
	private IPEndpoint ipEndpoint;
	/**
	 * Null when decoded from bytes; toString prints it only when it is non-null and non-empty.
	 */
	private String userName;

	/**
	 * Not read by any method shown here.
	 */
	public final static int lengthOfResourceRecordIPv4 = 46;

	/**
	 * Constructor. Constructs a Resource-Record from a sequence of byte values.
	 * 
	 * @param resourceID
	 * @param resourceRecordBytes
	 *            a sequence of byte values to create ContactRecord from
	 * @param peerIDLength
	 *            length in bytes of Peer-ID
	 * @param lifetime
	 *            the time span in seconds while resource is valid
	 * @param kind
	 *            kind of associated resource
	 */
	public ContactRecord(byte[] resourceID, byte[] resourceRecordBytes, int peerIDLength, int lifetime, int kind) {

		// The resource ID comes from the caller here; the other constructor derives it from the
		// user name instead.
		super(resourceID, kind, lifetime);

		Logger.getDefault().log("Entering ContactRecord.ContactRecord( ).", 5);

		int inputLength = 0;
		int offset = 0;
		String ipAddrStr = null;
		short port = 0;

		// A negative length would make the array allocation below fail with a less helpful
		// exception.
		if (peerIDLength < 0) {
			throw new RuntimeException(
					"ContactRecord.ContactRecord( ): the Peer-ID length is invalid: " + peerIDLength);
		}

		// Minimum accepted length. For a 16-byte Peer-ID this is 6 + 16 + 4 = 26 bytes.
		inputLength = 6 + peerIDLength + 4;
		if (resourceRecordBytes.length < inputLength) {
			throw new RuntimeException(
					"ContactRecord.ContactRecord( ): the input sequence is of incorrect length: " + resourceRecordBytes.length +
							". The length of a Resource Record is " + inputLength);
		}

		// No user names exist in this occasion.
		this.userName = null;

		// get PeerID
		byte[] peerIDBytes = new byte[peerIDLength];
		// Wire layout is Peer-ID, then a 2-byte port, then the IP address bytes.
		System.arraycopy(resourceRecordBytes, offset, peerIDBytes, 0, peerIDLength);
		offset += peerIDLength;
		this.peerID = new PeerID(peerIDBytes, peerIDLength);

		// get port
		port = BitOperations.mergeBytesToShort(resourceRecordBytes[offset],
				resourceRecordBytes[offset + 1]);
		offset += Short.SIZE / Byte.SIZE;

		// get IP address: IPv4 if the input has exactly the minimum length, IPv6 otherwise
		int ipAddrLength = resourceRecordBytes.length == inputLength ? 4 : 16;
		// With a 16-byte Peer-ID the IPv6 branch needs 16 + 2 + 16 = 34 bytes, so lengths 27 to 33
		// are rejected here.
		if (resourceRecordBytes.length - offset < ipAddrLength) {
			throw new RuntimeException(
					"ContactRecord.ContactRecord( ): the input sequence is of incorrect length: " + resourceRecordBytes.length +
							". The length of a Resource Record with an IPv6 address is at least " + (offset + ipAddrLength));
		}
		byte[] ipAddrBytes = new byte[ipAddrLength];
		System.arraycopy(resourceRecordBytes, offset, ipAddrBytes, 0, ipAddrLength);
		offset += ipAddrLength;
		ipAddrStr = IPAddrUtils.ipBytesToStr(ipAddrBytes);

		this.ipEndpoint = new IPEndpoint(ipAddrStr, port, "");

		Logger logger = Logger.getDefault();

		if (logger.getLevel() >= 5) {
			logger.log("ContactRecord.ContactRecord( ): Address in the Resource-Record: " + this.ipEndpoint.toString(), 5);
			Logger.getDefault().log("Exiting ContactRecord.ContactRecord().", 5);
		}
	}

	/**
	 * Lifetime -1 is passed through to the four-argument constructor.
	 */
	public ContactRecord(String userName, Peer peerData, int kind) {

		this(userName, peerData, kind, -1);
	}

	/**
	 * Constructs a Resource-Record from a user name and the data of a peer.
	 * 
	 * @param userName
	 *            user name from which the Resource-ID is derived
	 * @param peerData
	 *            Peer data associated with a peer
	 * @param kind
	 *            kind of resource record
	 * @param lifetime
	 * 
	 */
	public ContactRecord(String userName, Peer peerData, int kind, int lifetime) {

		// The ID is set after the superclass constructor runs, because it must first be hashed
		// from the user name.
		super((byte[]) null, kind, (long) lifetime);

		Logger logger = Logger.forTag("RsrcRcrd");

		if (logger.getLevel() >= 6) {
			logger.log("ContactRecord.<init>( ): userName: " + userName + ", peerData: " + peerData.toHexString() + " " + peerData.toString(2),
					6);
		}

		this.userName = userName;

		// This uses the platform default charset, so the same name can hash differently on JVMs
		// with different defaults.
		byte[] sha1Input = userName.getBytes();
		// SHA-1 digests are 20 bytes, so the Resource-ID is always 20 bytes long.
		byte[] sha1Output = new byte[20];

		SecureHashAlgorithm.computeMessageDigest(sha1Input, sha1Input.length, sha1Output);
		setResourceID(new PeerID(sha1Output, sha1Output.length));

		this.ipEndpoint = new IPEndpoint(peerData.getIpEndpoint());

		if (this.ipEndpoint == null) {
			throw new NullPointerException("ContactRecord.<init>: IPEndpoint that was provided as an argument is NULL!");
		}

		this.peerID = peerData.getPeerID();
	}

	/**
	 * 
	 * Packs this Resource Record into an array of bytes.
	 */
	@Override
	public byte[] getBytes() {

		if (this.ipEndpoint == null) {
			throw new NullPointerException("ContactRecord.getBytes( ): IP endpoint is null!");
		}

		if (this.peerID == null) {
			throw new NullPointerException("ContactRecord.getBytes( ): Peer-ID is null!");
		}

		// encode as bytes the IP address from the IP endpoint

		final byte[] ipv4AddrBytes = IPEndpoint.ipStrToBytes(this.ipEndpoint.getIpAddress());

		// encode the port from the IPEndpoint into a byte[].
		final byte[] portBytes = BitOperations.splitShortToBytes((short) this.ipEndpoint.getPort());

		// saves the byte pattern of the peerID in a variable
		byte[] peerIDBytes = this.peerID.getBytes();

		// The extra 4 bytes are never written and stay zero. With a 16-byte Peer-ID and IPv4 this
		// gives 16 + 2 + 4 + 4 = 26 bytes, which the byte constructor reads back as IPv4.
		byte[] resourceRecordBytes = new byte[portBytes.length + ipv4AddrBytes.length + peerIDBytes.length
				+ 4];

		int offset = 0;

		// The field order must match the byte constructor: Peer-ID, port, address.
		System.arraycopy(peerIDBytes, 0, resourceRecordBytes, offset, peerIDBytes.length);
		offset += peerIDBytes.length;

		// encode portBytes into the resourceRecordBytes array at the current
		// offset
		System.arraycopy(portBytes, 0, resourceRecordBytes, offset, portBytes.length);
		offset += portBytes.length;

		// encode ipv4AddrBytes into the resourceRecordBytes array at the
		// current offset
		System.arraycopy(ipv4AddrBytes, 0, resourceRecordBytes, offset, ipv4AddrBytes.length);
		offset += ipv4AddrBytes.length;

		return resourceRecordBytes;
	}

	/**
	 * 
	 * @return Peer-ID of this Contact Record
	 */
	public PeerID getPeerID() {
		return this.peerID;
	}

	/**
	 * 
	 * @return IP endpoint of this Contact Record
	 */
	public IPEndpoint getIpEndpoint() {
		return this.ipEndpoint;
	}

	/**
	 * Extracts this Resource Record's user name.
	 * 
	 * @return This Resource Record's user name.
	 */
	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPeerID(PeerID peerID) {
		this.peerID = peerID;
	}

	@Override
	public String toString() {
		String stringRepresentation = super.toString();

		if ((this.userName != null) && (this.userName.length() > 0)) {
			stringRepresentation += "User name: " + this.userName + "\n";
		}

		// Throws NullPointerException if the endpoint or Peer-ID is null.
		stringRepresentation += "IP endpoint: " + this.ipEndpoint.toString() + "\n";
		stringRepresentation += "Peer ID: " + this.peerID.toString();

		return stringRepresentation;
	}

	/**
	 * Example: 44 + 4 + 2 = 50 for IPv4, and 44 + 16 + 2 = 62 for IPv6. Without an endpoint the
	 * result is 44.
	 */
	@Override
	public int getLengthEstimate() {

		int len = 0;

		if (this.ipEndpoint != null) {
			if (this.ipEndpoint.getVersion() == 4) {
				len += 4;
			} else {
				len += 16;
			}
			len += 2;
		}

		// fixed part plus the IP address and port, if any
		return 44 + len;
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections do not call it. It throws
	 * if other is null or either record lacks a Peer-ID or endpoint.
	 */
	public boolean equals(ContactRecord other) {
		if (!super.equals(other)) {
			return false;
		}
		if (this.peerID.compareTo(other.peerID) != 0) {
			return false;
		}
		if (!this.ipEndpoint.equals(other.ipEndpoint)) {
			return false;
		}

		return true;
	}

}
