package com.ericsson.coap.observe;

/**
 * Built against a CoAP option type that could not be resolved, so every
 * member fails with an Error when called.
 */
public class OptionPrinter {
	
	/**
	 * Always throws Error, so the instance methods below cannot be reached by normal construction.
	 */
	public OptionPrinter() {
		throw new Error("Unresolved compilation problems: \n\tThe declared package \"test\" does not match the expected package \"com.ericsson.coap.test\"\n\tThe import coap cannot be resolved\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n");
	}
	
	/**
	 * Static and reachable without an instance. It declares throws Exception but always throws
	 * Error, which a catch (Exception) lets pass. The bytes argument is never inspected, so null,
	 * empty and non-empty arrays all fail alike.
	 */
	public static String optionsToString(byte[] bytes) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void readOptionDelta() {
		throw new Error("Unresolved compilation problems: \n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n");
	}
	
	public void writeOptionDelta() {
		throw new Error("Unresolved compilation problems: \n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n");
	}

	public void readOptionValue() {
		throw new Error("Unresolved compilation problems: \n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n");
	}
	
	public void writeOptionValue() {
		throw new Error("Unresolved compilation problems: \n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n");
	}
	
	/**
	 * Throws Error on every call. No list is built or ordered here.
	 */
	public void writeOptionList() {
		throw new Error("Unresolved compilation problems: \n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n");
	}

}
