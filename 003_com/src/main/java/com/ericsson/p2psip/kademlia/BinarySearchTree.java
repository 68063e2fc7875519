package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * This class represents a Binary Search Tree (BST).
 * The tree consists of BinaryNodes.
 */
public class BinarySearchTree {

	private BinaryNode root;
	private int algorithmLength; // in octets
	private KademliaConstants constants;

	/** The local peer's data, handed to the root k-bucket when it is created. */
	private Peer localPeerData;

	private BinarySearchTree() {
	}

	/**
	 * Construct the tree.
	 */
	public BinarySearchTree(int algorithmLength, Peer x, 
												KademliaConstants kadConst, Peer localPeerData) {
		
		this.constants = kadConst;
		this.localPeerData = localPeerData;
		// The root bucket holds peer x at level 0; its ID keeps only bits below level 0, so it
		// comes out all zero bits.
		KBucket rootsKb = new KBucket(x, 0, algorithmLength, constants.getK(), 
																	localPeerData, constants.getB());
		root = new BinaryNode(rootsKb, null, null);
		this.algorithmLength = algorithmLength;
	}

	/**
	 * Leaves root null; the first insert() builds the root bucket.
	 */
	public BinarySearchTree(int algorithmLength, KademliaConstants kadConst, Peer localPeerData) {
		this.algorithmLength = algorithmLength;
		this.constants = kadConst;
		this.root = null;
		this.localPeerData = localPeerData;
	}

	public boolean isEmpty() {
		if (this.root == null) {
			return true;
		} else {
			return false;
		}
	}
	
	public Peer find(PeerID x) {
		P2pSipLogger.getInstance().log("Entering BinarySearchTree.find(PeerID).", 5);
	  // find() descends from root, so with a null root it throws before elementAt's null guard
	  // helps.
	  KBucket bestMatch = elementAt(find(x, this.root));
		P2pSipLogger.getInstance().log("Exiting BinarySearchTree.find(PeerID).", 5);
	  // Returns the bucket member with the longest common prefix with x, not necessarily an exact
	  // match.
	  return bestMatch.findBestMatchingPeer(x);
	}
	

	/**
	 * Find the peers the closest to the given PeerID.
	 * 
	 * @param x
	 * @param n
	 * @return
	 */
	public Vector findPeersClosestTo(PeerID x, int n) {	
		Vector peers = new Vector();
		findNClosest(x,n,peers,this.root);
		return peers;
	}
	
	/**
	 * Insert an element into the BST.
	 * 
	 * @param x the Peer to be inserted.
	 */
	public void insert(Peer x) {
		
		if (this.root == null) {
			P2pSipLogger.getInstance().log("BinarySearchTree.insert( ): " +
					"the root is null, so it will be created.", 5);
			KBucket kb = new KBucket(0, algorithmLength, constants.getK(), 
																localPeerData, constants.getB());
			this.root = new BinaryNode(kb, null, null);
			// The new root is empty, so this add always succeeds.
			root.element.addElement(x);
		} else {
			insert(x, this.root);
		}
	}
	
	public void printTree() {
		printTree(this.root);
	}
	
	public void remove(PeerID x) {
		remove(x, this.root); 
	}

	/**
	 * Internal method to get element field.
	 * 
	 * @param t
	 *            the node.
	 * @return the element stored in the node, or null if t is null.
	 */
	private KBucket elementAt(BinaryNode t) {

		return t == null ? null : t.element;
	}

	/**
	 * Internal method to find an item in a subtree.
	 * 
	 * @param x PeerID to search for.
	 * @param t node that roots the tree.
	 * @return node containing the matched element.
	 */
	private BinaryNode find(PeerID x, BinaryNode t) {

    // A node with either child null counts as a leaf; split() always sets both together.
    if (t.left == null || t.right == null) {
			return t;
		}
	
		// Bit 1 goes to left and bit 0 to right, the same rule KBucket.split uses to fill the
		// children.
		int bitOfPid = x.getBitOfId(t.element.getLevel());
	
		if (bitOfPid == 1) {
			return find(x, t.left);
		} else {
			return find(x, t.right);
		}
	}
	
	/** Find N closest peers from the BST. 
	 * 
	 * @param x The PeerID for which the N closest peers are to be found.
	 * @param n How many peers are to be found.
	 * @param v The Vector where the peers should be placed.
	 * @param t The node that roots the tree.
	 */
	private void findNClosest(PeerID x, int n, Vector v, BinaryNode t) {
		
		P2pSipLogger.getInstance().log("BinarySearchTree.findNClosest( ): Amount " +
				"of peers collected so far: " + v.size() + ".", 5);
		
		if (t.left == null || t.right == null) {
	
			// Each visited leaf adds only as many peers as are still missing, so v never grows
			// past n.
			t.element.getNClosestPeers(x, v, n);
			if (v.size() < n) {
				P2pSipLogger.getInstance().log("BinarySearchTree.findNClosest( ): " +
						"This k-bucket does not have enough Peers to fill the vector." +
						" We now have " + v.size() + " peers out of " + n + ".", 5);
			}
			P2pSipLogger.getInstance().log("BinarySearchTree.findNClosest( ): " +
					"We now have " + v.size() + " peers. The current bucket had " + 
					t.element.size() + " peers.", 5);
	
		} else {
			
			int bitOfPid = x.getBitOfId(t.element.getLevel());
	
			// Searches the subtree matching x's bit first, then the sibling only if v is still
			// short of n.
			if (bitOfPid == 1) {
				findNClosest(x, n, v, t.left);
				if (v.size() < n) {
					findNClosest(x, n, v, t.right);
				}
			} else {
				findNClosest(x, n, v, t.right);
				if (v.size() < n) {
					findNClosest(x, n, v, t.left);
				}
			}
		}
	}
	
	/** Checks whether a node can be split in order to add a new peer to the binary search tree.
	 *  The node cannot be split if: 
	 *  * the node is responsible for the node ID of the local peer and its level has reached the last bit of the ID
	 *  * or if the node is not responsible for the local peer's ID and has no remaining splits
	 */
	private boolean canBeSplit(BinaryNode t) {
		
			// check if the node is responsible for the local peer's node ID
		if (t.element.getLocalPeerData() != null) {
		
			// The local peer's bucket may split down to the last ID bit; for 20 octets that is
			// while level < 159.
			if ((t.element.getLevel() < 8*algorithmLength - 1)) {
				return true;  
			} else {
				P2pSipLogger.getInstance().log("BinarySearchTree.canBeSplit( ): " +
						"The node cannot be split since level is " + t.element.getLevel(), 5);
				return false;
			}
		
		} else {
		
			// Buckets away from the local ID may split only b-1 times in total along their path.
			if (t.element.getRemainingSplits() > 0) {
				return true;
			} else {
				P2pSipLogger.getInstance().log("BinarySearchTree.canBeSplit( ): " +
						"The node at level " + t.element.getLevel() + " cannot be split since " +
						"it does not have any splits left; it has used b-1 (i.e. " + (constants.getB()-1) + 
						" splits. Remaining splits: " + (t.element.getRemainingSplits()), 5);
				return false;
			}
		}
	}
	
	/**
	 * Internal method to insert an element into a subtree.
	 * 
	 * @param x Peer to insert.
	 * @param t node that roots the tree.
	 */
	private void insert(Peer x, BinaryNode t) {
		
		P2pSipLogger.getInstance().log("Entering BinarySearchTree.insert( ).", 6);
	
		if (t == null) {
			throw new NullPointerException("BinarySearchTree.insert( ): the BinaryNode t is null!");
		} 
	
		else if (t.left == null || t.right == null) { //	leaf node
			
			// Adding an already present peer returns false but still moves it to the tail, so
			// nothing is logged.
			if (!t.element.isFull()) { 
				
				if (t.element.addElement(x)) {
					P2pSipLogger.getInstance().log("BinarySearchTree.insert( ): " +
							"Peer " + x.toString() + " ...", 5);
					P2pSipLogger.getInstance().log("... was inserted to k-bucket " +
							t.element.toString() + " at level " + t.element.getLevel() + "." +
							" Size of the k-bucket's list: " + t.element.size(), 5);
				}	
				return;
			} else 
			if (!canBeSplit(t)) {
				
				P2pSipLogger.getInstance().log("BinarySearchTree.insert( ): Could not " +
						"insert peer " + x.getPeerID().getBitsOfIdAsString(t.element.getLevel()) + 
						" since bucket " + t.element.toString() + 
						" could not be split.", 5);
				
				// When the bucket is full and cannot split, the peer is handed to this method
				// instead of being added.
				t.element.evictDeadPeersAndAddElement(x);
				return;
			}
			
				// After the split, t is a non-leaf, so control falls through to descend into the
				// matching child with the same peer.
				t.split();
	
		}		
		
			// Reached both for non-leaves and for a leaf that was just split; the child may need
			// to split again.
			int bitOfPid = x.getPeerID().getBitOfId(t.element.getLevel());
			
			if (bitOfPid == 1) {
				insert(x, t.left);
			} else {		
				insert(x, t.right);
			}
	
		P2pSipLogger.getInstance().log("Exiting BinarySearchTree.insert( ).", 6);
		return;
	}
	
	private void printTree(BinaryNode t) {
		if (t != null) {
			printTree(t.left);
			String info = "";
			info += " id: " + t.element.toString();
			if (t.left != null && t.right != null) {
				info += " (non-leaf)";
			} else {
				info += " (leaf with " + t.element.size() + " peers: " + 
								t.element.getPeersAsString() + " )";
				if (t.element.getLocalPeerData() != null) {
					info += " contains local peer";
				}
			}
			P2pSipLogger.getInstance().log("Level " + t.element.getLevel() + info, 6);
			printTree(t.right);
		}
	}
	
	/** Internal method to remove an item from the subtree that roots at t.
	 *
	 * If after the removal both children of a node are empty leaves,
	 *  then the two children are pruned.
	 *
	 * @param x the PeerID to be removed.
	 * @param t the node that roots the subtree.
	 */
	private void remove(PeerID x, BinaryNode t) {

		if (t.isLeaf()) {
			
			P2pSipLogger.getInstance().log("BinarySearchTree.remove( ): About to remove at level " + 
					t.element.getLevel() + " the following peer: " + x.getBitsOfIdAsString(t.element.getLevel()) +
					", size of list=" + t.element.size() + ", bucket-ID=" + t.element.toString(), 5);		
			
			if (!t.element.remove(x)) {
				P2pSipLogger.getInstance().log("BinarySearchTree.remove( ): Couldn't " +
						"find the peer to be removed.", 5);
			}

		} else {

			int bitOfPid = x.getBitOfId(t.element.getLevel());

			if (bitOfPid == 1) {
				remove(x, t.left);
			} else {
				remove(x, t.right);
			}
			
			// Prune both children if they are empty leaves
			if (t.canBeRemoved()) {
				P2pSipLogger.getInstance().log("BinarySearchTree.remove( ): Both the right and left " +
						"children have empty buckets (level=" + t.element.getLevel() + "), " +
						"so they are removed from the tree.", 5);
				// Runs before the children are dropped so the local peer data, held by at most one
				// leaf, survives on the parent.
				transferLocalPeerDataIfNecessary(t);
				// The parent's bucket was emptied by its own split, so after pruning it is an
				// empty leaf again.
				t.right = null;
				t.left  = null;
			}
		}
	}

	public void transferLocalPeerDataIfNecessary(BinaryNode t) {
		if (t.right.element.getLocalPeerData() != null) {
			P2pSipLogger.getInstance().log("BinarySearchTree.transferLocalPeerDataIfNecessary( ): " +
					"Right child was responsible for the local peer's ID.", 5);
			// Only one child can hold the local peer data, because split() moves it to a single
			// side.
			t.element.setLocalPeerData(t.right.element.getLocalPeerData());
		} else if (t.left.element.getLocalPeerData() != null) {
			P2pSipLogger.getInstance().log("BinarySearchTree.transferLocalPeerDataIfNecessary( ): " +
					"Left child was responsible for the local peer's ID.", 5);
			t.element.setLocalPeerData(t.left.element.getLocalPeerData());
		}
}
}
