/*
 * Models the SDP v= line as an int and prints it back as v=<number>. clone goes through the copy
 * constructor.
 */
package com.ericsson.jiam.sdp;

public class Version extends SDPLine {
	private int version;
	
	/**
	 * Only "0" is accepted: "1" parses but fails the check below, and "x" fails parseInt.
	 */
	public Version(String v) throws SDPParseException {
		try {
			version = Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new SDPParseException("Version.<init>: Invalid SDP version: " 
					+ v);
		}

		// Only SDP version 0 is accepted
		if ( version != 0 ) {
			throw new SDPParseException("Version.<init>: Invalid SDP version: " 
					+ v);
		}	
	}

	/**
	 * Unlike the String constructor, this one applies no check.
	 */
	public Version(int v) {
		version = v;
	}

	public Version(Version v) {
		this.version = v.version;
	}

	public char getType() {
		return 'v';
	}
	
	public String toString() {
		return "" + getType() + "=" + String.valueOf(version);
	}

	public SDPLine clone() {
		return new Version(this);
	}
}
