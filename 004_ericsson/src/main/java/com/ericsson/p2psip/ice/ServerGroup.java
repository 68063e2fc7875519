/*
 * Mutable pairing of a group number with a peer that starts null; the three negative constants
 * mark no group, an unreachable group and an unknown group.
 */
package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.util.Peer;

public class ServerGroup
{
	public static final int GROUP_NONE = -1;
	public static final int GROUP_UNREACHABLE = -2;
	public static final int GROUP_UNKNOWN = -3;

	public Peer peer;
	public int group;

	public ServerGroup(int group)
	{
		this.group = group;
		this.peer = null;
	}

	public int getGroup()
	{
		return group;
	}

	public Peer getPeer()
	{
		return peer;
	}

	public void setPeer(Peer peer)
	{
		this.peer = peer;
	}
}
