/*
 * Collects the compile-time settings for the Redir code: record type octets, tree shape, load
 * limits, feature switches and key-space sizes derived from them. The primitive and String
 * constants are compile-time constants, so other classes inline their values and must be
 * recompiled when one changes. The ByteArray constants are computed when the class is initialized,
 * in textual order. Each level's node range comes from MAX and that level's node count, and each
 * interval range comes from that node range.
 */
package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.math.ByteArray;
import com.ericsson.p2psip.math.MathUtils;

/**
 * This class holds various constants that have been gathered from all around the Redir-classes.
 *
 */
public abstract class RedirConstants {

	public static final int DEFAULT_STARTING_LEVEL = 2;
	
	public static final String NAMESPACE_TURN_SERVER = "turn-server";
	/**
	 * RECORD_TYPE_REGULAR is the type octet that RedirServiceProvider.getBytes writes first and
	 * that its getType returns.
	 */
	public static final byte RECORD_TYPE_TURN_SERVER = 0x00;
	public static final byte RECORD_TYPE_REGULAR = 0x01;
	
	/**
	 * Every NODES_AT_LEVEL and ONE_INTERVALS_RANGE value below is derived from this factor, so
	 * changing it resizes all of them.
	 */
	public static final int REDIR_BRANCHING_FACTOR = 10;
	
	public static final int NUMBER_OF_COMPLETION_LEVELS_OF_LOOKUPS_TO_STORE = 16;
	public static final int RETRY_DELAY = 4000;
	public static final boolean OPTIMIZE_STARTING_LEVELS_DISC = false;
	public static final boolean OPTIMIZE_STARTING_LEVELS_REG = false;
	public static final boolean RETRY_FAILED_LOOKUPS_AND_PUBLISHS = false;
	
	public static final boolean USE_CACHE = false;
	public static final boolean USE_LOAD_INFORMATION = false;
	public static final boolean DO_EXTRA_GETS_IF_OVERLOADED = false;
	public static final int NUMBER_OF_PARALLEL_REDIR_DISCOVERY_OPS = 1;
	public static final int NUMBER_OF_REGISTRATIONS_PER_RECORD = 1;
	
	public static final boolean USE_RANDOM_MAX_LOAD = false;
	/**
	 * FIXED_MAX_LOAD, LOAD_LOW and LOAD_HIGH are shorts, matching the two-octet load and max load
	 * fields of a service provider record.
	 */
	public static final short FIXED_MAX_LOAD = 5;
	public static final short LOAD_LOW = 5;
	public static final short LOAD_HIGH = 15;
	public static final int REDIR_PARALLEL_DISCOVERY_INTERVAL = 500;
	
	public static final boolean ALWAYS_STORE_BEFORE_STOPPING_UPWARD_WALK = true;
	
	public static final boolean USE_RANDOM_STARTING_LEVEL = false;
	public static final int MAX_RANDOM_STARTING_LEVEL = 3;
	
	public static final int KEY_LENGTH = 20;
	/**
	 * MAX must stay above the range constants: static fields initialize in textual order, and a
	 * range computed before this line would see null.
	 */
	public static final ByteArray MAX = new ByteArray((byte)0xFF, KEY_LENGTH);
	
	public static final long NODES_AT_LEVEL_0 = 1;
	public static final long NODES_AT_LEVEL_1 = RedirUtils.pow(REDIR_BRANCHING_FACTOR, 1);
	public static final long NODES_AT_LEVEL_2 = RedirUtils.pow(REDIR_BRANCHING_FACTOR, 2);
	public static final long NODES_AT_LEVEL_3 = RedirUtils.pow(REDIR_BRANCHING_FACTOR, 3);
	public static final long NODES_AT_LEVEL_4 = RedirUtils.pow(REDIR_BRANCHING_FACTOR, 4);
	public static final long NODES_AT_LEVEL_5 = RedirUtils.pow(REDIR_BRANCHING_FACTOR, 5);
	
	/**
	 * Level 0 has a single node, so its node range is MAX itself rather than a division.
	 */
	public static final ByteArray ONE_NODES_RANGE_LEVEL_0 = MAX;
	public static final ByteArray ONE_NODES_RANGE_LEVEL_1 = MathUtils.divide(MAX, NODES_AT_LEVEL_1);
	public static final ByteArray ONE_NODES_RANGE_LEVEL_2 = MathUtils.divide(MAX, NODES_AT_LEVEL_2);
	public static final ByteArray ONE_NODES_RANGE_LEVEL_3 = MathUtils.divide(MAX, NODES_AT_LEVEL_3);
	public static final ByteArray ONE_NODES_RANGE_LEVEL_4 = MathUtils.divide(MAX, NODES_AT_LEVEL_4);
	public static final ByteArray ONE_NODES_RANGE_LEVEL_5 = MathUtils.divide(MAX, NODES_AT_LEVEL_5);
	
	/**
	 * Each interval range is one node's range at that level, split into REDIR_BRANCHING_FACTOR
	 * parts.
	 */
	public static final ByteArray ONE_INTERVALS_RANGE_LEVEL_0 = MathUtils.divide(ONE_NODES_RANGE_LEVEL_0, REDIR_BRANCHING_FACTOR);
	public static final ByteArray ONE_INTERVALS_RANGE_LEVEL_1 = MathUtils.divide(ONE_NODES_RANGE_LEVEL_1, REDIR_BRANCHING_FACTOR);
	public static final ByteArray ONE_INTERVALS_RANGE_LEVEL_2 = MathUtils.divide(ONE_NODES_RANGE_LEVEL_2, REDIR_BRANCHING_FACTOR);
	public static final ByteArray ONE_INTERVALS_RANGE_LEVEL_3 = MathUtils.divide(ONE_NODES_RANGE_LEVEL_3, REDIR_BRANCHING_FACTOR);
	public static final ByteArray ONE_INTERVALS_RANGE_LEVEL_4 = MathUtils.divide(ONE_NODES_RANGE_LEVEL_4, REDIR_BRANCHING_FACTOR);
	public static final ByteArray ONE_INTERVALS_RANGE_LEVEL_5 = MathUtils.divide(ONE_NODES_RANGE_LEVEL_5, REDIR_BRANCHING_FACTOR);
	
	
}
