/*
 * Wraps a Table whose entries are PeerInfo objects, built with the constant 2, and renders the
 * entries as a nested readable block.
 */
package com.ericsson.p2psip.p2ppparser;

import java.util.Vector;

public class RoutingTable extends Table
{

    public RoutingTable(int itemCount, Vector items)
     {
        super(itemCount, items, (byte) 2);
    }

    public RoutingTable(RoutingTable routingTable)
     {
        super(routingTable);
    }

    private RoutingTable()
     {
        super(0, ((Vector) (null)), (byte) -1);
    }

    public String toString()
     {
        String s = new String("");
        s = s + "<Routing-Table>\n";
        s = s + super.toString();
        s = s + "  Num entries: " + peerCount + "\n";
        // Iterates up to peerCount, not the vector size, so each of the first peerCount elements
        // must be a PeerInfo or the cast fails.
        for(int i = 0; i < peerCount; i++)
        {
            PeerInfo peerInfo = (PeerInfo)peers.elementAt(i);
            s = s + peerInfo.toString();
        }

        s = s + "</Routing-Table>\n";
        return s;
    }
}
