/*
 * Routing table TLV: a Table with object type ROUTING_TABLE, holding a count byte and PeerInfo
 * entries; encoding and copying come from Table, and toString lists each entry.
 */
package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import java.util.Vector;

public class RoutingTable extends Table {
    private RoutingTable() {
        super(0,null,(byte)-1);
    }

    public RoutingTable(int AB,Vector peerInfos) {
        super(AB,peerInfos,P2ppConstants.ROUTING_TABLE);
    }

    public RoutingTable(RoutingTable another) {
        super(another);
    }

    public String toString() {
        String contents = new String("<Routing-Table>\n");
        contents += super.toString();
        contents += "  Num entries: " + numEntries + "\n";
        // Loops over numEntries, which Table fixed at construction.
        for (int i=0; i<numEntries; i++) {
            PeerInfo pi = (PeerInfo)peerInfos.elementAt(i);
            contents += pi.toString();
        }
        contents += "</Routing-Table>\n";
        return contents;
    }
}
