package com.ericsson.p2psip.redir;

import com.ericsson.p2psip.bits.ByteArray;

import java.util.Vector;

/**
 * This class is used to represent an ID interval.
 *
 */
public class Interval
{

	/** Lower bound for DHT ID */
	private ByteArray lowerBound;

	/** Upper bound for DHT ID */
	private ByteArray upperBound;

	/**
	 * List of service provider entries within this interval
	 */
	private Vector entries;

	/**
	 * Starts with no entries; entries come only through addEntry.
	 */
	public Interval( ByteArray lowerBound, ByteArray upperBound )
	{
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		entries = new Vector();
	}

	public ByteArray getUpperBound()
	{
		return upperBound;
	}

	public ByteArray getLowerBound()
	{
		return lowerBound;
	}

	public void addEntry( RedirServiceProvider entry )
	{
		entries.addElement( entry );
	}

	public Vector getEntries()
	{
		// Returns the live list, not a copy, so changes made by callers affect this interval.
		return entries;
	}

	boolean isEmpty()
	{
		return entries.isEmpty();
	}
}
