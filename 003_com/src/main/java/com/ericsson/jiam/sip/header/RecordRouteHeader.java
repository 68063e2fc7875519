package com.ericsson.jiam.sip.header;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the Record-Route header field.
 */
public class RecordRouteHeader extends Header
{
	/** The vector of routes: Contact objects*/
	private Vector routes = new Vector();
	
	/**
	 * Creates an empty RecordRouteHeader
	 */
	public RecordRouteHeader() {}
	
	/**
	 * Creates a RecordRouteHeader with the given Contact
	 * @param contact
	 */
	public RecordRouteHeader(Contact contact)
	{
		// The header holds a list of Contacts, possibly empty, printed in order as one
		// comma-separated value.
		addRoute(contact, true);
	}
	
	/**
	 * Returns the header name, i.e. "Record-Route"
	 * @return the RecordRoute header name
	 */
	public String getName()
	{
		return "Record-Route";
	}

	/**
	 * Prints the value of the Record-Route header to a StringBuffer object
	 * @param sb the StringBuffer to print to
	 */
	public void printValue(StringBuffer sb)
	{
		Enumeration e = routes.elements();
		while(e.hasMoreElements())
		{
			((Contact)e.nextElement()).toStringBuffer(sb);
			// A comma separates routes, with none after the last one. An empty list prints an
			// empty value.
			if(e.hasMoreElements())
				sb.append(",");
		}
	}
	
	/**
	 * Add a route
	 * @param contact the Contact object of the route
	 * @param head true to add it as the first route, false to add it as the last route
	 */
	public void addRoute(Contact contact, boolean head)
	{
		// With head true the route becomes index 0, ahead of all routes already present.
		if(head)
			this.routes.insertElementAt(contact,0);
		else
			this.routes.addElement(contact);
	}
	
	/**
	 * Returns a route
	 * @param index the index of the route
	 * @return the Contact object of the route
	 */
	public Contact getRoute(int index)
	{
		return (Contact)routes.elementAt(index);
	}
	
	/**
	 * Returns the number of routes
	 * @return the number of routes
	 */
	public int getNumberOfRoutes()
	{
		return this.routes.size();
	}
	
	/**
	 * Clones the RecordRouteHeader
	 * @return the new cloned RecordRouteHeader object
	 */
	public Object clone()
	{
		// Each Contact is cloned, so changing a route in the copy leaves this header's routes
		// unchanged.
		RecordRouteHeader copy = new RecordRouteHeader();
		for(int i=0; i<this.routes.size(); i++)
			copy.routes.addElement((Contact)((Contact)this.routes.elementAt(i)).clone());
		copy.copyParameters(this);
		return copy;
	}
}
