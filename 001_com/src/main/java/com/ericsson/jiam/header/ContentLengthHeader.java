/*
 * Carries the Content-Length value as an int written in decimal; SipSession.createRequest adds one
 * with 0 to each request it builds.
 */
package com.ericsson.jiam.header;

public class ContentLengthHeader extends SipHeader {
    private int length;

    public ContentLengthHeader() {
    }

    public ContentLengthHeader(int length) {
        this.length = length;
    }

    public String getName() {
        return "Content-Length";
    }

    public void writeValue(StringBuffer buffer) {
        buffer.append(length);
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public Object clone() {
        return new ContentLengthHeader(length);
    }
}
