package com.ericsson.jiam.sip.header;

import com.ericsson.jiam.sip.address.HostPort;
import com.ericsson.jiam.sip.util.Parameterable;
import com.ericsson.jiam.sip.util.Printable;

/**
 * This class represents the Via hop.
 */
public class ViaHop extends Parameterable implements Printable
{ 
	/** The protocol, by default "SIP"*/
	private String protocol = "SIP"; //default
	/** The protocol version, by default "2.0"*/
	private String version = "2.0"; //default
	/** The transport*/
	private String transport;
	/** The sent-by field*/
	private HostPort sentBy = new HostPort();

	/**
     * Prints the Via hop to a StringBuffer object
     * @param sb the StringBuffer to print to
     */
	public void toStringBuffer(StringBuffer sb)
	{
		// Prints e.g. "SIP/2.0/UDP " followed by the sent-by and then the hop parameters. An unset
		// transport prints as "null".
		sb.append(protocol);
		sb.append("/");
		sb.append(version);
		sb.append("/");
		sb.append(transport);
		sb.append(" ");
		sentBy.toStringBuffer(sb);
    	super.printParameters(sb);
	}
	
	/**
     * Get the protocol
     * @return the current protocol
     */
	public String getProtocol()
	{
		return protocol;
	}
	
	/**
     * Sets the protocol
     * @param protocol
     */
	public void setProtocol(String protocol)
	{
		// Stored in upper case, and a null argument throws NullPointerException.
		this.protocol = protocol.toUpperCase();
	}
	
	/**
     * Get the protocol version
     * @return the protocol version
     */
	public String getVersion()
	{
		return version;
	}
	
	/**
     * Sets the protocol version
     * @param version
     */
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	/**
     * Returns the transport
     * @return the transport
     */
	public String getTransport()
	{
		return transport;
	}
	
	/**
     * Sets the transport
     * @param transport
     */
	public void setTransport(String transport)
	{
		// Stored in upper case, e.g. "udp" becomes "UDP". A null argument throws
		// NullPointerException.
		this.transport = transport.toUpperCase();
	}
	
	/**
     * Gets the sent-by value
     * @return the sent-by of the ViaHop object
     */
	public HostPort getSentBy()
	{
		return sentBy;
	}
	
	/**
     * Sets the sent-by value
     * @param sentBy
     */
	public void setSentBy(HostPort sentBy)
	{
		// The HostPort is stored without copying, and printing a hop whose sent-by is null throws
		// NullPointerException.
		this.sentBy = sentBy;
	}
	
	/**
     * Clones the ViaHop
     * @return the new cloned ViaHop object
     */
	public Object clone()
	{
		// The protocol and version are not copied, so the copy goes back to the defaults "SIP" and
		// "2.0".
		ViaHop copy = new ViaHop();
		copy.transport = transport;
		copy.setSentBy((HostPort)getSentBy().clone());
		copy.copyParameters(this);
		return copy;
	}
}
