package com.ericsson.p2psip.presence;

// interface Serializable2
//
// This interface represents an object that can be serialized to the bytes of
// the packet and read back from those bytes. Notice that the size of the
// objects which implement this interface might change during the execution of
// the program.
//
// The implementing class must also implement a default constructor - the
// constructor that doesn't have arguments!

public interface Serializable2{

	/**
	 * deserialize must read fields in exactly the order serialize wrote them.
	 */
	void serialize(ByteArraySerializer myOut);

	void deserialize(com.ericsson.p2psip.presence.Deserializer myIn);
}
