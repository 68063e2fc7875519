/*
 * Holds the fixed values the P2PP code shares, as compile-time constants on an interface: byte
 * codes for message objects, short codes for requests and responses, codes for hash algorithms and
 * overlay types, and sizes, limits, transport strings and platform identifiers. Because they are
 * interface fields, each is implicitly public, static and final. The compiler copies primitive and
 * String constants into the classes that use them, so changing a value means recompiling those
 * classes. The midlet uses TRANSPORT_TCP for its server and bootstrap endpoints, TRANSPORT_UDP
 * with port 5060 for its SIP endpoint, and CHORD as the overlay type of its OverlayData.
 */
package com.ericsson.p2psip;

/**
 * P2PP protocol constants.
 */

public interface P2ppConstants {
    /**
     * Object type codes are bytes and run contiguously from 0 to 0x10; each value in this group is
     * distinct.
     */
    public final static byte PEER_INFO = (byte) 0;

    public final static byte P2P_OPTIONS = (byte) 0x1;
    public final static byte ROUTING_TABLE = 2;
    public final static byte NEIGHBOR_TABLE = (byte) 0x3;
    public final static byte PLOOKUP = (byte) 0x4;
    public final static byte RESOURCE_OBJECT = (byte) 0x5;
    public final static byte EXPIRES = (byte) 0x6;
    public final static byte REQUEST_OPTIONS = (byte) 0x7;
    public final static byte OWNER = (byte) 0x8;
    public final static byte CREDENTIALS = (byte) 0x9;
    public final static byte UPTIME = (byte) 0x0A;
    public final static byte UNHASHED_ID = (byte) 0x0B;
    public final static byte CAPACITY_INFO = (byte) 0x0C;
    public final static byte ADDRESS_INFO = (byte) 0x0D;
    public final static byte ERROR = (byte) 0x0E;
    public final static byte CONNECT_INFO = (byte) 0x0F;
    public final static byte ACK_DATA = (byte) 0x10;

    /**
     * A second group of object codes runs contiguously from 0x55 to 0x5B, well away from the first
     * group's range.
     */
    public final static byte USER_DATA = (byte) 0x55;
    public final static byte CRAWLER_DATA = (byte) 0x56;
    public final static byte CRAWLER_FAILED = (byte) 0x57;
    public final static byte RLOOKUP = (byte) 0x58;
    public final static byte SELF_TUNING_DATA = (byte) 0x59;
    public final static byte FAILURE_HISTORY = (byte) 0x5A;
    public final static byte PAYLOAD = (byte) 0x5B;

    // P2PP requests:
    public final static short ENROLL = (short) 0x0;
    /**
     * Request codes are shorts running from 0x0 to 0x20 without gaps, and MAX_REQUEST sits one
     * past the last of them at 0x21.
     */
    public final static short AUTHENTICATE = (short) 0x1;
    public final static short BOOTSTRAP = (short) 0x2;
    public final static short JOIN = (short) 0x3;
    public final static short LEAVE = (short) 0x4;
    public final static short KEEP_ALIVE = (short) 0x5;
    public final static short LOOKUP_PEER = (short) 0x6;
    public final static short EXCHANGE_TABLE = (short) 0x7;
    public final static short QUERY = (short) 0x8;
    public final static short PUBLISH = (short) 0x9;
    public final static short LOOKUP_OBJECT = (short) 0x0A;
    public final static short REMOVE_OBJECT = (short) 0x0B;
    public final static short REPLICATE = (short) 0x0C;
    public final static short TRANSFER = (short) 0x0D;
    public final static short TUNNEL = (short) 0x0E;
    public final static short CONNECT = (short) 0x0F;
    public final static short GET_DIAGNOSTICS = (short) 0x10;
    public final static short CRAWLER = (short) 0x11;
    public final static short CRAWLER_ERROR = (short) 0x12;
    public final static short UPDATE = (short) 0x13;
    public final static short REMOVE_REPLICA = (short) 0x14;
    public final static short SELF_LOOKUP = (short) 0x15;
    public final static short GET_PREDECESSOR = (short) 0x16;
    public final static short CHECK_FINGER = (short) 0x17;
    public final static short PING = (short) 0x18;
    public final static short ATTACH = (short) 0x19;
    public final static short BUBBLE_STORM = (short) 0x1A;
    public final static short ACK = (short) 0x1B;
    public final static short PROBE = (short) 0x1C;
    public final static short APP_ATTACH = (short) 0x1D;
    public final static short CLOSE = (short) 0x1E; // CLOSE means that the connection should be closed, but the peer is not removed from the runtime data.
    public final static short TRANSFER_FH = (short) 0x1F;
    public final static short MULTIHOP_PING = (short) 0x20;
    public final static short MAX_REQUEST = (short) 0x21;

    public final static short INVALID_REQUEST = (short) 99; // Internal use only.

    // P2PP response codes:
    public final static short OK = (short) 200;
    /**
     * Response codes are shorts because values such as 200 or 499 exceed a byte's range of -128 to
     * 127. The entries are not in numeric order: 418 is listed before 410 and 406, and the
     * rejection codes 490 to 499 form a contiguous block.
     */
    public final static short BAD_REQUEST = (short) 400;
    public final static short RESPONSE_CODE_NOT_FOUND = (short) 404;
    public final static short RESPONSE_CODE_JOIN_REQUEST_DEFERRED = (short) 407;
    public final static short RESPONSE_CODE_TIMEOUT = (short) 418;
    public final static short RESPONSE_CODE_TTL_HOPS = (short) 410;
    public final static short RESPONSE_CODE_REJECTED = (short) 406;
    public final static short RESPONSE_CODE_REJECTED_LEAVE = (short) 490;
    public final static short RESPONSE_CODE_REJECTED_JOINING = (short) 491;
    public final static short RESPONSE_CODE_REJECTED_SEND_TO_SELF = (short) 492;
    public final static short RESPONSE_CODE_REJECTED_STATE = (short) 493;
    public final static short RESPONSE_CODE_REJECTED_SUPER = (short) 494;
    public final static short RESPONSE_CODE_REJECTED_ROUTING = (short) 495;
    public final static short RESPONSE_CODE_REJECTED_SEND_ERR = (short) 496;
    public final static short RESPONSE_CODE_REJECTED_LOOP = (short) 497;
    public final static short RESPONSE_CODE_OFF_CYCLE = (short) 498;
    public final static short RESPONSE_CODE_REJECTED_END_OF_MEASUREMENT = (short) 499;

    // Hash algorithm types:
    public final static byte NONE = 0x00;
    /**
     * Hash algorithm codes are bytes from 0x00 to 0x05, with NONE at zero.
     */
    public final static byte SHA_1 = 0x01;
    public final static byte SHA_256 = 0x02;
    public final static byte SHA_512 = 0x03;
    public final static byte MD_4 = 0x04;
    public final static byte MD_5 = 0x05;

    // P2PP Overlay types:
    public final static byte CHORD = 0;

    /**
     * Overlay type codes run from 0 for CHORD to 9 for GIA; the midlet builds its OverlayData with
     * CHORD.
     */
    public final static byte CAN = 1;
    public final static byte KADEMLIA = 2;
    public final static byte PASTRY = 3;
    public final static byte BAMBOO = 4;
    public final static byte TAPESTRY = 5;
    public final static byte ACCORDION = 6;
    public final static byte SKIPNET = 7;
    public final static byte MERCURY = 8;
    public final static byte GIA = 9;
    /**
     * Twenty bytes is the 160-bit output length of SHA-1. The midlet passes the literal 20 next to
     * CHORD when it creates OverlayData, rather than this constant.
     */
    public final static short SHA_1_HASH_LENGTH = 20;

    public final static int P2PP_MSG_ROW_WIDTH = 4;

    /**
     * The input buffer of 10000 is larger than the 1500 given as the maximum message size.
     */
    public final static int INPUT_BUFFER_SIZE = 10000;
    /**
     * The cast keeps the TTL limit of 32 in byte form.
     */
    public final static byte MAX_TTL = (byte) 32;
    public final static int MAX_MESSAGE_SIZE = 1500;
    public final static int P2PP_VERSION = 1;

    /**
     * Has the same value as the midlet's own defaultBootstrapPeerPort, but the midlet reads its
     * own field, not this one.
     */
    public final static int DEFAULT_PORT = 7080;
    /**
     * Transport names are lowercase strings that the midlet passes to IPEndpoint and to the
     * connection manager's openServerPort call.
     */
    public final static String TRANSPORT_TCP = "tcp";
    public final static String TRANSPORT_UDP = "udp";
    public final static String TRANSPORT_STUN = "stun";
    public final static String TRANSPORT_SIMU = "simu";
    public final static String COLON = ":";
    public final static String SLASH = "/";

    public final static int KADEMLIA_PROBE_TIMER = 500 * 5; // 2500 ms
    public final static int MAX_RETRANSMISSIONS_UDP = 3;

    public final static int MAX_RETRANSMISSIONS_FOR_BOOTSTRAP_REQUESTS = 2;

    public final static int WORKER_THREAD_POOL_SIZE = 1;
    public final static String IPV4_BROADCAST_ADDRESS = "255.255.255.255";

    // Platform types:
    public final static int J2ME = 0;
    /**
     * Platform identifiers are ints, with J2ME at 0 and J2SE at 1.
     */
    public final static int J2SE = 1;

}
