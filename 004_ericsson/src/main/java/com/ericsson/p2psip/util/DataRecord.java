package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logging.Logger;

/**
 * A data type for containing a data array.
 * 
 */
public class DataRecord extends ResourceRecord {

	/**
	 * May be null in the byte[] constructor; toString, equals and getLengthEstimate then throw.
	 */
	private byte[] data;
	/**
	 * Null when built from a resource ID; toString prints it only when it is non-empty.
	 */
	private String name;

	/**
	 * Constructor. Constructs a Resource-Record from a sequence of byte values.
	 * 
	 * @param resourceID
	 *            Resource-ID
	 * @param data
	 *            the data
	 * @param lifetime
	 *            the time span in seconds while resource is valid
	 * @param kind
	 *            kind of associated resource
	 */
	public DataRecord(byte[] resourceID, byte[] data, int lifetime, int kind) {

		super(resourceID, kind, lifetime);

		this.name = null;
		this.data = data;
	}

	/**
	 * Constructor. Constructs a Resource-Record from a name that describes the
	 * associated data and the data themselves.
	 * 
	 * @param name
	 *            name of this Resource Record
	 * @param kind
	 *            kind of associated resource
	 * @param lifetime
	 *            the time span in seconds while the resource is valid
	 * @param data
	 *            data of this Resource Record
	 */
	public DataRecord(String name, int kind, int lifetime, byte[] data) {

		super((byte[]) null, kind, (long) lifetime);

		Logger logger = Logger.forTag("DataRcrd");

		logger.log("DataRecord.<init>( ): name: " + name + ", length of data: " + data.length, 6);

		this.name = name;

		// Use name to create Resource-ID:
		byte[] sha1Input = name.getBytes();
		byte[] sha1Output = new byte[20];

		SecureHashAlgorithm.computeMessageDigest(sha1Input, sha1Input.length, sha1Output);
		setResourceID(new PeerID(sha1Output, sha1Output.length));

		this.data = data;
	}

	/**
	 * @return the data of this Resource Record
	 */
	@Override
	public byte[] getBytes() {

		// Returns the internal array itself, so callers that modify it change this record.
		return this.data;
	}

	/**
	 * This overloads rather than overrides Object.equals. It compares the superclass state and
	 * then the data byte by byte.
	 */
	public boolean equals(DataRecord other) {
		if (!super.equals(other)) {
			return false;
		}

		int len = this.data.length;
		if (len != other.data.length) {
			return false;
		}

		for (int i = 0; i < len; i++) {
			if (this.data[i] != other.data[i]) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		String stringRepresentation = super.toString();

		if ((name != null) && (name.length() > 0)) {
			stringRepresentation += "Name: " + name + "\n";
		}

		stringRepresentation += "Data length: " + data.length + "\n";
		return stringRepresentation;
	}

	@Override
	public int getLengthEstimate() {

		int len = 0;

		// Example: 20 for the ID plus 4 plus 100 bytes of data gives an estimate of 124.
		len += 20;
		len += 4;
		len += this.data.length;

		return len;
	}

}
