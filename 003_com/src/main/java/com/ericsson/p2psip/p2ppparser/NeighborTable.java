package com.ericsson.p2psip.p2ppparser;

import com.ericsson.p2psip.P2ppConstants;
import java.util.Vector;

/**
 * This class implements the Neighbor-Table attribute.
 */
public class NeighborTable extends Table {
    // Constructors

    /**
     * Empty default constructor not allowed.
     */
    protected NeighborTable() {
        // Type -1 and a null list mark an unusable placeholder.
        super(0, null, (byte) -1);
    }

    /**
     * Constructor that takes the object's own parameters as arguments.
     * 
     * @param AB 4byte int AB.
     * @param peerInfos Vector of PeerInfo entries of this table.
     */
    public NeighborTable(int AB, Vector peerInfos) {
        // Type 3 identifies the Neighbor-Table on the wire.
        super(AB, peerInfos, P2ppConstants.NEIGHBOR_TABLE);

    }

    /** Copy constructor */
    public NeighborTable(NeighborTable another) {
        super(another);
    }

    public String toString() {
        String contents = new String("<Neighbor-Table>\n");
        // Table's toString is called so any table-level fields are printed before the entries.
        contents = contents + super.toString(); // Note: Call super.toString(). Not TlvObject.toString();
        contents = contents + "  Num entries: " + this.numEntries + "\n";

        for (int i = 0; i < this.numEntries; i++) {
            PeerInfo pi = (PeerInfo) this.peerInfos.elementAt(i);
            contents = contents + pi.toString();
        }

        contents = contents + "</Neighbor-Table>\n";
        return contents;
    }

}
