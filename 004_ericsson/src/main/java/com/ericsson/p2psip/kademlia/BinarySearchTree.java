/*
 * Binary trie of Kademlia-style buckets keyed by the bits of peer IDs. At each inner node, the bit
 * at that node's bucket level sends an ID left when it is 1 and right otherwise. Inserting into a
 * full leaf splits it if canBeSplit allows and then retries in the matching child; otherwise the
 * peer is force-inserted. Lookups of the n closest peers search the matching side first and fall
 * back to the sibling. Removal collapses two empty leaf children into their parent, moving
 * local-peer data up first.
 */
package com.ericsson.p2psip.kademlia;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public class BinarySearchTree {

  /**
   * ID length in bytes; times 8 it gives the number of ID bits, which bounds how deep the local
   * peer's branch may split.
   */
  private int idLengthBytes;
  /**
   * Stays null with the second constructor until the first insert creates a level-0 leaf.
   */
  private BinaryNode root;
  private Peer localPeer;

  private TreeSettings treeSettings;

  private BinarySearchTree() {
  }

  /**
   * Starts the tree as a single level-0 leaf whose bucket is built with peer p. The bucket size
   * and split budget come from treeSettings.
   */
  public BinarySearchTree(int peerIdLengthBytes, Peer p, TreeSettings treeSettings, Peer localPeer) {
    this.treeSettings = treeSettings;
    this.localPeer = localPeer;
    Bucket bucket = new Bucket(p, 0, peerIdLengthBytes, treeSettings.getBucketSize(), localPeer,
        treeSettings.getMaxSplits());
    this.root = new BinaryNode(bucket, null, null);
    this.idLengthBytes = peerIdLengthBytes;
  }

  /**
   * Leaves the tree empty; insert builds the root lazily with the same bucket settings.
   */
  public BinarySearchTree(int peerIdLengthBytes, TreeSettings treeSettings, Peer localPeer) {
    this.idLengthBytes = peerIdLengthBytes;
    this.treeSettings = treeSettings;
    this.root = null;
    this.localPeer = localPeer;
  }

  public boolean isEmpty() {
    if (this.root == null) {
      return true;
    } else {
      return false;
    }
  }

  public Peer find(PeerID peerId) {
    Logger.getInstance().log("Entering BinarySearchTree.find(PeerID).", 5);
    BinaryNode leaf = this.findLeaf(peerId, this.root);
    Bucket bucket = this.getBucket(leaf);
    Logger.getInstance().log("Exiting BinarySearchTree.find(PeerID).", 5);
    return bucket.getPeer(peerId);
  }

  /**
   * Fills a new Vector by walking the tree from the root. collectClosest stops descending into a
   * sibling subtree once the vector holds n peers.
   */
  public Vector findNClosest(PeerID peerId, int n) {
    Vector foundPeers = new Vector();
    this.collectClosest(peerId, n, foundPeers, this.root);
    //vector with the closest peers
    return foundPeers;
  }

  /**
   * The first insert into an empty tree goes straight into the new root bucket without the
   * full/split checks that insertInto applies.
   */
  public void insert(Peer peer) {
    if (this.root == null) {
      Logger.getInstance().log("BinarySearchTree.insert( ): the root is null, so it will be created.",
          5);
      Bucket bucket = new Bucket(0, idLengthBytes, treeSettings.getBucketSize(), localPeer,
          treeSettings.getMaxSplits());
      this.root = new BinaryNode(bucket, null, null);
      this.root.bucket.insert(peer);
    } else {
      this.insertInto(peer, this.root);
    }
  }

  public void printTree() {
    this.printNode(this.root);
  }

  public void remove(PeerID peerId) {
    this.removeFrom(peerId, this.root);
  }

  private Bucket getBucket(BinaryNode node) {
    if (node == null) {
      return null;
    } else {
      return node.bucket;
    }

  }

  /**
   * Follows the same bit rule as insertInto, so a lookup reaches the leaf where that ID would have
   * been stored.
   */
  private BinaryNode findLeaf(PeerID peerId, BinaryNode t) {
    if (t.left == null || t.right == null) { // if t is a leaf
      return t;

    } else if (peerId.getBitOfId(t.bucket.getLevel()) == 1) {
      return this.findLeaf(peerId, t.left);

    } else {
      return this.findLeaf(peerId, t.right);

    }
  }

  /**
   * The subtree matching the ID's bit at this level is searched first. The other subtree is
   * searched only if the list still holds fewer than n peers afterwards, so nearer buckets fill
   * the list before farther ones.
   */
  private void collectClosest(PeerID peerId, int n, Vector list, BinaryNode t) {

    Logger.getInstance().log(
        "BinarySearchTree.findNClosest( ): Amount of peers collected so far: " + list.size() + ".",
        5);

    if (t.left != null && t.right != null) {
      if (peerId.getBitOfId(t.bucket.getLevel()) == 1) { // search left if possible
        this.collectClosest(peerId, n, list, t.left);
        if (list.size() < n) { // check if we need to search right too
          this.collectClosest(peerId, n, list, t.right);
        }
      } else { // search right if possible
        this.collectClosest(peerId, n, list, t.right);
        if (list.size() < n) { // check if we need to search left too
          this.collectClosest(peerId, n, list, t.left);
        }
      }
    } else { // collect from a leaf
      // Leaves delegate to the bucket, which receives n and the target ID to choose what it adds.
      t.bucket.collectPeers(peerId, list, n);
      if (list.size() < n) {
        Logger.getInstance().log(
            "BinarySearchTree.findNClosest( ): This k-bucket does not have enough Peers to fill the vector. We now have " +
                list.size() + " peers out of " + n + ".",
            5);
      }
      Logger.getInstance().log(
          "BinarySearchTree.findNClosest( ): We now have " + list.size() +
              " peers. The current bucket had " + t.bucket.getSize() + " peers.", 5);

    }

    return;
  }

  /**
   * The local peer's bucket may split down to the last ID bit. Other buckets may split only while
   * their own remaining-split counter is positive.
   */
  private boolean canBeSplit(BinaryNode node) {
    if (node.bucket.getLocalPeer() != null) { // if bucket is responsible for the local peer's ID
      // With 20-byte IDs there are 160 bits, so levels 0 to 158 may split and level 159 may not.
      if (node.bucket.getLevel() < (idLengthBytes * 8) - 1) {
        // the level indexes a bit of the ID starting at 0, so the
        // number of ID bits minus one is the largest possible level
        return true;
      }
      Logger.getInstance().log(
          "BinarySearchTree.canBeSplit( ): The node cannot be split since level is " +
              node.bucket.getLevel(), 5);
      return false;

    } else { // bucket is not responsible for the node's ID
      if (node.bucket.getRemainingSplits() > 0) { // bucket has splits left
        return true;
      }
      Logger.getInstance().log(
          "BinarySearchTree.canBeSplit( ): The node at level " + node.bucket.getLevel() +
              " cannot be split since it does not have any splits left; " +
              "it has used b-1 (i.e. " + (treeSettings.getMaxSplits() - 1) + " splits. " +
              "Remaining splits: " + node.bucket.getRemainingSplits(), 5);
      return false;

    }

  }

  /**
   * Recursive insert. A leaf with room stores the peer and stops. A full leaf that may split is
   * split, then control falls through to the bit test below, which descends into the matching new
   * child. If that child is full as well, it is split again on the next call.
   */
  private void insertInto(Peer peer, BinaryNode t) {

    Logger.getInstance().log("Entering BinarySearchTree.insert( ).", 6);

    if (t == null) {
      throw new NullPointerException("BinarySearchTree.insert( ): the BinaryNode t is null!");
    }

    if (t.left == null || t.right == null) { // leaf
      if (!t.bucket.isFull()) { // we have free space in the leaf's k-bucket
        if (t.bucket.insert(peer)) {
          Logger.getInstance().log(
              "BinarySearchTree.insert( ): Peer " + peer.toString() + " ...", 5);
          Logger.getInstance().log(
              "... was inserted to k-bucket " + t.bucket.toString() +
                  " at level " + t.bucket.getLevel() + ". " +
                  "Size of the k-bucket's list: " + t.bucket.getSize(), 5);
        }
        return;

      } else if (this.canBeSplit(t)) {
        // No return here: t is now an inner node, and the code below routes the peer into one of
        // its two new children.
        t.split();

      } else {
        Logger.getInstance().log(
            "BinarySearchTree.insert( ): Could not insert peer " +
                peer.getPeerID().getBitsOfIdAsString(t.bucket.getLevel()) +
                " since bucket " + t.bucket.toString() + " could not be split.", 5);
        // When splitting is not allowed, the Bucket decides how to make room for the peer.
        t.bucket.forceInsert(peer);
        return;

      }
    }

    // A 1 bit at this node's level goes left and a 0 bit goes right, matching findLeaf and
    // collectClosest.
    if (peer.getPeerID().getBitOfId(t.bucket.getLevel()) == 1) { // send the peer for insertion in the
      this.insertInto(peer, t.left); //appropriate part of the tree

    } else {
      this.insertInto(peer, t.right);
    }

    Logger.getInstance().log("Exiting BinarySearchTree.insert( ).", 6);

  }

  /**
   * In-order walk (left subtree, node, right subtree) that logs each node's level and bucket at
   * log level 6.
   */
  private void printNode(BinaryNode t) {
    if (t != null) {
      this.printNode(t.left);

      String output = "";
      output += " id: ";
      output += t.bucket.toString();

      if (t.left != null && t.right != null) {
        output += " (non-leaf)";

      } else {
        output += " (leaf with " + t.bucket.getSize() + " peers: " +
            t.bucket.getPeerList() + " )";
        if (t.bucket.getLocalPeer() != null) {
          output += " contains local peer";
        }

      }
      Logger.getInstance().log("Level " + t.bucket.getLevel() + "" + output, 6);

      this.printNode(t.right);
    }
  }

  /**
   * Removes from the leaf the ID routes to. A missing peer is only logged. The merge check then
   * runs as the recursion unwinds, so a node that has just become a leaf can in turn be merged by
   * its parent.
   */
  private void removeFrom(PeerID peerId, BinaryNode t) {

    if (t.isLeaf()) {
      Logger.getInstance().log(
          "BinarySearchTree.remove( ): About to remove at level " +
              t.bucket.getLevel() + " the following peer: " +
              peerId.getBitsOfIdAsString(t.bucket.getLevel()) + ", " +
              "size of list=" + t.bucket.getSize() + ", bucket-ID=" + t.bucket.toString() + "",
          5);

      if (!t.bucket.removePeer(peerId)) {
        Logger.getInstance().log("BinarySearchTree.remove( ): Couldn't find the peer to be removed.",
            5);
      }
      return;
    }

    // t is not a leaf, so go explore the tree
    if (peerId.getBitOfId(t.bucket.getLevel()) == 1) { // go recursively left or right
      this.removeFrom(peerId, t.left);
    } else {
      this.removeFrom(peerId, t.right);
    }

    // Merges only when both children are leaves with empty buckets.
    if (t.canMerge()) {
      Logger.getInstance().log(
          "BinarySearchTree.remove( ): Both the right and left children have empty buckets " +
              "(level=" + t.bucket.getLevel() + "), so they are removed from the tree.",
          5);
      // Must run before the children are dropped, because it reads the local peer from t.right or
      // t.left.
      this.transferLocalPeerData(t);
      t.right = null;
      t.left = null;
    }

    return;
  }

  /**
   * The right child is checked first. If neither child's bucket holds the local peer, the parent
   * bucket is left unchanged.
   */
  public void transferLocalPeerData(BinaryNode t) {
    if (t.right.bucket.getLocalPeer() != null) { // the one to the right is for the local peer's ID
      Logger.getInstance().log("BinarySearchTree.transferLocalPeerDataIfNecessary( ): Right child was responsible for the local peer's ID.",
          5);
      t.bucket.acceptLocalPeer(t.right.bucket.getLocalPeer());
    } else if (t.left.bucket.getLocalPeer() != null) {
      Logger.getInstance().log("BinarySearchTree.transferLocalPeerDataIfNecessary( ): Left child was responsible for the local peer's ID.",
          5);
      t.bucket.acceptLocalPeer(t.left.bucket.getLocalPeer());
    }
  }

}
