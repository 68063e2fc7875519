package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ConnectionManager;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * The list holds at most r peers, kept in ring order starting with the first successor.
 */
public class SuccessorList extends NeighborList
{
  
  /**
   * Constructor for Successor list.  
   * 
   * @param r Size of the list
   * @param crt Reference to the routing table.
   */
  public SuccessorList(int r, ChordRoutingTable crt)
  {
    super(r, crt);      
  }

  /**
   * Copy constructor.
   * @param orig The original
   */
  public SuccessorList(SuccessorList orig)
  {
    super(orig);
  }

  /**
   * Inserts an element into the successor list. 
   * 
   * @param p
   *          the peer to be inserted
   * @param index
   *          the position where to insert the peer
   * @param context
   *          a context object
   * @return true if the peer was successfully inserted, false otherwise
   */
  @Override
  public boolean insertElementAt(Peer p, int index,
      ChordStateContext context)
  {
    // update the measurement data on how long the list was empty
    if (isEmpty() && (crt.getTimeWhenSuccListBecameEmpty() >= 0))
    {
      // The empty-time measurement is taken only when the recorded start time is non-negative, and
      // the start time is cleared afterwards so it is counted once.
      int time = (int) (MyTimer.getTime() - crt.getTimeWhenSuccListBecameEmpty());
      context.getMeasurementData().updateAvgSuccListEmptyTime(time);
      crt.clearTimeWhenSuccListBecameEmpty();
      context.log("SuccessorList.insertElementAt( ): The successor list was " +
          "previously empty. It was empty for " + time + "ms.", 
          5);
    }
    
    int oldIndex = indexOf(p.getPeerID());
    // Duplicates are refused before any eviction, so inserting a peer that is already listed never
    // drops the last entry.
    if ( oldIndex >= 0)
    {
      context.log("SuccessorList.insertElementAt(" + index + "): The peer " + 
          "is already present in the successor list in position " + oldIndex + ".",
          5);

      return false;
    }
    else
    {
      context.log("SuccessorList.insertElementAt(" + index + "): The " 
          + "successor is NOT already present in the successor list", 
          5);
    }

    // When the list is full, its last and farthest entry is evicted to make room, and its
    // connection is closed unless that peer is still a predecessor or a finger.
    if (size() == r)
    {
      Peer toBeRemoved = elementAt(r - 1);    
      removeConnection(toBeRemoved, context);
      context.log("SuccessorList.insertElementAt( ): The list is full, so" +
          "the last element (" + (r-1) + ") will be removed.", 
          5);

      removeElementAt(r - 1);
    }

    // An index beyond the end is clamped, so the peer is appended instead of causing an exception.
    if (index > size())
    {
      index = size();
    }

    list.insertElementAt(p, index);
    
    context
        .log(
            "SuccessorList.insertElementAt( ): The successor was inserted to"
                + " position " + index + ".", 5);
    // Replica maintenance, successor has been added tell this to ReplicaSet
    context.getReplicaSet().updateTargets(p, index, context);

    return true;
  }
  
  
  /**
   * If the successor that is being removed is not also a predecessor or a
   * finger, the connection established with it will be closed. If it is also
   * one of this node's predecessors or fingers, the connection is kept alive.
   * 
   * @param toBeRemoved
   * @param context
   */
  public void removeConnection(Peer toBeRemoved, ChordStateContext context)
  {
    int index = crt.getPredecessorList().indexOf(toBeRemoved.getPeerID());
    if (index >= 0)
    {
      context.log(
          "SuccessorList.removeConnection( ): The successor is also one of this"
              + " node's predecessors (" + index + "th) "
              + "so the connection won't be closed.", 5);
    }
    else if (crt.isFinger(toBeRemoved, context))
    {
      context
          .log(
              "SuccessorList.removeConnection( ): The successor is also one of this"
                  + " node's fingers, so the connection won't be closed.",
              5);
    }
    else
    {
      String uhi = toBeRemoved.getUnhashedID();
      if (uhi != null)
      {
        context.log(
            "SuccessorList.removeConnection( ): The connection to the old successor ("
                + uhi + ") will be closed.", 5);
      }
      else
      {
        context.log(
            "SuccessorList.removeConnection( ): The connection to the old successor ("
                + toBeRemoved.getPeerID().toString(2)
                + ") will be closed.", 5);
      }

      // Ask ConnectionManager to close the connection
      ConnectionManager cm = context.getConnectionManager();
      cm.removeConnection(toBeRemoved.getPeerID());
    }
  }

  /**
   * Finds the closest (to myID) predecessor of peerID among the elements of
   * this successor list.
   * 
   * @param peerID  the peer-ID, of which the closest predecessor should be found
   * @param myID    this node's node-ID
   * @param context 
   * @return the predecessor, if found; otherwise null
   */  
  public Peer findClosestPrecedecessor(PeerID peerID, PeerID myID, ChordStateContext context)
  {
    context.log(
        "Entering method SuccessorList.findClosestPredecessor( ): Size of successor list: "
            + size() + ".", 5);

    Peer s;
    int i;

    // The search runs from the farthest successor backwards, so the first peer found inside (myID,
    // peerID) is the one closest to peerID.
    for (i = size() - 1; i >= 0; i--)
    {
      s = elementAt(i);

      // choose successor as the closest predecessor, if it is (myID, peerID)
      if (s.getPeerID().isWithinRange(myID, peerID) )
      {
        context.log(
            "Exiting method SuccessorList.findClosestPredecessor( ): Successor "
                + (i + 1) + " is closest.", 5);
        return s;
      }
    }

    context.log("Exiting method SuccessorList.findClosestPredecessor( ): Returning NULL.",
        5);
    return null;
  }
  
  /**
   * Returns the peer that has the largest peer-ID.
   * 
   * @return the peer
   */
  public Peer maxElement()
  {
    if (isEmpty())
    {
      return null;
    }

    Peer max = elementAt(0);

    if (size() == 1)
    {
      return max;
    }

    for (int i = 1; i < list.size(); i++)
    {
      Peer current = elementAt(i);
      // This compares raw peer IDs, not positions on the ring, so the result is the numerically
      // largest ID even after wrap-around.
      if (current.getPeerID().compareTo(max.getPeerID()) > 0)
      {
        max = current;
      }
    }

    return max;
  }

  /**
   * Update this successor list (= synchronize with).
   * 
   * @param successor
   *          the new first successor
   * @param ssPeerInfoTable
   *          the second successor's successor list
   * @param myID
   *          this peer's node-ID
   * @param context
   * @see NeighborList#synchronize(Peer, Vector, PeerID, ChordStateContext)
   */
  public void synchronize(Peer successor, Vector ssPeerInfoTable, PeerID myID,
      ChordStateContext context)
  {
    if (ssPeerInfoTable == null)
    {
      return;
    }

    P2pSipLogger logger = context.getLogger();
    logger.enter("SuccessorList.synchronize( )");

    Vector succsFromSsList = ChordUtils.convertPeerInfoTableToPeers(ssPeerInfoTable);
    Vector newSuccessorList = new Vector();

    newSuccessorList.addElement(successor);

    // The limit is r - 1 because the new first successor already takes one slot.
    addSuccsFromSSList(succsFromSsList, myID, newSuccessorList, r - 1);

    synchronize(newSuccessorList, context);

    logger.exit("SuccessorList.synchronize( )");
  }

  /**
   * Adds peers to newSuccessorList from ssPeerInfoTable until max peers have
   * been added or myID is encountered.
   * 
   * @param ssPeerInfoTable
   *          the second first successor's successor list
   * @param myID
   *          this peer's node-ID
   * @param newSuccessorList
   *          the vector where the new successors should be added to
   * @param max
   *          the max number of successors that should be added
   */
  private void addSuccsFromSSList(Vector ssPeerInfoTable, PeerID myID,
      Vector newSuccessorList, int max)
  {

    // Add peers until max has been reached or own peer ID is encountered

    for (int i = 0; i < ssPeerInfoTable.size() && i < max; i++)
    {

      Peer peer = (Peer) ssPeerInfoTable.elementAt(i);

      // Copying stops at this node's own ID, since entries after it would wrap around the ring
      // back past this node.
      if (peer.getPeerID().compareTo(myID) == 0)
      { // my peer ID
        break;
      }
      else
      { // adding a peer
        newSuccessorList.addElement(peer);
      }
    }
  }

  /**
   * This method compares the new successor list to the old one, determines
   * which peers have to be removed from the old list, and which have to added
   * to it, and calls the corresponding methods.
   * 
   * @param newSuccList the new succList
   * @param context the context
   */
  private void synchronize(Vector newSuccList, ChordStateContext context)
  {
    P2pSipLogger logger = context.getLogger();

    // 1. Retrieve the list(s) of peers to be removed
    Vector toBeProbed = getPeersToBeRemoved(newSuccList);
    logger.debug("SuccessorList.synchronize( ): Removing " + toBeProbed.size()
        + " successors.");

    // 2. Send probes to the nodes that have left
    byte probeID = 0x00;
    for (int i = 0; i < toBeProbed.size(); i++)
    {
      Peer peer = (Peer) toBeProbed.elementAt(i);
      sendProbe(context, peer, probeID);
      probeID++;
    }

    // 3. Retrieve the list of peers to be created
    Vector newSuccessors = getNewPeers(newSuccList);
    logger.debug("SuccessorList.synchronize( ): Establishing connections with "
        + newSuccessors.size() + " successors.");
    // Duplicates are removed before sending, so no peer gets more than one connect or attach
    // request.
    removeDuplicates(newSuccessors);

    // 4. Send connect or attach to the new successors
    for (int i = 0; i < newSuccessors.size(); i++)
    {
      Peer ns = (Peer) newSuccessors.elementAt(i);
      ChordUtils.sendConnectOrAttach(context, ns, "successor", 1);
    }
  }
  
  /**
   * Update this successor list (= synchronize with).
   * 
   * 
   * @param succsPreds
   * @param successor
   * @param succsSuccs
   * @param myID
   * @param context
   * @see NeighborList#synchronize(Vector, Peer, Vector, PeerID, ChordStateContext)
   */
  public void synchronize(Vector succsPreds, Peer successor,
                          Vector succsSuccs, PeerID myID, 
                          ChordStateContext context)
  {
    P2pSipLogger logger = context.getLogger();
    logger.enter("SuccessorList.synchronize( )");

    // Get predecessor list of second successor (succsPreds)
    Vector spTable = ChordUtils.convertPeerInfoTableToPeers(succsPreds);
    
    // Get successor list of second successor (succsSuccs)
    Vector ssTable = ChordUtils.convertPeerInfoTableToPeers(succsSuccs);
    
    // Find the position of this peer id (myID) in the predecessor list
    int myPosInSpTable = indexOfPeerIDInVector(spTable, myID);
    
    // spTable contains either predecessors of the new successor or this node's successors.
    // If myID was not found, then the new successor is located between me and this node's
    // old successors. In this case all peers in spTable should be added to the new
    // successor list. Otherwise only myPosInSpTable first peers should be added.
    int peersToUseFromSpTable; 
    // For example, if myID is at index 2 of spTable, only entries 0 and 1 lie between this node
    // and the new successor.
    if(myPosInSpTable < 0)
    {
      peersToUseFromSpTable = spTable.size();
    }
    else
    {
      peersToUseFromSpTable = myPosInSpTable;
    }

    // Add myPosInSpTable first entries of spTable to the new successor list. They are the new successors.
    Vector newSuccList = new Vector();    
    int count = 0;
    for(int i = 0; i < peersToUseFromSpTable; i++)
    {
      Peer peer = (Peer) spTable.elementAt(i);
      // peer must be within (me, successor)!
      if (!peer.getPeerID().isWithinRange(myID, successor.getPeerID()))
      {
        logger.warning("SuccessorList.synchronize( ): A peer on the successor's " +
        "predecessor list is not within the range (me, succ).");
      }
      else
      {
        newSuccList.addElement(peer);
        count++;
      }
    }
    // Add the successor after the peers taken from its predecessor list
    newSuccList.addElement(successor);
    count++;
    
    // Calculate how many more peers we can append to the new successor list
    int maxPeersToUseFromSsTable = r - count;
    
    // Add peers from second successor's successor list to the newSuccList until max peers have been
    // added or myID is encountered
    addSuccsFromSSList(ssTable, myID, newSuccList, maxPeersToUseFromSsTable);
    
    // Finally compare the old successor list with the new successor list
    synchronize(newSuccList, context);

    logger.exit("SuccessorList.synchronize( )");
  }
  
  /**
   * Finds out whether the list contains duplicate entries.
   * 
   * @return true if duplicates are contained, false otherwise
   */
  @Override
  public boolean containsDuplicates()
  {
    for (int i = 0; i < size() - 1; i++)
    {
      Peer current = elementAt(i);
      for (int k = i + 1; k < size(); k++)
      {
        Peer another = elementAt(k);
        if (current.compareTo(another) == 0)
        {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Checks whether the successor list is valid.
   * 
   * @return true, if list is valid, false otherwise
   */
  public boolean isValid()
  {
    boolean origoPassed = false;
    String text;

    P2pSipLogger logger = P2pSipLogger.getInstance("SuccessorList");

    // Check for duplicates
    if (containsDuplicates())
    {
      text = "SuccessorList.isValid( ): The list contains duplicates!";
      logger.warning(text);
      logger.logToConsole(text, 2);
      return false;
    }

    for (int i = 0; i < size() - 1; i++)
    {

      Peer current = elementAt(i);
      Peer next = elementAt(i + 1);

      // Check that two consecutive entries are not equal
      int comp = current.compareTo(next);
      if (comp == 0)
      {
        text = "SuccessorList.isValid( ): Two consecutive entries in the successor "
              + "list are equal!";
        logger.warning(text);
        logger.logToConsole(text, 2);
        return false;
      }

      // Since equal entries were rejected above, a non-negative comparison here means current is
      // greater than next, i.e. the IDs wrap past zero. A valid list may wrap only once.
      if (comp >= 0)
      {

        if (origoPassed)
        {
          // Origo was passed twice!
          text = "SuccessorList.isValid( ): Origo has been passed twice!";
          logger.warning(text);
          logger.logToConsole(text, 2);
          return false;
        }

        /*
         * Since current >= next, the order of peers should be ..., current,
         * next, ...,first. Let's check that (next, ..., first) are otherwise ok
         * but first is not between next and current. If it is, then we have a
         * wrap-around but the first entry should be clearly larger than all
         * other entries (wrap-around only happens once).
         */
        if (i > 0)
        {
          Peer first = elementAt(0);
          // After the wrap, every later entry must be smaller than the first entry; otherwise the
          // list has gone around the ring past its own start.
          for (int k = i + 1; k < size(); k++)
          {
            Peer another = elementAt(k);
            if (another.compareTo(first) >= 0)
            {
              text = "SuccessorList.isValid( ): The order of peers seems to be wrong!";
              logger.warning(text);
              logger.logToConsole(text, 2);
              return false;
            }
          }
        }

        origoPassed = true;
      }
    }

    return true;
  }
}
