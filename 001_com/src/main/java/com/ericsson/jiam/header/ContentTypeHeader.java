/*
 * Stores a media type and subtype and writes them as "type/subtype"; a null part is written as the
 * text "null" by StringBuffer.append.
 */
package com.ericsson.jiam.header;

public class ContentTypeHeader extends SipHeader {
    private String type;
    private String subtype;

    public ContentTypeHeader() {
    }

    public ContentTypeHeader(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    public String getName() {
        return "Content-Type";
    }

    /**
     * No parameters are written here; SipHeader.appendTo adds them after this value.
     */
    public void writeValue(StringBuffer buffer) {
        buffer.append(type);
        buffer.append("/");
        buffer.append(subtype);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public Object clone() {
        ContentTypeHeader clned = new ContentTypeHeader(type, subtype);

        clned.assignFrom(this);

        return clned;
    }
}
