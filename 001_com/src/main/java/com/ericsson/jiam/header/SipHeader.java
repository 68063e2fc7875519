/*
 * Base for every header type: subclasses supply the name and the value text, and appendTo
 * assembles the full line as "Name: value", then any parameters, then CRLF.
 */
package com.ericsson.jiam.header;

import com.ericsson.jiam.sip.util.ParamElement;
import com.ericsson.jiam.sip.util.SipElement;

public abstract class SipHeader extends ParamElement implements SipElement {
	public abstract String getName();

	public abstract void writeValue(StringBuffer buffer);

	public abstract Object clone();

	public void appendTo(StringBuffer buffer) {
		buffer.append(getName());
		buffer.append(":");
		buffer.append(" ");

		writeValue(buffer);
		appendParams(buffer);

		buffer.append("\r\n");
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		appendTo(buffer);
		return buffer.toString();
	}

	/**
	 * Returns only the value part, with no name, parameters or line ending.
	 */
	public String getValue() {
		StringBuffer buffer = new StringBuffer();
		writeValue(buffer);
		return buffer.toString();
	}
}
