package com.ericsson.jiam.sip.header;

import com.ericsson.jiam.sip.address.Address;

/**
 * This class represents the To header field.
 */
public class ToHeader extends Header
{
	/** The address of To header field*/
	private Address address = new Address();
	
	/**
     * Creates an empty ToHeader
     */
	public ToHeader() {}
	
	/**
     * Creates a ToHeader with the given Address
     * @param address. The new address that will be assigned
     */
	public ToHeader(Address address)
	{
		this.address = address;
	}
	
	/**
     * Returns the header name, i.e. "To"
     * @return the To header name
     */
	public String getName()
	{
		return "To";
	}
	
	/**
     * Prints the value of the ToHeader to a StringBuffer object
     * @param sb the StringBuffer to print to
     */
	public void printValue(StringBuffer sb)
	{
		sb.append(address);
	}
	
	/**
     * Gets the Address
     * @return the current Address
     */
	public Address getAddress()
	{
		return this.address;
	}
	
	/**
     * Sets the Address
     * @param address. The new address that will be assigned
     */
	public void setAddress(Address address)
	{
		this.address = address;
	}
	
	/**
     * Clones the ToHeader
     * @return the new cloned ToHeader object
     */
	public Object clone()
	{
		ToHeader copy = new ToHeader((Address)this.address.clone());
		copy.copyParameters(this);
		return copy;
	}
}
