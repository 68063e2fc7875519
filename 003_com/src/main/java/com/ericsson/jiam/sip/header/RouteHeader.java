package com.ericsson.jiam.sip.header;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the Route header field.
 */
public class RouteHeader extends Header
{
	/** The vector of routes: Contact objects*/
	private Vector routes = new Vector();
	
	/**
	 * Creates an empty RouteHeader
	 */
	public RouteHeader() {}
	
	/**
	 * Creates a RouteHeader with the given Contact
	 * @param contact
	 */
	public RouteHeader(Contact contact)
	{
		// The route at index 0 is the top route, which is the one removeTopRoute removes.
		addRoute(contact, true);
	}
	
	/**
	 * Returns the header name, i.e. "Route"
	 * @return the Route header name
	 */
	public String getName()
	{
		return "Route";
	}

	/**
	 * Prints the value of the Route header to a StringBuffer object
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
	 * Removes the top route
	 */
	public void removeTopRoute()
	{
		// Throws ArrayIndexOutOfBoundsException when there are no routes, so check
		// getNumberOfRoutes first.
		routes.removeElementAt(0);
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
	 * Clones the RouteHeader
	 * @return the new cloned RouteHeader object
	 */
	public Object clone()
	{
		// Each Contact is cloned, so the copy shares no route objects with this header.
		RouteHeader copy = new RouteHeader();
		for(int i=0; i<this.routes.size(); i++)
			copy.routes.addElement((Contact)((Contact)this.routes.elementAt(i)).clone());
		copy.copyParameters(this);
		return copy;
	}
}
