package com.ericsson.jiam.sip.header;

import com.ericsson.jiam.sip.address.Address;
import com.ericsson.jiam.sip.address.URI;
import com.ericsson.jiam.sip.util.Parameterable;
import com.ericsson.jiam.sip.util.Printable;

/**
 * One element of a Contact, Route or Record-Route header: a name-addr (Address) followed by its
 * own parameters (e.g. expires, q).
 */
public class Contact extends Parameterable implements Printable
{
	/** The address of the contact*/
	private Address address;

	/**
	 * Creates a Contact with the given URI
	 * @param uri
	 */
	public Contact(URI uri)
	{
		this(new Address(uri));
	}

	/**
	 * Creates a Contact with the given Address
	 * @param address
	 */
	public Contact(Address address)
	{
		this.address = address;
	}

	/**
	 * Returns the Address
	 * @return the Address
	 */
	public Address getAddress()
	{
		return address;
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
	 * Sets whether the address is printed within "<" and ">"
	 * @param separators
	 */
	public void setSeparators(boolean separators)
	{
		address.setSeparators(separators);
	}

	/**
	 * Prints the Contact (address and parameters) to a StringBuffer object
	 * @param sb the StringBuffer to print to
	 */
	public void toStringBuffer(StringBuffer sb)
	{
		// A URI with parameters must be enclosed in "<" ">" (RFC 3261, 20.10); otherwise its
		// parameters would be read back as parameters of the contact.
		if (!address.isSeparators() && address.getDisplayName() == null && address.getURI().size() > 0)
		{
			sb.append("<");
			address.toStringBuffer(sb);
			sb.append(">");
		}
		else
			address.toStringBuffer(sb);
		printParameters(sb);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		toStringBuffer(sb);
		return sb.toString();
	}

	/**
	 * Clones the Contact
	 * @return the new cloned Contact object
	 */
	public Object clone()
	{
		Contact copy = new Contact((Address)address.clone());
		copy.copyParameters(this);
		return copy;
	}
}
