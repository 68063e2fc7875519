package com.ericsson.jiam.sip.header;

import com.ericsson.jiam.sip.address.URI;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the Contact header field.
 */
public class ContactHeader extends Header
{
	/** Flag indicating whether the Contact entry is a wildcard*/
	private boolean wildcard;
	/** Vector of contacts: Contact objects*/
	private Vector contacts = new Vector();
	
	/**
     * Creates an empty Contact header
     */
	public ContactHeader() {}
	
	/**
     * Creates a Contact header with the given uri
     * @param uri the URI to add
     */
	public ContactHeader(URI uri)
	{
		addContact(new Contact(uri), true);
	}
	
	/**
     * Returns the header name, i.e. "Contact"
     * @return the Contact header name
     */
	public String getName()
	{
		return "Contact";
	}
	
	/**
     * Prints the value of the ContactHeader to a StringBuffer object
     * @param sb the StringBuffer to print to
     */
	public void printValue(StringBuffer sb)
	{
		// When the wildcard flag is set, "*" is printed and any stored contacts are ignored.
		if(!wildcard)
		{
			Enumeration e = contacts.elements();
			while(e.hasMoreElements())
			{
				((Contact)e.nextElement()).toStringBuffer(sb);
				// A comma separates contacts, with none after the last one. An empty vector prints
				// nothing.
				if(e.hasMoreElements())
					sb.append(",");
			}
		}
		else // wildcard
		{
			sb.append("*");
		}
	}
	
	/**
     * Adds a new Contact
     * @param contact the Contact to add
     * @param head true for adding first, false for adding last
     */
	public void addContact(Contact contact, boolean head)
	{
		// Inserting at index 0 shifts the existing entries down by one, so repeated head inserts
		// come out in reverse order.
		if(head)
			this.contacts.insertElementAt(contact,0);
		else
			this.contacts.addElement(contact);
	}
	
	/**
     * Returns the Contact at the given index
     * @param index
     * @return the Contact with given index
     */
	public Contact getContact(int index)
	{
		return (Contact)this.contacts.elementAt(index);
	}
	
	/**
     * Returns the number of Contacts
     * @return the number of Contacts
     */
	public int getNumberOfContacts()
	{
		return this.contacts.size();
	}
	
	/**
     * Sets the wildcard flag
     * @param wildcard
     */
	public void setWildcard(boolean wildcard)
	{
		this.wildcard = wildcard;
	}	
	
	/**
     * Sets the contacts vector
     * @param v a vector containing Contacts
     */
	public void setContacts(Vector v)
	{
		// The given vector is stored as it is, not copied, so later changes by the caller show up
		// here. It must hold only Contact objects, or printValue and getContact will throw
		// ClassCastException.
		this.contacts = v;
	}
	
	
	/**
     * Clones the ContactHeader
     * @return the new cloned ContactHeader object
     */
	public Object clone()
	{
		ContactHeader copy = new ContactHeader();
		copy.wildcard = wildcard;
		// The vector is replaced with fresh, cloned Contacts, so the copy shares no Contact
		// objects with this header.
		copy.contacts = new Vector();
		for(int i=0; i<this.contacts.size(); i++)
			copy.contacts.addElement((Contact)((Contact)this.contacts.elementAt(i)).clone());
		copy.copyParameters(this);
		return copy;
	}

}
