/*
 * Holds the mutable state of one ReDiR discovery or registration while it runs: its id, type,
 * phase, namespace, resource ID, request counts, retransmission counts, a per-operation cache and
 * an array of counters. Level and position are not stored here but read and written through the
 * RedirServiceProvider value, so changing them changes that object. The starting level is copied
 * once at construction, so later level changes leave getStartLevel untouched.
 */
package com.ericsson.p2psip.redir;

/**
 * Represents an ongoing ReDiR discovery or registration operation.
 * <p>
 * Stores the service provider value associated with the operation and the namespace the request came from.
 */
public class PendingOperation {
    /**
     * Values for the type passed to the constructor; the constructor stores whatever int it
     * receives without checking it.
     */
    public static final int DISCOVERY    = 0;
    public static final int REGISTRATION = 1;

    // Different phases an operation can have.
    public static final int PHASE_INITIAL                                        = 0;
    public static final int PHASE_UPWARD_WALK                                    = 1;
    public static final int PHASE_DOWNWARD_WALK                                  = 2;
    public static final int PHASE_FINAL_PUT_PENDING                              = 3;
    public static final int PHASE_FINAL_PUT_BEFORE_DOWNWARD_WALK                 = 4;
    
    /**
     * Indices into the counters array, which is sized by COUNTER_MAX; a new counter needs an index
     * below COUNTER_MAX and a larger COUNTER_MAX, or incrementCounter throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int COUNTER_PUT_FAILED                                   = 0;
    public static final int COUNTER_GET_FAILED                                   = 1;
    public static final int COUNTER_PUT_SUCCEEDED                                = 2;
    public static final int COUNTER_GET_SUCCEEDED                                = 3;
    public static final int COUNTER_GET_FAILED_DURING_REGISTRATION_DUE_TO_NOT_FOUND = 4;
    public static final int COUNTER_REGISTRATION_FINISHED                        = 5;
    public static final int COUNTER_FINAL_PUT_SENT                               = 6;
    public static final int COUNTER_MAX                                          = 7;
    
    private String id;
    private int type;
    private int phase;
    private String namespace;
    private short startLevel;
    private byte[] resourceID;
    private RedirServiceProvider value;
    /**
     * Plain tallies raised by incrementPutCount and incrementGetCount; nothing in this class
     * resets them.
     */
    private int putCount, getCount;
    private boolean firstGetFinished;
    private long startTime;
    /**
     * Per-round retransmission counts, cleared by resetRetransmissions.
     */
    private int getRetransmissions, putRetransmissions;
    /**
     * Lifetime retransmission totals that are never cleared, so hasRetransmissions still reports
     * earlier rounds.
     */
    private int allGetRetransmissions, allPutRetransmissions;
    private RedirCache cacheOfFetchedTreeNodes;
    private byte[] dictionaryKey;
    private int[] counters;

    public PendingOperation( String id, int type, String ns, byte[] resID, RedirServiceProvider value, byte[] dictionaryKey ) {
        this.id = id;
        this.type = type;
        this.phase = PHASE_INITIAL; // Default phase
        this.namespace = ns;
        // The value must be non-null, because its level is read here; the stored reference is the
        // caller's own object, not a copy.
        this.startLevel = value.getLevel( );
        this.resourceID = resID;
        this.value = value;
        this.putCount = 0;
        this.getCount = 0;
        this.firstGetFinished = false;
        // A value of -1 marks that setStartTime has not been called yet.
        this.startTime = -1;
        this.getRetransmissions = 0;
        this.putRetransmissions = 0;
        this.allGetRetransmissions = 0;
        this.allPutRetransmissions = 0;
        // Each operation gets its own empty cache, so nodes fetched for one operation are not seen
        // by another.
        this.cacheOfFetchedTreeNodes = new RedirCache( );
        this.dictionaryKey = dictionaryKey;
        this.counters = new int[ COUNTER_MAX ];
    }

    public String getId( ) {
        return id;
    }

    public int getType( ) {
        return type;
    }
    
    public void setPhase( int phase ) {
    	this.phase = phase;
    }
    
    public int getPhase( ) {
    	return this.phase;
    }

    public static String phaseToStr( int phase ) {
    	String result = null;
    	switch ( phase ) {
    		case PHASE_INITIAL: result = "initial"; break;
    		case PHASE_UPWARD_WALK: result = "upward walk"; break;
    		case PHASE_DOWNWARD_WALK: result = "downward walk"; break;
    		case PHASE_FINAL_PUT_PENDING: result = "final put pending"; break;
    		case PHASE_FINAL_PUT_BEFORE_DOWNWARD_WALK: result = "final put before downward walk"; break;
    		default: result = "unknown"; break;
    	}
    	return result;
    }
    
    public String getPhaseAsStr( ) {
    	return phaseToStr( this.phase );
    }
    
    public byte[] getDictionaryKey( ) {
        return this.dictionaryKey;
    }

    public short getLevel( ) {
        return this.value.getLevel( );
    }

    /**
     * Writes through to the shared service provider value, so anyone holding that object sees the
     * new level.
     */
    public void setLevel( short value ) {
        this.value.setLevel( value );
    }

    public short incrementLevel( ) {
    	return this.value.incrementLevel( );
    }
    
    public short decrementLevel( ) {
    	return this.value.decrementLevel( );
    }

    public long getPosition( ) {
        return this.value.getPosition( );
    }

    public void setPosition( long value ) {
        this.value.setPosition( value );
    }

    public byte[] getResourceID( ) {
        return resourceID;
    }

    public void setResourceID( byte[] value ) {
        this.resourceID = value;
    }

    public String getNamespace( ) {
        return namespace;
    }

    public short getStartLevel( ) {
        return startLevel;
    }

    public RedirServiceProvider getValue( ) {
        return value;
    }

    public void incrementGetCount( ) {
        this.getCount ++;
    }

    public void incrementPutCount( ) {
        this.putCount ++;
    }

    public int getGetCount( ) {
        return this.getCount;
    }

    public int getPutCount( ) {
        return this.putCount;
    }
    
    public boolean hasFirstGetFinished( ) {
        return this.firstGetFinished;
    }
    
    public void setFirstGetFinished( boolean value ) {
        this.firstGetFinished = value;
    }    

    public void setStartTime( long value ) {
        this.startTime = value;
    }
    
    public long getStartTime( ) {
        return this.startTime;
    }
    
    public void incrementGetRetransmissions( ) {
        this.getRetransmissions ++;
        this.allGetRetransmissions ++;
    }

    public int getGetRetransmissions( ) {
        return this.getRetransmissions;
    }

    public void incrementPutRetransmissions( ) {
        this.putRetransmissions ++;
        this.allPutRetransmissions ++;
    }

    public int getPutRetransmissions( ) {
        return this.putRetransmissions;
    }
    
    public int getAllPutRetransmissions( ) {
    	return this.allPutRetransmissions;
    }

    public int getAllGetRetransmissions( ) {
    	return this.allGetRetransmissions;
    }

    /**
     * Uses the lifetime totals, not the per-round counts. For example, after one
     * incrementGetRetransmissions followed by resetRetransmissions, getGetRetransmissions returns
     * 0 but this still returns true.
     */
    public boolean hasRetransmissions( ) {
        if ( ( this.allGetRetransmissions <= 0 ) && ( this.allPutRetransmissions <= 0 ) ) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Clears only the per-round counts; the lifetime totals are kept.
     */
    public void resetRetransmissions( ) {
        this.getRetransmissions = 0;
        this.putRetransmissions = 0;
    }

    public RedirCache getCacheOfFetchedTreeNodes( ) {
        return this.cacheOfFetchedTreeNodes;
    }
    
    /**
     * The id must be one of the COUNTER_* constants, 0 to 6; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void incrementCounter( int id ) {
    	this.counters[ id ] ++;
    }
    
    public void decrementCounter( int id ) {
    	this.counters[ id ] --;
    }
    
    public int getCounter( int id ) {
    	return this.counters[ id ];
    }
}
