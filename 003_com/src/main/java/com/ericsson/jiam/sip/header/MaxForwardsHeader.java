package com.ericsson.jiam.sip.header;

/**
 * This class represents the Max-Forwards header field.
 */
public class MaxForwardsHeader extends Header
{
	/** The max number of hops*/
	private int number;
	
	/**
	 * Creates an empty MaxForwardsHeader
	 */
	public MaxForwardsHeader() {}
	
	/**
	 * Creates a MaxForwardsHeader with the given max number of hops
	 * @param number the max number of hops
	 */
	public MaxForwardsHeader(int number)
	{
		// The value is stored as given, without any range check.
		this.number = number;
	}
	
	/**
	 * Returns the header name, i.e. "Max-Forwards"
	 * @return the MaxForwards header name
	 */
	public String getName()
	{
		return "Max-Forwards";
	}
	
	/**
	 * Prints the value of the MaxForwardsHeader to a StringBuffer object
	 * @param sb the StringBuffer to print to
	 */
	public void printValue(StringBuffer sb)
	{
		// A header built with the empty constructor prints "0".
		sb.append(number);
	}

	/**
	 * Returns the max number of hops
	 * @return the max number of hops
	 */
	public int getNumber()
	{
		return this.number;
	}
	
	/**
	 * Sets the max number of hops
	 * @param number
	 */
	public void setNumber(int number)
	{
		this.number = number;
	}
	
	/**
	 * Clones the MaxForwardsHeader
	 * @return the new cloned MaxForwardsHeader object
	 */
	public Object clone()
	{
		// Only the hop count is copied. Parameters set on this header are not carried over.
		return new MaxForwardsHeader(number);
	}
}
