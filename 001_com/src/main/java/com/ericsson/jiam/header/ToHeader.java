/*
 * Holds the name-address of a SIP To header and writes it, under the name To, as the header value;
 * clone copies the address so the copy can change without touching the original.
 */
package com.ericsson.jiam.header;

import com.ericsson.jiam.sip.uri.NameAddr;

public class ToHeader extends SipHeader
{
    private NameAddr address;

    public ToHeader()
    {
        // A fresh address is created here, so clone always has one to copy.
        address = new NameAddr();
    }

    public ToHeader(NameAddr nameAddr)
    {
        address = nameAddr;
    }

    @Override
    public String getName()
    {
        return "To";
    }

    @Override
    public void writeValue(StringBuffer buff)
    {
        buff.append(address);
    }

    public NameAddr getAddress()
    {
        return address;
    }

    public void setAddress(NameAddr address)
    {
        this.address = address;
    }

    @Override
    public Object clone()
    {
        NameAddr newAddress = (NameAddr)this.address.clone();

        ToHeader newHeader = new ToHeader(newAddress);
        newHeader.assignFrom(this);
        return newHeader;
    }
}
