/*
 * Node of a binary tree in which every node owns a Bucket. A leaf becomes an inner node when its
 * bucket's contents are split between two new child buckets. Inner nodes route a peer ID by one
 * bit chosen by their bucket's level.
 */
package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.util.BitOperations;
import com.ericsson.p2psip.util.PeerID;

public class BinaryNode {

  public BinaryNode left;
  public BinaryNode right;

  public Bucket bucket;

  public BinaryNode(Bucket bucket) {
    this(bucket, null, null);
  }

  public BinaryNode(Bucket bucket, BinaryNode left, BinaryNode right) {
    this.bucket = bucket;
    this.left = left;
    this.right = right;
  }

  /**
   * Only a node with neither child may be split; any other node throws a RuntimeException.
   * Bucket.splitInto decides which entries go to the left bucket and which go to the right.
   */
  public void split() {
    if (this.left == null && this.right == null) {
      Bucket leftBucket = new Bucket();
      Bucket rightBucket = new Bucket();
      this.bucket.splitInto(leftBucket, rightBucket);
      this.left = new BinaryNode(leftBucket, null, null);
      this.right = new BinaryNode(rightBucket, null, null);
    } else {
      throw new RuntimeException("BinaryNode.split(): Splitting of a non-leaf node was requested!");
    }
  }

  /**
   * Returns 0 unless both children exist. Otherwise it reads the bit at the bucket's level, most
   * significant first: level 10 gives byte 1, bit index 5. It returns 1 when the peer's bit is
   * greater than the bucket ID's bit and -1 when it is smaller. On a tie it returns 1 only when
   * the peer's bit equals 1.
   */
  public int compareToId(PeerID nodeId) {
    if (this.left != null && this.right != null) {
      int byteIndex = (bucket.getLevel() / 8);
      int bitIndex = (7 - bucket.getLevel() % 8);
      byte peerIdBitValue = BitOperations.getBitInByte(nodeId.getBytes()[byteIndex], bitIndex);
      byte nodeBitValue = BitOperations.getBitInByte(bucket.getBucketId()[byteIndex], bitIndex);
      if (peerIdBitValue > nodeBitValue) {
        return 1;
      } else if (peerIdBitValue < nodeBitValue) {
        return -1;
      } else { // (peerIdBitValue == nodeBitValue)
        if (peerIdBitValue == 1) {
          return 1;
        } else { // peerIdBitValue == 0
          return -1;
        }
      }
    }
    return 0;
  }

  public boolean isLeaf() {
    if (right == null && left == null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Dereferences both children, so it must be called only on a node whose left and right are both
   * set.
   */
  public boolean canMerge() {
    if (right.bucket.isEmpty() && left.bucket.isEmpty() && right.isLeaf() && left.isLeaf()) {
      return true;
    }
    return false;
  }
}
