/*
 * Maintains the local peer's predecessor list, ordered nearest first, on top of the list storage,
 * the capacity r and the routing table crt inherited from NeighborList. insertElementAt records
 * how long the list stayed empty, rejects a peer that is already listed, drops the tail when the
 * list is full, and then calls ReplicaSet.updateSources so that the replica set's sources follow
 * the change. The public synchronize builds the list the local peer expects from its predecessor's
 * successor and predecessor lists. The private synchronize then probes current entries that the
 * expected list leaves out and sends connect or attach requests to entries that are new.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.timer.MyTimer;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public class PredecessorList extends NeighborList {

  public PredecessorList(int r, ChordRoutingTable crt) {
    super(r, crt);
  }

  public PredecessorList(PredecessorList orig) {
    super(orig);
  }

  public boolean insertElementAt(Peer p, int index,
                                 ChordStateContext context) {
    context.log("Entering method PredecessorList.insertElementAt( ).",
                                                           5);

    // A non-negative timestamp means the list went empty at that time, so its empty period ends
    // with this insert; for example, emptied at 1000 and refilled at 1350 gives 350 ms. The
    // timestamp is then cleared so the same period is not measured twice.
    if (isEmpty() && crt.getTimeWhenPredListBecameEmpty() >= 0) {
      int time = (int) (MyTimer.getTime() - crt.getTimeWhenPredListBecameEmpty());
      context.getMeasurementData().updateAvgPredListEmptyTime(time);
      crt.clearTimeWhenPredListBecameEmpty();
      context.log("PredecessorList.insertElementAt( ): The predecessor list"
        + " was previously empty. It was empty for "
        + time + "ms.", 5);
    }

    PeerID pid = p.getPeerID();
    // Peers are matched by PeerID, so a listed peer is never inserted a second time; false tells
    // the caller that nothing changed.
    int oldIndex = indexOf(pid);
    if (oldIndex >= 0) {
      context.log("PredecessorList.insertElementAt("
        + index
        + "): The peer is already present in the predecessor list "
        + "in position "
        + oldIndex
        + ".", 5);
      return false;
    }

    context.log("PredecessorList.insertElementAt("
      + index
      + "): The predecessor was NOT present in the predecessor "
      + "list",
      5);

    Peer oldLastElement = null;
    // When the list already holds r peers, the peer at index r - 1 is about to drop off, so it is
    // kept for updateSources; otherwise this stays null.
    if (size() > r - 1) {
        oldLastElement = (Peer) list.elementAt(r - 1);
    }

    // With r = 4 and four entries, the tail is removed first, so the list is back at 4 entries
    // after the insert.
    if (size() == r) {
      list.removeElementAt(r - 1);
    }
    // An index past the end is clamped so the peer is appended; for example, index 7 into a list
    // of 2 inserts at 2.
    if (index > size()) {
      index = size();
    }
    list.insertElementAt(p, index);

    // Update the sources of the replica set:
    context.getReplicaSet().updateSources(p, index, context, oldLastElement);

    context.log("Exiting method PredecessorList.insertElementAt( ).",
                                                           5);
    return true;
  }

  private void addPeersToNewPredList(Vector ppTable, PeerID myID,
                                     Vector newPredList, int max) {
    // max can be zero or negative once the earlier steps already filled r places, and then nothing
    // is added. The loop stops at the local peer's own ID because the entries after it lie on the
    // far side of the local peer.
    for (int i = 0; i < max && i < ppTable.size(); i++) {
      Peer peer = (Peer)ppTable.elementAt(i);

      if (peer.getPeerID().compareTo(myID) == 0) {
        break;
      }

      newPredList.addElement(peer);
    }

  }

  private void probePredecessors(ChordStateContext context, Vector toBeProbed) {
    // Each probed peer gets the next probe number in order, starting at 0.
    byte probeID = 0;
    for (int i = 0; i < toBeProbed.size(); i++) {
      Peer peer = (Peer)toBeProbed.elementAt(i);
      indexOf(peer.getPeerID());

      sendProbe(context, peer, probeID);

      probeID++;
    }
  }

  private int addPeersFromPSList(Vector psTable, PeerID myID, Vector
                            newPredList, ChordStateContext context,
                            Peer predecessor) {

    P2pSipLogger logger =
          context.getLogger();

    // Entries before the local peer in the predecessor's successor list lie between the
    // predecessor and the local peer; for [A, B, me, C] only A and B are used. If the local peer
    // is absent, every entry is examined.
    int myPosInPSTable = indexOfPeerIDInVector(psTable, myID);
    int peersToUseFromPSTable;

    if (myPosInPSTable < 0) {
      peersToUseFromPSTable = psTable.size();
    } else {
      peersToUseFromPSTable = myPosInPSTable;
    }

    int count = 0;
    for (int i = 0; i < peersToUseFromPSTable; i++) {

      Peer peer = (Peer)psTable.elementAt(i);
      if (peer == null) {
        throw new NullPointerException(
          "PredecessorList.addPeersFromPSList( ): A NULL peer in PS table!");
      }
      if (peer.getPeerID() == null) {
        throw new NullPointerException(
          "PredecessorList.addPeersFromPSList( ): A peer with "
          + "NULL peer-ID in PS table!");
      }


      // Entries outside (predecessor, me) are logged and skipped, so count only includes peers
      // that were actually added.
      if (!peer.getPeerID().isWithinRange(predecessor.getPeerID(), myID)) {
        logger.warning(
          "PredecessorList.synchronize( ): A peer on the predecessor's "
          + "successor list is not within the range (pred, me).");
      } else {
        newPredList.addElement(peer);
        count++;
      }
    }
    return count;
  }

  public void synchronize(Vector psPIList, Peer predecessor, Vector ppPIList,
                          PeerID myID, ChordStateContext context) {

    P2pSipLogger logger =
          context.getLogger();
    logger.enter("PredecessorList.synchronize( )");

    Vector ppTable = ChordUtils.convertPeerInfoTableToPeers(ppPIList);
    Vector newPredList = new Vector();
    int count = 0;

    if (psPIList != null) {
      Vector psTable = ChordUtils.convertPeerInfoTableToPeers(psPIList);
      count = addPeersFromPSList(psTable, myID, newPredList, context,
                                  predecessor);
    }

    // The predecessor goes after the peers lying between it and the local peer, which keeps the
    // new list nearest first.
    newPredList.addElement(predecessor);
    count++;

    // The remaining places come from the predecessor's own predecessors; with r = 5, two peers
    // from the successor list plus the predecessor leave room for 2.
    addPeersToNewPredList(ppTable, myID, newPredList, r - count);

    synchronize(newPredList, context);

  }

  private void synchronize(Vector newPredList,
                           ChordStateContext context) {

    P2pSipLogger logger =
          context.getLogger();

    Vector toBeProbed;

    // Peers that would fall out of the list are probed here rather than removed directly.
    toBeProbed = getPeersToBeRemoved(newPredList);
    logger.debug("PredecessorList.synchronize( ): Probing " +
                       toBeProbed.size() + " predecessors.");

    probePredecessors(context, toBeProbed);

    Vector newEntries = getNewPeers(newPredList);
    logger.debug(
        "PredecessorList.synchronize( ): Initiating connection establishment" +
        " with " + newEntries.size() + " new predecessors.");


    // Duplicates are removed so each new predecessor receives a single connect or attach.
    removeDuplicates(newEntries);

    for (int i = 0; i < newEntries.size(); i++ ) {
      Peer ns = (Peer)newEntries.elementAt(i);
      ChordUtils.sendConnectOrAttach(context, ns,
                                    "predecessor", 0);
    }
  }
}
