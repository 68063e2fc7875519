/*
 * Read-only pairing of a peer with an integer rank, both fixed at construction.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.util.Peer;

public class PeerRecord
{
	private Peer peer;
	private int rank;

	public PeerRecord(Peer peer, int rank)
	{
		this.peer = peer;
		this.rank = rank;
	}

	public Peer getPeer()
	{
		return peer;
	}

	public int getRank()
	{
		return rank;
	}
}
