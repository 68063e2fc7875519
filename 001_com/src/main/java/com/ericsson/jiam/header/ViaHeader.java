/*
 * Keeps the ordered values of a SIP Via header in a vector and writes them as one comma-separated
 * header value. Values can be added at the front or the end, and removeFirst drops index 0.
 * Cloning builds a new list of cloned values.
 */
package com.ericsson.jiam.header;

import java.util.Enumeration;
import java.util.Vector;

public class ViaHeader extends SipHeader
{
    private Vector values;

    public ViaHeader()
    {
        values = new Vector();
    }

    public ViaHeader(String branchId)
    {
        values = new Vector();

        ViaHeaderValue value = new ViaHeaderValue();
        value.setValue("branch", branchId);
        // Only the branch parameter is set here, and it becomes the single entry of the empty
        // list.
        addValue(value, true);
    }

    /** Returns  name **/
    @Override
    public String getName()
    {
        return "Via";
    }

    @Override
    public void writeValue(StringBuffer buff)
    {
        Enumeration e = values.elements();
        while(e.hasMoreElements())
        {
            ViaHeaderValue val = (ViaHeaderValue)e.nextElement();
            val.appendTo(buff);
            // Commas go only between values: three values write as a,b,c with no trailing comma,
            // and an empty list writes nothing.
            if(e.hasMoreElements())
            {
                buff.append(",");
            }
        }
    }

    public void addValue(ViaHeaderValue value, boolean toStart)
    {
        if(toStart)
        {
            values.insertElementAt(value, 0);
        }
        else
        {
            values.addElement(value);
        }
    }

    public ViaHeaderValue getValue(int index)
    {
        return(ViaHeaderValue)values.elementAt(index);
    }

    public int size()
    {
        return values.size();
    }

    public void removeFirst()
    {
        // On an empty list, Vector.removeElementAt(0) throws ArrayIndexOutOfBoundsException.
        values.removeElementAt(0);
    }

    @Override
    public Object clone()
    {
        ViaHeader newHeader = new ViaHeader();
        for(int i =0; i < values.size(); i++)
        {
            ViaHeaderValue value = (ViaHeaderValue)values.elementAt(i);
            // Each value is cloned, so changing the copy's values leaves this header unchanged.
            newHeader.values.addElement(value.clone());
        }

        newHeader.assignFrom(this);
        return newHeader;
    }
}
