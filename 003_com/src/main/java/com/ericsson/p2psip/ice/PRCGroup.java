package com.ericsson.p2psip.ice;

import com.ericsson.p2psip.util.Peer;

public class PRCGroup {

	public static final int PRC_GROUP_UNKNOWN = -1;
	/**
	 * The negative IDs are reserved as markers; PRCGroupTable hands out real IDs from 0 upward.
	 */
	public static final int PRC_GROUP_CHECK_PENDING = -2;
	public static final int PRC_GROUP_INVALID = -3;

	public int groupID;
	public Peer stunServer; // This is the STUN-server that we proposed for this purpose.
							// Only _one_ STUN-server is possible for a PRC-group.

	public PRCGroup(int id) {
		groupID = id;
		stunServer = null;
	}

	public int getID() {
		return groupID;
	}

	public Peer getStunServer() {
		return stunServer;
	}
	
	public void setStunServer(Peer server) {
		stunServer = server;
	}


}
