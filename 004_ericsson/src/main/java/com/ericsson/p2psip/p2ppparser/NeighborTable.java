package com.ericsson.p2psip.p2ppparser;

import java.util.Vector;

/**
 * Table with type 3; its entries are PeerInfo objects.
 */
public class NeighborTable extends Table {

    /**
     * Protected constructor, the information about the attributs length must be
     * set before data can be put.
     */
    protected NeighborTable() {
        super(0, null, (byte) -1);
    }

    /**
     * Constructor to get a List that has already information about the neighbors.
     * 
     * @param padding
     *            the padding of the Table (neighbor-table).
     * @param neighborList
     *            information about a list of neighbors.
     */
    public NeighborTable(int padding,Vector neighborList) {
        super(padding,neighborList,(byte) 3);
    }

    public NeighborTable( NeighborTable nt)
    {
        super( nt );
    }
    
    public String toString(){
        String s = new String("<Neighbor-Table>\n");
        s = s.concat(super.toString());
        s = s.concat("  Num entries: " + this.peerCount + "\n");
        for( int i=0; i<peerCount; i++){
            PeerInfo pi = (PeerInfo) peers.elementAt(i);
            s = s.concat(pi.toString());
        }
        s = s.concat("</Neighbor-Table>\n");
        return s;
    }
}
