package com.ericsson.p2psip.util;

import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.timer.Clock;

/**
* A simple class which defines a peer: its permanent peer-ID and hashed ID.
*
*/
@SuppressWarnings("boxing")
public class Peer {

  /** "Permanent" peer-ID. */
  private String unhashedID;
  
  /** IP endpoint of the peer. */
  private IPEndpoint ipEndpoint;
  
  /** Actual peer-ID data. */ 
  private PeerID peerID;

  /** The joined time. */
  private long joinTime; 
  /** The peer group on the routing table. */
  private int group;
  
  /**
   * Constructor, by default empty.
   */
  public Peer( )
  {
    /* Initialize: */
    unhashedID = null;
    ipEndpoint = null;
    peerID = null;
    joinTime = -1;
    // A group of -3 and a joinTime of -1 serve as the unset defaults in every constructor.
    group = -3;
  }
  
  /**
   * Constructor for creating a peer from <code>otherPeer</code>. 
   * 
   * @param otherPeer another peer object
   */
  public Peer(final Peer otherPeer) {
    unhashedID = otherPeer.unhashedID;
    if (otherPeer.ipEndpoint != null) {
      ipEndpoint = new IPEndpoint(otherPeer.ipEndpoint);
    } else {
      ipEndpoint = null;
    }
    // This copies the PeerID and IPEndpoint objects, but the unhashed string is shared. A source
    // peer whose peerID is null is passed straight to the PeerID constructor.
    peerID = new PeerID(otherPeer.peerID);
    group = otherPeer.group;
    joinTime = otherPeer.joinTime;
  }
  
  /**
   * Creates a new peer with empty IP endpoint.
   * PeerID is set based on the <code>unhashed</code> data.
   * 
   * @param unhashed unhashed ID string, used for creating the peerID
   */
  public Peer(final String unhashed) {
    unhashedID = unhashed;
    // getBytes() uses the platform default charset, so the derived PeerID depends on that charset
    // for non-ASCII IDs. A null argument throws here.
    final byte[] uHash = unhashed.getBytes( );
    // The 20-byte buffer matches the SHA-1 digest length that PeerID is built from.
    final byte[] hash = new byte[20];
    
    SecureHashAlgorithm.computeMessageDigest(uHash, uHash.length, hash);
            
    peerID = new PeerID(hash, 20);
    group = -3;
    joinTime = -1;
  }

  /**
   * Creates a new peer with assigned IP endpoint.
   * PeerID is set based on the <code>unhashed</code> data.
   * 
   * @param ipe IPEndPoint of the Peer
   */
  public Peer (final IPEndpoint ipe)
  {
    if (ipe == null) {
      throw new NullPointerException( 
          "Peer.<init>(IPEndpoint): Argument 'ipe' is NULL!"
      );
    }
    
    ipEndpoint = ipe;
    // The hash input is the address text directly followed by the port, with no separator between
    // them.
    unhashedID = String.valueOf(ipe.getIpAddress( )) + ipe.getPort( );
    final byte[] uhash = unhashedID.getBytes( );
    final byte[] hash = new byte[20];
    
    SecureHashAlgorithm.computeMessageDigest(uhash, uhash.length, hash);
            
    peerID = new PeerID(hash, 20);
    group = -3;
    joinTime = -1;
  }
  
  /**
   * Constructor for creating a peer from parameters <code>pid</code> and
   * <code>ipe</code>.
   * 
   * @param pid Peer ID
   * @param ipe IP endpoint
   */
  public Peer (final PeerID pid, final IPEndpoint ipe) {
    // The given PeerID and endpoint are stored without copying, so any later change by the caller
    // shows through in this peer.
    peerID = pid;
    ipEndpoint = ipe;
    unhashedID = null;
    group = -3;
    joinTime = -1;
  }
  
  /**
   * Constructor for creating a peer from parameters:  <br>
   * <br>
   * Hit <code>hit</code> - creates a new PeerID from the Hit <br>
   * IPEndpoint <code>ipe</code> - sets the new ip endpoint to <code>ipe</code>  <br>
   * <br>
   * @param hit for the creation of the PeerID
   * @param ipe the IP Endpoint
   */
  public Peer(final Hit hit, final IPEndpoint ipe) {
    peerID = new PeerID(hit, 20);
    ipEndpoint = ipe;
    unhashedID = null;
    group = -3;
    joinTime = -1;
  }

  /**
   * Retrieves unhashed peer-ID.
   * @return Unhashed peer-ID
   */
  public String getUnhashedID( ) {
    return unhashedID;
  }

  /**
   * Sets the unhashed peer-ID.
   * This should be the "permanent" peer-ID of the peer.
   * @param unhashedId Unhashed peer-ID
   */
  public void setUnhashedID(final String unhashedId) {
    unhashedID = unhashedId;
  }

  /** Retrieves the IP endpoint. */
  public IPEndpoint getIpEndpoint( ) {
    return ipEndpoint;
  }

  /**
   * Sets the IP endpoint.
   * @param add IPEndpoint object
   */
  public void setIpEndpoint(final IPEndpoint add) {
    ipEndpoint = add;    
  }
  
  /**
   * Retrieves peer-ID value.
   * @return A PeerID object
   */
  public PeerID getPeerID( ) {
    return peerID;
  }
  
  /**
   * Sets peer-ID.
   * 
   * @param pid a peer-ID object used as parameter
   */
  public void setPeerID(final PeerID pid) {
    peerID = pid;
  }
    
  /** Creates a string representing the peer. */
  @Override
  public String toString()
  {
    String result = "";
    
    result += "Peer-ID: ";
    if (peerID != null) {
      result += peerID.toString( );
    } else {
      result += "null";
    }
    
    if (unhashedID != null) {
      result += ", Unhashed-ID: ";
      result += unhashedID;
    }
    
    if (ipEndpoint != null) {
      result += ", IP-endpoint: ";
      result += ipEndpoint.toString( );
    } else {
      result += ", (no IP)";
    }
    
    return result;
  }
  
  /**
   * Creates a string representing the peer using a short
   * byte dump of the peerID.
   * @return String which represents the peer.
   */  
  public String toHexString() {
    String result = "";
    
    result += "Peer-ID: ";
    if (peerID != null) {
      result += peerID.toShortHexString( );
    } else {
      result += "null";
    }
    
    if (unhashedID != null) {
      result += ", Unhashed-ID: ";
      result += unhashedID;
    }
    
    if (ipEndpoint != null) {
      result += ", IP-endpoint: ";
      result += ipEndpoint.toString( );
    } else {
      result += ", (no IP)";
    }
    
    return result;
  }
    
  /**
   * @return short string containing only the shortened hex dump
   *    of the peerID.
   */
  public String toShortHexString() {
    // Unlike toString, this throws when peerID is null.
    return peerID.toShortHexString( );
  }

  /** For pretty printing, uses given <code>mask</code> when creating the string.
   * @param mask a mask
   * @return a string representation of the peer using <code>mask</code>
   */ 
  public String toString(final int mask)
  {
    String result = "";
    
    result += "Peer-ID: ";
    if (peerID != null) {
      result += peerID.toString(mask);
    } else {
      result += "null";
    }
    
    if (unhashedID != null) {
      result += ", Unhashed-ID: ";
      result += unhashedID;
    }
    
    if (ipEndpoint != null) {
      result += ", IP-endpoint: ";
      result += ipEndpoint.toString( );
    }
    
    return result;
  }
  
  /**
   * @return A string representation of the IPEndpoint and unhashedId
   */
  public String toStringWithoutPeerID() {
    String result = "";
    
    if (ipEndpoint != null) {
      result += ipEndpoint.toString( );
    }

    if (unhashedID != null) {
      result += " (";
      result += unhashedID;
      result += ")";
    }

    return result;
  }

  /**
   * @param anotherPeer peer used as reference
   * @return True if peers have same peer-IDs, otherwise false.
   */
  public boolean equals(final Peer anotherPeer) {
    // Peers compare equal on PeerID only, ignoring endpoint and unhashed ID. This overloads rather
    // than overrides Object.equals, and it throws if either peerID is null.
    if (peerID.compareTo(anotherPeer.peerID) == 0) {
      return true;
    } else {
      return false;
    }      
  }
  
  /**
   * Compare a Peer to this Peer object.
   * 
   * This does a comparision beeteen the PeerIDs.
   * 
   * @param anotherObject Another Peer object
   * @return the result of comparing the PeerIDs of both peers
   */
  public int compareTo(Peer anotherObject) {        
    return this.getPeerID().compareTo(anotherObject.getPeerID());
  }
  
  /**
   * A static object for the 'max' function. Accepts two Peer objects
   * and returns the "larger" PeerID.
   * 
   * @param first first Peer param
   * @param second second Peer param 
   * @return Larger value of the two parameters <code>first</code>
   *    and <code>second</code>.
   */
  public static Peer max(final Peer first, final Peer second)
  {
    // On a tie, max returns first.
    if (first.compareTo(second) >= 0) {
      return first;
    } else {
      return second;
    }
  }
  
  /**
   * A static object for the 'min' function. Accepts two Peer objects
   * and returns the "smaller" PeerID.
   * 
   * @param first First Peer param
   * @param second Second Peer param
   * @return Smaller value of the two parameters <code>first</code>
   *    and <code>second</code>.
   */
  public static Peer min(final Peer first, final Peer second) {
    // On a tie, min also returns first.
    if (first.compareTo(second) <= 0) {
      return first;
    } else {
      return second;
    }
  }

  /**
   * Sets the peer group.
   * @param pgroup - the group in the routing table this peer resides.
   */
  public void setGroup(final int pgroup) {
    group = pgroup;
  }
  
  /**
   * Gets the group of this peer
   * @return peer group
   */
  public int getGroup() {
    return group;
  }

  /**
   * Set the join time relative to the current time.
   * @param time time elapsed since the join
   */
  public void setJoinTime(final int time) { 
    // The join time is set to the current clock value minus the elapsed time, so it is in the same
    // units as Clock.now().
    joinTime = Clock.now( ) - time;
  }   
  
  /**
   * Set the join time.
   * @param seconds a long value
   */
  public void setJoinTimeFromTimestamp( final long seconds ) { 
    // The value is stored as given, with no conversion to the Clock.now() base.
    joinTime = seconds;
  }   
  
  /**
   * Get the join time.
   * @return the join time
   */
  public long getJoinTime() {
    return joinTime;
  }


}
