/*
 * Wraps a NameAddr together with header parameters inherited from ParamElement, and serializes the
 * address followed by those parameters. It is the entry type of the Contact, Route and
 * Record-Route list headers, which call appendTo once per entry.
 */
package com.ericsson.jiam.header;

import com.ericsson.jiam.sip.util.ParamElement;
import com.ericsson.jiam.sip.util.SipElement;
import com.ericsson.jiam.sip.uri.NameAddr;
import com.ericsson.jiam.sip.uri.SipUri;

public class ContactHeader extends ParamElement implements SipElement {
    private NameAddr address = new NameAddr();

    public ContactHeader() {
    }

    public ContactHeader(SipUri uri) {
        this.address.setUri(uri);
    }

    public void appendTo(StringBuffer buffer) {
        address.appendTo(buffer);
        appendParams(buffer);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        appendTo(buffer);
        return buffer.toString();
    }

    public NameAddr getAddress() {
        return address;
    }

    public void setAddress(NameAddr address) {
        this.address = address;
    }

    public void setAngleBrackets(boolean angleBrackets) {
        address.setAngleBrackets(angleBrackets);
    }

    public Object clone() {
        // The address is cloned rather than shared, so changing the copy's URI or display name
        // leaves the original alone.
        ContactHeader clned = new ContactHeader();

        clned.setAddress((NameAddr) address.clone());
        clned.assignFrom(this);

        return clned;
    }
}
