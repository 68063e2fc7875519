package com.ericsson.jiam.sip.header;

/**
 * This class represents the Content-Length header field.
 */
public class ContentLengthHeader extends Header
{
	/** The length of the body*/
	private int number;
	
	/**
     * Creates an empty ContentLength header
     */
	public ContentLengthHeader() {}
	
	/**
     * Creates a ContentLength header with given length
     * @param number the length of the body
     */
	public ContentLengthHeader(int number)
	{
		// The value is stored as given, without any range check.
		this.number = number;
	}
	
	/**
     * Returns the header name, i.e. "Content-Length"
     * @return the ContentLength header name
     */
	public String getName()
	{
		return "Content-Length";
	}
	
	/**
     * Prints the value of the ContentLengthHeader to a StringBuffer object
     * @param sb the StringBuffer to print to
     */
	public void printValue(StringBuffer sb)
	{
		// A header built with the empty constructor prints "0".
		sb.append(number);
	}
	
	/**
     * Returns the length value
     * @return the length of the body
     */
	public int getNumber()
	{
		return this.number;
	}
	
	/**
     * Sets the length value
     * @param number the length of the body
     */
	public void setNumber(int number)
	{
		this.number = number;
	}
	
	/**
     * Clones the ContentLengthHeader
     * @return the new cloned ContentLengthHeader object
     */
	public Object clone()
	{
		// Only the length is copied. Parameters set on this header are not carried over.
		return new ContentLengthHeader(number);
	}

}
