package com.ericsson.p2psip.tuning;

import com.ericsson.p2psip.util.PeerID;

/**
 * This class represents a failure record consisting of a node ID
 * and the time at which the failure has occurred. It is used
 * by the FailureHistory class.
 */
public class FailureRecord
{

	/** The failure timestamp. */
	private long timestamp;

	/** The identifier of the failed node. */
	private PeerID node;

	/** The record type. */
	int type;

	/**
	 * A null badNode marks a placeholder record that the history creates to stay non-empty.
	 */
	public FailureRecord(long timestamp, PeerID badNode, int type)
	{
		this.timestamp = timestamp;
		node = badNode;
		this.type = type;
	}

	/**
	 * The copy carries over the type; a null node is passed to the PeerID copy constructor.
	 */
	public FailureRecord(FailureRecord source)
	{
		timestamp = source.timestamp;
		type = source.type;
		node = new PeerID(source.node);
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public PeerID getNode()
	{
		return node;
	}

	public void setTimestamp(long newTime)
	{
		timestamp = newTime;
	}

	public int getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		String ret = "" + timestamp;
		if (node != null)
		{
			ret += " <" + node.toHexString() + ">";
		} else
		{
			ret += " <null>";
		}
		return ret;
	}
}
