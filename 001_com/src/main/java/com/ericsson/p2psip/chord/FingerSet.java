package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import java.util.Vector;

/**
 * A container class to keep track of a finger, its PNS finger table entries,
 * and their relationships. If the interleaved PNS discovery is used, this data
 * structure is updated using the received Ping responses.
 */
public class FingerSet 
{
  
  /**
   * Holds Finger2 entries for the PNS candidates of this finger; the finger itself is kept apart
   * in the finger field and is never stored here.
   */
  private Vector peers;
  private Finger2 finger;
  /**
   * Either null or the entry with the smallest measured RTT so far; it can be the finger itself or
   * one of the entries in peers.
   */
  private Finger2 closest;
  private int fingerIndex;
  
  /**
   * Marker index meaning "the finger itself" rather than a position in peers; it lies far above
   * any expected vector size, so it cannot collide with a real index.
   */
  public static final int SELF_INDEX = 9999;
  
  /**
   * Creates a new FingerSet data structure.
   * 
   * @param finger    The peer we've just acquired as a new finger.
   * @param index     The index of the finger.
   */
  public FingerSet(Peer finger, int index)
  {
    // The delay starts at -1 and is replaced with a send time stamp before a Ping; updateDelay
    // later turns it into an RTT.
    this.finger = new Finger2(finger, -1);
    this.peers = new Vector();
    this.closest = null;
    this.fingerIndex = index;
  }
  
  
  
  /**
   * Resets this finger set to the empty set.
   */
  public void reset(MessageContext messageContext)
  {
    // fingerIndex is kept, so a later discovery run still reports the same finger slot; the finger
    // peer becomes null, which indexOfIncludingSelf checks for.
    finger = new Finger2(null, -1);
    peers = new Vector();
    closest = null;
  }
  
  
  
  /**
   * Returns the finger peer.
   * 
   * @return    The finger peer.
   */
  public Peer getPeer()
  {
    return finger.getPeer();
  }
  
  
  /**
   * Sets the finger's delay.
   * 
   * @param    delay    Finger's delay.
   */
  public void setFingerDelay(long delay)
  {
    finger.setDelay(delay);
  }
  
  /**
   * Sets the finger peer.
   */
  public void setFingerPeer(Peer peer)
  {
    finger.setPeer(peer);
  }
  
  
  
  /**
   * Adds the given peer as an entry in the finger set.
   */
  public void addPeer(Peer newEntry)
  {
    peers.addElement(new Finger2(newEntry, -1));
  }
  
  
  
  /**
   * Returns a Vector containing the finger set entries.
   * 
   * @return    A vector containing the finger set entries;
   */
  public Vector getPeers()
  {
    // The live vector is returned, not a copy, so callers that change it change this set.
    return peers;
  }
  
  
  
  /**
   * Returns the entry with the given index.
   * 
   * @param entryIndex    Index of the entry to be returned.
   * 
   * @return              The entry, or null if the index is out of range.
   */
  public Finger2 getEntry(int entryIndex)
  {
    if (entryIndex >= peers.size() || entryIndex < 0)
    {
      // Note that this also catches the case when entryIndex = SELF_INDEX and when
      // there are no entries in the peers vector.
      return null;
    }
    
    return (Finger2) peers.elementAt(entryIndex);    
  }
  
  
  
  /**
   * Returns the index of the given peer in the finger set.
   * 
   * @param senderPeerId    The peer to be found from the finger set.
   * 
   * @return                The index or -1 if the peer was not found from the set.
   */
  public int indexOf(PeerID senderPeerId)
  {
    for (int i = 0; i < peers.size(); i ++)
    {
      // Every stored entry must have a non-null peer, or this comparison throws.
      Finger2 finger = (Finger2) peers.elementAt(i);
      if (finger.getPeer().getPeerId().compareTo(senderPeerId) == 0)
      {
        // Found it!
        return i;
      }
    }
    
    // Nope, no luck ...
    return -1;
  }
  

  
  /**
   * Returns the index of the given peer in the finger set, or SELF_INDEX if the
   * given id is the finger's own id.
   * 
   * @param senderPeerId    The peer to be found from the finger set.
   * 
   * @return                SELF_INDEX for the finger itself, otherwise the index
   *                        or -1 if the peer was not found from the set.
   */
  public int indexOfIncludingSelf(PeerID senderPeerId)
  {
    // If the given id is equal to the finger's own id, return SELF_INDEX;
    // otherwise just return the index in the finger set.
    
    if (getPeer() == null || senderPeerId.compareTo(getPeer().getPeerId()) != 0)
    {
      // Not the id of the finger, so let's just look for it from the finger set.
      return indexOf(senderPeerId);
    }
    
    // Reached only when the finger is non-null and its id equals the given id.
    return SELF_INDEX;
  }
  

  
  /**
   * Checks whether all Ping requests have been finished. Logs the number of
   * pending Pings; always returns true.
   * 
   * @return    True.
   */
  public boolean allPingsDone()
  {
    int pendingPings = countPendingPings();
    
    if (pendingPings > 0)
    {
      Log.createDefault().logMessage("FingerSet.allPingsDone( ): This finger set still has " + 
                           pendingPings + " outgoing Ping requests.", 5);
    }
    
    Log.createDefault().logMessage("FingerSet.allPingsDone( ): All Pings have been finished for " +
                         "this finger set (count=" + pendingPings + ").", 5);
    // Always true, even when pings are pending; removeSuccessor therefore always takes its restart
    // path.
    return true;
  }
  
  
  /**
   * Counts the entries (the finger included) that are still in STATE_NEW.
   * 
   * @return    The number of Ping requests that have not been finished.
   */
  public int countPendingPings()
  {
    int pendingPings = 0;
    
    // First, check if the finger is still marked as new:
    if (finger.getState() == Finger2.STATE_NEW)
    {
      ++pendingPings;
    }
    
    // Then, check if any of the extended entries are still marked as new:
    for (int i = 0; i < peers.size(); ++i)
    {
      Finger2 entry = (Finger2) peers.elementAt(i);
      if (entry.getState() == Finger2.STATE_NEW)
      {
        ++pendingPings;
      }
    }
    
    return pendingPings;
  }
  
  
  
  /**
   * Returns true if there are peers in this finger set or the finger is the
   * closest peer, and false otherwise.
   * 
   * @return    True if this finger set is populated and false otherwise.
   */
  public boolean isPopulated()
  {
    if (peers.size() > 0)
    {
      return true;
    }
    // A set with no entries still counts as populated when the finger itself won the RTT
    // comparison.
    if (finger.getState() == Finger2.STATE_CLOSEST)
    {
      return true;
    }
    
    return false;
  }
  
  
  
  /**
   * Removes the given peer from the finger table, if it is present.
   * 
   * @param    senderPeerId     The id of the peer to be removed.
   * @param    messageContext   The context information for outgoing messages.
   */
  public void removeSuccessor(PeerID senderPeerId, MessageContext messageContext)
  {
    int removedEntryIndex = indexOf(senderPeerId);
    // An unknown id gives -1, and resolveEntry(-1) throws ArrayIndexOutOfBoundsException, so only
    // peers that are present in the set may be passed here.
    Finger2 removedEntry = resolveEntry(removedEntryIndex);
    
    // compareWith takes the id from removedEntry, so the comparison holds whether closest is the
    // finger or an entry.
    if (closest != null && removedEntry.compareWith(closest) == 0)
    {
      // We have currently selected the removed peer as the closest peer. Let's remove
      // this one from the list and clear the closest peer.
      removeEntry(removedEntryIndex);
      // With closest cleared, closestPeer falls back to the finger until a new Ping response
      // arrives.
      closest = null;
      
      // Since we've just removed the closest peer, PNS discovery should be run again
      // once all the Ping requests have been answered.
      if (allPingsDone())
      {
        // Clear the set and re-run the discovery for this finger.
        peers = new Vector();
        // The remaining candidates are dropped before restarting, so discovery begins from an
        // empty set for the same finger and fingerIndex.
        messageContext.logMessage("FingerSet.removeSuccessor( ): The closest successor was " +
                                  "removed and there are no outgoing Pings, so " +
                                  "re-initiating PNS discovery for the present finger.", 
                                  5);
        messageContext.getPnsDiscovery().startDiscovery(getPeer(), messageContext, fingerIndex);
      }
      else
      {
        // The closest entry has been removed, but there are outgoing Ping requests,
        // so the discovery process is not re-started.
        messageContext.logMessage("FingerSet.removeSuccessor( ): The closest successor was " +
                                  "removed but there are outgoing Pings, so not re-initiating " +
                                  "the PNS discovery process.", 
                                  5);
      }
    }
    else
    {
      // Ok, the removed entry is not the current closest, so removing it
      // won't cause any problems.
      removeEntry(removedEntryIndex);
    }
  }
  
  
  
  /**
   * Removes the entry with the given index.
   * 
   * @param    removedEntryIndex    The index of the entry to be removed.
   */
  public void removeEntry(int removedEntryIndex)
  {
    // Unknown (-1) and SELF_INDEX are both ignored, so the finger itself can never be removed
    // through this method.
    if (removedEntryIndex != SELF_INDEX && removedEntryIndex >= 0 && removedEntryIndex < peers.size())
    {
      peers.removeElementAt(removedEntryIndex);
    }    
  }
  
  
  
  /**
   * Returns the finger associated with the given index.
   * 
   * @param   index  If equal to zero or positive, the peer is fetched from the vector containing
   *                   the finger set members.
   *                 If equal to SELF_INDEX, the finger peer is fetched.
   *    
   * @return The peer.
   */
  public Finger2 resolveEntry(int index)
  {      
    // Any other index must be in range; -1 or an index past the end throws instead of returning
    // null, unlike getEntry.
    if (index == SELF_INDEX)
    {
      // Resolves the finger peer:
      return finger;
    }
    else 
    {
  
      // Resolves a peer in the finger set:  
      return (Finger2) peers.elementAt(index);
    }
  }
  
  
  
  /**
   * If a closest peer has been selected for this finger set, returns it.
   * Otherwise, returns the finger peer itself.
   * 
   * @return    The closest finger entry if one has been selected, and the finger peer otherwise.
   */
  public Peer closestPeer()
  {
    if (closest == null)
    {
      return getPeer();
    }
    else
    {
      return closest.getPeer();
    }
  }
  
  
  
  /**
   * If interleaved PNS discovery is done, this method updates the delay of the corresponding
   * PNS finger set entry using the delay notes and the new delay.
   * 
   * @param    remotePeer       Peer from which we have received a Ping response.
   * @param    newDelay         The time stamp included in the Ping response.
   * @param    messageContext   The message context.
   */
  public void updateDelay(Peer remotePeer, long newDelay, MessageContext messageContext)
  {
    messageContext.logMessage("Entering method FingerSet.updateDelay( ).", 6);
    
    // SELF_INDEX is included so the finger's own Ping response also takes part in choosing the
    // closest peer.
    int senderIndex = indexOfIncludingSelf(remotePeer.getPeerId());
    
    if (senderIndex == -1)
    {
      // Hmm... We could not find the remote peer...
      messageContext.logMessage("FingerSet.updateDelay( ): WARNING: Could not find the sender of " +
                                "the Ping response from the finger set.", 2);
      return;
    }

    Finger2 remotePeerEntry = resolveEntry(senderIndex);
    
    // A duplicate response is only logged; it still runs the RTT calculation below against a delay
    // that already holds an RTT.
    if (remotePeerEntry.getState() != Finger2.STATE_NEW)
    {
        messageContext.logMessage("FingerSet.updateDelay( ): WARNING: A Ping response " +
                                  "has already been received from this peer!", 2);
    }
    
    // Find out how many more ping responses are expected, and log this:
    int incompletePings = countPendingPings() - 1;
    messageContext.logMessage("FingerSet.updateDelay( ): Number of remaining unanswered Pings: " +
                              incompletePings + ".", 5);
    
    // The stored delay holds the send time stamp, so the difference is the RTT.
    long rtt = newDelay - remotePeerEntry.getDelay();
    remotePeerEntry.setDelay(rtt);
    
    // If there is no closest peer yet, then this should be the one:
    if (closest == null)
    {
      messageContext.logMessage("FingerSet.updateDelay( ): The current responder was the first peer " +
                                "in the finger set (" + fingerIndex + ") to respond. " +
                                        "RTT: " + rtt + ".", 5);
      // The first responder becomes closest, whatever its RTT.
      closest = remotePeerEntry;
      remotePeerEntry.setState(Finger2.STATE_CLOSEST);
      messageContext.getChord().logLookupMiss("Peer " + senderIndex +  " is the closest " +
                                              "peer in the finger set (" + fingerIndex + "), " +
                                              "delay: " + rtt + ".");
      return;
    }
    
    // Compare the responder's RTT with the current closest peer's delay:    
    long closestDelay = closest.getDelay();
    
    // A tie keeps the current closest, so the earlier responder wins.
    if (rtt < closestDelay)
    {
      // This peer is closer than any other peer in the finger set, so it replaces
      // the old closest peer.
      messageContext.logMessage("FingerSet.updateDelay( ): The sender of the Ping response" +
                                " is closer than any other peer in the finger set (" + fingerIndex + "). " +
                                        "RTT: " + rtt + ".", 5);
      Peer oldClosestPeer = closest.getPeer();
      // The finger is never dropped from the set or disconnected, even when a faster entry
      // replaces it.
      if (closest.compareWith(finger) != 0)
      {
        // The old closest peer is not the finger, so let's close the connection
        // to it if that's possible.
        messageContext.logMessage("FingerSet.updateDelay( ): The old closest peer" + 
                                  "is not the finger, so removing the connection.", 5);
        removeConnection(oldClosestPeer, messageContext);
        // This index is taken before the responder could shift, because the responder's entry
        // object is kept in remotePeerEntry and closest below.
        removeEntry(indexOfIncludingSelf(closest.getPeer().getPeerId()));
      }
      messageContext.getChord().logLookupMiss("Peer " + senderIndex +  " is the " +
                                              "closest peer in finger set (" + fingerIndex + "), " +
                                              "delay: " + rtt + ".");
      remotePeerEntry.setState(Finger2.STATE_CLOSEST);
      closest = remotePeerEntry;
    }
    else
    {
      // Nope,this peer isn't closer than the others.
      messageContext.logMessage("FingerSet.updateDelay( ): The sender of the Ping response" +
                                " is not the closest peer in finger set (" + fingerIndex + "). " +
                                "RTT: " + rtt + ", smallest RTT: " + closestDelay + ".", 
                                5);
      
      remotePeerEntry.setState(Finger2.STATE_NOT_CLOSEST);
      // Let's close this connection and remove it from the finger set, if the finger
      // itself is not at question:
      if (senderIndex != SELF_INDEX)
      {
        messageContext.logMessage("FingerSet.updateDelay( ): The finger's successor is not " +
                                  "the closest successor, so removing the connection.", 5);
        // The entry is removed before closing the connection, so isFinger inside removeConnection
        // no longer sees it through this set.
        removeEntry(senderIndex);
        removeConnection(remotePeer, messageContext);
      }
    }    
  }


  
  /**
   * A helper method for removing a connection that may belong to a finger.
   * 
   * @param    remotePeer       Peer whose connection may have to be closed.
   * @param    messageContext   The message context.
   */
  public static void removeConnection(Peer remotePeer, MessageContext messageContext)
  {
    ChordRoutingTable routingTables = messageContext.getChord().getRoutingTables();
    // A connection shared with a neighbor or another finger is kept; only one used by nothing else
    // is closed.
    if (routingTables.isNeighbor(remotePeer))
    {
      messageContext.logMessage("PNS.removeConnection( ): The finger's successor is also one of " +
                                "this node's neighbors, so the connection won't be closed.", 
                                5);
    }
    else if (routingTables.isFinger(remotePeer, messageContext))
    {
      messageContext.logMessage("PNS.removeConnection( ): The finger's successor is also one of " +
                                "this node's fingers, so the connection won't be closed.", 
                                5);
    }
    else
    {
      messageContext.logMessage("PNS.removeConnection( ): The connection to the finger's successor (" +
                                remotePeer.getPeerId().toStringAt(2) + ") will be closed.", 
                                5);
      messageContext.getTransportLayer().closeConnection(remotePeer.getPeerId()); 
    }
  }
  
  
  
  /**
   * If this peer is part of the extended finger set, it is removed.
   * 
   * @param    failedPeer       Peer that we were trying to ping.
   * @param    messageContext   The message context.
   */
  public void pingRequestTimedOut(Peer failedPeer, MessageContext messageContext)
  {
    int failedPeerIndex = indexOfIncludingSelf(failedPeer.getPeerId());
    
    // Catches -1; SELF_INDEX is positive, so the finger passes through to the branch below.
    if (failedPeerIndex < 0)
    {
      // Hmm... We could not find the remote peer...
      messageContext.logMessage("FingerSet.pingRequestTimedOut( ): WARNING: Could not find the " +
                                "remote peer.", 2);
      return;
    }
    
    if (failedPeerIndex != SELF_INDEX)
    {
      // If this peer is in the finger set (and not the finger itself),
      // tear it down.
      messageContext.logMessage("FingerSet.pingRequestTimedOut( ): A Ping request timed out, " +
                                "removing the connection to the remote peer.", 5);
      removeConnection(failedPeer, messageContext);
      removeEntry(failedPeerIndex);      
    }
    else
    {
      // Otherwise, the finger itself failed, so we just set its state to STATE_FAILED.
      finger.setState(Finger2.STATE_FAILED);
    }
  }
  

  
  /**
   * If this peer is part of the extended finger set, it is removed.
   * 
   * @param    failedPeer       Peer that the sending of the ping request to failed.
   * @param    messageContext   The message context.
   */
  public void pingRequestSendError(Peer failedPeer, MessageContext messageContext)
  {
    int failedPeerIndex = indexOfIncludingSelf(failedPeer.getPeerId());
    
    if (failedPeerIndex < 0)
    {
      // Hmm... We could not find the remote peer...
      messageContext.logMessage("FingerSet.pingRequestSendError( ): WARNING: Could not find " + 
                                "the remote peer.", 2);
      return;
    }
    
    if (failedPeerIndex != SELF_INDEX)
    {
      messageContext.logMessage("FingerSet.pingRequestSendError( ): Sending of a Ping request " +
                                "failed, so removing the remote peer.", 5);
      removeConnection(failedPeer, messageContext);
      removeEntry(failedPeerIndex);
    }
    else
    {
      // Same handling as a timeout: the finger stays in place but is no longer counted as pending.
      finger.setState(Finger2.STATE_FAILED);
    }
  }
  
  
  
  /**
   * If this peer is part of the extended finger set, it is removed.
   * 
   * @param    failedPeer       Peer that responded with an error message.
   * @param    messageContext   The message context.
   */
  public void pingRequestErrorResponse(Peer failedPeer, MessageContext messageContext)
  {
    int remotePeerIndex = indexOfIncludingSelf(failedPeer.getPeerId());
    
    if (remotePeerIndex < 0)
    {
      // Hmm... We could not find the remote peer...
      messageContext.logMessage("FingerSet.pingRequestErrorResponse( ): WARNING: Could not " +
                                "find the remote peer.", 2);
      return;
    }
    
    if (remotePeerIndex != SELF_INDEX)
    {
      messageContext.logMessage("FingerSet.pingRequestSendError( ): Sending of a Ping request " +
                                "failed, so removing the remote peer.", 5);
      removeConnection(failedPeer, messageContext);
      removeEntry(remotePeerIndex);
    }
    else
    {
      // An error response from the finger is handled the same as a send failure or a timeout.
      finger.setState(Finger2.STATE_FAILED);
    }
  }
}
