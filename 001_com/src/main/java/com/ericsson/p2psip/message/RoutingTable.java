package com.ericsson.p2psip.message;

import com.ericsson.p2psip.P2ppConstants;
import java.util.Vector;

/**
 * Represents the RoutingTable TLV.
 */

public class RoutingTable extends RoutingTableBase {

/**
 * Hidden constructor
 */
    private RoutingTable(){
	// Type -1 marks this unusable instance, which can't be reached from outside.
	super(0, null, (byte)-1);
    }

/**
 * Constructor
 * <p>
 * @param access the access bits for this TLV
 * @param peerInfos the vector of PeerInfo TLVs
 *
 */
    public RoutingTable(int access, Vector peerInfos){
	// Type 2 identifies the Routing-Table TLV.
	super(access, peerInfos, P2ppConstants.ROUTING_TABLE);
    }

    public RoutingTable(RoutingTable obj){
	super(obj);
    }

    public String toString(){

	String str = new String("<Routing-Table>\n");

	str += super.toString();
	str += "  Num entries: " + entryCount + "\n";

	// Walks entryCount items, not the vector's current size.
	for(int i = 0; i < entryCount; i++){
	    PeerInfo tempO = (PeerInfo)peerInfos.elementAt(i);
	    str += tempO.toString();
	}
	str+= "</Routing-Table>\n";

	return str;
    }

}
