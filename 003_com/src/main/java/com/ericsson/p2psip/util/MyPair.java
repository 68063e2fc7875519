package com.ericsson.p2psip.util;

/**
 * A pair of two arbitrary objects, e.g. a transaction ID and a finger index, or a dictionary key
 * and a service provider. Either element may be null.
 */
public class MyPair
{
	private Object first;
	private Object second;

	public MyPair( Object first, Object second )
	{
		this.first = first;
		this.second = second;
	}

	public Object getFirst()
	{
		return first;
	}

	public Object getSecond()
	{
		return second;
	}

	public String toString()
	{
		return "(" + first + ", " + second + ")";
	}
}
