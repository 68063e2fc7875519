package com.ericsson.p2psip.chord;

/**
 *This class stores the contants specific for the Chord DHT Algorithm.
 *It is a singleton, to get unique access to the settings. It will be used in multiple classes.
 */
public class ChordConstants {

    /** This is used for the Singleton pattern. */
    public static ChordConstants instance = null;

    /** Settings array */
    private String[] settings;

    // Settings private member variables. Kind of enum.

    /** Settings to show if perform replication */
    public static final int SETTING_PERFORM_REPLICATION = 0;

    /** Settings to show if use connection requests */
    public static final int SETTING_USE_CONNECT_REQS    = 1;

    /** Settings to show if use predecessor list in ET requests */
    public static final int SETTING_USE_PRED_LIST_IN_ET_REQS = 2;

    /** Settings to show if use predecessor stabilization */
    public static final int SETTING_USE_PRED_STABILIZATION = 3;

    /** Settings to show if use successor list in keep alive requests */
    public static final int SETTING_USE_SUCC_LIST_IN_KA_REQS = 4;

    /** Settings max size */
    public static final int SETTING_MAX = 5;

    // Timeout types. Kind of enum.

    /** Timeout type: stabilize. */
    public static final int STABILIZE_TIMEOUT = 1;

    /** Timeout type: check predecessor. */
    public static final int CHECK_PREDECESSOR_TIMEOUT = 2;

    /** Timeout type: fix fingers. */
    public static final int FIX_FINGERS_TIMEOUT = 3;

    /** Timeout type: leave. */
    public static final int LEAVE_TIMEOUT = 4;

    /** Timeout type: remove object. */
    public static final int REMOVE_OBJECT_TIMEOUT = 5;

    /** Timeout type: publish. */
    public static final int PUBLISH_TIMEOUT = 6;

    /** Timeout type: join delay. */
    public static final int JOIN_DELAY_TIMEOUT = 7;

    /** Timeout type: dht crawler. */
    public static final int DHT_CRAWLER_TIMEOUT = 8;

    /** Timeout type: keep alive. */
    public static final int KEEP_ALIVE_TIMEOUT = 9;

    /** Timer to supervise e.g. Join response. */
    public static final int JOIN_SUPERVISION_TIMEOUT = 10;

    /** Timer to supervise e.g. LookupRequest in self-lookup. */
    public static final int SELF_LOOKUP_REQUEST_TIMEOUT = 11;

    /** Timer to initiate a self-lookup. */
    public static final int DO_SELF_LOOKUP_TIMEOUT = 12;

    /** Timer to poll DNS to look for bootstrap server. */
    public static final int POLL_DNS_TIMEOUT = 13;

    /** Timer to supervise Bubble Storms (e.g. wait for bubble storm window). */
    public static final int BUBBLE_STORM_TIMEOUT = 14;

    /** Timer to supervise Attach to Admitting Peer*/
    public static final int ATTACH_TIMEOUT = 15;

    /** Initial delay before sending a ConnectRequests */
    public static final int CONNECT_TIMEOUT = 16;

    /** How long to wait for Join response */
    public static final int JOIN_SUPERVISION_TIMER = 35000;

    /** Disable the fix fingers procedure for performance evaluation */
    public static final boolean DISABLE_FIX_FINGERS = false;

    /** Number of recent transaction ids to keep track of in the
     *  Crawler. */
    public static final int CRAWLER_TRANSACTION_ID_CACHE_SIZE = 10;

    /** Time to wait prior to doing a retry of a join. */
    public static final int JOIN_RETRY_INCREMENT = 2000;

    /** If true, enables the newer Leave requests. */
    public static final boolean USE_NEW_LEAVE_PROCEDURE = true;

    /** Enables the simpler variant of the new leave procedure. */
    public static final boolean USE_SIMPLER_NEW_LEAVE_PROCEDURE = true;

    /** If true, enables the use of neighbor list field in LeaveRequests. */
    public static final boolean USE_NEIGHBOR_LIST_IN_LEAVE_REQUESTS = true;

    /** If the node crashed, should it try to re-attach using its
     * local cache? */
    public static final boolean ENABLE_REJOIN = false;

    /** If true, includes fields for predecessor and successor list in
     * JoinResponse. */
    public static final boolean SEND_ROUTING_TABLE_IN_JOIN_RESPONSE = false;

    /** If a node doesn't respond to a "remove-me" request it will be
     * removed from the routing table as soon as the send error has
     * been received. */
    public static final boolean REMOVE_NON_RESPONDING_NEIGHBORS_SEND_ERROR = true;

    /** If a node times out to a "remove-me" request it will be
     * removed from the routing table as soon as the
     * TransactionTimeout event is received. */
    public static final boolean REMOVE_NON_RESPONDING_NEIGHBORS_TIMEOUT = true;

    /** If true, check retrieved resource records to check if the
     * records are valid. */
    public static final boolean CHECK_FOR_BOGUS_RECORDS = true;

    /** If true, enable strong stabilization. */
    public static final boolean USE_STRONG_STABILIZATION = false;

    /** If true and if USE_STRONG_STABILIZATION is true, SelfLookup
     * requests are used as opposed to other regular lookups. */
    public static final boolean USE_ONLY_SELF_LOOKUPS_IN_STRONG_STABILIZATION = true;

    /** If true, independant self-lookups are used (as opposed to only
     * using a single self-lookup). */
    public static final boolean USE_INDEPENDENT_SELF_LOOKUPS = true;

    /** If true, enable proximity neighbor selection (PNS). */
    public static final boolean USE_PNS = false;

    /** If true, use Poisson model of churn rather than independent
     * exponentially distributed seperate of churn. */
    public static final boolean USE_POISSON_ARRIVALS = true;

    /** If true, use self-tuning of stabilization values. */
    public static final boolean USE_SELF_TUNING = false;

    /** Time to live used for resource records. */
    public static final int RESOURCE_RECORD_LIFETIME = 600;

    /** If true, a hack is enabled for ICE allowing Publish requests
     * to contain HIP/ICE candidates. */
    public static final boolean USE_ICE_HACK_TO_DISABLE_HCS = false;

    /** If true, a hack is enabled for ICE allowing Publish requests
     * to contain SRCS candidates. This is only effective if USE_ICE_HACK_TO_DISABLE_HCS
     * is also true.*/
    public static final boolean USE_ICE_HACK_TO_DISABLE_SRCS = false;

    /** If true, the AccessingPeer will use SR candidates in
     * punching. Otherwise it will use both HC1 and HC2 candidates. */
    public static final boolean USE_REDIR = false;

    /** Time needed to remove a Service Record. */
    public static final int SERVICE_RECORD_EXPIRY_TIME = 600000;

    /**
     * Protected constructor so another instance cannot be
     * created from outside.
     */
    protected ChordConstants(){

        // Every slot starts as null, so each getter throws until its index has been set.
        settings = new String[SETTING_MAX];
        for(int i = 0; i < SETTING_MAX; i++)
            settings[i] = null;
    }

    /**
     * Static method. Provides global access point using lazy instantiation.
     *
     * @return The single instance of the class.
     */
    public static ChordConstants getInstance(){
        // Not synchronized; two threads calling this at first use may each build an instance.
        if(instance == null)
            instance = new ChordConstants();

        return instance;
    }

    /**
     * The index must be in 0..SETTING_MAX-1, or the array access throws.
     */
    public void setProperty(int index, String value) {
        settings[index] = value;
    }

    public void setProperty(int index, boolean value) {
        settings[index] = new Boolean(value).toString();
    }

    public void setProperty(int index, int value) {
        settings[index] = new Integer(value).toString();
    }

    public boolean getBooleanProperty(int index) {
	// Any value other than "true" in any case, such as "yes" or "1", reads as false.
	String value = settings[index];
	if(value == null) {
	    throw new NullPointerException("ChordConstants.getBooleanProperty( ): Property " +
					   index + " has not been set!");
	}

	if(value.equalsIgnoreCase("true")) {
	    return true;
	}
	else
	    return false;
    }

    public String getProperty(int index) {
        String value = settings[index];
        if(value == null) {
            // The message names getBooleanProperty although this is getProperty.
            throw new NullPointerException("ChordConstants.getBooleanProperty( ): Property " +
                                           index + " has not been set!");
        }
        return value;
    }

    public int getIntProperty(int index) {
        String value = settings[index];
        if(value == null) {
            throw new NullPointerException("ChordConstants.getBooleanProperty(): Property " +
                                           index + " has not been set!");
        }
        // A value that is not a decimal integer throws NumberFormatException.
        return (new Integer(value)).intValue();

    }
}
