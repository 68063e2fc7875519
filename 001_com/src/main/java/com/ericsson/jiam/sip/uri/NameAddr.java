/*
 * Pairs an optional display name with a SipUri and a flag that forces angle brackets, and renders
 * them as a SIP name-addr. Brackets are written whenever the flag is set or a display name exists,
 * so "Desk" with sip:host prints as "Desk <sip:host>". equals covers the display name and URI but
 * ignores the bracket flag; clone deep-copies the URI.
 */
package com.ericsson.jiam.sip.uri;

import com.ericsson.jiam.sip.util.SipElement;

public class NameAddr implements SipElement {
    private String displayName;
    /**
     * Defaults to an empty SipUri so appendTo and clone work before setUri is called; setting it
     * to null makes both throw.
     */
    private SipUri uri = new SipUri();
    private boolean angleBrackets;

    public NameAddr() {
    }

    public NameAddr(SipUri uri) {
        this.uri = uri;
    }

    public NameAddr(String displayName, SipUri uri) {
        this(uri);
        this.displayName = displayName;
    }

    /**
     * Compares this name-addr to another.
     * 
     * @param obj
     *            the other name-addr
     * @return true if equal else false
     */
    public boolean equals(Object obj) {
        if (obj instanceof NameAddr) {
            NameAddr other = (NameAddr) obj;
            // Display names are compared case-sensitively, unlike hosts in HostPort, and URI
            // equality follows SipUri.equals, including its parameter rules.
            if (((displayName == null && other.displayName == null) || (displayName != null && displayName
                    .equals(other.displayName)))
                    && ((uri == null && other.uri == null) || (uri != null && uri
                            .equals(other.uri))))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    public Object clone() {
        NameAddr clned = new NameAddr();

        clned.uri = (SipUri) this.uri.clone();
        clned.displayName = this.displayName;
        clned.angleBrackets = this.angleBrackets;

        return clned;
    }

    /**
     * Generates a header value from the URI with its parameters removed.
     * 
     * @return the header value without the URI parameters.
     */
    public String toHeaderValue() {
        StringBuffer h = new StringBuffer();
        if (uri.isWildcard()) {
            h.append("*"); // a wildcard URI is written as a bare *
        } else {
            // Works on a clone so removing the parameters leaves this object's URI unchanged.
            SipUri u = (SipUri) uri.clone();

            u.removeAll();

            u.appendTo(h);
        }

        return h.toString();
    }

    public void appendTo(StringBuffer h) {
        // The display name is written as given, without quoting, followed by one space before the
        // bracketed URI.
        if (displayName != null) {
            h.append(displayName);
            h.append(" ");
        }

        if (angleBrackets || displayName != null)
            h.append("<");

        uri.appendTo(h);

        if (angleBrackets || displayName != null)
            h.append(">");
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        appendTo(buffer);
        return buffer.toString();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public SipUri getUri() {
        return uri;
    }

    public void setUri(SipUri uri) {
        this.uri = uri;
    }

    public boolean isAngleBrackets() {
        return angleBrackets;
    }

    public void setAngleBrackets(boolean angleBrackets) {
        this.angleBrackets = angleBrackets;
    }
}
