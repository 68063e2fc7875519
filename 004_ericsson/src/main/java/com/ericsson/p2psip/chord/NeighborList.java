package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * A list of Peer objects, which keeps a reference to its owner.
 * A NeighborList or a derived object typically contains P2P neighbors or 
 * contacts.
 * Two "toString" methods, one giving more details, are available for the 
 * contents of the NeighborList.<br>
 * It is implemented internally by means of a Java Vector. The elements 
 * returned by the accessors are the stored Peer objects themselves, not 
 * copies.<br>
 * A subclass must implement the abstract method processPeer( ), which 
 * decides whether a given peer is added to the list.
 */
public abstract class NeighborList {
  //the actual list of peers
  protected Vector peers;
  //the owner of this list; it is passed to the constructor
  protected ChordRoutingTable owner;
  /** The maximum fill level of this neighbor list */
  protected int maxSize;


  public NeighborList(int aMaxSize, ChordRoutingTable aOwner) {
    maxSize = aMaxSize;
    peers = new Vector(maxSize);
    owner = aOwner;
  }

  /**
   * Each Peer is copied, so changes to peers in the new list do not affect the source list; the
   * owner is shared, not copied.
   */
  public NeighborList(NeighborList nList) {
    this.maxSize = nList.maxSize;
    this.owner = nList.owner;
    peers = new Vector(maxSize);
    for (int i = 0; i < nList.size(); i++) {
      Peer aPeer = new Peer(nList.getPeerAt(i));
      peers.addElement(aPeer);
    }
  }

  /**
   * Returns the element at the indicated position.
   * 
   * @param elementIndex - the index of the element of this list that will be
   *                       returned to the caller. The index must be in the 
   *                       range [0..(size( ) - 1)], or an
   *                       ArrayIndexOutOfBoundsException is thrown.
   * 
   * @return the Peer or an object derived from it, as stored in the 
   *         NeighborList Vector.
   */
   public Peer getPeerAt(int elementIndex) {
    // Only negative indexes are checked here; an index at or past size() makes Vector itself
    // throw.
    if (elementIndex < 0) {
      System.err.println("NeighborList.elementAt( ): Invalid index: " + 
                             elementIndex);
      throw new ArrayIndexOutOfBoundsException("NeighborList.elementAt( ): " +
                "index provided as an argument: " + elementIndex);
    }
    return (Peer)peers.elementAt(elementIndex);
  }

  /**
   * Returns the element at the head of the list (index 0).
   * 
   * @return the Peer at the head of the NeighborList Vector, or null
   *         if the NeighborList is empty.
   */
  public Peer getFirstPeer() {
    if (isEmpty()) {
      return null;
    }
    return (Peer)peers.firstElement();
  }

  /**
   * Returns the element at the tail of the list.
   * 
   * @return the Peer at the tail of the NeighborList Vector, or null
   *         if the NeighborList is empty.
   */
  public Peer getLastPeer() {
    if (isEmpty()) {
      return null;
    }
    return (Peer)peers.lastElement();
  }

  public int size() {
    return peers.size();
  }
  
  public int getMaxSize() {
    return maxSize;
  }
  
  /**
   * Adds the peer passed as argument to the contents of this NeighborList, if
   * it is a valid member for this particular NeighborList. This method must 
   * be implemented by subclasses.
   * 
   * @param pr       - the peer to process
   * @param silo     - the position the peer is processed for
   * @param aContext - the current state context
   * @return true if the peer was successfully added to the NeighborList, false
   *         if it was not added.
   */
  public abstract boolean processPeer(Peer pr, int silo, StateContext aContext);

  public boolean isEmpty() {
    return peers.isEmpty();
  }

  /**
   * Removes the peer at the indicated index from the NeighborList. An invalid
   * index is logged and otherwise ignored.
   * 
   * @param index - the position of the element that will be removed. Must be 
   *                between 0 and (size-1).
   */
  public void removePeerAt(int index) {
    if (index < 0 || index >= size()) {
      Logger.getLogger().log("NeighborList.removeElementAt( ): WARNING: " +
                "Attempting to remove element " + index + " from a list " +
                "whose size is " + size() + ".", 2);
      return;
    }
    peers.removeElementAt(index);
  }

  /**
   * Checks if this NeighborList contains a Peer whose Peer ID is equal to 
   * the given Peer's Peer ID.
   * 
   * @param peer - the Peer whose PeerID will be compared with the ones in 
   *               the NeighborList
   * 
   * @return true if the NeighborList contains the given Peer (as indicated
   *         by its Peer ID), false otherwise.
   */
  public boolean containsPeer(Peer peer) {
    if (indexOfPeer(peer.getPeerID()) < 0) {
      return false;
    }
    return true;
  }

  /**
   * Returns the index of the peer whose ID it is given as an argument. 
   * Each element is compared against the given PeerID, search is not
   * optimized.
   * 
   * @param pID - the PeerID that will be searched within the NeighborList.
   *              Must not be null.
   * 
   * @return the index of this PeerID within the NeighborList, or -1
   *         if it was not found.
   */
  public int indexOfPeer(PeerID pID) {
    if (pID == null) {
      throw new IllegalArgumentException("NeighborList.indexOf( ): " +
        "The id provided as an argument is NULL!");
    }
    PeerID currentID;
    for (int i = 0; i < size(); i++) {
      currentID = getPeerAt(i).getPeerID();
      // Peers are matched by PeerID compareTo, not by object identity.
      if (currentID.compareTo(pID) == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the Peer whose peer ID is equal to the one passed as argument. 
   * Search is not optimized.
   * 
   * @param pID - the PeerID that a peer in the NeighborList must match.
   * 
   * @return the Peer from the NeighborList whose PeerID is equal to the one
   *         passed as an argument, or null if no such Peer could be found.
   */
  public Peer getPeerByID(PeerID pID) {
    int index = indexOfPeer(pID);
    if (index < 0) {
      return null;
    } else {
      return getPeerAt(index);
    }
  }

  @Override
  public String toString() {
    String temp = "";
    if (isEmpty()) {
      return temp += "empty";
    }
    Peer current;
    for (int i = 0; i < size(); i++) {
      current = getPeerAt(i);
      temp += "(" + i + "): ";
      if (current != null) {
        temp += current.toString(); 
      } else {
        temp += "none";
      }
      if (i < size() - 1) {
        temp += "\n";
      }
    }
    return temp;
  }


  public String toDetailString() {
    String temp = "";
    if (isEmpty()) {
      return temp += "empty";
    }
    Peer current;
    for (int i = 0; i < size(); i++) {
      current = getPeerAt(i);
      temp += "(" + i + "): ";
      if (current != null) {
        temp += (current.getPeerID().toString(2) + " (" +
          current.getPeerID().getFirstTwoBytes() + ")");
      } else {
        temp += "none";
      }
      if (i < size() - 1) {
        temp += "\n";
      }
    }
    return temp;
  }

  /**
   * Removes all elements from the contents of this NeighborList, leaving it
   * empty.
   */
  public void clear() {
    peers.removeAllElements();
  }

  /**
   * Find the peers in this NeighborList that are in the given group.
   * 
   * @param groupID - the group identifier of the peers that are being 
   *                  looked for.
   * 
   * @param context - used to access the logger if a peer with the -3 
   *                  group-ID is encountered.
   * 
   * @return a Vector containing Peer objects, which belong to the given
   *         peer group. The vector may be empty.
   */
  public Vector getPeersInGroup(int groupID, StateContext context) {
    Vector groupIDs = new Vector();
    Peer current;
    Logger logger = context.getLogger();
    for (int i = 0; i < peers.size(); i++) {
      current = (Peer)peers.elementAt(i);
      if (current.getGroup() == groupID) {
        groupIDs.addElement(current);
      } else if (current.getGroup() == -3) {
        String errorStr = "NeighborList.getPeersInGroup( ): A peer has an " +
          "invalid group-ID: " + current.getGroup();
        logger.error(errorStr);
      }
    }
    return groupIDs;
  }
  
  /**
   * Returns a Vector containing the elements of the NeighborList, minus the 
   * Peer with the given PeerID. A null PeerID is accepted, in which case all 
   * elements of this structure are returned.
   * 
   * @param peerID - the peer identifier that will be left out
   * 
   * @return a Vector whose elements are all the NeighborList elements, except
   *         for the Peer whose ID is given as an argument.
   */
  public Vector getPeersExcept(PeerID peerID) {
    Vector copy = new Vector();
    for (int i = 0; i < size(); i++) {
      final Peer current = getPeerAt(i);
      // With a null peerID every peer is kept, since the comparison is skipped.
      if (peerID == null || 
          current.getPeerID().compareTo(peerID) != 0) {
        copy.addElement(current);
      }
    }
    return copy;
  }
  
  /**
   * Returns the index within the given Vector of the Peer whose Peer ID is
   * the same with the one passed as an argument.
   *  
   * @param vec - the Vector in which the search is being performed
   * 
   * @param pID - the PeerID that is being searched for
   * 
   * @return the index of the element with the PeerID given as an argument,
   *         if it was found in vec, and -1 otherwise.
   */
  protected int indexOfIn(Vector vec, PeerID pID) {
    Peer current;
    for (int i = 0; i < vec.size(); i++) {
      current = (Peer)vec.elementAt(i);
      if (current.getPeerID().compareTo(pID) == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns a new Vector containing all the elements of this NeighborList 
   * whose PeerID does not occur in the given Vector.
   * 
   * @param vec - a Vector to search for differences with the peers in this
   *              NeighborList
   * 
   * @return a Vector whose elements are the peers of this NeighborList
   *         that do not belong to vec.
   */
  protected Vector peersNotIn(Vector vec) {
    Vector diff = new Vector();
    Peer current;
    for (int i = 0; i < size(); i++) {
      current = getPeerAt(i);
      if (indexOfIn(vec, current.getPeerID()) < 0) {
        diff.addElement(current);
      }
    }
    return diff;
  }

  /**
   * Determines which elements of the given Vector do not belong to the 
   * NeighborList.
   * 
   * @param vec - a Vector containing Peer objects
   * 
   * @return A Vector whose elements are all the elements of the given 
   *         vector that do not belong to the NeighborList.
   */
  protected Vector peersMissingFrom(Vector vec) {
    Vector diff = new Vector();
    Peer current;
    for (int i = 0; i < vec.size(); i++) {
      current = (Peer)vec.elementAt(i);
      if (indexOfPeer(current.getPeerID()) < 0) {
        diff.addElement(current);
      }
    }
    return diff;
  }

  /**
   * Returns the inner Vector of this NeighborList.
   * 
   * @return the Vector holding the peers of this NeighborList.
   */
  public Vector getPeers() {
    // The live Vector is returned, so changes by the caller alter this list and bypass
    // processPeer.
    return peers;
  }

  /**
   * Sends a P2PP Probe request to the peer passed as an argument. The
   * method does not wait for the Probe response.
   *  
   * @param peer - the Peer to whom the Probe request is sent.
   * 
   * @param probeType - indicates the type of probe.
   */
  public void sendProbe(StateContext aContext, Peer peer, byte probeType) {
    P2ppMessage probe = new P2ppMessage(0, 
                                           true, 28);
    //add the local peer info
    PeerInfo self = ChordUtils.createLocalPeerInfo(aContext);
    probe.peerInfos.addElement(self);
    
    aContext.setPeer(peer);
    aContext.setSequence(0);

    SendResult sendResult = aContext.getChord().getTransport().send(probe, peer,
                                                           true,
                                                           probeType);
    int sendResultCode = sendResult.getResult();
    // A failed send is only logged; the probe is not retried and no response is awaited.
    if (sendResultCode != 1) {
      String errorStr = "NeighborList.sendProbe( ): Sending of a Probe " +
                      "request failed.";
      aContext.log(errorStr, 2);
    }
  }

  public boolean hasDuplicates() {
    for (int i = 0; i < size(); i++) {
      Peer peer = getPeerAt(i);
      for (int j = i + 1; j < size(); j++) {
        Peer peer2 = getPeerAt(j);
        // Duplicates here are found with Peer.compareTo, which may differ from the PeerID match
        // used in indexOfPeer.
        if (peer2.compareTo(peer) == 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Goes through a Vector of Peer objects (can be also a Vector of objects
   * derived from Peer) and removes duplicate Peer entries, as determined by
   * Peer.compareTo( ).
   * 
   * @param vec - the Vector to remove duplicates from
   */
  public static void removeDuplicates(Vector vec) {
    for (int i = 0; i < vec.size(); i++) {
      final Peer peer = (Peer)vec.elementAt(i);
      for (int j = i+1; j < vec.size(); j++) {
        final Peer peer2 = (Peer)vec.elementAt(j);
        if (peer2.compareTo(peer) == 0) {
          vec.removeElementAt(j);
          // After a removal j is stepped back by one, so no element that shifted into slot j
          // is skipped.
          j--;
        }
      }
    }
  }

  public long totalRingDistance() {
    int[] ids = new int[size()];
    //use the "simplified" distance i.e. first two bytes
    for (int i = 0; i < size(); i++) {
      // Only the first two bytes of each ID are used, so distances are rough; for example
      // 0x1234... becomes 4660.
      ids[i] = getPeerAt(i).getPeerID().getFirstTwoBytes();
    }

    long totalDistance = 0;
    int currentDistance;
    int MAX_DISTANCE = 32767;
    //add up the distance along the ring
    //start at length-1, not at length!
    for (int i = ids.length-1; i > 0; i--) {
      currentDistance = ids[i-1] - ids[i];
      if (currentDistance < 0) {
        // A negative difference is turned into a positive wrap-around value using 32767; for
        // example -100 gives 32867.
        currentDistance = MAX_DISTANCE - currentDistance;
      }
      totalDistance += currentDistance;
    }
    return totalDistance;
  }
}
