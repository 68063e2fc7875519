package com.ericsson.p2psip.util;

/**
 * It contains two objects in one: a peer and its distance.
 * 
 *
 */
public class Pair {

  /**
   * A Pair couples a peer with a PeerID distance and orders by that distance alone. The id starts
   * at -1 until setId assigns it.
   */
  private Peer peer;
  private PeerID distance;
  private int id;
  
  public Pair( 
      Peer peer, 
      PeerID id2
    ) {
    this.peer = peer;
    this.distance = id2;
    this.id = -1;
  }
  
  /**
   * Compares the distance value used to sort this object.  <br><br>
   * 
   * It compares the enclosed "distance" values. <br><br>
   * 
   * @param pair The other Pair object
   * @return the result of comparing this distance with the distance
   * of the other object
   */
  public int compareTo(Pair pair) {
    // The comparison throws if either distance is null.
    return distance.compareTo(pair.distance);
  }

  public PeerID getDistance() {
    return distance;
  }

  public Peer getPeer() {
    return peer;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

}
