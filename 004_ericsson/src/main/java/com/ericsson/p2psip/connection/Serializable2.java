/*
 * Objects that write and read their own fields through a serializer pair.
 */
package com.ericsson.p2psip.connection;

public interface Serializable2
{
	public void serialize(DataSerializer serializer);
	public void deserialize(DataDeserializer deserializer);
}
