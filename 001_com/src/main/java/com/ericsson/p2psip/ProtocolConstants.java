/*
 * Shared constants grouped by prefix: result codes, marker bytes, attribute type codes, status
 * codes, format selectors, log levels, and transport and timing defaults. Because they are static
 * final fields of an interface, a class can implement it to use the names unqualified. Each
 * primitive or String value is a compile-time constant that the compiler copies into the classes
 * that use it, so changing a value requires recompiling those classes.
 */
package com.ericsson.p2psip;

public interface ProtocolConstants
{
	/**
	 * Result codes are consecutive bytes from 0 to 16, so the next free code is 17.
	 */
	public static final byte RESULT_OK = 0;
	public static final byte RESULT_ERROR = 1;
	public static final byte RESULT_TIMEOUT = 2;
	public static final byte RESULT_DENIED = 3;
	public static final byte RESULT_BUSY = 4;
	public static final byte RESULT_CANCELLED = 5;
	public static final byte RESULT_RETRY = 6;
	public static final byte RESULT_REFUSED = 7;    
	public static final byte RESULT_REDIRECT = 8;
	public static final byte RESULT_PENDING = 9;
	public static final byte RESULT_UNKNOWN = 10;
	public static final byte RESULT_INVALID = 11;
	public static final byte RESULT_EXPIRED = 12;
	public static final byte RESULT_LIMIT = 13;
	public static final byte RESULT_OVERFLOW = 14;
	public static final byte RESULT_PARTIAL = 15;
	public static final byte RESULT_QUEUED = 16;

	/**
	 * Seven marker bytes with consecutive values from 0x55 to 0x5B. Each is below 0x80, so the
	 * byte cast does not change its value.
	 */
	public static final byte MARK_FIRST = (byte) 0x55;
	public static final byte MARK_SECOND = (byte) 0x56;
	public static final byte MARK_THIRD = (byte) 0x57;
	public static final byte MARK_FOURTH = (byte) 0x58;
	public static final byte MARK_FIFTH = (byte) 0x59;
	public static final byte MARK_SIXTH = (byte) 0x5A;
	public static final byte MARK_SEVENTH = (byte) 0x5B;

	/**
	 * Attribute type codes are consecutive shorts from 0 to 0x21. ATTR_ICE_CONTROLLED and
	 * ATTR_ICE_CONTROLLING are written without leading zeros but equal 0x000F and 0x0010, so they
	 * stay in the sequence.
	 */
	public static final short ATTR_NONE = 0;
	public static final short ATTR_MAPPED_ADDRESS = 0x0001;
	public static final short ATTR_USERNAME = 0x0002;
	public static final short ATTR_PASSWORD = 0x0003;
	public static final short ATTR_MESSAGE_INTEGRITY = 0x0004;
	public static final short ATTR_ERROR_CODE = 0x0005;
	public static final short ATTR_UNKNOWN_ATTRS = 0x0006;
	public static final short ATTR_REALM = 0x0007;
	public static final short ATTR_NONCE = 0x0008;
	public static final short ATTR_XOR_MAPPED = 0x0009;
	public static final short ATTR_SOFTWARE = 0x000A;
	public static final short ATTR_ALTERNATE = 0x000B;
	public static final short ATTR_FINGERPRINT = 0x000C;
	public static final short ATTR_PRIORITY = 0x000D;
	public static final short ATTR_USE_CANDIDATE = 0x000E;
	public static final short ATTR_ICE_CONTROLLED = 0x0F;
	public static final short ATTR_ICE_CONTROLLING = 0x10;
	public static final short ATTR_LIFETIME = 0x0011;
	public static final short ATTR_REQUESTED_TRANSPORT = 0x0012;
	public static final short ATTR_XOR_PEER = 0x0013;
	public static final short ATTR_XOR_RELAYED = 0x0014;
	public static final short ATTR_EVEN_PORT = 0x0015;
	public static final short ATTR_DONT_FRAGMENT = 0x0016;
	public static final short ATTR_RESERVATION = 0x0017;
	public static final short ATTR_CHANNEL = 0x0018;
	public static final short ATTR_ADDRESS_FAMILY = 0x0019;
	public static final short ATTR_DUMMY = 0x001A;
	public static final short ATTR_EXTRA_A = 0x001B;
	public static final short ATTR_EXTRA_B = 0x001C;
	public static final short ATTR_EXTRA_C = 0x001D;
	public static final short ATTR_EXTRA_D = 0x001E;
	public static final short ATTR_EXTRA_E = 0x001F;
	public static final short ATTR_EXTRA_F = 0x0020;
	public static final short ATTR_EXTRA_G = 0x0021;

	/* Various status codes */
	public static final short STATUS_CODE_99 = 99;
	/**
	 * Status codes are not listed in numeric order (418, then 410, then 406). Check the whole list
	 * before adding a value so that no code is duplicated.
	 */
	public static final short STATUS_CODE_200 = 200;
	public static final short STATUS_BAD_REQUEST = 400;
	public static final short STATUS_NOT_FOUND = 404;
	public static final short STATUS_PROXY_AUTH = 407;
	public static final short STATUS_CODE_418 = 418;
	public static final short STATUS_GONE = 410;
	public static final short STATUS_NOT_ACCEPTABLE = 406;
	public static final short STATUS_REQUEST_TERMINATED = 490;
	public static final short STATUS_REQUEST_PENDING = 491;
	public static final short STATUS_CODE_492 = 492;
	public static final short STATUS_UNDECIPHERABLE = 493;
	public static final short STATUS_SECURITY_AGREEMENT = 494;
	public static final short STATUS_CODE_495 = 495;
	public static final short STATUS_CODE_496 = 496;
	public static final short STATUS_CODE_497 = 497;
	public static final short STATUS_CODE_498 = 498;
	public static final short STATUS_CODE_499 = 499;

	/**
	 * Format selectors are consecutive bytes from 0 to 5.
	 */
	public static final byte FORMAT_RAW = 0;
	public static final byte FORMAT_BASE = 1;
	public static final byte FORMAT_HEX  = 2;
	public static final byte FORMAT_TLV  = 3;
	public static final byte FORMAT_XML  = 4;
	public static final byte FORMAT_JSON = 5;

	/**
	 * Log levels run from 0 (off) to 8 (all), with 9 as an extra custom level after them.
	 */
	public static final byte LEVEL_OFF = 0;
	public static final byte LEVEL_FATAL = 1;
	public static final byte LEVEL_ERROR = 2;
	public static final byte LEVEL_WARN = 3;
	public static final byte LEVEL_INFO = 4;
	public static final byte LEVEL_DEBUG = 5;
	public static final byte LEVEL_TRACE = 6;
	public static final byte LEVEL_VERBOSE = 7;
	public static final byte LEVEL_ALL = 8;
	public static final byte LEVEL_CUSTOM = 9;

	/* Miscellaneous constants */
	public static final short LIMIT_DEFAULT = 20;
	/**
	 * RETRY_COUNT (4) and MAX_RETRIES (3) are separate constants with different values, so pick
	 * the one the calling code already compares against.
	 */
	public static final int RETRY_COUNT = 4;
	public static final int TIMEOUT_MS = 10000;
	public static final byte PADDING_SIZE = 32;
	public static final int MTU_SIZE = 1500;
	public static final int PROTOCOL_VERSION = 1;
	public static final int DEFAULT_PORT = 7080;
	/**
	 * Transport and protocol names are lowercase. String.equals is case-sensitive, so a value such
	 * as "TCP" would not match TRANSPORT_TCP unless it is lowercased first.
	 */
	public static final String TRANSPORT_TCP = "tcp";
	public static final String TRANSPORT_UDP = "udp";
	public static final String PROTO_STUN = "stun";
	public static final String PROTO_SIMU = "simu";
	public static final String SEPARATOR_COLON = ":";
	public static final String SEPARATOR_SLASH = "/";
	public static final int KEEPALIVE_INTERVAL_MS = 2500;
	public static final int MAX_RETRIES = 3;
	public static final int BACKOFF_FACTOR = 2;
	public static final int INITIAL_TTL = 1;
	/**
	 * The limited broadcast address in dotted-decimal form, usable as a host string.
	 */
	public static final String BROADCAST_ADDRESS = "255.255.255.255";
	/**
	 * Same 0 and 1 values as FLAG_NONE and FLAG_SET in ChunkListener, but a separate pair of
	 * names.
	 */
	public static final int FLAG_CLEAR = 0;
	public static final int FLAG_ON = 1;
}
