package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.DistanceArray;
import com.ericsson.p2psip.util.Pair;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * This class represents a k-bucket: a list that can store up to k peers.
 * 
 */
public class KBucket {
	
	private int algorithmLength; // in octets
	private int k;
	private int b;
	
	private byte[] bucketID;
	private int level;
	private Vector list; 
	
	/** Stores the local peer data and is null if there is no such data stored at this k-bucket. */
	private Peer localPeerData;
	
	private int remainingSplits;

	/**
	 * The constructor for an empty KBucket.
	 */
	public KBucket() {
		this.algorithmLength = -1;
		this.k = -1;	
		this.b = -1;
		this.bucketID = null;
		this.level = -1;
		this.list = new Vector();
		this.localPeerData = null;
		// b is -1 here, so remainingSplits starts at -2; setDataFromParentBucket overwrites all
		// these fields.
		this.remainingSplits = b-1;
	}
	
	/**
	 * You should usually use this constructor when creating a root for the BST. 
	 */
	public KBucket(int level, int algorithmLength, int k, Peer localPeerData, int b) {
		this.level = level;
		this.k = k;
		this.b = b;
		this.remainingSplits = b - 1;
		this.algorithmLength = algorithmLength;
		this.list = new Vector();
		// A new Java byte array is already all zeros; the loop only makes the all-zero ID
		// explicit.
		this.bucketID = new byte[algorithmLength];
		for (int i=0;i<algorithmLength;i++) {
			bucketID[i] = 0;
		}

		if (localPeerData != null) {
			this.localPeerData = localPeerData;
		}
	}	

	/**
	 * The constructor for a KBucket.
	 * 
	 * @param   peer the Peer to be appended to the KBucket after creation.
	 * @param   level the level (in the BST) of the KBucket.  
	 */
	public KBucket(Peer peer, int level, int algorithmLength, int k, Peer localPeerData, int b) {
	
		this.bucketID = new byte[algorithmLength];
		PeerID peerID = peer.getPeerID();
		for (int i=0;i<algorithmLength;i++) {
			bucketID[i] = peerID.getBytes()[i];
		}
		
		this.k = k;
		this.b = b;
		this.remainingSplits = b - 1;
		
		// Bytes after the level's byte are cleared, so the ID keeps only the peer's prefix.
		int lastCommonByte = level/8;
		for (int i=lastCommonByte+1;i<algorithmLength;i++) {
			bucketID[i] = 0;
		}
		
		// Within the level's byte, bit 7-(level%8) and the bits below it are cleared. For level 10:
		// byte 1, bits 5..0 cleared, bits 7..6 kept.
		int lastCommonBit = 7-(level%8);
		for (int i=lastCommonBit;i>=0;i--) {
			bucketID[lastCommonByte] = 
				BitOperations.setBitInByte(bucketID[lastCommonByte], i, 0);
		}
	
		this.list = new Vector();
		list.addElement(peer);
		this.level = level;
		this.algorithmLength = algorithmLength;
		
		if (localPeerData != null) {
			this.localPeerData = localPeerData;
		}
		P2pSipLogger.getInstance().log("KBucket.KBucket( ): " +
				"A new KBucket with ID " + this.toString() +
				" and level " + level + " was created.", 5);
	}


	/**
	 * Appends the specified Peer to the end of this KBucket if such Peer
	 * is not already in the list. If the list already contains the Peer,
	 * it is placed in the tail after this method, but no duplicate is added.
	 *
	 * @param peer Peer whose presence in this KBucket is to be ensured.
	 * @return true if the KBucket did not already contain the specified element.
	 */
	public boolean addElement(Peer peer) {
	
		int index = indexOf(peer);
		if (index != -1) {
			P2pSipLogger.getInstance().log("KBucket.addElement( ): the k-bucket's" +
					" list already contains the Peer-ID, so the Peer is" +
					" moved to the tail of the list.", 5);
			// Duplicates are not added; the existing entry moves to the tail, so the tail holds
			// the most recently seen peer.
			moveToTail(index);
			return false;
		} else {
			list.addElement(peer);
			return true;
		}
	}

	/**
	 * Moves an object to the tail of the list.
	 * 
	 * @param index The index of the object to be moved to tail.
	 */
	public void moveToTail(int index) {
		
		P2pSipLogger.getInstance().log("KBucket.moveToTail( ): " +
				"object at " + index + " will be moved to tail." +
				" Size of the list: " + list.size(), 5);

		Peer obj = (Peer)list.elementAt(index);
		list.removeElementAt(index);

		P2pSipLogger.getInstance().log("KBucket.moveToTail( ): " +
				"object at " + index + " was removed." +
				" Size of the list: " + list.size(), 5);

		list.addElement(obj);

		P2pSipLogger.getInstance().log("KBucket.moveToTail( ): " +
				"The object was inserted to the tail (position is now " +
				this.indexOf(obj) + ")." +
				" Size of the list: " + list.size(), 5);
	}

	/** 
	 * Gets the index of the element at the specified position in this list.
	 * 
	 * @param peer the peer data.
	 * @return  the index in this list of the first occurrence of the specified 
	 *            peer, or -1 if the list does not contain this peer.
	 */
	public int indexOf(Peer peer) {

		Peer anotherPeer;
		for (int i=0;i<list.size();i++) {
			anotherPeer = (Peer)list.elementAt(i);
			// Matches by Peer.equals; remove() uses the PeerID overload, which matches by ID only.
			if (anotherPeer.equals(peer)) {
				return i;
			}
		}
		return -1;
	}
	
	/** Gets the index of the first Peer that has a Peer-ID equal 
	 * to the parameter peerID.
	 * 
	 * @param peerID the PeerID of the Peer.
	 * @return  the index in this list of the first Peer with the given ID,
	 *  or -1 if this list does not contain such a Peer.
	 */
	public int indexOf(PeerID peerID) {
	
		Peer anotherPeer;
		for (int i=0;i<list.size();i++) {
			anotherPeer = (Peer)list.elementAt(i);
			if (anotherPeer.getPeerID().compareTo(peerID) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Get the level of the bucket. Calling the method split(KBucket, KBucket)
	 * on this bucket will set the corresponding level of the newly created buckets
	 * to be equal to the level of this KBucket plus one. If the bucket is the root, then its level
	 * is equal to zero.
	 * @return - the level of the KBucket.
	 */
	public int getLevel() {
	
		return level;
	}
	
	public boolean isFull() {
	
		// Uses ==, not >=, so this relies on addElement never being called once the list holds k
		// peers.
		if (list.size() == k) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	public int getAlgorithmLength() {
		return algorithmLength;
	}
	
	public int getK() {
		return k;
	}
	
	public int size() {
		return list.size();
	}
	
	public byte[] getBucketID() {
		return bucketID;
	}
	
	public Peer getLocalPeerData() {
		return this.localPeerData;
	}

	public void setLocalPeerData(Peer x) {
		this.localPeerData = x;
	}

	public int getRemainingSplits() {
		return remainingSplits;
	}

	/**
	 * Sets the bucket ID (and other attributes) of this k-bucket to a value 
	 * corresponding to the given bit value (i.e. "1" or "0") and the old 
	 * k-bucket.
	 */
	public void setDataFromParentBucket(KBucket kb, int bitValue) {
		
		this.level = kb.level + 1;
		this.algorithmLength = kb.algorithmLength;
		this.k = kb.k;
		this.b = kb.b;
		this.bucketID = new byte[algorithmLength];
		// Children inherit the parent's count; split() lowers it only for a side that has no local
		// peer data.
		this.remainingSplits = kb.remainingSplits;
	
		for (int i=0;i<algorithmLength;i++) {
			this.bucketID[i] = kb.bucketID[i];
		}
		
		int byteToSet = kb.level / 8;
		// Bit 7 of byte 0 is the first ID bit. For parent level 9: byte 1, bit 6.
		int bitToSet = 7 - (kb.level % 8);
	
		this.bucketID[byteToSet] = 
			BitOperations.setBitInByte(this.bucketID[byteToSet], bitToSet, bitValue);
	
		return;
	}
	
	/**
	 * Splits the KBucket into two new KBuckets.
	 * 
	 * @param left KBucket where the peers with ID bit = 1 are placed.
	 * @param right KBucket where the peers with ID bit = 0 are placed.
	 */
	public void split(KBucket left, KBucket right) {
	
		// Only a full bucket may split; BinaryNode.split calls this before creating child nodes.
		if (!isFull()) {
			throw new RuntimeException("KBucket.split( ): Splitting of a non-full KBucket was requested.");
		}
	
		// Child metadata is set before peers are sorted into them, so both children start at
		// level+1.
		left.setDataFromParentBucket(this, 1);
		right.setDataFromParentBucket(this, 0);
	
		P2pSipLogger.getInstance().log("KBucket.split( ) bucket '" + this.toString() + 
				"' was split into buckets '" +
				left.toString() + "' and '" + right.toString() + "'.", 6);
		
		Peer peer;
		int bit;
		for (int i=0;i<list.size();i++) {
			peer = (Peer)list.elementAt(i);
			// The split bit is this bucket's level, the same bit the tree uses to pick a child
			// below this node.
			bit = peer.getPeerID().getBitOfId(this.getLevel());
			if (bit == 1) {
				P2pSipLogger.getInstance().log("KBucket.split( ): Peer " +
						peer.toString() + " goes to the left bucket.", 6);
				left.addElement(peer);
			} else {
				P2pSipLogger.getInstance().log("KBucket.split( ): Peer " +
						peer.toString() + " goes to the right bucket.", 6);
				right.addElement(peer);
			}
		}
		
		if (this.localPeerData != null) {
			bit = localPeerData.getPeerID().getBitOfId(this.getLevel());
			if (bit == 1) {	
				P2pSipLogger.getInstance().log("KBucket.split( ): Local peer data " + 
						localPeerData.toString() + " goes to the left bucket.", 6);
				left.localPeerData = this.localPeerData;
			} else {	
				right.localPeerData = this.localPeerData;
				P2pSipLogger.getInstance().log("KBucket.split( ): Local peer data " + 
						localPeerData.toString() + " goes to the right bucket.", 6);
			}
			// Local data moves to exactly one child and leaves this bucket, so at most one leaf
			// holds it.
			this.localPeerData = null;
		// no local peer data here, so both children use up one split
		} else {	
			// With no local peer both children lose a split; with b=5 a far bucket can split 4
			// times along its path.
			right.remainingSplits--;
			left.remainingSplits--;
		}
	
		// The emptied bucket stays as the non-leaf's element, keeping only its level and ID for
		// routing.
		list.removeAllElements();
	
		return;
	}
	
	@Override
	public String toString() {
	
		String result = "";
		int bitCount = 0;
		// The root has no prefix bits to show.
		if (level == 0) {
			return "root";
		}
		for (int i=0;i<algorithmLength;i++) {
		byte b = bucketID[i];
			for (int z=0;z<8;z++) {
				result += BitOperations.getBitInByte(b, 7-z);
				bitCount++;
				if (bitCount == level) {
					// Setting i ends the outer loop too once level bits are written; the "|" goes
					// between whole bytes only.
					i=algorithmLength;
					break;
				}
			}
			if (bitCount != level) {
				result += "|";
			}
		}

		return result;
	}


	public String getPeersAsString() {
		
		String result = "{";
		
		if (list.isEmpty()) {
			result += "empty}";
			return result;
		} else {
			Peer peer;
			for (int i=0;i<list.size();i++) {
				peer = (Peer)list.elementAt(i);
				result += peer.getPeerID().getBitsOfIdAsString(this.level);
				if (i < list.size()-1) {
					result += ",";
				}
			}
		}
		result += "}";	
		return result;
	}


	/** Removes the first Peer with the given PeerID from the list.
	 *
	 * @param x The PeerID whose first occurrence in the list is the one to be removed.
	 * @return true if the PeerID was found and thus removed from the k-bucket.
	 */

	public boolean remove(PeerID x) {
		
		int ind = indexOf(x); 
		if (ind != -1) {
	
			P2pSipLogger.getInstance().log("KBucket.remove( ): About to remove element " + 
					ind + ". Size of list: " + list.size() + ", level=" + level, 5);	
			list.removeElementAt(ind);
			P2pSipLogger.getInstance().log("KBucket.remove( ): Removed element " + 
					ind + ". Size of list: " + list.size(), 5);
			return true;
		}
		return false;
	}


	/** This method is used for finding the Peer whose Peer-ID has a longest "common prefix" with the given PeerID x.
	 * This "common prefix" is computed by comparing the PeerID with each PeerID stored in this KBucket.
	 *
	 * @param x The PeerID whose longest common prefix with the peer IDs of this bucket is computed. 
	 */
	public Peer findBestMatchingPeer(PeerID x) {
	
	  // Find the peer ID that has the longest common prefix with the search ID.
	  int longestCommonPrefix = -1;
	  int positionWithLongestCommonPrefix = -1;
	
	  for (int i = 0; i < list.size(); i++) {
	
	  	Peer peer = (Peer)list.elementAt(i);
	
	    int lengthOfCommonPrefix = x.lengthOfCommonPrefix(peer.getPeerID());
	    // Strict > keeps the earliest peer on ties, so the head of the list wins.
	    if (lengthOfCommonPrefix > longestCommonPrefix) {
	       longestCommonPrefix = lengthOfCommonPrefix;
	       positionWithLongestCommonPrefix = i;
	    }
	  }
	  
	  // On an empty bucket the position stays -1 and elementAt throws.
	  return (Peer)list.elementAt(positionWithLongestCommonPrefix);
	}


	/** Finds N closest peers according to some distance metric. Here the 
	 * distance metric is simply the xor of the given PeerID and the peers'
	 * id. The peers found are put in a vector.
	 * @param x The PeerID whose closest peers are to be found.
	 * @param n The number of peers to find.
	 * @param v The collection in which the peers should be placed.
	 */
	public void getNClosestPeers(PeerID x, Vector v, int n) {
		
		// Counts only the peers still missing; if v already holds n or more, this is zero or
		// negative.
		int neededPeers = n - v.size();
		
		// When the bucket fits in the missing count, all peers are added in list order without
		// sorting.
		if (list.size() <= neededPeers) {
			for (int i=0;i<list.size();i++) {
				v.addElement(list.elementAt(i));
			}
			return;
		}
		else {
			DistanceArray distances = new DistanceArray();
			for (int i=0;i<list.size();i++) {
				Peer p = ((Peer)list.elementAt(i));
				// The XOR distance is itself held as a PeerID and sorted by DistanceArray.
				PeerID distance = x.distanceTo(p.getPeerID());
				distances.addElement(new Pair(p, distance));
			}
			
			distances.sort();
			for (int i=0;i<neededPeers;i++) {
				v.addElement(distances.elementAt(i).getPeer());
			}
		}
	}

	/**
	 * Logs entry and exit only; the peer passed in is not added.
	 */
	public void evictDeadPeersAndAddElement(Peer peer) {
			
		P2pSipLogger.getInstance().log("Entering KBucket." +
				"evictDeadPeersAndAddElement( ).", 5);

		P2pSipLogger.getInstance().log("Exiting KBucket." +
				"evictDeadPeersAndAddElement( ).", 5);
		return;
	}
}
