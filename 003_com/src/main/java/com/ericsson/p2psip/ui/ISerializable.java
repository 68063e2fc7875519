package com.ericsson.p2psip.ui;

/**
 * Classes which want their instances to be serializable must implement this
 * interface
 * 
 *
 */
public interface ISerializable {
    /**
     * Fields must be written in the order that deserialize reads them back.
     */
    public void serialize(Serializer s);
    public void deserialize(Deserializer d);
}
