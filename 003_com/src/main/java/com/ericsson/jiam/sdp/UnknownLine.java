/*
 * Keeps any SDP line the parser doesn't model as its type char and raw value, so toString rebuilds
 * it as type=value.
 */
package com.ericsson.jiam.sdp;

public class UnknownLine extends SDPLine {
	private char attribute;
	private String value;

	public UnknownLine(char attr, String value) {
		attribute = attr;
		this.value = value;
	}

	public UnknownLine(UnknownLine ul) {
		this.attribute = ul.attribute;
		this.value = new String(ul.value);
	}
	
	public char getType() {
		return attribute;
	}
	
	public String toString() {
		return "" + attribute + "=" + value;
	}

	public SDPLine clone() {
		return new UnknownLine(this);
	}
}
