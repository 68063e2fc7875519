package com.ericsson.jiam.sip.header;

/**
 * A header with any name and an unparsed value, used for the header fields that have no class of
 * their own (e.g. Expires, Event, Subscription-State, Accept, Service-Route).
 */
public class ExtensionHeader extends Header
{
	/** The header name*/
	private String name;
	/** The header value, as it appears after the colon*/
	private String value;

	/**
	 * Creates a header with the given name and value
	 * @param name the header name
	 * @param value the header value
	 */
	public ExtensionHeader(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the header name
	 * @return the header name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Prints the value of the header to a StringBuffer object
	 * @param sb the StringBuffer to print to
	 */
	public void printValue(StringBuffer sb)
	{
		sb.append(value);
	}

	/**
	 * Sets the header value
	 * @param value
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Clones the ExtensionHeader
	 * @return the new cloned ExtensionHeader object
	 */
	public Object clone()
	{
		ExtensionHeader copy = new ExtensionHeader(name, value);
		copy.copyParameters(this);
		return copy;
	}
}
