package com.ericsson.p2psip.tuning;

import com.ericsson.p2psip.util.SumOfPeerIDs;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * This class implements generic methods for choosing the midpoint
 * peer given a set of identifiers.
 */
public abstract class MidpointCalculator
{

	/**
	 * Compute the median ID of a vector of identifiers after sorting them in
	 * ascending order. If the length is even the midpoint is derived from the
	 * two data values in the middle.
	 * 
	 * @param v A vector of overlay identifiers.
	 * @return The median among the elements in the vector.
	 * @see PeerID
	 */
	public static PeerID medianOf(Vector v)
	{
		Object[] vals = new Object[v.size()];
		for (int i = 0; i < v.size(); i++)
			vals[i] = v.elementAt(i);
		vals = sortValues(vals);
		return midpointOf(vals);
	}

	private static PeerID midpointOf(Object[] vals)
	{
		PeerID mid = null;
		int len = vals.length;
		// An empty vector makes len 0 and the even branch reads index -1, so at least one ID is
		// required.
		if (len == 1)
			return (PeerID)vals[0];
		int m = len / 2;
		if (len % 2 == 0)
		{
			// Get the two values around the midpoint.
			int upper = m - 1;
			PeerID lower = (PeerID) vals[upper];
			PeerID higher = (PeerID) vals[upper + 1];
			// Compute the difference between the two values.
			SumOfPeerIDs mct = PeerID.addToPeerID(lower, higher);
			int port = mct.getTimesMaxValueExceeded();
			// A positive port from the measure makes the upper middle value the median; otherwise
			// a new ID is built from the measured ID with 2 added.
			if (port > 0)
			{
				mid =  (PeerID)vals[upper + 1];
			} else
			{
				// Otherwise halve the measured difference.
				mid = PeerID.divide(new PeerID(mct.getSum()), 2);
			}
		} else
		{
			mid = (PeerID)vals[m];
		}
		return mid;
	}

	/**
	 * Sorts the array in place with a bubble sort, fine for the few IDs used here; it returns the
	 * same array.
	 */
	private static Object[] sortValues(Object[] vals)
	{
		// Perform an ascending bubble sort
		for (int i = vals.length - 1; i > 0; i--)
		{
			for (int j = 0; j < i; j++)
			{
				// true when vals[j] > vals[j + 1]
				PeerID lower = (PeerID) vals[j];
				if (lower.compareTo((PeerID) vals[j + 1]) > 0)
				{
					swap(vals, j, j + 1);
				}
			}
		}
		return vals;
	}

	private static void swap(Object[] values, int i, int j)
	{
		Object temp = values[i];
		values[i] = values[j];
		values[j] = temp;
	}
	
    /** Compute a key of the given size from the depths and the endpoint's key.
     @param nextDepth The number of times the pivot is applied to the base key */
    public static PeerID generateKey(int byteCount, int nextDepth, int ourDepth, SumOfPeerIDs ourMaxKey)
    {
		// The base key starts as all zero bytes and the complement as all 0xFF bytes of the given
		// length.
		PeerID baseKey = new PeerID(new byte[byteCount]);
		PeerID complement = new PeerID((byte)-1, byteCount);
		PeerID pivot = null;
		// Find the pivot for adding to the base key
		if (nextDepth > 0)
		{
			pivot = PeerID.divide(complement, ourDepth);
		}
		// Step the base key forward nextDepth times
		for (int i = 0; i < nextDepth; i++)
		{
			baseKey = PeerID.addToPeerID(baseKey, pivot).getSum();
		}
		PeerID maxKey = PeerID.divide(ourMaxKey.getSum(), ourDepth);
		maxKey = PeerID.addToPeerID(baseKey, maxKey).getSum();
		return maxKey;
    }
}
