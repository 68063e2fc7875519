package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.bits.ByteArray;

/**
 * This file contains default values used by the DHT and RELOAD library code.
 */
public abstract class RedirConstants
{
    
    public static final int DEFAULT_MAX_ATTEMPTS = 10;
    
    /** The default number of replicas */
    public final static int DEFAULT_REPLICAS = 2;

    public final static String TURN_SERVER_NAME = "turn-server";

    /** Defines the minimum length of an input text string or Hex input. */ 
    public final static int MIN_SIZE = 1;

    /** Defines the minimum level for an ID. */ 
    public final static int MIN_LEVEL = 1;

    public final static boolean ENABLE_EXTRA_FEATURE = false;

    /** The base value of an ID. */
    public final static long ID_BASE = 1;

    /** For mapping different levels in the hierarchical DHT. */
    public final static long DIGIT_POWER_1 = RedirUtils.pow( 10, 1 );    // 10.
    /**
     * Each DIGIT_POWER_n is 10^n computed at class load by RedirUtils.pow, which accepts base 10
     * up to exponent 19.
     */
    public final static long DIGIT_POWER_2 = RedirUtils.pow( 10, 2 );    // 100.
    public final static long DIGIT_POWER_3 = RedirUtils.pow( 10, 3 );    // 1000.
    public final static long DIGIT_POWER_4 = RedirUtils.pow( 10, 4 );    // 10000.
    public final static long DIGIT_POWER_5 = RedirUtils.pow( 10, 5 );    // 100000.

    /**
     * Byte length of an IPv6 address.
     */
    public final static int IPV6_ADDRESS_LENGTH = 16;

    /** Enable/disable the debug prints. */
    public final static boolean ENABLE_DEBUG = false;

    public static final boolean ENABLE_TRACE = false;

    /** Enable/disable the statistics and its dumping via profiler. */
    public final static boolean ENABLE_STATS = false;

    /** Enable/disable the Storage Cache. */
    public final static boolean ENABLE_CACHE = false;

    /** Enable/disable the Retry feature. */
    public final static boolean ENABLE_RETRY = false;

    /** Enable/disable the LOG feature. */
    public final static boolean ENABLE_LOGGING = false;

    /** The default time-out that is used if not other is specified. */
    public final static int DEFAULT_TIMEOUT_MS = 4000;

    /**
     * Defines the maximum load allowed for a node. If the maximum load is
     * reached the node can't join the DHT before it gets below the maximum
     * threshold.
     */
    public final static short LOAD_THRESHOLD = 5;

    /** The default maximum load of a Service Provider. */ 
    public final static short DEFAULT_MAX_LOAD = 5;

    /** Defines the maximum level for an ID. */ 
    public final static short MAX_LEVEL = 15;

    /** In milliseconds. */
    public final static int RETRY_DELAY_MS = 500;

    /** To fine tune usage of the default namespace. */
    public final static boolean USE_DEFAULT_NAMESPACE = true;

    /** To take some shortcuts when searching the nodes. */
    public static final boolean ALLOW_ANY_NODE = false;

    public static final int MAX_RETRY_COUNT = 3;

    public static final byte TYPE_NONE = 0;

    public static final byte TYPE_ONE = 1;

    /**
     * Matches the 20-byte SHA-1 digest that RedirUtils.generateKey produces.
     */
    public static final int NODE_ID_SIZE = 20;

    /** An ID with all bits set. */
    public static final ByteArray MIN_ID = new ByteArray( (byte) 255, NODE_ID_SIZE );

    /**
     * Level 0 uses the full-width value as its bound.
     */
    public final static ByteArray ID_LEVEL_0 = MIN_ID;

    /** The highest ID that can be used by a node at the levels 1...5. */ 
    public final static ByteArray ID_LEVEL_1 = com.ericsson.p2psip.bits.MathUtils.divideByLong( MIN_ID, DIGIT_POWER_1 );     // 10.
    /**
     * Each level bound is the level-0 value divided by 10^n, so each level covers a tenth of the
     * range of the one above it.
     */
    public final static ByteArray ID_LEVEL_2 = com.ericsson.p2psip.bits.MathUtils.divideByLong( MIN_ID, DIGIT_POWER_2 );     // 100.
    public final static ByteArray ID_LEVEL_3 = com.ericsson.p2psip.bits.MathUtils.divideByLong( MIN_ID, DIGIT_POWER_3 );     // 1000.
    public final static ByteArray ID_LEVEL_4 = com.ericsson.p2psip.bits.MathUtils.divideByLong( MIN_ID, DIGIT_POWER_4 );     // 10000.
    public final static ByteArray ID_LEVEL_5 = com.ericsson.p2psip.bits.MathUtils.divideByLong( MIN_ID, DIGIT_POWER_5 );     // 100000.

    // Values for storing data to the levels.
    public final static ByteArray ID_LEVEL_0_STEP = com.ericsson.p2psip.bits.MathUtils.divideByInt( ID_LEVEL_0, 10 );
    /**
     * Static finals initialise top to bottom, so each step must stay below the level bound it
     * divides. Each step splits its level into ten parts.
     */
    public final static ByteArray ID_LEVEL_1_STEP = com.ericsson.p2psip.bits.MathUtils.divideByInt( ID_LEVEL_1, 10 );
    public final static ByteArray ID_LEVEL_2_STEP = com.ericsson.p2psip.bits.MathUtils.divideByInt( ID_LEVEL_2, 10 );
    public final static ByteArray ID_LEVEL_3_STEP = com.ericsson.p2psip.bits.MathUtils.divideByInt( ID_LEVEL_3, 10 );
    public final static ByteArray ID_LEVEL_4_STEP = com.ericsson.p2psip.bits.MathUtils.divideByInt( ID_LEVEL_4, 10 );
    public final static ByteArray ID_LEVEL_5_STEP = com.ericsson.p2psip.bits.MathUtils.divideByInt( ID_LEVEL_5, 10 );

}
