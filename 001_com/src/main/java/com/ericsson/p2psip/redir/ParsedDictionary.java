package com.ericsson.p2psip.redir;

import com.ericsson.jiam.Reporter;
import com.ericsson.p2psip.bits.ByteArray;
import com.ericsson.p2psip.bits.MathUtils;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.FixRequest;

import java.util.Vector;

public class ParsedDictionary
{

	/** A list to contain RedirServiceProviders as FixRequests. */
	private Vector entries;

	/** A list to contain ID Intervals. */
	private Vector intervals;

	/** Local logging facility instance. */
	private Log log = Log.create( "ParsedDict" );

	/** 
	 * Constructor of ParsedDictionary based on the level, arbitrary value and
	 * the number of pairs this dictionary contains.
	 * 
	 * @param dictionary  Holds ExpiringEntry objects whose values are parsed
	 *  into RedirServiceProvider objects.
	 * @param level       The level of the dictionary.
	 * @param arbitrary   Value that positions the intervals within the level.
	 * @param size        Unused.
	 */
	public ParsedDictionary( Vector dictionary, int level, long arbitrary,
			int size )
	{
		// Parse all entries.
		{
			// Each entry becomes a FixRequest of (dictionary key, parsed provider); later methods
			// rely on that pairing.
			entries = new Vector();
			Log parseLog = Log
					.create( "ReDiR.parseAllEntries( )" );

			for ( int i = 0; i < dictionary.size(); ++i )
			{
				ExpiringEntry dictionaryEntry =
						(ExpiringEntry)dictionary.elementAt( i );
				RedirServiceProvider provider;
				try
				{
					byte[] valueBytes = dictionaryEntry.getValue();
					ByteCursor cursor =
							new ByteCursor( valueBytes );
					// A first byte of 1 marks a plain provider, anything else an IP provider
					if ( valueBytes[0] == 1 )
					{
						provider = new RedirServiceProvider(
								cursor );
					}
					else
					{
						provider = new RedirIpServiceProvider(
								cursor );

					}
				}
				catch ( RedirException e )
				{
					parseLog.error( "ReDiR.isKeyHighestOrLowest( ): A RedirParseException was "
									+ "caught: " + e.toString() );
					// Entries that fail to parse are dropped, so the entry count can be less than
					// the dictionary size.
					continue;
				}
				entries.addElement( new FixRequest( dictionaryEntry
						.getKey(), provider ) );
			}

			// Throws if the parsed providers have mixed levels, which aborts construction.
			validateEntries();

		}

		// Intervals must exist before entries are assigned to them.
		buildIntervals( level, arbitrary );
		// Throws if any entry key lies at or beyond the upper bound of the last interval.
		assignEntriesToIntervals();

	}

	/**
	 * Makes sure that all the elements of the dictionary have the same level.
	 * Throws a runtime exception if that is not the case. Return true otherwise.
	 *
	 * @return  True if all elements of the dictionary have the same level.
	 */
	public boolean validateEntries()
	{
		if ( entries.isEmpty() )
			return true;
		short level = ( (RedirServiceProvider)( (FixRequest)entries
				.firstElement() ).getSecond() ).getLevel();
		for ( int i = 0; i < entries.size(); ++i )
		{
			RedirServiceProvider pair = (RedirServiceProvider)( (FixRequest)entries
					.elementAt( i ) ).getSecond();
			if ( pair.getLevel() != level )
			{
				throw new RuntimeException( "ReDiR.validateEntries( ): There are entries with "
						+ "different levels in th"
						+ "e dictionary: "
						+ pair.getLevel()
						+ " != " + level );
			}
		}
		return true;
	}

	/**
	 * Calculates whether the ID is the highest or lowest among the entries
	 * of its interval.
	 * 
	 * @param idBytes  The ID to compare against the entries of its interval.
	 * @param direction  Lookup direction; for direction 1 the number of
	 * entries found is reported.
	 */
	public boolean isHighestOrLowestKey( byte[] idBytes, int direction )
	{
		ByteArray id = new ByteArray( idBytes );
		boolean foundHigher = true;
		boolean foundLower = true;

		// A null result is treated as a fatal error and not as "not found".
		Interval idsInterval = findInterval( idBytes );
		if ( idsInterval == null )
		{
			String msg =
					"ParsedDictionary.isKeyHighestOrLowestInIntsInterval( ): No interval found "
							+ "for the key! Intervals: "
							+ intervals.size();
			log.error( msg );
			System.err.println( msg );
			throw new RuntimeException( msg );
		}
		Vector intIds = idsInterval.getEntries();
		if ( !intIds.isEmpty() && direction == 1 )
		{
			// Reported only for direction 1 and only when the interval has entries.
			Reporter.getInstance().report( 28,
					intIds.size() );
		}

		for ( int i = 0; i < intIds.size(); ++i )
		{
			RedirServiceProvider provider = (RedirServiceProvider)intIds
					.elementAt( i );
			int comparison = new ByteArray( provider.getNodeId() )
					.compareTo( id );

			// Equal IDs leave both flags unchanged, so an entry equal to the ID does not stop it
			// from counting as highest or lowest.
			if ( comparison > 0 )
			{
				foundLower = false;
			}
			else if ( comparison < 0 )
			{
				foundHigher = false;
			}

			if ( !foundHigher && !foundLower )
			{
				// Some entry lies above the ID and another below it, so the ID is neither the
				// highest nor the lowest.
				return false;
			}
		}
		// Also true when the interval is empty.
		return true;
	}

	/**
	 * Returns whether the ID is the highest or lowest among all
	 * RedirServiceProviders present in the parsed message.
	 * 
	 * @param idBytes  The ID to be found its position in IDs range.
	 */
	public boolean IsKeyWithinEntries( byte[] idBytes )
	{
		ByteArray id = new ByteArray( idBytes );
		boolean foundHigher = true;
		boolean foundLower = true;
		// Same test as isHighestOrLowestKey, but over all parsed entries rather than the ID's
		// interval; true when there are no entries.
		for ( int i = 0; i < entries.size(); ++i )
		{
			RedirServiceProvider pair = (RedirServiceProvider)( (FixRequest)entries
					.elementAt( i ) ).getSecond();
			int comparison = new ByteArray( pair.getNodeId() )
					.compareTo( id );

			if ( comparison > 0 )
			{
				foundLower = false;
			}
			else if ( comparison < 0 )
			{
				foundHigher = false;
			}

			if ( !foundHigher && !foundLower )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether this dictionary contains this key.
	 * 
	 * @param idBytes  The id to be found in the dictionary.
	 */
	public boolean containsKey( byte[] idBytes )
	{
		ByteArray id = new ByteArray( idBytes );
		for ( int i = 0; i < getEntryCount(); ++i )
		{
			RedirServiceProvider pair = getEntry( i );
			ByteArray key = new ByteArray( pair.getNodeId() );
			if ( key.compareTo( id ) == 0 )
				return true;
		}
		return false;
	}

	/**
	 *  Iterates through the sorted list of entries and finds the one with the
	 * smallest ID, larger than the ID given as parameter.
	 * 
	 * @param idBytes  The given identity used to find the smallest and the
	 * closest pair of the given id from the list of entries.
	 */
	public FixRequest findClosestEntry( byte[] idBytes )
	{
		ByteArray id = new ByteArray( idBytes );
		Object entries[] = new Object[getEntryCount()];
		for ( int i = 0; i < getEntryCount(); ++i )
			entries[i] = getEntry( i );
		// Sorting runs on a copy, so the order of entries stays as parsed.
		Object store[] = MathUtils.sortObjects( entries );
		Object besttPair = null;
		int bestPos = -1;
		for ( int i = 0; i < store.length; ++i )
		{
			RedirServiceProvider pair =
					(RedirServiceProvider)store[i];
			ByteArray key = new ByteArray( pair.getNodeId() );
			// Strictly greater, so an entry equal to the ID is skipped.
			if ( key.compareTo( id ) > 0 )
			{
				bestPos = i;
				besttPair = pair;
				break;
			}

		}
		// When no entry is greater, the result is (null, -1) and there is no wrap to the smallest
		// entry.
		return new FixRequest( besttPair, new Integer( bestPos ) );
	}

	/**
	 * Return the entry (RedirServiceProvider) at a certain position in
	 * the list of entries.
	 */
	public RedirServiceProvider getEntry( int position )
	{
		return (RedirServiceProvider)( (FixRequest)entries
				.elementAt( position ) ).getSecond();
	}

	/**
	 * Return the count of the parsed entries (RedirServiceProviders).
	 */
	public int getEntryCount()
	{
		return entries.size();
	}

	/**
	 * Return if this entries is empty.
	 */
	public boolean isEmpty()
	{
		return entries.isEmpty();
	}

	/**
	 * Return the (RedirServiceProvider) of the first entry in the list of
	 * entries.
	 */
	public RedirServiceProvider getFirstEntry()
	{
		return (RedirServiceProvider)( (FixRequest)entries
				.firstElement() ).getSecond();
	}

	/**
	 * Assigns the entries to respective intervals.
	 */
	private void assignEntriesToIntervals()
	{
		int counter = 0;
		for ( int i = 0; i < entries.size(); ++i )
		{
			FixRequest p = (FixRequest)entries.elementAt( i );
			RedirServiceProvider provider = (RedirServiceProvider)p.getSecond();
			// The interval is chosen by the dictionary key, not by the provider's node ID.
			byte[] idBytes = (byte[])p.getFirst();
			ByteArray id = new ByteArray( idBytes );
			for ( int j = 0; j < intervals.size(); ++j )
			{
				Interval interval = (Interval)intervals.elementAt( j );
				int compareWithUpper = id.compareTo( interval
						.getUpperBound() );
				// Each entry goes into the first interval whose upper bound lies above its key;
				// lower bounds are not checked, so keys below the first interval go into it.
				if ( compareWithUpper < 0 )
				{
					interval.addEntry( provider );
					++counter;
					break;
				}
			}
		}
		if ( counter != entries.size() )
		{
			String msg =
					"ParsedDictionary.assignEntriesToIntervals( ): Not all entries could be "
							+ "assigned to intervals: "
							+ "added: "
							+ counter
							+ ", all: "
							+ entries.size();
			System.out.println( msg );
			log.error( msg );
			throw new RuntimeException( msg );
		}
	}

	/**
	 * Returns whether the interval, to which the ID belongs, is empty or not.
	 * 
	 * @param idBytes  The ID to be decided whether its interval is empty.
	 */
	public boolean isIntervalEmpty( byte[] idBytes )
	{
		Interval interval = findInterval( idBytes );

		if ( interval == null )
			throw new NullPointerException( "ParsedDictionary.isIntervalEmpty( ): Could not find an "
							+ "interval. Parsed entries: "
							+ entries.size()
							+ ", intervals: "
							+ intervals.size()
							+ ", id: "
							+ new ByteArray( idBytes ).toString() );
		else if ( interval.isEmpty() )
			return true;
		else
			return false;

	}

	/**
	 * Finds the interval, to which the ID belongs.
	 * 
	 * @param idBytes  The by ID used to find its interval by a binary search.
	 */
	public Interval findInterval( byte[] idBytes )
	{
		ByteArray id = new ByteArray( idBytes );
		// The search begins at index 5 and steps by halving amounts of at least 1, which assumes
		// the ten intervals built by buildIntervals.
		int index = 5;
		int middle = index / 2;

		while ( true )
		{
			Interval interval = (Interval)intervals.elementAt( index );
			ByteArray lowerBound = interval.getLowerBound();
			ByteArray upperBound = interval.getUpperBound();
			int compareWithLower = id.compareTo( lowerBound );
			if ( compareWithLower > 0 )
			{
				// The index is moved before the upper-bound test, so a match returns the interval
				// read before the move.
				index = index + middle;
				int compareWithUpper = id.compareTo( upperBound );
				if ( compareWithUpper < 0 )
				{
					return interval;
				}
			}
			else if ( compareWithLower < 0 )
			{
				index = index - middle;
			}
			else
			{
				return interval;
			}
			middle /= 2;
			// Stepping by at least 1 keeps the search moving; an ID outside every interval makes
			// the index leave the vector and throw ArrayIndexOutOfBoundsException.
			if ( middle == 0 )
			{
				middle = 1;
			}
		}
	}

	public Interval findFirstInterval( byte[] idBytes )
	{
		ByteArray id = new ByteArray( idBytes );
		for ( int i = 0; i < intervals.size(); ++i )
		{
			Interval interval = (Interval)intervals.elementAt( i );
			int comparison = id.compareTo( interval.getUpperBound() );
			if ( comparison < 0 )
				return interval;
		}
		return null;
	}

	public void loadIntervals( int level, long arbitraryValue )
	{
		// Replaces the intervals built in the constructor with copies of the tree's bounds (the
		// tree hands out its own intervals, shared by every dictionary), and assigns the entries
		// to them again.
		Vector treeIntervals = TreeConstants.getInstance()
				.getIntervals( level, arbitraryValue );
		intervals = new Vector();
		for ( int i = 0; i < treeIntervals.size(); ++i )
		{
			Interval interval = (Interval)treeIntervals.elementAt( i );
			intervals.addElement( new Interval( interval.getLowerBound(), interval
					.getUpperBound() ) );
		}
		assignEntriesToIntervals();
	}

	/**
	 * Builds ten consecutive intervals of equal size for the given level.
	 */
	private void buildIntervals( int level, long arbitraryValue )
	{
		ByteArray minId = null;
		ByteArray step = null;
		// Byte width used for arbitraryValue when it is turned into a ByteArray.
		int intervalSize = 20;
		switch ( level )
		{
		case 0:
			minId = RedirConstants.ID_LEVEL_0;
			step = RedirConstants.ID_LEVEL_0_STEP;
			break;

		case 1:
			minId = RedirConstants.ID_LEVEL_1;
			step = RedirConstants.ID_LEVEL_1_STEP;
			break;

		case 2:
			minId = RedirConstants.ID_LEVEL_2;
			step = RedirConstants.ID_LEVEL_2_STEP;
			break;

		case 3:
			minId = RedirConstants.ID_LEVEL_3;
			step = RedirConstants.ID_LEVEL_3_STEP;
			break;

		case 4:
			minId = RedirConstants.ID_LEVEL_4;
			step = RedirConstants.ID_LEVEL_4_STEP;
			break;

		case 5:
			minId = RedirConstants.ID_LEVEL_5;
			step = RedirConstants.ID_LEVEL_5_STEP;
			break;

		default:
			break;
		}
		// Levels above 5 scale MIN_ID down by 10^level, with a step of one tenth of that; negative
		// levels leave minId null.
		if ( level > 5 )
		{
			long divisor = RedirUtils.pow( 10L, level );
			minId =
					MathUtils.divideByLong(
							RedirConstants.MIN_ID, divisor );
			step = MathUtils.divideByInt( minId, 10 );
		}

		// The level's first interval starts at minId times arbitraryValue.
		ByteArray lowerBound =
				MathUtils.multiply( minId, new ByteArray(
						arbitraryValue, intervalSize ) );
		ByteArray upperBound =
				MathUtils.add( lowerBound, step ).getLength();
		Interval interval = new Interval( lowerBound, upperBound );
		intervals = new Vector();
		intervals.addElement( interval );

		// Nine more intervals follow, each starting at the previous upper bound, so the ten are
		// contiguous with no gaps.
		for ( int i = 1; i < 10; ++i )
		{
			lowerBound = new ByteArray( interval.getUpperBound() );
			upperBound = MathUtils.add( lowerBound, step ).getLength();
			interval = new Interval( lowerBound, upperBound );
			intervals.addElement( interval );
		}
	}

	public Vector getIntervals()
	{
		return intervals;
	}

	/**
	 * get the lowest id in this level
	 * @return  the lowest id in this level
	 */
	public ByteArray getMinKey()
	{
		return ( (Interval)intervals.firstElement() ).getLowerBound();
	}
	
	/**
	 * get the highest id in this level
	 * @return  the highest id in this level
	 */
	public ByteArray getMaxKey()
	{
		// Upper bound of the tenth interval; as the assignment rule uses "less than", this bound
		// is itself outside the level.
		return ( (Interval)intervals.elementAt( intervals.size() - 1 ) ).getUpperBound();

	}
}
