package com.ericsson.jiam.sdp;

/**
 * The base type for one SDP line; toString must give the text with its type prefix.
 */
public abstract class SDPLine {

    /**
     * Returns the type of the line.
     *
     * @return the type
     */
    public abstract char getType();

    /**
     * toString() method.
     *
     * @return the line as a string
     */
    public abstract String toString();

    /**
     * clone  method.
     *
     * @return the line as an SDPLine object
     */
    public abstract SDPLine clone();

}
