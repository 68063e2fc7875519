package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.PeerID;

/** 
 * This class represents a node in the Binary Search Tree.
 * A node stores references to the left and right children.
 * A non-leaf node must have both a left and a right child.
 * A leaf node has NULL references for both the left and right children.
 *
 */
public class BinaryNode {
	
	/** The k-bucket stored in this node. */
	public KBucket element;

	/** left is the "1" child. */
	public BinaryNode left;

	/** right is the "0" child. */
	public BinaryNode right;

	/**
	 * Creates a leaf: both children null, so isLeaf() is true and compareTo() returns 0.
	 */
	public BinaryNode(KBucket theElement) {
		this (theElement, null, null);
	}

  public BinaryNode (KBucket theElement, BinaryNode leftChild, BinaryNode rightChild) {
    element  = theElement;
    left     = leftChild;
    right    = rightChild;
  }
    
  /** Method that splits the leaf node into two KBuckets.
   * 
   */
  public void split () {
  	
  	// Only a leaf may split; a non-leaf already owns two subtrees that would be lost.
  	if (left!=null || right!=null) {
    	throw new RuntimeException("BinaryNode.split(): Splitting of a non-leaf node was requested!");	
    } else {
			KBucket leftChildsBucket = new KBucket();
			KBucket rightChildsBucket = new KBucket();
			//	bucket splits (into "1" and "0" buckets) 
			//	... also, moves all the elements to the appropriate bucket and changes remainingSplits/local peer data
			this.element.split(leftChildsBucket, rightChildsBucket);
			
			// Children are created only after the bucket split has filled them, so the node goes
			// from leaf to non-leaf in one step.
			this.left = new BinaryNode(leftChildsBucket, null, null);
			this.right = new BinaryNode(rightChildsBucket, null, null);
		}
  }

  public int compareTo (PeerID pid) {		
		if (this.left != null && this.right != null) {
			//	compare the bit of the pid with the bit of the bucket ID at this node's level
			int byteToCompare = this.element.getLevel() / 8;
			// The same bit index that KBucket.setDataFromParentBucket sets for this level.
			int bitToCompare = 7 - (this.element.getLevel() % 8);
  		int pidBit = BitOperations.getBitInByte(pid.getBytes()[byteToCompare], bitToCompare);
			int kbucketBit = BitOperations.getBitInByte(this.element.getBucketID()[byteToCompare], bitToCompare);
				if (pidBit > kbucketBit) { 
					return 1;
				} else if (pidBit < kbucketBit) {
					return -1;
				} else if (pidBit == 1) { 
					return 1; 
				}
			return -1;
		}	//	leaf node
		// Leaves always compare as 0, whatever the pid.
		return 0;
	}
	
	//	check if node is a leaf
	public boolean isLeaf() {
		if (this.right == null && this.left == null) {
			return true;
		}
		return false;
	}
	
	public boolean canBeRemoved() {
		// Reads both children without a null check, so call it only on a non-leaf node.
		if (right.element.isEmpty() && left.element.isEmpty() && right.isLeaf() && left.isLeaf()) {
			return true;
		}
		return false;
	}
  
}
