/*
 * Routing table TLV whose entries are PeerInfo objects; storage and encoding are inherited from
 * RoutingTableBase, and this class adds the type code and a readable dump.
 */
package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import java.util.Vector;

public class NeighborTable extends RoutingTableBase
{
	// Type = 3 (0x03); the entries are Peer-Info objects.

	protected NeighborTable()
	{
		super(0, null, (byte)-1);
	}

	public NeighborTable(int version, Vector peerInfos)
	{
		super(version, peerInfos, P2ppConstants.NEIGHBOR_TABLE);
	}

	public NeighborTable(NeighborTable neighborTable)
	{
		super(neighborTable);
	}

	public String toString()
	{
		String result = new String();

		result += "<Neighbor-Table>\n";		
		result += super.toString();	
		result += "  " + "Num entries: " + entryCount + "\n";

		// Walks the first entryCount elements, so entryCount must not exceed the size of
		// peerInfos.
		for(int i = 0; i < entryCount; i++) {
			PeerInfo peerInfo = (PeerInfo) peerInfos.elementAt(i);
			result += peerInfo.toString();
		}

		result += "</Neighbor-Table>\n";

		return result;
	}     
}
