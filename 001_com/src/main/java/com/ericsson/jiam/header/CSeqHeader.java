/*
 * Models the CSeq header, a sequence number and a method name, written as the value "<sequence>
 * <method>" after the "CSeq: " prefix that SipHeader.appendTo adds. The fields are mutable, and
 * equals and clone work on just these two.
 */
package com.ericsson.jiam.header;

public class CSeqHeader extends SipHeader {
    private int sequence;
    private String method;

    public CSeqHeader() {
    }

    public CSeqHeader(int sequence, String method) {
        this.sequence = sequence;
        this.method = method;
    }

    /**
     * Equal only to another CSeqHeader with the same number and an equal method; a null method
     * makes this header unequal to everything, even a copy of itself.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CSeqHeader && method != null
                && method.equals(((CSeqHeader) obj).method)
                && sequence == ((CSeqHeader) obj).sequence)
            return true;
        else
            return false;
    }

    public String getName() {
        return "CSeq";
    }

    public void writeValue(StringBuffer buffer) {
        buffer.append(sequence);
        buffer.append(" ");
        buffer.append(method);
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object clone() {
        return new CSeqHeader(sequence, method);
    }
}
