/*
 * Models an address as an optional display name plus a URI. Text output wraps the URI in angle
 * brackets when a display name is present or the separators flag is set. Equality compares only
 * the display name and URI and ignores that flag, while clone carries all three fields.
 */
package com.ericsson.jiam.sip.address;

import com.ericsson.jiam.sip.util.Printable;

public class Address implements Printable {

	//***************************************************************
    //                        Instance Variables
	//***************************************************************

	private String displayName;
	/**
	 * Starts as an empty URI, so a default Address can be printed or cloned without setting a URI
	 * first.
	 */
	private URI uri = new URI();
	private boolean separators;

	//***************************************************************
    //                        Public Methods
	//***************************************************************

	/**
     * Creates an 'empty' instance of an Address object
     */
	public Address() {
	}

	/**
	 * Replaces the default empty URI with the given one, which may be null.
	 */
	public Address(URI uri) {
		this.uri = uri;
	}

	public Address(String display, URI uri) {
		this(uri);
		this.displayName = display;
	}

	/**
	 * Two addresses are equal when their display names match exactly, or are both null, and their
	 * URIs are equal under URI.equals. The separators flag is not compared, so "<uri>" and "uri"
	 * forms are equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof Address) {
			Address a = (Address)o;
			if (((displayName == null && a.displayName == null) || (displayName != null && displayName.equals(a.displayName))) &&
				((uri == null && a.uri == null) || (uri != null && uri.equals(a.uri)))) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Gives the copy its own URI through URI.clone, so editing the copy's parameters or host
	 * leaves this address unchanged.
	 */
	public Object clone() {
		Address a = new Address();
		a.uri = (URI)uri.clone();
		a.displayName = displayName;
		a.separators = separators;
		return a;
	}

	/**
	 * Strips parameters from a clone and not from the held URI, so this address keeps its
	 * parameters. A wildcard URI prints as "*" alone.
	 */
	public String getURIWithoutParams() {
		StringBuffer sb = new StringBuffer();
		if (uri.isWildcard())
			sb.append("*");
		else {
			URI u = (URI)uri.clone();
			u.removeParameters();
			u.toStringBuffer(sb);
		}
		return sb.toString();
	}

	/**
	 * For display name "Bob" this appends "Bob <", then the URI text, then ">". With no display
	 * name and separators off, only the bare URI text is appended.
	 */
	public void toStringBuffer(StringBuffer sb) {
		if (displayName != null) {
			sb.append(displayName);
			sb.append(" ");
		}
		if (separators || displayName != null)
			sb.append("<");
		uri.toStringBuffer(sb);
		if (separators || displayName != null)
			sb.append(">");
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		toStringBuffer(sb);
		return sb.toString();
	}

	//***************************************************************
	//                        Getters/Setters
	//***************************************************************

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public URI getURI() {
		return uri;
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}

	public boolean isSeparators() {
		return separators;
	}

	public void setSeparators(boolean separators) {
		this.separators = separators;
	}

}
