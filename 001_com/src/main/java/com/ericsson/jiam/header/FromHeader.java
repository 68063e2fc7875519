/*
 * Holds the From address as a NameAddr; writeValue appends the address's toString, which goes
 * through NameAddr.appendTo, so display name and angle brackets follow that class's rules.
 */
package com.ericsson.jiam.header;

import com.ericsson.jiam.sip.uri.NameAddr;

public class FromHeader extends SipHeader {
    private NameAddr address = new NameAddr();

    public FromHeader() {
    }

    public FromHeader(NameAddr address) {
        this.address = address;
    }

    public String getName() {
        return "From";
    }

    public void writeValue(StringBuffer buffer) {
        buffer.append(address);
    }

    public NameAddr getAddress() {
        return address;
    }

    public void setAddress(NameAddr address) {
        this.address = address;
    }

    public Object clone() {
        // The address is cloned so the copy does not share its URI with the original.
        FromHeader clned = new FromHeader((NameAddr) address.clone());

        clned.assignFrom(this);

        return clned;
    }
}
