package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.DistanceArray;
import com.ericsson.p2psip.util.Pair;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * The KBucket class implements a Kademlia K-bucket. Membership in a K-bucket is determined
 * by the common prefix of all its elements' Peer-IDs. Each K-bucket covers a certain portion
 * of the space of all possible IDs (e.g. 000*|.|.|.), a subdivision that becomes finer
 * as a K-bucket gets full (splitting 000*|.|.|. in two will result in 000*1|.|.|. and
 * 000*0|.|.|.).
 */
public class KBucket{
	// The K (i.e. the maximum number of Peers per K-bucket)
	private int capacity;
	// The length (in bytes) of the 'prefix' array holding the common prefix
	// of the IDs of the bucket's members.
	private int prefixLength;
	// The K-bucket's level (depth) in the Kademlia tree, i.e. the number of
	// significant bits of the prefix.
	private int level;
	// The list of Peers that belong to the k-bucket will be represented by a Vector
	private Vector peers;
	// The local peer's Peer object (if it is included in this bucket).
	private Peer localPeer;
	// A byte array containing the common prefix of all elements
	private byte[] prefix;
	// The overlay's ID length (in bits)
	private int idLength;
	// For the binary search tree used in searching the routing table, this field
	// stores the "remaining span" of the given node, i.e. it indicates the
	// maximum possible level of the leaf KBucket nodes that are to be located
	// in this sub-tree.
	private int remainingSpan;

    /**
     * Creates an empty K-bucket.
     */  
    public KBucket() {
    	capacity = -1;
    	prefixLength = -1;
    	idLength = -1;
    	prefix = null;
    	level = -1;
    	peers = new Vector();
    	localPeer = null;
    	// With idLength still -1 here, the span starts at -2 until a real setup replaces it, e.g.
    	// through setupFromParent.
    	remainingSpan = idLength-1;
    }
    
    /**
     * Basic constructor that creates an empty K-bucket, using as arguments the 
     * K-bucket's IDs and capacity.
     * @param level The K-bucket's level (or depth).
     * @param prefixLength The length of the prefix containing the common bits of 
     * all the IDs of the bucket's members.
     * @param capacity The maximum number of members inside a K-bucket.
     * @param localPeerData The local Peer's list of data (its ID is needed in order
     * to determine its position in the routing table).
     * @param idLength The overlay's ID length (the total number of bits in a Peer-ID).
     */
	public KBucket(int level, int prefixLength, int capacity, Peer localPeerData, int idLength) {
		this.level = level;
    	this.capacity = capacity;
    	this.idLength = idLength;
		remainingSpan = idLength-1;
    	this.prefixLength = prefixLength;
    	// Create an empty vector.
    	peers = new Vector();
    	// Java already zero-fills a new byte array, so the loop below only restates that default.
    	prefix = new byte[prefixLength];
    	// All common prefixes are initially empty (filled with zeros)
    	for (int i=0; i < prefixLength; ++i)
    		prefix[i] = 0;
    	if (localPeerData != null)
    		localPeer = localPeerData;
    }
    
    /**
     * Constructor that creates a K-bucket using as arguments the IDs and capacity of 
     * the newly created K-bucket, as well as a reference to a member (the first one in 
     * the bucket to be). The first three arguments must be consistent with
     * each other: it is assumed that 'prefixLength*8' > 'level' >= 'prefixLength*8-8'.
     * @param peerData The Peer that forms the new member of the bucket.
     * @param level The K-bucket's level (or depth).
     * @param prefixLength The length of the prefix containing the common bits of 
     * all the IDs of the bucket's members.
     * @param capacity The maximum number of members inside a K-bucket.
     * @param localPeerData The local Peer (its ID is preserved in order for later
     * determination in which bucket should it be placed).
     * @param idLength The overlay's ID length (the total number of bits in a Peer-ID).
     */
    public KBucket(Peer peerData, int level, int prefixLength, int capacity,
    		Peer localPeerData, int idLength) {
    	// The prefix is copied from the peer's ID, so the ID must hold at least prefixLength
    	// bytes.
    	prefix = new byte[ prefixLength ];
    	// Take prefixLength bytes from 'peerId' as the prefix of this KBucket.
    	PeerID peerId = peerData.getPeerID();
    	for (int i=0; i < prefixLength; ++i) {
    		prefix[i] = peerId.getBytes()[i];
    	}
    	this.capacity = capacity;
    	this.idLength = idLength;
		remainingSpan = idLength-1;
    	// Clear the bytes after the one containing 'level', and the low bits
    	// of that byte.
	    int octet = level / 8;
	    for (int i=octet+1; i < prefixLength; ++i)
	    	prefix[i] = 0; 
	    // Clears the bit at 'level' and the bits after it in its byte, keeping level%8 bits.
	    // Example: level 10 gives octet 1 and clears bits 5..0, so bits 7..6 remain.
	    for (int i=7-level % 8; i >= 0; --i) {
	        prefix[octet] = BitOperations.setBitInByte
	        		(prefix[octet], i, 0);
	    }
    	// Create a vector and put the new Peer as an element.
    	peers = new Vector();
    	// This constructor stores the first member before level and prefixLength are assigned, so
    	// toString below sees the final values only because the log runs last.
    	peers.addElement(peerData);
    	this.level = level;
    	this.prefixLength = prefixLength;
    	if (localPeerData != null)
    		localPeer = localPeerData;
    	Logger.getInstance().log("KBucket.KBucket( ): A new KBucket with ID "+
    			this.toString()+" and level "+level+" was created.", 5);
    }
    
    /**
     * This method adds a given Peer (e.g. from the response to a received PLookup 
     * message request, or a request itself) in the Kademlia routing table.
     * @param peerData The given Peer.
     * @return false if it has been moved to the tail, true otherwise.
     */
    public boolean add(Peer peerData) {
    	// Membership is tested with Peer.equals, not by Peer-ID, so two Peer objects with the same
    	// ID but unequal otherwise are both kept.
    	int index = indexOf(peerData);
    	// If the Peer already exists in the k-bucket's list, it is moved to its tail.
    	if (index != -1) {
    		Logger.getInstance().log("KBucket.addElement( ): the k-bucket's list already "+
    				"contains the Peer-ID, so the Peer is moved to the tail of the list.", 5);
    		// Moving an existing member to the tail keeps the vector ordered from least to most
    		// recently seen.
    		moveToTail(index);
    		return false;
    	}
    	// If the Peer is not in the list, then it is added to the end of the list.
    	else{
    		// No capacity check is made here; callers must test isFull and split before adding, or
    		// the vector can grow past capacity.
    		peers.addElement(peerData);
    		return true;
    	}
    }

    /**
     * This method "touches" an element by moving it to the tail of the
     * k-bucket vector.
     * @param index The index of the element to be moved to the end of the list.
     */
    public void moveToTail(int index) {
    	Logger.getInstance().log("KBucket.moveToTail( ): object at "+index+
    			" will be moved to tail. Size of the list: "+peers.size(), 5);
    	// Get the object and remove it from the list.
    	Peer p = (Peer)peers.elementAt(index);
    	// Removing and re-appending shifts later elements down by one, so indexes held by callers
    	// are no longer valid after this call.
    	peers.removeElementAt(index);
    	Logger.getInstance().log("KBucket.moveToTail( ): object at "+index+
    			" was removed. Size of the list: "+peers.size(), 5);
    	// ...and reinsert it at the end of the list.
    	peers.addElement(p);
    	Logger.getInstance().log("KBucket.moveToTail( ): The object was inserted "+
    			"to the tail (position is now "+indexOf(p)+"). Size of the list: "+
    			peers.size(), 5);
    }
    
    /**
     * This method searches for the index of a given <code>Peer</code> object 
     * inside the list.
     * @param data The <code>Peer</code> whose index we are searching for.
     * @return The index of the given Peer, or -1 if it is not in the list.
     */
    public int indexOf(Peer data) {
    	// Search for the Peer in the list.
    	for ( int i=0; i < peers.size(); ++i ) {
    		if ( (((Peer)peers.elementAt(i)).equals(data)) ) {
    			return i;
    		}
    	}
    	// The Peer was not found in the list
    	return -1;
    }
    
    /**
     * This method searches for the index of a given Peer-ID inside the list.
     * The Peer-ID must match exactly.
     * @param id The Peer-ID whose index we are searching for.
     * @return The index of the given Peer-ID, or -1 if it is not in the list.
     */
    public int indexOf(PeerID id) {    	
    	// Search for the Peer in the list.
    	for ( int i=0; i < peers.size(); ++i ) {
    		// Matches on Peer-ID alone, unlike indexOf(Peer), which uses equals.
    		if ( ((Peer)peers.elementAt(i)).getPeerID().compareTo(id) == 0 ) {
    			return i;
    		}
    	}
    	// The Peer was not found in the list
    	return -1;
    }

    /**
     * This method returns the k-bucket's Kademlia level (i.e. its depth in the
     * Kademlia tree). 
     * @return The k-bucket's Kademlia level.
     */
    public int getLevel() {
    	return level;
    }
    
    /**
     * A method that checks whether a k-bucket is full or not.
     * @return True if it's full, false otherwise.
     */
    public boolean isFull() {
    	// If the vector is full
    	if (peers.size() == capacity)
    		return true;
    	// The k-bucket is not full.
    	else
    		return false;
    }
    
    /**
     * A method that checks whether a k-bucket has no peers in it.
     * @return True if the k-bucket is empty, false otherwise.
     */
    public boolean isEmpty() {
    	if ( peers.isEmpty() )
    		return true;
    	else
    		return false;
    }

    /**
     * This method returns the length of the prefix array (in bytes).
     * @return The K-bucket's prefix length.
     */
	public int getPrefixLength() {
		return prefixLength;
	}

	/**
	 * This method returns the maximum number of the K-bucket's elements.
	 * @return The K-bucket's capacity.
	 */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * This method returns the K-bucket's size, i.e. the number of Peers currently
	 * found in it.
	 * @return The K-bucket's size.
	 */
	public int size() {
		return peers.size();
	}

	/**
	 * This method returns the prefix of common bits of all the Peers inside
	 * this K-bucket.
	 * @return The K-bucket's prefix.
	 */
	public byte[] getPrefix() {
		return prefix;
	}
	
	/**
	 * This method returns the local Peer, if it is indeed contained in this bucket. 
	 * @return The local Peer, or null if it is not contained in this bucket.
	 */
	public Peer getLocalPeer(){
		return localPeer;
	}
	
	/**
	 * This method sets the local Peer of this bucket, replacing any previously
	 * set one.
	 * @param peer The local Peer's data.
	 */
	public void setLocalPeer(Peer peer){
		localPeer = peer;
	}
	
	/**
	 * This method returns the remaining span, which defines the 
	 * maximum level a KBucket in the sub-tree that this node represents can be.
	 * @return The remaining span.
	 */
	public int getRemainingSpan(){
		return remainingSpan;
	}

	/**
	 * This method takes an interior node of the Kademlia tree and fills this
	 * "empty" sub-tree (or bucket) with the appropriate attributes derived from it.
	 * The local Peer is not handled here; the caller takes care of it.
	 * @param parent The bucket being split.
	 * @param direction The value of the bit appended to the parent's prefix.
	 */
	public void setupFromParent(KBucket parent, int direction){
		// The child is one level deeper; it keeps the parent's remaining span, and split lowers it
		// by one for children that do not hold the local Peer.
		level = parent.level + 1;
    	prefixLength = parent.prefixLength;
    	capacity = parent.capacity;
    	idLength = parent.idLength;
    	// A fresh array is allocated so that changing the child's prefix never alters the
    	// parent's.
    	prefix = new byte[prefixLength];
    	remainingSpan = parent.remainingSpan;
		// Copy the parent's prefix.
    	for (int i=0; i < prefixLength; ++i)
    		prefix[i] = parent.prefix[i];
    	// Change the "crucial" (left or right) bit of the prefix.
    	int octet = parent.level / 8;
        // Bits are numbered from the most significant end of each byte. Example: parent level 9
        // sets bit 6 of byte 1.
        int bit = 7 - parent.level % 8;
    	prefix[octet] = BitOperations.setBitInByte(prefix[octet], bit, direction);
	}
    
    /**
     * This method splits a full k-bucket in two and empties it.
     * @param destinationLeft The k-bucket receiving the Peers whose bit at this level is 1.
     * @param destinationRight The k-bucket receiving the Peers whose bit at this level is 0.
     */
    public void split(KBucket destinationLeft, KBucket destinationRight){
    	// Only a full k-bucket may be split.
    	if( isFull() == false){
        	throw new RuntimeException(
        			"KBucket.split( ): Splitting of a non-full KBucket was requested.");
    	}
    	// Initialize the new k-buckets from this one.
    	destinationLeft.setupFromParent(this, 1);
    	destinationRight.setupFromParent(this, 0);
		Logger.getInstance().log("KBucket.split( ) bucket '"+toString()+
			"' was split into buckets '"+destinationLeft.toString()+"' and '"+
			destinationRight.toString()+"'.", 6);
    	// Distribute the elements of this bucket between the two new ones.
    	for (int i=0; i < peers.size(); ++i) {
    		Peer p = (Peer)peers.elementAt(i);
    		// Determine whether the Peer belongs to the left or right k-bucket.
    		if ( p.getPeerID().getBitOfId(getLevel()) == 1){
    			Logger.getInstance().log("KBucket.split( ): Peer "+p.toString()+
    					" goes to the left bucket.", 6);
    			// add is used without a capacity check; each child holds the same capacity as this
    			// full bucket, so it cannot overflow.
    			destinationLeft.add(p);
    		}
    		else{
    			// The Peer will be inserted in the right k-bucket.
    			Logger.getInstance().log("KBucket.split( ): Peer "+p.toString()+
    					" goes to the right bucket.", 6);
    			destinationRight.add(p);
    		}
       	}
    	// Pass the local Peer on to the child bucket that covers its ID.
    	if (localPeer != null){
    		if(localPeer.getPeerID().getBitOfId(getLevel()) == 1){
    			Logger.getInstance().log("KBucket.split( ): Local peer data "+
    					localPeer.toString()+" goes to the left bucket.", 6);
    			destinationLeft.localPeer = localPeer;
    		}
    		else{
    			destinationRight.localPeer = localPeer;
    			Logger.getInstance().log("KBucket.split( ): Local peer data "+
    					localPeer.toString()+" goes to the right bucket.", 6);
    		}
    		localPeer = null;
    	}
    	else{
    		// Neither child covers the local Peer, so their remaining span shrinks.
    		destinationRight.remainingSpan--;
    		destinationLeft.remainingSpan--;
    	}
    	// Finally, the parent's vector is emptied.
    	peers.removeAllElements();
    }
    
    /**
     * This method returns the binary representation of a k-bucket's prefix,
     * up to its level, with successive bytes separated by '|'.
     */
    @Override
    public String toString(){
    	int counter;
    	String buffer = "";
    	byte b;
    	counter = 0;
    	// Level 0 has no significant prefix bits, so the root is shown by name.
    	if (level == 0)
    		return "root";
    	for (int i=0; i < prefixLength; ++i){
    		// Get a byte and display the bits of the ID it contains.
    		b = prefix[i];
    		for(int j=0; j < 8; ++j){
    	        buffer += BitOperations.getBitInByte(b, 7-j);
    			++counter;
    			// Prints exactly 'level' bits. Example: level 10 prints "xxxxxxxx|xx".
    			if (counter == level)
    				return buffer;
    		}
    		// Also, for better readability, create some visual separation 
    		// between successive bytes.
    		if (counter != level)
    			buffer += "|";
    	}
    	return buffer;
    }
    
    /**
     * This method returns a character string describing the structure of the kbucket,
     * e.g. "{01110*,01111*}".
     * @return A "bit-related" description of the K-bucket's member PeerIDs.
     */
    public String describePeers(){
    	String buffer = "{";
    	if(peers.isEmpty())
    		return buffer+"empty}";
    	for(int i=0; i<peers.size(); ++i){
    		Peer data = (Peer)peers.elementAt(i);
    		// Each member's ID is shown only up to this bucket's level, the depth it shares with
    		// the prefix.
    		buffer += data.getPeerID().getBitsOfIdAsString(level);
    		if(i < peers.size()-1){
    			// The Peer is not the last in the list; add a comma.
    			buffer += ",";
    		}
    	}
    	return buffer+"}";
    }
    
    /**
     * Remove a Peer with the given Peer-ID from the K-bucket (if it has been
     * inserted).
     * @param id The given Peer-ID.
     * @return True if the Peer entry was found in the K-bucket and removed,
     * false if the entry has not been found.
     */
    public boolean remove(PeerID id){
    	int index = indexOf(id);
    	if(index == -1)
    		return false;
    	Logger.getInstance().log("KBucket.remove( ): About to remove element " +
    			index+". Size of list: "+peers.size()+", level="+level, 5);
    	peers.removeElementAt(index);
    	Logger.getInstance().log("KBucket.remove( ): Removed element " +
    			index+". Size of list: "+peers.size(), 5);
    	return true;
    }
    
    /**
     * This method returns the Peer that belongs to the K-bucket and whose Peer ID
     * has the longest common prefix with the given one.
     * @param id The given Peer-ID.
     * @return The Peer data whose ID has the longest common prefix with the given one.
     */
    public Peer closestPeer(PeerID id){
    	int length, index, max;
    	length = 0;
    	max = -1;
    	// index stays -1 only when the bucket is empty, and null is then returned.
    	index = -1;
    	// Search all k-bucket's elements for the one having the longest
    	// common prefix with 'id'
    	for(int i=0; i<peers.size(); ++i){
    		// Compute the length of this Peer-ID's common prefix 
    		// with the given one and compare it with previous ones.
    		length = id.lengthOfCommonPrefix( ((Peer)(peers.elementAt(i))).getPeerID() );
    		// The strict '>' keeps the earliest peer when two have the same prefix length.
    		if (length > max){
    			max = length;
    			index = i;
    		}
    	}
    	return index == -1 ? null : (Peer)peers.elementAt(index);
    }
    
    /**
     * This method appends to a given vector, which may already be nonempty, the
     * k-bucket's elements that are closest to the given Peer ID, until the vector
     * holds k elements.
     * @param id The given Peer-ID.
     * @param closest the vector in which are stored present closest results 
     * computed so far.
     * @param k The parameter <i>k</i> of the basic Kademlia algorithm.
     */
    public void collectClosest(PeerID id, Vector closest, int k){   	
    	// The number of Peers still wanted.
    	int wantedNo = k - closest.size();
    	// If the k-bucket holds no more than the wanted entries, store them all.
    	if ( peers.size() <= wantedNo){
    		for(int i=0; i < peers.size(); ++i)
    			closest.addElement(peers.elementAt(i));
    		return;
    	}
    	// The k-bucket holds more elements than wanted, so they need to be filtered.
        DistanceArray sortedPeers = new DistanceArray();
        // Keep a list of the k-bucket's nodes together with their distance
        // to the given ID.
        for(int i=0; i<peers.size(); ++i){
        	// Retrieve a Peer object and store it in the vector together with 
        	// its distance to 'id'.
        	Peer pd = (Peer)peers.elementAt(i);
        	PeerID dist = id.distanceTo( pd.getPeerID() );
        	sortedPeers.addElement( new Pair(pd, dist) );
        }
        // Sorting by the distance from id.distanceTo puts the nearest peers first, so the first
        // wantedNo entries are kept.
        sortedPeers.sort();
        // The vector has been sorted in order of distance, so keep the
        // first 'wantedNo' entries in the appropriate vector of peers.
        for (int i=0; i < wantedNo; ++i){
            closest.addElement(sortedPeers.elementAt(i).getPeer());	
        }
        return;
    }
    
    /**
     * Intended to add a Peer to the k-bucket after evicting dead Peers; it
     * currently only logs its entry and exit.
     * @param peerData The new Peer to be added
     */
    public void evictDeadPeersAndAdd(Peer peerData){
    	Logger.getInstance().log("Entering KBucket.evictDeadPeersAndAddElement( ).", 5);
    	Logger.getInstance().log("Exiting KBucket.evictDeadPeersAndAddElement( ).", 5);
    }
}
