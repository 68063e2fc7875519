package com.ericsson.p2psip.p2ppparser;

/**
 * Interface that all objects of this package will extend i.e. all objects an P2PP message will have embedded or be
 * sending in that message
 */
public interface Encodable {
    /** Method to get the byte[] of the object. */
    public byte[] getBytes();
}
