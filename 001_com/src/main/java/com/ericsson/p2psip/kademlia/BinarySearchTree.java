package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public class BinarySearchTree{
    /**
     * Key length in bytes; a full key has keyLength*8 bits, which bounds how deep the local peer's
     * path can split.
     */
    private int keyLength; /* This variable holds the current key length in bytes. */
    private BinaryNode root;
    private KademliaParameters params;
    private Peer localPeer;
    
    private BinarySearchTree() {
	// Not-used...
    }
    
    /**
     * Creates a binary search tree with only one node (the root)
     * 
     * @param k The amount of bytes in a key
     * @param first The first peer
     * @param p The parameters used by the binary tree
     * @param lp Local peer
     */
    public BinarySearchTree(int k, Peer first, KademliaParameters p, Peer lp) {
	params = p;
	localPeer = lp;
	// The root starts at level 0 and covers the whole key space.
	KBucket s = new KBucket(first, 0, k, params.getK(), localPeer, params.getAlpha());
	root = new BinaryNode(s, null, null);
	keyLength = k;
    }
    
    /**
     * @param k The amount of bytes in a key
     * @param p The parameters used by the binary tree
     * @param lp Local peer
     */
    public BinarySearchTree(int k, KademliaParameters p, Peer lp){
	keyLength = k;
	params = p;
	root = null;
	localPeer = lp;
    }
    
    public boolean isEmpty() {
	if(root == null) {
	    return true;
	} else {
	    return false;
	}
    }
    
    /**
     * Fails with a null pointer if the tree is empty, because findLeaf reads the fields of a null
     * root.
     */
    public Peer findPeer(PeerID p){
	Log.createDefault().logMessage("Entering BinarySearchTree.find(PeerID).", 5);
	KBucket kb = bucketOf(findLeaf(p, root));
	Log.createDefault().logMessage("Exiting BinarySearchTree.find(PeerID).", 5);
	return kb.closestPeer(p);
    }
    
    /**
     * Returns at most n peers, gathered leaf by leaf starting from the subtree that shares p's
     * next bit.
     */
    public Vector findClosestPeers(PeerID p, int n) {
	Vector v = new Vector();
	collectClosest(p, n, v, root);
	return v;
    }
    
    /**
     * The first insert creates an all-zero level-0 root that holds the local peer data.
     */
    public void insert(Peer p){
	if(root == null) {
	    Log.createDefault().logMessage("BinarySearchTree.insert( ): the root is null, so it will be created.", 5);
	    KBucket s = new KBucket(0, keyLength, params.getK(), localPeer, params.getAlpha());
	    root = new BinaryNode(s, null, null);
	    root.bucket.addPeer(p);
	} else {
	    insertInto(p, root);
	}
    }
    
    public void printTree() {
	printNode(root);
    }
    
    public void remove(PeerID p){
	removeFrom(p, root);
    }
    
    /**
     * Returns the bucket of a node, or null for a null node.
     */
    private KBucket bucketOf(BinaryNode t){
	if(t == null){
	    return null;
	} else {
	    return t.bucket;
	}
    }
    
    /**
     * A bit of 1 at the node's level leads left and 0 leads right, the same rule KBucket.split
     * uses to hand out peers.
     */
    private BinaryNode findLeaf(PeerID p, BinaryNode t) {
	/* t is a leaf */
	if(t.left == null || t.right == null){ 
	    return t;
	} else { /* Go down */
	    if(p.getBitAt(t.bucket.getLevel()) == 1) {
		return findLeaf(p, t.left);
	    } else {
		return findLeaf(p, t.right);
	    }
	}
    }
    
    private void collectClosest(PeerID p, int n, Vector v, BinaryNode t) {
	Log.createDefault().logMessage("BinarySearchTree.findNClosest( ): Amount of peers collected so far: " + v.size() + ".", 5);
	/* t is a leaf */
	if(t.left == null || t.right == null) { 
	    // A leaf adds only as many peers as the vector still needs, so v never grows past n from
	    // one bucket.
	    t.bucket.addNearestPeers(p, v, n);
		
	    if(v.size() < n) { // the leaf didn't fill the vector...
		Log.createDefault().logMessage("BinarySearchTree.findNClosest( ): This k-bucket does not have enough Peers to fill the vector. We now have " + v.size() + " peers out of " + n + ".", 5);
	    }
	} 
	/* t has children, we have to go further down */
	else { 
	    // The sibling subtree is visited only when the nearer side left the vector short of n.
	    if(p.getBitAt(t.bucket.getLevel()) == 1) {
		collectClosest(p, n, v, t.left);
		if(v.size() < n) {
		    collectClosest(p, n, v, t.right);
		}
	    } else {
		collectClosest(p, n, v, t.right);
		if(v.size() < n) { 
		    collectClosest(p, n, v, t.left);
		}
	    }
	    return;
	}
	Log.createDefault().logMessage("BinarySearchTree.findNClosest( ): We now have " + v.size() + " peers. The current bucket had " + t.bucket.getSize() + " peers.", 5);
    }
    
    /**
     * Conditions upon which an tree can be split (if a leaf is full)...
     */
    private boolean canBeSplit(BinaryNode t){
	// The bucket on the local peer's path may split until one bit remains; with 20-byte keys that
	// means any level below 159.
	if(t.bucket.getLocalPeerData() != null) { // this leaf contains the peer's ID
	    if(t.bucket.getLevel() < keyLength*8 - 1) {
		return true;
	    } else {
		Log.createDefault().logMessage("BinarySearchTree.canBeSplit( ): The node cannot be split since level is " + t.bucket.getLevel(), 5);
		return false;
	    }
	} else {
	    // Other buckets are limited by the split budget they inherited, which each split outside
	    // the local path lowers by one.
	    if(t.bucket.getSplitsLeft() > 0) {
		return true;
	    } else {
		Log.createDefault().logMessage("BinarySearchTree.canBeSplit( ): The node at level " + t.bucket.getLevel() + " cannot be split since it does not have any splits left; it has used b-1 (i.e. " + (params.getAlpha() - 1) + " splits. Remaining splits: " + t.bucket.getSplitsLeft(), 5);
		return false;
	    }
	}
    }
    
    private void insertInto(Peer p, BinaryNode t) {
	Log.createDefault().logMessage("Entering BinarySearchTree.insert( ).", 6);
	if(t == null) {
	    throw new NullPointerException("BinarySearchTree.insert( ): the BinaryNode t is null!");
	}
	
	// A node with only one child counts as a leaf here; split always sets both children.
	if(t.left == null || t.right == null) { /* t is a leaf. */
	    /**
	     * If the leaf is not full, insert; otherwise, split conditions are checked.
	     */
	    if(!t.bucket.isFull()) {
		boolean result = t.bucket.addPeer(p);
		
		if(result) {
		    Log.createDefault().logMessage("BinarySearchTree.insert( ): Peer " + p.toString() + " ...", 5);
		    Log.createDefault().logMessage("... was inserted to k-bucket " + t.bucket.toString() + " at level " + t.bucket.getLevel() + ". Size of the k-bucket's list: " + t.bucket.getSize(), 5);
		}
		
		return;
	    } else { /* The k-bucket is full. */
		// After the split, t is no longer a leaf, so control falls through and the peer is routed
		// to a child instead of returning.
		if(canBeSplit(t)) { /* Splitting the node and inserting peer into a child... */
		    t.split();
		} else { /* The bucket cannot be split; the peer is handed to the bucket's eviction hook... */ 
		    Log.createDefault().logMessage("BinarySearchTree.insert( ): Could not insert peer " + p.getPeerId().toStringWithBase(t.bucket.getLevel()) + " since bucket " + t.bucket.toString() + " could not be split.", 5);
		    // The peer is dropped here, because evictAndAdd only logs.
		    t.bucket.evictAndAdd(p);
		    return;
		}
	    }
	}
	
	/* t is not a leaf, it has children */
	if(p.getPeerId().getBitAt(t.bucket.getLevel()) == 1){ //  if bit at t.level is 1
	    insertInto(p, t.left);
	} else {
	    insertInto(p, t.right);
	}
	
	Log.createDefault().logMessage("Exiting BinarySearchTree.insert( ).", 6);
    }
    
    /**
     * In-order walk: left subtree, this node, then right subtree.
     */
    private void printNode(BinaryNode t) {
	if(t != null) {
	    printNode(t.left);
	    String s = "";
	    
	    s = s + " id: " + t.bucket.toString();
	    
	    if(t.left == null || t.right == null) {
		s = s + " (leaf with " + t.bucket.getSize() + " peers: " + t.bucket.peerList() + " )";
		
		if(t.bucket.getLocalPeerData() != null){
		    s = s + " contains local peer";
		}
	    } else {
		s = s + " (non-leaf)";
	    }
	    
	    Log.createDefault().logMessage("Level " + t.bucket.getLevel() + s, 6);
	    printNode(t.right);
	}
    }

    /**
     * Assumes a non-empty tree; a null root fails on the first isLeaf call.
     */
    private void removeFrom(PeerID p, BinaryNode t) {
	if(t.isLeaf()) { /* The node is a leaf (it has no children) */
	    Log.createDefault().logMessage("BinarySearchTree.remove( ): About to remove at level " + t.bucket.getLevel() + " the following peer: " + p.toStringWithBase(t.bucket.getLevel()) + ", size of list=" + t.bucket.getSize() + ", bucket-ID=" + t.bucket.toString(), 5);
	    boolean result = t.bucket.removePeer(p);
	    
	    if(result == false) {
		Log.createDefault().logMessage("BinarySearchTree.remove( ): Couldn't find the peer to be removed.", 5);
	    }
	    
	    return;
	} else { /* The node has children */
	    /* Going down the tree... */
	    if(p.getBitAt(t.bucket.getLevel()) == 1) {
		removeFrom(p, t.left);
	    } else {
		removeFrom(p, t.right);
	    }
	    
	    /* If both the right and left buckets are empty, we can collapse the children... */
	    if(t.canCollapse()) {
		Log.createDefault().logMessage("BinarySearchTree.remove( ): Both the right and left children have empty buckets (level=" + t.bucket.getLevel() + "), so they are removed from the tree.", 5);
		/* Check whether one of the two children contains local peer data.
		 * If it does, we need to copy it to the parent... */
		transferLocalPeerData(t);
		
		t.right = null;
		t.left = null;
	    }
	}
    }
    
    /**
     * Transfers local peer-related data from one of the children to the parent (handles local peer data).
     *
     * @param t the parent node.
     */
    public void transferLocalPeerData(BinaryNode t) {				
	if(t.right.bucket.getLocalPeerData() != null){
	    Log.createDefault().logMessage("BinarySearchTree.transferLocalPeerDataIfNecessary( ): Right child was responsible for the local peer's ID.", 5);
	    t.bucket.setLocalPeerData(t.right.bucket.getLocalPeerData());
	} else if(t.left.bucket.getLocalPeerData() != null) {
	    Log.createDefault().logMessage("BinarySearchTree.transferLocalPeerDataIfNecessary( ): Left child was responsible for the local peer's ID.", 5);
	    t.bucket.setLocalPeerData(t.left.bucket.getLocalPeerData());
	}
    }
}
