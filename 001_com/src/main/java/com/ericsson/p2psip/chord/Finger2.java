package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.util.Peer;

/**
 * An entry of a finger set: a peer, its delay and its PNS state.
 */
public class Finger2 
{
  /**
   * Entries are created with a peer, except the finger after reset, whose peer is null.
   */
  private Peer peer;
  /**
   * Holds the send time stamp while STATE_NEW and the RTT once a response has been handled, so the
   * meaning depends on state.
   */
  private long delay;
  private int state;
  
  // Constants illustrating the states in which a PNS finger set entry can be in:
  public static final int STATE_NEW = 0;
  /**
   * At most one entry per FingerSet is expected in this state, the one held as closest.
   */
  public static final int STATE_CLOSEST = 1;
  public static final int STATE_NOT_CLOSEST = 2;
  public static final int STATE_FAILED = 3;
  
  
  /**
   * Creates a new entry in the STATE_NEW state.
   */
  public Finger2(Peer peer, long delay)
  {
    this.peer = peer;
    this.delay = delay;
    this.state = STATE_NEW;
  }
  
  
  
  /**
   * Returns the peer.
   * 
   * @return    The peer.
   */
  public Peer getPeer()
  {
    return peer;
  }
  
  
  
  /**
   * Sets the peer.
   * 
   * @param    peer    The new peer.
   */
  public void setPeer(Peer peer)
  {
    this.peer = peer;
  }
  
  
  
  /**
   * Returns the delay of this entry.
   * 
   * @return    The delay.
   */
  public long getDelay()
  {
    return delay;
  }
  
  
  
  /**
   * Set the delay of this entry.
   * 
   * @param    delay    The new delay.
   */
  public void setDelay(long delay)
  {
    this.delay = delay;
  }
  
  
  
  /**
   * Returns the state of this entry.
   * 
   * @return State of this entry.
   */
  public int getState()
  {
    return state;
  }
  
  
  
  /**
   * Sets the state of this entry.
   */
  public void setState(int state)
  {
    this.state = state;
  }
  
  
  
  /**
   * Returns the result of the comparison of the peer's id with the
   * id of another entry's peer.
   * 
   * @param    other   The other entry.
   * 
   * @return           The result of the comparison of the id's.
   */
  public int compareWith(Finger2 other)
  {
    // Both peers must be non-null; a reset finger with a null peer throws here.
    return peer.getPeerID().compareTo(other.getPeer().getPeerID());
  }
  
}
