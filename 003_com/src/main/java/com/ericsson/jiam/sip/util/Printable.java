package com.ericsson.jiam.sip.util;

/**
 * Interface to ensure that all the required classes can appear in the same list 
 * and still do toStringBuffer(sb).
 *
 */
public interface Printable {

	/**
	 * operate on the given buffer, looking to keep a toString() for
	 * speed and copying.
	 */
	public void toStringBuffer( StringBuffer sb );
}
