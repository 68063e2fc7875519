package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SendResult;

import java.util.Vector;

/**
 * This class is the base class for the routing table groups. It
 * represents a simple common ordered List.
 */

public abstract class NeighborList {

  /**
	 * Stores a list of peer records
	 */
  protected Vector elements;

  /**
	 * The maximum size of the list
	 */
  protected int capacity;

  /**
	 * The node which keeps track of the routing tables
	 */
  protected ChordRoutingTable node;

  /**
	 * Class constructor. Allocates resources for the new object.
	 */
  public NeighborList(int capacity, ChordRoutingTable node) {
    this.capacity = capacity;
    // The capacity only sizes the Vector; this class never enforces it as a limit.
    this.elements = new Vector(capacity);
    this.node = node;
  }

  public NeighborList(NeighborList source) {
    this.capacity = source.capacity;
    this.node = source.node;
    // A copy constructor: each Peer is copied so that changes to the copy's entries do not reach
    // the source list, although the node reference is shared.
    this.elements = new Vector(this.capacity);

    for (int idx = 0; idx < source.size( ); idx++) {
      Peer copy = new Peer(source.elementAt(idx));
      this.elements.addElement(copy);
    }
  }

  /**
	 * Returns the element located at a given index in the list
	 */
  public Peer elementAt(int index) {
    // Only negative indexes are checked here; an index past the end throws from Vector.
    if (index < 0) {
      System.err.println("NeighborList.elementAt( ): Invalid index: " +index);
      throw new ArrayIndexOutOfBoundsException("NeighborList.elementAt( ): index " +
        "provided as an argument: " +index);
    }
    return (Peer) this.elements.elementAt(index);
  }

  /**
	 * Returns the first element of this list, or null if the list is empty
	 */
  public Peer first( ) {
    if (this.isEmpty( )) return null;
    return (Peer) this.elements.firstElement( );
  }

  /**
	 * Returns the last element of this list, or null if the list is empty
	 */
  public Peer last( ) {
    if (this.isEmpty( )) return null;
    return (Peer) this.elements.lastElement( );
  }

  /**
	 * Returns the current size of this list
	 */
  public int size( ) {
    return this.elements.size( );
  }

  /**
	 * Returns the maximum number of entries (capacity) that can be
	 * stored in this List.
	 */
  public int getCapacity( ) {
    return this.capacity;
  }

  /**
	 * This method inserts a new element in the list, at a position
	 * dictated by the specific policy of each routing table.
	 */
  public abstract boolean processEntry(Peer peer, int newStatus, ChordContext context);

  /**
	 * Returns true if this vector does not contain any elements.
	 */
  public boolean isEmpty( ) {
    return this.elements.isEmpty( );
  }

  /**
	 * Removes the element at the specified position from this vector.
	 */
  public void removeAt(int index) {
    // An out-of-range index is logged and ignored rather than thrown.
    if (index < 0 || index >= this.size( )) {
      String message = "NeighborList.removeElementAt( ): WARNING: Attempting to " +
          "remove element "+index +" from a list whose size is " +this.size( ) +".";
      Log.createDefault( ).logMessage(message, 2);
      return;
    }
    this.elements.removeElementAt(index);
  }

  /**
	 * Returns true if the vector contains the specified element.
	 */
  public boolean contains(Peer newElem) {
    // Membership is decided by peer ID alone, not by the other fields of the Peer.
    if (this.indexOf(newElem.getPeerId( )) < 0) return false;
    return true;
  }

  /**
	 * Returns the index of the first occurrence of the specified element in this
	 * list, or -1 if this list does not contain the element. This method compares
	 * the elements by their peer identifier.
	 *
   * @return    The index where the peer was found, or -1 otherwise
	 */
  public int indexOf(PeerID id) {
    if (id == null) {
      throw new IllegalArgumentException("NeighborList.indexOf( ): The " +
        "id provided as an argument is NULL!");
    }

    for (int i = 0; i < this.size(); i++) {
      Peer record = this.elementAt(i);
      if (record.getPeerId().compareTo(id) == 0) return i;
    }

    return -1;
  }

  /**
   * Returns the peer record for a given peer ID.
   * <p>
   * Implementation notes: currently this is implemented as a linear search
   * through the neighbor list.
   *
   * @param id The peer ID used to search for the neighbor peer
   * @return The neighbor peer, if found, or null
   */
  public Peer getById(PeerID id) {
    int index = this.indexOf(id);
    if (index < 0) return null;
    return this.elementAt(index);
  }

  /**
	 * Returns the string representation of this list
	 */
  @Override
  public String toString( ) {
    String output = "";

    if (this.isEmpty( )) {
      output += "empty";
      return output;
    }

    for (int i = 0; i < this.size( ); i++) {
      Peer record = this.elementAt(i);
      output += "(" +i +"): ";

      if (record == null) output += "none";
      else output += record.toString( );

      if (i < this.size( ) - 1) output += "\n";
    }

    return output;
  }

  public String toDetailedString( ) {
    String output = "";

    if (this.isEmpty( )) {
      output += "empty";
      return output;
    }

    for (int i = 0; i < this.size( ); i++) {
      Peer record = this.elementAt(i);
      output += "(" +i +"): ";

      if (record == null) output += "none";
      else {
        output += record.getPeerId( ).toStringAt(2)
          +" (" +record.getPeerId( ).getByteLength( ) +")";
      }

      if (i < this.size( ) - 1) output += "\n";
    }

    return output;
  }

  /**
	 * Clears the vector
	 */
  public void clear( ) {
    this.elements.removeAllElements( );
  }

  /**
	 * Returns the subset of peers recorded in this neighbor table which are
	 * members of an indicated given group. The method returns a Vector of
	 * PeerRecords, which is empty if no such peer has been found.
	 */
  public Vector getPeersInGroup(int group, ChordContext context) {
    Vector result = new Vector( );
    Log log = context.getLog();

    //iterate the list and look for matching peers
    for (int idx = 0; idx < this.elements.size( ); idx++) {
      Peer peer = (Peer) this.elements.elementAt(idx);

      //if peer is a member of the indicated group, add it to the result vector
      if (peer.getStatus( ) == group) result.addElement(peer);

      //otherwise, if peer is not a member of any group, log a message
      else if (peer.getStatus( ) == -3) {
        String message = "NeighborList.getPeersInGroup( ): A peer has an invalid group-ID: " +peer.getStatus( );
        log.error(message);
      }
    }

    return result;
  }

  /**
   * Returns the peers from the neighbor list, minus the excludedId peer ID
   * passed as an argument.
   *
   * @param excludedId The peer ID which is to be excluded
   * @return vector of matching peers
   */
  public Vector excluding(PeerID excludedId) {
    Vector result = new Vector( );
    for (int idx = 0; idx < this.size( ); idx++) {
      Peer peer = this.elementAt(idx);
      // A null excludedId excludes nothing, so every peer is returned.
      if (excludedId == null || peer.getPeerId( ).compareTo(excludedId) != 0) {
        result.addElement(peer);
      }
    }
    return result;
  }

  /**
	 * Returns the peers of this neighbor table (this) whose peer IDs are not
	 * found in the given "toRemovePeers" vector.
	 */
  protected Vector withoutElements(Vector toRemovePeers) {
    Vector leftoverPeers = new Vector( );

    //iterate through the list of existing peers
    for (int idx1 = 0; idx1 < this.size( ); idx1++) {
      Peer currentPeer = this.elementAt(idx1);

      if (indexInVector(toRemovePeers, currentPeer.getPeerId( )) < 0)
        leftoverPeers.addElement(currentPeer);
    }

    return leftoverPeers;
  }

  /**
	 * Returns the index of the peer with the given peer ID in a given vector
	 * of Peer objects, or -1 if it is not found.
	 */
  protected int indexInVector(Vector newPeers, PeerID targetId) {
    for (int idx = 0; idx < newPeers.size( ); idx++) {
      Peer headPeer = (Peer) newPeers.elementAt(idx);
      if (headPeer.getPeerId( ).compareTo(targetId) == 0) return idx;
    }
    return -1;
  }

  /**
	 * This method checks if a peer exists in the current neighbor
	 * list (this), by searching each peer ID through the list of peers.
	 * It returns a list of the nonexisting peers
	 */
  protected Vector filterNew(Vector peerList) {
    Vector result = new Vector( );
    for (int entry = 0; entry < peerList.size( ); entry++) {
      Peer newPeer = (Peer) peerList.elementAt(entry);
      if (indexOf(newPeer.getPeerId( )) < 0) result.addElement(newPeer);
    }
    return result;
  }

  /**
	 * This method returns the array of peers stored internally by this
	 * neighbor table.
	 */
  public Vector getElements( ) {
    // The live backing Vector is returned, so callers that modify it change this list.
    return this.elements;
  }

  /**
	 * This method sends a Probe request off to a given peer, specifying
	 * a given sequence number.
   * @param context The chord context
   * @param peer The peer
   * @param seq The sequence number
	 */
  public void sendProbe(ChordContext context, Peer peer, byte seq) {
    P2ppMessage probeRequest = new P2ppMessage(0, true, 28);

    //add the requester's P2P info
    PeerInfo senderInfo = ChordUtils.createLocalPeerInfo(context);
    probeRequest.attributes.addElement(senderInfo);

    //send the Probe request
    context.setRemotePeer(peer);
    context.setStateCode(0);
    SendResult result = context.getChord().getScheduler().send(probeRequest, peer, true, seq);

    // Result code 1 means the send succeeded; any other code is only logged.
    if (result.getResultCode( ) != 1) {
      context.logMessage("NeighborList.sendProbe( ): Sending of a Probe request failed.", 2);
      return;
    }
  }

  /**
   * This method checks this neighbor list for duplicate peers (that is,
   * peers having the same peer ID).
   *
   * @return Flag which indicates whether the list contains duplicates
   */
  public boolean hasDuplicates( ) {
    for (int k = 0; k < this.size( ); k++) {
      Peer PeerK = this.elementAt(k);
      for (int m = k + 1; m < this.size( ); m++) {
        Peer PeerM = this.elementAt(m);
        // Duplicates are detected with Peer.compareTo; this is an O(n^2) pairwise scan.
        if (PeerM.compareTo(PeerK) == 0) {
          return true;
        }
      }
    }
    return false;
  }

  public static void removeDuplicates(Vector list) {
    for (int k = 0; k < list.size( ); k++) {
      Peer PeerK = (Peer) list.elementAt(k);
      for (int m = k + 1; m < list.size( ); m++) {
        Peer PeerM = (Peer) list.elementAt(m);
        if (PeerM.compareTo(PeerK) == 0) {
          // Setting m back to k makes the loop increment resume at k+1, so the element that
          // shifted into position m is not skipped.
          list.removeElementAt(m);
          //restart the scan right after k
          m = k;
        }
      }
    }
  }

  /**
   * This method computes the total distance between peer IDs in this neighbor
   * list.
   *
   * @return The total distance between peer IDs
   */
  public long totalDistance( ) {
    // The distance is computed from the byte lengths of the IDs, not from the ID values
    // themselves.
    int[] lengths = new int[this.size( )];
    for (int i = 0; i < this.size( ); i++) {
      Peer peer = this.elementAt(i);
      lengths[i] = peer.getPeerId( ).getByteLength( );
    }

    long distance = 0;
    // This evaluates to 0x7FFF (32767): shifting left 16 and then unsigned-shifting right 16 keeps
    // the low 16 bits.
    int mask = 0x7FFF << 16 >>> 16;

    // Adjacent pairs are walked from the end toward the start; a list with fewer than two peers
    // gives 0.
    for (int i = lengths.length - 1; i > 0; i--) {
      int currRelRange = lengths[i];
      int nextRelRange = lengths[i - 1];

      int segment = nextRelRange - currRelRange;

      // A negative step wraps around: a segment of -2 becomes 32767 + 2 = 32769.
      if (segment < 0) {
        segment = mask - segment;
      }

      distance += segment;
    }

    return distance;
  }

} //end of class NeighborList
