/*
 * Holds one node's ServicePointer plus a list of neighbor ServicePointers, and turns that set into
 * bytes and back through an EncodedSequence. The byte layout is the local node, then an int count,
 * then that many neighbor pointers, and decode reads them back in the same order. neighborCount is
 * kept apart from the Vector, so addNeighbor keeps the two in step, while the separate setters
 * leave it to the caller. getSize gives the buffer size that toBytes allocates.
 */
package com.ericsson.p2psip.m2m;

import com.ericsson.p2psip.p2ppparser.EncodedSequence;

import java.io.Serializable;
import java.util.Vector;

/**
 * A packaged format for pointers to 
 * a particular node and
 * the nodes with which it is connected
 *
 */
public class LocalNodeSet implements Serializable {
    private static final long serialVersionUID = 987001126756600075L;

    /**
     * neighborCount, not neighbors.size(), decides how many neighbors encode and toBytes write, so
     * it must never exceed the Vector's size.
     */
    private ServicePointer localNode;
	private int neighborCount;
	
	/* list of ServicePointer Objects */
	private Vector neighbors; 
	
	public LocalNodeSet() {
		localNode = new ServicePointer();
		neighborCount = 0;
		neighbors = new Vector ();
	}
	
	public LocalNodeSet (ServicePointer sp) {
		localNode = sp;
		neighborCount = 0;
		neighbors = new Vector ();
	}
	
	/**
	 * Copies into a new Vector, but the local node and every neighbor ServicePointer are shared
	 * with the source, so changing one of those objects is seen by both sets.
	 */
	public LocalNodeSet(LocalNodeSet o) {
		localNode = o.localNode;
		neighborCount = o.neighborCount;
		neighbors = new Vector ();
		for (int i=0; i<o.neighbors.size(); i++) {
			neighbors.addElement((ServicePointer) o.neighbors.elementAt(i));
		}
	}
    
    /**
     * Reads from the sequence's current position, so the caller must rewind with setPos(0) after
     * writing. The count is checked only against the total buffer length; a negative count or one
     * above that length throws IllegalArgumentException before any neighbor is read.
     */
    public static LocalNodeSet decode (EncodedSequence enc) {
        LocalNodeSet lnr = new LocalNodeSet();
        lnr.setLocalNode(ServicePointer.readFrom(enc));
        int count = enc.parseInt();
        if (count < 0 || count > enc.getBytes().length) {
            throw new IllegalArgumentException("Invalid neighbor count: " + count);
        }
        lnr.setNeighborCount(count);
        Vector nlist = new Vector ();
        for (int i=0; i<lnr.getNeighborCount(); i++) {
        	nlist.addElement(ServicePointer.readFrom(enc));
        }
        lnr.setNeighbors(nlist);
        return lnr;
    }
    
    /**
     * Writes into the caller's sequence rather than a fresh one and returns its whole byte array,
     * so the buffer must hold at least getSize() bytes.
     */
    public byte[] encode (EncodedSequence enc) {
        localNode.writeTo(enc);
        enc.addInt(neighborCount);
        for (int i=0; i<neighborCount; i++)
        	((ServicePointer) neighbors.elementAt(i)).writeTo(enc);
        return enc.getBytes();
    }

	/**
	 * Same layout as encode, but in a new buffer sized by getSize(). With four neighbors that is
	 * 80 + 4 * 72 = 368 bytes.
	 */
	public byte[] toBytes() {
        EncodedSequence enc = new EncodedSequence (getSize());
		
        localNode.writeTo(enc);
        enc.addInt(neighborCount);
        for (int i=0; i<neighborCount; i++)
	        ((ServicePointer) neighbors.elementAt(i)).writeTo(enc);
        return enc.getBytes();
	}

	/**
	 * @return the localNode
	 */
	public ServicePointer getLocalNode() {
		return localNode;
	}

	/**
	 * @param localNode the localNode to set
	 */
	public void setLocalNode(ServicePointer localNode) {
		this.localNode = localNode;
	}

	/**
	 * @return the neighborCount
	 */
	public int getNeighborCount() {
		return neighborCount;
	}

	/**
	 * @param neighborCount the neighborCount to set
	 */
	public void setNeighborCount(int neighborCount) {
		this.neighborCount = neighborCount;
	}

	/**
	 * @return the localNodes
	 */
	public Vector getNeighbors() {
		return neighbors;
	}

	/**
	 * @param neighbors the localNodes to set
	 */
	public void setNeighbors(Vector neighbors) {
		this.neighbors = neighbors;
	}
	
	// buffer size: header part plus 72 bytes per neighbor
	public int getSize() {
		// An empty set still needs 80 bytes, for the local node and the count.
		return (80 + (neighbors.size() * 72));
	}

	public void dump() {
		System.out.println("PN: " + localNode.toString());
    	// Neighbors are listed only when neighborCount is positive, but the loop runs over the
    	// Vector's real size.
    	if (neighborCount > 0) {
    	    System.out.println("  LNs:");
    		for (int i=0; i<neighbors.size(); i++) {
    			ServicePointer s = (ServicePointer) neighbors.elementAt(i);
    			System.out.println("     " + i + s.toString());
    		}
    	}
	}
    
    /**
     * Bumping the count together with the add keeps encode writing exactly the added pointers.
     */
    public void addNeighbor (ServicePointer sp) {
    	neighbors.add(sp);
    	this.setNeighborCount(this.neighborCount+1);
    }
}
