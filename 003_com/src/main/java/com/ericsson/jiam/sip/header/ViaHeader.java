package com.ericsson.jiam.sip.header;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the Via header field.
 */
public class ViaHeader extends Header
{
	/** The vector of via hops: ViaHop objects*/
	private Vector hops = new Vector();
	
	/**
     * Creates an empty ViaHeader
     */
	public ViaHeader() {}
	
	/**
     * Creates a ViaHeader with the given branch value
     * @param branch
     */
	public ViaHeader(String branch)
	{
		// The branch is stored as a parameter of the hop, not of the header. The new hop's
		// transport is null until it is set.
		ViaHop hop = new ViaHop();
		hop.setParameter("branch", branch);
		addHop(hop, true);
	}
	
	/**
     * Returns the header name, i.e. "Via"
     * @return the Via header name
     */
	public String getName()
	{
		return "Via";
	}

	/**
     * Prints the value of the ViaHeader to a StringBuffer
     * @param sb the StringBuffer to print to
     */
	public void printValue(StringBuffer sb)
	{
		Enumeration e = hops.elements();
		while(e.hasMoreElements())
		{
			((ViaHop)e.nextElement()).toStringBuffer(sb);
			// A comma separates hops, with none after the last one. An empty list prints an empty
			// value.
			if(e.hasMoreElements())
				sb.append(",");
		}
	}
	
	/**
     * Adds a new ViaHop
     * @param hop the new ViaHop
     * @param head true to add hop to the top, false if not
     */
	public void addHop(ViaHop hop, boolean head)
	{
		// Index 0 is the top hop, the one removeTopViaHop removes.
		if(head)
			this.hops.insertElementAt(hop,0);
		else
			this.hops.addElement(hop);
	}
	
	/**
     * Returns the ViaHop
     * @param index
     * @return the ViaHop object
     */
	public ViaHop getHop(int index)
	{
		return (ViaHop)hops.elementAt(index);
	}
	
	/**
     * Returns the number of hops in the ViaHeader
     * @return the number of hops
     */
	public int getNumberOfHops()
	{
		return this.hops.size();
	}
	
	/**
     * Removes the top ViaHop
     */
	public void removeTopViaHop()
	{
		// Throws ArrayIndexOutOfBoundsException when there are no hops.
		hops.removeElementAt(0);
	}

	
	/**
     * Clones the ViaHeader
     * @return the new cloned ViaHeader
     */
	public Object clone()
	{
		// Each hop is cloned, so the copy's hops can be changed without affecting this header.
		ViaHeader copy = new ViaHeader();
		for(int i=0; i<this.hops.size(); i++)
			copy.hops.addElement((ViaHop)((ViaHop)this.hops.elementAt(i)).clone());
		copy.copyParameters(this);
		return copy;
	}
}
