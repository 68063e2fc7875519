package com.ericsson.jiam.sip.header;

import com.ericsson.jiam.sip.util.Parameterable;
import com.ericsson.jiam.sip.util.Printable;

/**
 * This abstract class represents the (SIP) header, which is composed of a header
 * name and a header name-specific value. Every subclass derived from the Header class has
 * to implement getName(), printValue() and clone() methods. 
 */
public abstract class Header extends Parameterable implements Printable
{
	/**
     * Returns the header name, e.g. "CSeq", "To", "From", etc
     * @return the header name
     */
	public abstract String getName();
	
	/**
     * Prints the value of the header to a StringBuffer object
     * @param sb the StringBuffer to print to
     */
	public abstract void printValue(StringBuffer sb);
	
	/**
     * Clones an object
     * @return the cloned object
     */
	public abstract Object clone();
	
	/**
     * Prints the Header object (name and value) to a StringBuffer object
     * @param sb the StringBuffer to print to
     */
    public void toStringBuffer(StringBuffer sb)
    {
    	// Output has the form "Name: value;params" followed by CRLF, e.g. "Max-Forwards: 70\r\n".
    	// Parameters come after the whole value.
    	sb.append(getName());
    	sb.append(":");
    	sb.append(" ");
    	printValue(sb);
    	printParameters(sb);
    	sb.append("\r\n");
    }
	
    /**
     * Returns the string representation of the Header object (name and value)
     * @return a string representing the Header object
     */
    public String toString()
    {
    	// Because toString includes the trailing CRLF, its result can be appended directly to a
    	// message buffer.
    	StringBuffer sb = new StringBuffer();
    	toStringBuffer(sb);
    	return sb.toString();
    }
    
    /**
     * Returns the string representation of the Header value (without name)
     * @return a string representing the Header value
     */
    public String getValue()
    {
    	// Gives the value alone, without the name, header parameters or line ending.
    	StringBuffer sb = new StringBuffer();
    	printValue(sb);
    	return sb.toString();
    }
}
