package com.ericsson.jiam.sip.header;

import com.ericsson.jiam.sip.address.Address;

/**
 * This class represents the From header field.
 */
public class FromHeader extends Header
{
	/** The address of From header field*/
	private Address address = new Address();
	
	/**
	 * Creates an empty FromHeader
	 */
	public FromHeader() {}
	
	/**
	 * Creates a FromHeader with the given Address
	 * @param address
	 */
	public FromHeader(Address address)
	{
		// The given Address replaces the default instance and is not copied, so a null argument
		// leaves the header with no address.
		this.address = address;
	}
	
	/**
	 * Returns the header name, i.e "From"
	 * @return the From header name
	 */
	public String getName()
	{
		return "From";
	}
	
	/**
	 * Prints the value of the FromHeader to a StringBuffer object
	 * @param sb the StringBuffer to print to
	 */
	public void printValue(StringBuffer sb)
	{
		// Prints whatever the Address's toString returns. A null address prints as "null".
		sb.append(address);
	}
	
	/**
	 * Returns the Address
	 * @return the Address
	 */
	public Address getAddress()
	{
		return this.address;
	}
	
	/**
	 * Sets the Address
	 * @param address
	 */
	public void setAddress(Address address)
	{
		this.address = address;
	}
	
	/**
	 * Clones the FromHeader
	 * @return the new cloned FromHeader object
	 */
	public Object clone()
	{
		// The address is cloned and parameters are copied, so the copy shares no Address with this
		// header. A null address makes this throw NullPointerException.
		FromHeader copy = new FromHeader((Address)this.address.clone());
		copy.copyParameters(this);
		return copy;
	}
}
