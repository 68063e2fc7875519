package com.ericsson.coap.observe;

/**
 * Built against CoAP message types that could not be resolved, so every
 * member fails with an Error when called.
 */
public class MessagePrinter {

	/**
	 * Always throws Error, so no MessagePrinter instance exists and only the static member below
	 * can actually be invoked.
	 */
	public MessagePrinter() {
		throw new Error("Unresolved compilation problems: \n\tThe declared package \"test\" does not match the expected package \"com.ericsson.coap.test\"\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tCodeRegistry cannot be resolved to a variable\n\tmessageType cannot be resolved to a variable\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tCodeRegistry cannot be resolved to a variable\n\tmessageType cannot be resolved to a variable\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tCodeRegistry cannot be resolved to a variable\n\tmessageType cannot be resolved to a variable\n\tOption cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved\n");
	}

	public void writeMessageHeader() {
		throw new Error("Unresolved compilation problems: \n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tCodeRegistry cannot be resolved to a variable\n\tmessageType cannot be resolved to a variable\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved\n");
	}

	public void writeMessageOptions() {
		throw new Error("Unresolved compilation problems: \n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tCodeRegistry cannot be resolved to a variable\n\tmessageType cannot be resolved to a variable\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved\n");
	}

	public void writeMessagePayload() {
		throw new Error("Unresolved compilation problems: \n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tCodeRegistry cannot be resolved to a variable\n\tmessageType cannot be resolved to a variable\n\tOption cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved\n");
	}

	/**
	 * Static, so callers reach it without an instance. It declares the checked Exception but
	 * always throws Error, so a catch (Exception) that callers are forced to write will not catch
	 * it. The bytes argument is never read, and null or empty input fails the same way.
	 */
	public static String toHexString(byte[] bytes) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}
}
