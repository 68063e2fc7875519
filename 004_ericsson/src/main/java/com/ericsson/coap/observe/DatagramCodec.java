package com.ericsson.coap.observe;

/**
 * Built against CoAP datagram reader and writer types that could not be
 * resolved, so every member fails with an Error when called.
 */
public class DatagramCodec {

	/**
	 * The constructor always throws java.lang.Error, so no DatagramCodec can be created, and the
	 * instance methods below cannot be reached by a normal call. Error does not extend Exception,
	 * so catch (Exception) around new DatagramCodec() will not intercept it; only catch (Error) or
	 * catch (Throwable) will.
	 */
	public DatagramCodec() {
		throw new Error("Unresolved compilation problems: \n\tThe declared package \"test\" does not match the expected package \"com.ericsson.coap.test\"\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	/**
	 * Takes no arguments and returns nothing. The class declares no fields, so there is no buffer
	 * or position that a write could leave behind for a later read. Throws Error on every call.
	 */
	public void writeHeader() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	/**
	 * No shared state links this to writeHeader, so nothing enforces write-before-read ordering or
	 * a matching field layout between the two.
	 */
	public void readHeader() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	/**
	 * Throws Error on every call. With no parameters and a void result, the token can be neither
	 * supplied nor returned through this signature.
	 */
	public void writeToken() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	public void readToken() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	/**
	 * Throws Error on every call. Nothing here sorts options or computes deltas, so callers cannot
	 * rely on it for either.
	 */
	public void writeOptions() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	public void readOptions() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	public void writePayload() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	public void readPayload() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	/**
	 * Throws Error on every call. No block number or size is taken or checked, so there is no
	 * range to respect.
	 */
	public void writeBlock() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	public void readBlock() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}
	
	public void writeCode() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	public void readCode() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	public void writeMessageId() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	public void readMessageId() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}
	
	/**
	 * Throws Error on every call. It flushes or closes nothing, so calling it leaves no resource
	 * to release.
	 */
	public void writeEnd() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}

	/**
	 * Every read and write method above throws the same Error type. A caller cannot tell which
	 * step failed except from the stack trace.
	 */
	public void readEnd() {
		throw new Error("Unresolved compilation problems: \n\tDatagramWriter cannot be resolved to a type\n\tDatagramWriter cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n\tDatagramReader cannot be resolved to a type\n");
	}
}
