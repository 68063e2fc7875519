package com.ericsson.p2psip.redir;

/**
 * Holds the state and counters of a single lookup. After it's created, it's
 * in STATE_INITIAL.
 */
public class LookupState
{

	/** Lookup kind 0. */
	public static final int KIND_0 = 0;

	/** Lookup kind 1. */
	public static final int KIND_1 = 1;

	/** Entering this state at the start of the lookup. */
	public static final int STATE_INITIAL = 0;

	/** Here the lookup goes in upwards direction */
	public static final int STATE_UPWARD_WALK = 1;

	/** Here the lookup goes in downwards direction */
	public static final int STATE_DOWNWARD_WALK = 2;

	/** Here the lookup waits for an expected PUT at the highest level */
	public static final int STATE_FINAL_PUT_PENDING = 3;

	/** Here the lookup waits for an expected PUT at a lower level */
	public static final int STATE_FINAL_PUT_BEFORE_DOWNWARD = 4;

	/** Slot 0. */
	public static final int SLOT_0 = 0;

	/** Slot 1. */
	public static final int SLOT_1 = 1;

	/** Slot 2. */
	public static final int SLOT_2 = 2;

	/** Slot 3. */
	public static final int SLOT_3 = 3;

	/** Slot 4. */
	public static final int SLOT_4 = 4;

	/** Slot 5. */
	public static final int SLOT_5 = 5;

	/** Slot 6. */
	public static final int SLOT_6 = 6;

	/** Slot 7. */
	public static final int SLOT_7 = 7;

	/** Name of the LookupState */
	private String name;

	/** KIND_X */
	private int kind;

	/** The current state of this lookup, one of the STATE_X constants. */
	private int state;

	/** A symbolic label for the lookup */
	private String label;

	/** The level of the provider at construction time */
	private short typeId;

	/** The ID used by this lookup */
	private byte[] keyBytes;

	/** The remote node currently found highest in this lookup. */
	private RedirServiceProvider entry;

	/** Number of upward steps taken. */
	private int upwardSteps;

	/** Number of downward steps taken. */
	private int downwardSteps;

	/** Whether the lookup has finished. */
	private boolean finished;

	/** Timestamp of the lookup, -1 if not set. */
	private long timestamp;

	/**
	 * Number of requests sent since the counts were last reset.
	 */
	private int sentCount;

	/**
	 * Number of responses received since the counts were last reset.
	 */
	private int receivedCount;

	/**
	 * Total number of requests sent by this lookup.
	 */
	private int sentTotal;

	/**
	 * Total number of responses received by this lookup.
	 */
	private int receivedTotal;

	/** Holds a list of all ReDiR nodes already visited in this lookup. */
	private ProviderList visited;

	/** The payload to be sent if this lookup ends in a PUT message. */
	private byte[] payload;

	/** An array of counters for levels that have been seen. */
	private int[] levelCounts;

	/**
	 * The constructor initializes all fields with values indicating the "start" state of the
	 * lookup.
	 * 
	 * @param name
	 * @param kind
	 * @param label
	 * @param keyBytes
	 * @param provider
	 * @param payload
	 */
	public LookupState( String name, int kind, String label, byte[] keyBytes,
			RedirServiceProvider provider, byte[] payload )
	{
		this.name = name;
		this.kind = kind;
		this.state = STATE_INITIAL;
		this.label = label;
		// The level is copied here; later setType calls change the provider but not typeId.
		this.typeId = provider.getLevel();
		this.keyBytes = keyBytes;
		// The provider is shared, not copied, so setType and setEntryTime change the caller's
		// object too.
		this.entry = provider;
		upwardSteps = 0;
		downwardSteps = 0;
		finished = false;
		// -1 means no timestamp has been set yet.
		timestamp = -1;
		sentCount = 0;
		receivedCount = 0;
		sentTotal = 0;
		receivedTotal = 0;
		visited = new ProviderList();
		this.payload = payload;
		// Seven counters, so getLevelCount, incrementLevel and decrementLevel take positions 0 to
		// 6 only.
		levelCounts = new int[7];
	}

	/**
	 * Return name.
	 * 
	 * @return Name of LookupState.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * 
	 * @return KIND_x value.
	 */
	public int getKind()
	{
		return kind;
	}

	/**
	 * Set state, given in STATE_X.
	 */
	public void setState( int newState )
	{
		state = newState;
	}

	/**
	 * 
	 * @return Current state.
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * Get state name with newState which is also given in STATE_X.
	 * 
	 * @param newState
	 * @return state name.
	 */
	public static String stateName( int newState )
	{
		String result;

		switch ( newState )
		{
		case STATE_INITIAL:
			result = "initial";
			break;

		case STATE_UPWARD_WALK:
			result = "upward walk";
			break;

		case STATE_DOWNWARD_WALK:
			result = "downward walk";
			break;

		case STATE_FINAL_PUT_PENDING:
			result = "final put pending";
			break;

		case STATE_FINAL_PUT_BEFORE_DOWNWARD:
			result = "final put before downward walk";
			break;

		default:
			result = "unknown";
			break;
		}

		return result;
	}

	/**
	 * @see {@link #stateName(int)}
	 */
	public String getStateName()
	{
		return stateName( state );
	}

	/**
	 * Get the payload to be sent in the resulting PUT request.
	 * 
	 * @return Payload.
	 */
	public byte[] getPayload()
	{
		return payload;
	}

	/**
	 * Set the remote node's (type) ID.
	 * 
	 * @param t
	 *            type
	 */
	public void setType( short t )
	{
		entry.setLevel( t );
	}

	/**
	 * Get the remote node's (type) ID.
	 * 
	 * @return type
	 */
	public short getType()
	{
		return entry.getLevel();
	}

	public short incrementLevel()
	{
		return entry.incrementLevel();
	}

	public short decrementLevel()
	{
		return entry.decrementLevel();
	}

	/**
	 * Get the remote node's time.
	 * 
	 * @return remote node's time
	 */
	public long getEntryTime()
	{
		return entry.getPosition();
	}

	/**
	 * Set the remote node's time.
	 * 
	 * @param t
	 *            remote node's time
	 */
	public void setEntryTime( long t )
	{
		entry.setPosition( t );
	}

	/**
	 * 
	 * @return The ID in byte[].
	 */
	public byte[] getKeyBytes()
	{
		return keyBytes;
	}

	/**
	 * Sets the current ID to a new byte[] value.
	 * 
	 * @param newId
	 */
	public void setKeyBytes( byte[] newId )
	{
		keyBytes = newId;
	}

	/**
	 * Label of the current lookup.
	 * 
	 * @return The Label.
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Get the level the provider had when this lookup was created.
	 * 
	 * @return The type ID.
	 */
	public short getTypeId()
	{
		return typeId;
	}

	/**
	 * Get the currently-highest remote node in this lookup.
	 * 
	 * @return The remote node currently found highest in this lookup.
	 */
	public RedirServiceProvider getEntry()
	{
		return entry;
	}

	public void incrementDownward()
	{
		++downwardSteps;
	}

	public void incrementUpward()
	{
		++upwardSteps;
	}

	public int getDownwardSteps()
	{
		return downwardSteps;
	}

	public int getUpwardSteps()
	{
		return upwardSteps;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void setFinished( boolean finished )
	{
		this.finished = finished;
	}

	public void setTimestamp( long newTimestamp )
	{
		timestamp = newTimestamp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void incrementSent()
	{
		// The per-round count and the running total move together; only resetCounts separates
		// them.
		++sentCount;
		++sentTotal;
	}

	public int getSentCount()
	{
		return sentCount;
	}

	public void incrementReceived()
	{
		++receivedCount;
		++receivedTotal;
	}

	public int getReceivedCount()
	{
		return receivedCount;
	}

	public int getReceivedTotal()
	{
		return receivedTotal;
	}

	public int getSentTotal()
	{
		return sentTotal;
	}

	public boolean hasTraffic()
	{
		// Uses totals, so it stays true after resetCounts.
		if ( sentTotal > 0 || receivedTotal > 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void resetCounts()
	{
		// Totals are kept, so the per-round counts can be compared within one round.
		sentCount = 0;
		receivedCount = 0;
	}

	public ProviderList getVisited()
	{
		return visited;
	}

	public void incrementLevel( int position )
	{
		++levelCounts[position];
	}

	public void decrementLevel( int position )
	{
		// There is no floor, so a count can go negative.
		--levelCounts[position];
	}

	public int getLevelCount( int position )
	{
		return levelCounts[position];
	}
}
