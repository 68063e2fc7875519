/*
 * Shared numeric and string constants. Every field in an interface is implicitly public, static
 * and final, so the explicit static on a few of them changes nothing. Each is a compile-time
 * constant that the compiler copies into any class using it, so a changed value takes effect there
 * only after those classes are recompiled.
 */
package com.ericsson.p2psip;

public interface ProtocolConstants
{
	/**
	 * The TYPE_, SUBTYPE_ and OPTION_ groups are byte fields, which hold -128 to 127; a new value
	 * above 127 would need an explicit cast to compile.
	 */
	public final byte TYPE_0 = 0;

	public final byte TYPE_1 = 1;

	public final byte TYPE_2 = 2;

	public final byte TYPE_3 = 3;

	public final byte TYPE_4 = 4;

	public final byte TYPE_5 = 5;

	public final byte TYPE_6 = 6;

	public final byte TYPE_7 = 7;

	public final byte TYPE_8 = 8;

	public final byte TYPE_9 = 9;

	public final byte TYPE_10 = 10;

	public final byte TYPE_11 = 11;

	public final byte TYPE_12 = 12;

	public final byte TYPE_13 = 13;

	public final byte TYPE_14 = 14;

	public final byte TYPE_15 = 15;

	public final byte TYPE_16 = 16;

	public final byte TYPE_85 = 85;

	public final byte TYPE_86 = 86;

	public final byte TYPE_87 = 87;

	public final byte TYPE_88 = 88;

	public final byte TYPE_89 = 89;

	public final byte TYPE_90 = 90;

	public final byte TYPE_91 = 91;

	/**
	 * CODE_ fields are shorts, range -32768 to 32767, so the 400-series values fit without a cast.
	 */
	public final short CODE_0 = 0;

	public final short CODE_1 = 1;

	public final short CODE_2 = 2;

	public final short CODE_3 = 3;

	public final short CODE_4 = 4;

	public final short CODE_5 = 5;

	public final short CODE_6 = 6;

	public final short CODE_7 = 7;

	public final short CODE_8 = 8;

	public final short CODE_9 = 9;

	public final short CODE_10 = 10;

	public final short CODE_11 = 11;

	public final short CODE_12 = 12;

	public final short CODE_13 = 13;

	public final short CODE_14 = 14;

	public final short CODE_15 = 15;

	public final short CODE_16 = 16;

	public final short CODE_17 = 17;

	public final short CODE_18 = 18;

	public final short CODE_19 = 19;

	public final short CODE_20 = 20;

	public final short CODE_21 = 21;

	public final short CODE_22 = 22;

	public final short CODE_23 = 23;

	public final short CODE_24 = 24;

	public final short CODE_25 = 25;

	public final short CODE_26 = 26;

	public final short CODE_27 = 27;

	public final short CODE_28 = 28;

	public final short CODE_29 = 29;

	public final short CODE_30 = 30;

	public final short CODE_31 = 31;

	public final short CODE_32 = 32;

	public final short CODE_33 = 33;

	public final short CODE_99 = 99;

	public final short CODE_200 = 200;

	public final short CODE_400 = 400;

	public final short CODE_404 = 404;

	public final short CODE_407 = 407;

	/**
	 * The 400-series entries are not in numeric order (418 comes before 410 and 406); declaration
	 * order inside an interface has no effect, so new codes can go anywhere.
	 */
	public final short CODE_418 = 418;

	public final short CODE_410 = 410;

	public final short CODE_406 = 406;

	public final short CODE_490 = 490;

	public final short CODE_491 = 491;

	public final short CODE_492 = 492;

	public final short CODE_493 = 493;

	public final short CODE_494 = 494;

	public final short CODE_495 = 495;

	public final short CODE_496 = 496;

	public final short CODE_497 = 497;

	public final short CODE_498 = 498;

	public final short CODE_499 = 499;

	public final byte SUBTYPE_0 = 0;

	public final byte SUBTYPE_1 = 1;

	public final byte SUBTYPE_2 = 2;

	public final byte SUBTYPE_3 = 3;

	public final byte SUBTYPE_4 = 4;

	public final byte SUBTYPE_5 = 5;

	public final byte OPTION_0 = 0;

	public final byte OPTION_1 = 1;

	public final byte OPTION_2 = 2;

	public final byte OPTION_3 = 3;

	public final byte OPTION_4 = 4;

	public final byte OPTION_5 = 5;

	public final byte OPTION_6 = 6;

	public final byte OPTION_7 = 7;

	public final byte OPTION_8 = 8;

	public final byte OPTION_9 = 9;

	/**
	 * MAX_LIST_SIZE is a short while MAX_HOPS is an int; arithmetic that mixes them is carried out
	 * in int.
	 */
	public final short MAX_LIST_SIZE = 20;

	public final int MAX_HOPS = 4;

	public static final int DEFAULT_PORT_RANGE = 10000;

	/**
	 * Stored as a byte; 32 bytes is 256 bits.
	 */
	public final byte ID_BYTE_LENGTH = 32;

	public final int MAX_PACKET_SIZE = 1500;

	public final int DEFAULT_VERSION = 1;

	public final int DEFAULT_SERVER_PORT = 7080;

	/**
	 * Transport and prefix names are lower-case strings; any comparison with String.equals is
	 * case-sensitive, so input in another case would not match them.
	 */
	public final String TRANSPORT_TCP = "tcp";

	public final String TRANSPORT_UDP = "udp";

	public final String STUN_PREFIX = "stun";

	public final String SIMU_PREFIX = "simu";

	public final String ADDRESS_SEPARATOR = ":";

	public final String PATH_SEPARATOR = "/";

	public final int DEFAULT_TIMEOUT_MS = 2500;

	public final int MAX_JOIN_RETRIES = 3;

	public final int MIN_REDUNDANCY = 2;

	public final int MIN_COUNT = 1;

	/**
	 * The all-ones IPv4 limited-broadcast address, which routers do not forward beyond the local
	 * network segment.
	 */
	public static final String BROADCAST_ADDRESS = "255.255.255.255";

	/**
	 * NONE and SINGLE are plain ints 0 and 1, separate from the byte and short groups above.
	 */
	public final int NONE = 0;

	public final int SINGLE = 1;

}
