package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.DistanceArray;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerEntry;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public class KBucket{
    /**
     * Byte array representing the prefix (ID) of the k-bucket...
     */
    private byte[] id;
    
    /**
     * The amount of bits that the prefix (ID) of this k-bucket consists of...
     */
    private int level; 
    
    /**
     * Length of key (in bytes)...
     */
    private int byteLength;
    
    /**
     * The list containing the peers of this k-bucket.
     */
    private Vector peers;
    
    /**
     * The maximum size (k)...
     */
    private int capacity;
    
    /**
     * Local peer-data if this k-bucket covers the local peer's ID; null otherwise.
     */
    private Peer localPeerData;
    
    /**
     * The split parameter (b); a k-bucket starts with b-1 remaining splits...
     */
    private int splitLimit;
    private int splitsLeft; 
    
    /**
     * Default constructor...
     */
    public KBucket(){
	// Every field is set to -1 or null; inheritFrom fills it in when this bucket becomes a split
	// child.
	byteLength = -1;
	capacity = -1;
	splitLimit = -1;
	id = null;
	level = -1;
	peers = new Vector();
	localPeerData = null;
	// splitLimit is -1 here, so this yields -2 until inheritFrom replaces it.
	splitsLeft = splitLimit - 1;
    }
    
    public KBucket(int le, int len, int cm, Peer lp, int sl) {
	level = le;
	capacity = cm;
	splitLimit = sl;
	splitsLeft = splitLimit - 1;
	byteLength = len;
	peers = new Vector();
	id = new byte[len];
	
	for(int i=0; i<len; i++) {
	    id[i] = 0;
	}
	
	// Leaves localPeerData null when lp is null, so only a bucket given the local peer counts as
	// on its path.
	if(lp != null) {
	    localPeerData = lp;
	}
    }


    public KBucket(Peer p, int le, int len, int cm, Peer lp, int sl) {
	id = new byte[len];
	PeerID pid = p.getPeerId();
	
	for(int i=0; i<len; i++) {
	    id[i] = pid.getBytes()[i];
	}
	
	capacity = cm;
	splitLimit = sl;
	splitsLeft = splitLimit - 1;
	
	// Clears the bits below the prefix's last kept bit in the boundary byte and zeroes every later
	// byte. Bits are numbered 7 (MSB) to 0; for level 3, d=4 clears bits 4..0 and bits 7..5 are kept.
	int d = 7 - (le % 8);
	int index = le/8;
	
	for(int i=index+1; i<len; i++){
	    id[i] = 0;
	}
	
	for(int i=d; i>=0; i--) {
	    id[index] = BitUtils.setBit(id[index], i, 0);
	}

	peers = new Vector();
	peers.addElement(p);
	level = le;
	byteLength = len;
	
	if(lp != null) {
	    localPeerData = lp;
	}
	
	Log.createDefault().logMessage("KBucket.KBucket( ): A new KBucket with ID " + this.toString() + " and level " + le + " was created.", 5);
    }
    
    /**
     * @param element the Java Object we want to insert.
     *
     * @return True when we successfully inserted the object; false in the cases when the object is not inserted.
     */
    public boolean addPeer(Peer element) {
	// Duplicates are matched by isSamePeer; a repeat add refreshes the peer to the tail (most
	// recently seen) and returns false.
	int i = indexOfPeer(element);
	if(i != -1) { // The vector already contains the Peer-ID!
	    Log.createDefault().logMessage("KBucket.addElement( ): the k-bucket's list already contains the Peer-ID, so the Peer is moved to the tail of the list.", 5);
	    moveToTail(i);                                    
	    return false;
	}
	
	peers.addElement(element);
	  
	return true;
    }
    
    /**
     * This method can be used as a support method for implementing LRU-least-recently-used eviction policy; it handles cases when the same Peer-ID's Peer is added to the current KBucket multiple times.
     *
     * @param index represents the index of the element in the peer list which is supposed to be moved to the tail of the Vector.
     */
    public void moveToTail(int index){
	Log.createDefault().logMessage("KBucket.moveToTail( ): object at " + index + " will be moved to tail. Size of the list: " + peers.size(), 5);	
	
	Peer p = (Peer) peers.elementAt(index);

	peers.removeElementAt(index);

	Log.createDefault().logMessage("KBucket.moveToTail( ): object at " + index + " was removed. Size of the list: " + peers.size(), 5);	

	peers.addElement(p);

	Log.createDefault().logMessage("KBucket.moveToTail( ): The object was inserted to the tail (position is now " + indexOfPeer(p) + "). Size of the list: " + peers.size(), 5);	
    }

    /**
     * Finds the index of the first element in the peer list matching a particular peer parameter.
     *
     * @param p The Peer we are searching for.
     *
     * @return The index in the peer array or -1 if not found...
     */
    public int indexOfPeer(Peer p) {
	for (int i = 0; i < peers.size(); i++) {
	    Peer currentElement = (Peer) peers.elementAt(i);
     
	    if(currentElement.isSamePeer(p)) {
		return i;
	    }
	}
     
	return -1;
    }
    
    public int indexOfPrefix(PeerID id) {
	for (int i = 0; i < peers.size(); i++) {
	    Peer currentElement = (Peer) peers.elementAt(i);
     
	    if(currentElement.getPeerId().compareTo(id) == 0) {
		return i;
	    }
	}
     
	return -1;
    }
    
    public int getLevel() {
	return level;
    }
    
    public boolean isFull() {
	// Uses == rather than >=, so the bucket relies on callers never adding past capacity.
	if(peers.size() == capacity) {
	    return true;
	} else {
	    return false;
	}
    }
    
    public boolean isEmpty() {
	return peers.isEmpty();
    }
    
    public int getByteLength() {
	return byteLength;
    }
    
    public int getCapacity() {
	return capacity;
    }
    
    public int getSize() {
	return peers.size();
    }
    
    public byte[] getId() {
	return id;
    }
    
    public Peer getLocalPeerData() {
	return localPeerData;
    }
    
    public void setLocalPeerData(Peer p) {
	localPeerData = p;
    }
    
    public int getSplitsLeft() {
	return splitsLeft;
    }
    
    /**
     * Initializes this bucket as a child of a parent bucket.
     */
    public void inheritFrom(KBucket p, int d) {
	// The child's prefix is the parent's prefix plus one bit, d, written at the parent's level.
	level = p.level + 1;
	byteLength = p.byteLength;
	capacity = p.capacity;
	splitLimit = p.splitLimit;
	id = new byte[byteLength];
	// Inherits the parent's remaining splits; split then lowers it when the parent was not on the
	// local path.
	splitsLeft = p.splitsLeft;

	for(int i=0; i<byteLength; i++) {
	    id[i] = p.id[i];
	}

	// Updating bit-prefix-ID...
	int index = p.level / 8;
	// For parent level 9: byte 1, bit 6 (the second-highest bit).
	int offset = 7 - (p.level % 8);
	id[index] = BitUtils.setBit(id[index], offset, d);
    }
    
    /**
     * Splits this full k-bucket into two children; its peers move into them and
     * its own list is emptied.
     *
     * @param lb First child.
     * @param rb Second child.
     */
    public void split(KBucket lb, KBucket rb) {
	// Only a full bucket may be split; BinarySearchTree calls this only after isFull.
	if(!isFull()) {
	    throw new RuntimeException("KBucket.split( ): Splitting of a non-full KBucket was requested.");
	}
	
	lb.inheritFrom(this, 1);
	rb.inheritFrom(this, 0);
	Log.createDefault().logMessage("KBucket.split( ) bucket '" + this.toString() + "' was split into buckets '" + lb.toString() + "' and '" + rb.toString() + "'.", 6);
	     
	// Allocating peers to buckets...

	for(int i = 0; i < peers.size(); i++) {
	    Peer p = (Peer) peers.elementAt(i);
	    
	    // The bit at this bucket's level decides the child, 1 to the first and 0 to the second,
	    // matching the tree's left and right.
	    if(p.getPeerId().getBitAt(getLevel()) == 1) {
		Log.createDefault().logMessage("KBucket.split( ): Peer " + p.toString() + " goes to the left bucket.", 6);
		lb.addPeer(p);
	    } else {
		Log.createDefault().logMessage("KBucket.split( ): Peer " + p.toString() + " goes to the right bucket.", 6);
		rb.addPeer(p);
	    }
	}

	// Taking care of local peer data...
	if(localPeerData != null) {
	    if(localPeerData.getPeerId().getBitAt(getLevel()) == 1) {
		Log.createDefault().logMessage("KBucket.split( ): Local peer data " + localPeerData.toString() + " goes to the left bucket.", 6);
		lb.setLocalPeerData(localPeerData);
	    } else {
		rb.setLocalPeerData(localPeerData);
		Log.createDefault().logMessage("KBucket.split( ): Local peer data " + localPeerData.toString() + " goes to the right bucket.", 6);

	    }

	    // Ownership of the local peer data moves to exactly one child; the parent keeps none.
	    localPeerData = null;

	} else {
	    // A regular k-bucket (not one containing the localPeerData) was split, so both children lose a split...
	    rb.splitsLeft--;
	    lb.splitsLeft--;
	}

	// The parent becomes an inner node with no peers; canCollapse and the empty check rely on
	// this.
	peers.removeAllElements();
    }

    
    @Override
    public String toString() {
	String s = "";
	// Level 0 prints as "root"; otherwise the first level bits are printed MSB first, with "|"
	// between bytes.
	if(level == 0) {
	    s = "root";
	    return s;
	} else {
	    int totalBits = 0;
	    for(int i = 0; i<byteLength; i++) {
		byte b = id[i];
		
		for(int j=0; j<8; j++){
		    s = s + BitUtils.getBit(b, 7-j);
		    totalBits++;
		    
		    if(totalBits == level){
			i = byteLength;
			break;
		    }
		}
		
		if(totalBits != level){
		    s = s + "|";
		}
	    }
	}
	return s;
    }
    
    public String peerList() {
	String s = "{";
	if(peers.isEmpty()) {
	    return (s + "empty}");
	} else {
	    for(int i=0; i<peers.size(); i++) {
		Peer p = (Peer) peers.elementAt(i);
		s = s + p.getPeerId().toStringWithBase(level);
		
		if(i<peers.size()-1) {
		    s = s + ",";
		}
	    }
	}
	return (s+"}");
    }
    
    /**
     * Removes the specified Peer from this k-bucket.
     * 
     * @param p
     *            the PeerID we want to remove.
     * 
     * @return true when the Peer was successfully removed, false when this
     *         Peer-Id is not found in this k-bucket's list.
     */
    public boolean removePeer(PeerID p){
	int i = indexOfPrefix(p);
	
	if(i == -1){ // didn't find the element!
	    return false;
	}
	
	Log.createDefault().logMessage("KBucket.remove( ): About to remove element " + i + ". Size of list: " + peers.size() + ", level=" + level, 5);
	peers.removeElementAt(i);
	Log.createDefault().logMessage("KBucket.remove( ): Removed element " + i + ". Size of list: " + peers.size(), 5);
	return true;
    }
    
    /**
     * Picks the peer with the largest compareKeys result; on an empty bucket maxIndex stays -1
     * and elementAt throws.
     */
    public Peer closestPeer(PeerID p) {
	int max = -1;
	int maxIndex = -1;
	for(int i = 0; i < peers.size(); i++) {
	    Peer compared = (Peer) peers.elementAt(i);
	    int compareResult = p.compareKeys(compared.getPeerId());

	    if(compareResult > max){
		max = compareResult;
		maxIndex = i;
	    }
	}
	return (Peer) peers.elementAt(maxIndex);
    }
    
    /**
     * The method inserts, in the supplied Vector, the Peer Objects of the peers nearest to the given PeerID (according to the Kademlia XOR-metric), until the Vector holds <pre>m</pre> peers.
     * 
     * @param p the PeerID for which we are trying to find the nearest peers.
     * @param v reference to the vector where we want to store the nearest peers.
     * @param m the number of peers the vector should hold.
     *
     */
    public void addNearestPeers(PeerID p, Vector v, int m) {
	// f is the room left in v; if the whole bucket fits, peers are added in list order without
	// sorting.
	int f = m - v.size(); 
    
	if(peers.size() <= f) {
	    for(int i=0; i < peers.size(); i++) {
		v.addElement(peers.elementAt(i));
	    }
	} else {
	    // Otherwise the peers are sorted by XOR distance to p and the f closest are taken.
	    DistanceArray sortedPeers = new DistanceArray();
	    for(int i = 0; i < peers.size(); i++) {
		Peer g = (Peer) peers.elementAt(i);
		PeerID d = p.xorWith(g.getPeerId());
		PeerEntry pe = new PeerEntry(g, d);

		sortedPeers.addElement(pe);
	    }
	
	    sortedPeers.sort();
     
	    for(int j = 0; j < f; j++){
		Peer e = sortedPeers.getElement(j).getNode();
		v.addElement(e);
	    }
	}
    }
    
    /**
     * Eviction hook for a full k-bucket that cannot be split; it currently only
     * logs and does not add the peer.
     */
    public void evictAndAdd(Peer p) {
	Log.createDefault().logMessage("Entering KBucket.evictDeadPeersAndAddElement( ).", 5);

	Log.createDefault().logMessage("Exiting KBucket.evictDeadPeersAndAddElement( ).", 5);
    }
}
