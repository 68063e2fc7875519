package com.ericsson.jiam.sip.util;

/**
 * Keys and values implementing this are written by ParamElement.appendParams through appendTo.
 */
public interface SipElement {

    /**
     * Appends an object to the string buffer. Serializing method of object
     * value to String.
     * 
     * @param buffer
     */
    public void appendTo(StringBuffer buffer);
}
