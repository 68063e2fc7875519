/*
 * Carries any header by its own name and raw value string, so headers without a dedicated class
 * can still be written; getName returns the stored name, and a null name makes appendTo write
 * "null: ".
 */
package com.ericsson.jiam.header;

public class GenericHeader extends SipHeader {
    private String name;
    private String value;

    public GenericHeader() {
    }

    public GenericHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void writeValue(StringBuffer buffer) {
        buffer.append(value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Object clone() {
        GenericHeader clned = new GenericHeader(name, value);

        clned.assignFrom(this);

        return clned;
    }
}
