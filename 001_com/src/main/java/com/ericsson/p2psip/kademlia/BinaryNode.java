package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.util.BitUtils;
import com.ericsson.p2psip.util.PeerID;

public class BinaryNode{
    public KBucket bucket;
    public BinaryNode left;
    public BinaryNode right;

    public BinaryNode(KBucket k) {
	this(k, null, null);
    }
    
    public BinaryNode(KBucket k, BinaryNode lt, BinaryNode rt) {
	bucket = k;
	left   = lt;
	right  = rt;
    }
    
    /**
     * Only a leaf may be split; the bucket's peers move into two new child leaves and the bucket
     * itself stays as the inner node's prefix holder.
     */
    public void split() {
	if(left != null || right != null) {
	    throw new RuntimeException("BinaryNode.split(): Splitting of a non-leaf node was requested!");
	} else {
	    /* Creating new child buckets... */
	    KBucket kl = new KBucket();
	    KBucket kr = new KBucket();
	    
	    /* Splitting the parent bucket... */
	    bucket.split(kl, kr);
	    
	    // A peer whose bit at this level is 1 goes left and a 0 bit goes right, matching the
	    // descent order in BinarySearchTree.
	    left  = new BinaryNode(kl, null, null);
	    right = new BinaryNode(kr, null, null);
	}
    }
    
    /**
     * Returns 0 for a leaf; otherwise 1 or -1, depending on the bit of the peer ID
     * and the bit of this node's prefix at the node's level.
     */
    public int compareWith(PeerID a) {
	if(left == null || right == null) {
	    return 0;
	} else {
	    // Bits are counted from the most significant bit of byte 0, so level 11 reads byte 1.
	    int index     = bucket.getLevel()/8;
	    int intOffset = 7 - (bucket.getLevel() % 8);
	    
	    // The offset is 7 minus level mod 8, the same offset that KBucket uses
	    // for the same level.
	    byte pb = BitUtils.getBit(a.getBytes()[index], intOffset);
	    byte nb = BitUtils.getBit(bucket.getId()[index], intOffset);
	    
	    if(pb > nb) {
		return 1;	
	    } else if(pb < nb) {
		return -1;
	    } else {
		// Equal bits still give a nonzero result, so an inner node never returns 0; only a leaf
		// does.
		if(pb == 1) {
		    return 1;
		} else {
		    return -1;
		}
	    }
	}
    }
    
    public boolean isLeaf() {
	if(right == null && left == null) {
	    return true;
	} else {
	    return false;
	}
    }
    
    /**
     * Only valid on an inner node; a leaf has null children and this would throw.
     */
    public boolean canCollapse() {
	/* If both the right and left buckets are empty, we can collapse the children... */
	if(right.bucket.isEmpty() && left.bucket.isEmpty() && right.isLeaf() && left.isLeaf()) {
	    return true;
	} else {
	    return false;
	}
    }
}
