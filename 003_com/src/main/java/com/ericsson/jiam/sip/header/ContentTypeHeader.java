package com.ericsson.jiam.sip.header;

/**
 * This class represents the Content-Type header field
 */
public class ContentTypeHeader extends Header
{
	/** The discrete type part of the MIME type */
	private String discrete;
	/** The composite type part of the MIME type*/
	private String composite;
	
	/**
	 * Creates an empty ContentType header
	 */
	public ContentTypeHeader() {}
	
	/**
	 * Creates a ContentType header with the given MIME type
	 * @param discrete the discrete part of the MIME type
	 * @param composite the composite part of the MIME type
	 */
	public ContentTypeHeader(String discrete, String composite)
	{
		this.discrete 	= discrete;
		this.composite = composite;
	}
	
	/**
	 * Returns the header name, i.e "Content-Type"
	 * @return the ContentType header name
	 */
	public String getName()
	{
		return "Content-Type";
	}

	/**
	 * Prints the value of the ContentType header to a StringBuffer object
	 * @param sb the StringBuffer to print to
	 */
	public void printValue(StringBuffer sb)
	{
		// Prints as discrete/composite, e.g. "application" and "sdp" give "application/sdp". An
		// unset part prints as "null".
		sb.append(discrete);
		sb.append("/");
		sb.append(composite);
	}
	
	/**
	 * Returns the discrete part of the MIME type
	 * @return the discrete type string
	 */
	public String getDiscrete()
	{
		return discrete;
	}
	
	/**
	 * Sets the discrete part of the MIME type
	 * @param discrete a discrete type string
	 */
	public void setDiscrete(String discrete)
	{
		this.discrete = discrete;
	}
	
	/**
	 * Returns the composite part of the MIME type
	 * @return the composite type string
	 */
	public String getComposite()
	{
		return composite;
	}
	
	/**
	 * Sets the composite part of the MIME type
	 * @param composite a composite type string
	 */
	public void setComposite(String composite)
	{
		this.composite = composite;
	}
	
	/**
	 * Clones the ContentTypeHeader
	 * @return the new cloned ContentTypeHeader object
	 */
	public Object clone()
	{
		// The copy carries the two type strings and the parameters, such as charset or boundary.
		ContentTypeHeader copy = new ContentTypeHeader(discrete, composite);
		copy.copyParameters(this);
		return copy;
	}
}
