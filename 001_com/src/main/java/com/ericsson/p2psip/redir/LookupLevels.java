package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.bits.MathUtils;

/**
 * This class represents the rendezvous levels of a lookup. The class object
 * keeps track of the levels as the lookup is being executed.
 */
public class LookupLevels
{
	/**
	 * An array containing the last 16 level values of the lookup responses
	 * in lookup order.
	 */
	private int[] levels;

	/** Index where the next level value will be put. */
	private int count;

	/** Constructs an empty LookupLevels object. */
	public LookupLevels()
	{
		// A ring of 16 slots; older values are overwritten once more than 16 levels are pushed.
		levels = new int[16];
		count = 0;
	}

	/**
	 * Adds a level value, overwriting the oldest one once 16 are stored.
	 * 
	 * @param level
	 *            The level to add (commonLevel or bestLevel)
	 */
	public void push( int level )
	{
		// count keeps growing past 16 and is used modulo 16 to find the slot, so slot 0 is
		// overwritten by the 17th push.
		levels[count%16] = level;
		++count;
	}

	/**
	 * Calculates the combined level response from the rendezvous level
	 * responses, according to the combination algorithm rules.
	 *
	 * @return  The combined level of the overall lookup result.
	 */
	public int combine()
		{
		// The combination algorithm:
		// if level array empty: return 2,
		// if level array has only one element: return that level,
		// else return the mode of the stored levels
		if ( count == 0 )
		{
			// With no responses the combined level is 2.
			return 2;
		}
		else if ( count == 1 )
		{
			return levels[0];
		}
		else
		{
			int temp[];
			// Before the ring fills only the first count slots hold real values, so only those are
			// passed on; the unfilled zeros must not count toward the mode.
			if ( count < 16 )
			{
				temp = new int[count];
				System.arraycopy( levels, 0, temp, 0, count );
			}
			else
			{
				// Once full, all 16 slots hold real values, and their order no longer matters for
				// the mode.
				temp = levels;
			}
			return MathUtils.mode( temp );

		}
	}

	/**
	 * Returns a dump of the levels array.
	 *
	 * @return  The levels array converted to a string
	 */
	@Override
	public String toString()
	{
		String dump = "";
		for ( int i = 0; i < levels.length; ++i )
			dump += "levels[" + i + "]: " + levels[i] + "\n";
		return dump;
	}

	/**
	 * Returns the level value at a position in the levels array.
	 *
	 * @param index
	 *            The position for the level value to be retrieved.
	 * @return The level value at the position.
	 */
	public int getLevel( int index )
	{
		// Checks against the array size, not against count, so slots not yet written read as 0.
		if ( 0 <= index && index < levels.length )
			return levels[index];
		else
			throw new ArrayIndexOutOfBoundsException( "LookupFinishLevels.elementAt( ): Invalid "
					+ "index: " + index );
	}

}
