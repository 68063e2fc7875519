/*
 * Keeps the replication factor, stored as size, and keeps replicas in step with changes to the
 * routing table whenever boolean property 0 of ChordConstants is true. Changes to predecessors
 * (sources) remove the resource records the local peer no longer has to hold. Changes to
 * successors (targets) send the records the local peer is responsible for, those between its
 * predecessor and itself, to a successor that newly enters the first size positions.
 * sendReplicateRequest builds and sends the Replicate message for all target-side methods.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;

import java.util.Vector;

public class ReplicaSet {

  private int size;     // The replication factor.

  public ReplicaSet(int replicationFactor) {
    this.size = replicationFactor;
  }

  public void updateSources(Peer newSource, int pos,
                            ChordStateContext context,
                            Peer oldLastPredecessor) {

    // Don't update the sources if replication is disabled.
    if (!ChordConstants.getInstance().getBooleanProperty(0)) {
      return;
    }

    context.log("Entering method ReplicaSet.updateSources( ).", 6);

    PredecessorList pList = context.getChordData().getRoutingTable().getPredecessorList();

    // No update is done, since newSource is inserted into a position outside
    // the replica set:
    if (pos >= size) {
      return;
    }

    // No re-allocation of resources, since the predecessor list is not larger
    // than the size of the replica set:
    if (pList.size() <= size) {
      return;
    }

    PeerID removeStart;
    PeerID removeEnd;

    // Resources between last predecessor and prev. last predecessor:
    if (size + 1 >= pList.size()) {  // The list holds exactly size + 1 predecessors


      if (oldLastPredecessor == null) {
        // If the list was empty, then the local peer has not left the replica
        // set.
        return;
      }

      context.log("ReplicaSet.updateSources( ): Removing resources between "
        + "predecessors " + (size + 1) + " and previous tail of "
        + "predecessor list (" + (size + 2) + ").", 5);

      // The ranges are passed farthest predecessor first and nearer predecessor second, giving the
      // range (start, end) of records removed from the table.
      removeStart = oldLastPredecessor.getPeerID();
      removeEnd = pList.elementAt(size).getPeerID();
    } else {
      // Resources between (size + 1)th and (size + 2)th predecessors:
      context.log("ReplicaSet.updateSources( ): Removing resources between "
        + "predecessors " + (size + 1) + " and " + (size + 2) + ".", 5);

      // With at least size + 2 entries, the range lies between the entries at index size + 1 and
      // size; with size 2, that is between P3 and P2.
      removeStart =  pList.elementAt(size + 1).getPeerID();
      removeEnd = pList.elementAt(size).getPeerID();
    }

    context.getChordData().getResourceObjectTable().
                removeRecordsWithinRange(removeStart, removeEnd);

    context.log("Exiting method ReplicaSet.updateSources( ).", 6);

  }

  public void updateTargets(Peer newTarget, int pos, ChordStateContext context) {

    // Don't update the M targets, if replication is disabled.
    if (!ChordConstants.getInstance().getBooleanProperty(0)) {
      return;
    }

    context.log("Entering method ReplicaSet.updateTargets( ).", 6);

    ChordData data = context.getChordData();
    // No update is done, since the new target node is outside the
    // replica set:
    if (pos >= size)
      return;

    Vector resourceObjects;
    Peer predecessor = data.getRoutingTable().getPredecessor();
    PeerID me = data.getLocalPeerData().getPeerID();
    if (predecessor != null) {
      // These are the records between the predecessor and the local peer, that is, the records the
      // local peer is responsible for.
      resourceObjects = data.getResourceObjectTable().
            getRecordsWithinRange(predecessor.getPeerID(), me);
    } else {
      // Just send back all resource objects
      context.log("ReplicaSet.updateTargets( ): WARNING: The predecessor "
        + "is NULL, so sending replicate copies of all resource records.",
        2);
      resourceObjects = data.getResourceObjectTable().getAllObjects();
    }
    sendReplicateRequest(newTarget, resourceObjects, context);

    context.log("Exiting method ReplicaSet.updateTargets( ).", 6);

  }

  public void sendReplicateRequest(Peer target, Vector resourceObjects,
                                   ChordStateContext context) {


    context.getChordData();

    // Build the Replicate request:
    P2ppMessage replicate = new P2ppMessage(0, true, P2ppConstants.REPLICATE);

    PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);

    replicate.peerInfos.addElement(pi);

    // An empty vector sends nothing; only a log line is written.
    if (!resourceObjects.isEmpty()) {
      for (int i = 0; i < resourceObjects.size(); i++) {

        ResourceRecord rr = (ResourceRecord)resourceObjects.elementAt(i);
        ResourceObject ro = new ResourceObject(0, true,
                                  (short)rr.getKindID(),
                                  rr.getResourceID().getBytes(),
                                  rr.getBytes(),
                                  20);
        // Records with no expiry time are copied without an Expires element. Records with one get
        // their remaining lifetime, for example Expires 30, and are skipped once that reaches
        // zero.
        if (rr.getExpiryTime() > 0) {
            int remainingLifeTime = rr.getRemainingLifeTime();
            if (remainingLifeTime > 0) {
                ro.add(new Expires(0, remainingLifeTime));
            } else {
                continue;
            }
        }

        replicate.resourceObjects.addElement(ro);
      }
      context.log("ReplicaSet.sendReplicateRequest( ): Sending a Replicate request with "
        + resourceObjects.size() + " resource records.", 5);

      // The destination and message direction are set on the context before the send.
      context.setDestination(target);
      context.setMessageDirection(0);

      context.getChordData().getCore().
              sendRequest(replicate, target, true);
    } else {
      context.log("ReplicaSet.sendReplicateRequest( ): No resource objects "
        + "to return to the new successor, so no Replicate request will be "
        + "sent.",
        6);
    }
  }

  public void sourceShifted(int newPos, int oldPos,
                            Peer source, ChordStateContext context, Peer sourcesPredecessor) {
    // Don't update, if replication is disabled.
    if (!ChordConstants.getInstance().getBooleanProperty(0)) {
      return;
    }

    context.log("Entering method ReplicaSet.sourceShifted( ).", 6);
    context.log("Exiting method ReplicaSet.sourceShifted( ).", 6);
  }

  public void targetShifted(int newPos, int oldPos,
                            Peer target, ChordStateContext context) {

    context.log("Entering method ReplicaSet.targetShifted( ).", 6);

    // Don't update, if replication is disabled.
    if (!ChordConstants.getInstance().getBooleanProperty(0)) {
      return;
    }

    // A successor leaving the first size positions pulls the one at index size - 1 into the
    // replica set; with size 3, a shift from 1 to 3 updates the peer at index 2. A successor
    // moving from outside into the set is updated at its new position.
    if (oldPos < size) {
      if (newPos >= size) {
        SuccessorList sList = context.getChordData().getRoutingTable().getSuccessorList();
        Peer newSuccessor = sList.elementAt(size - 1);
        updateTargets(newSuccessor, (size - 1), context);
      }
    }
    else {
      if (newPos < size) {
        SuccessorList sList = context.getChordData().getRoutingTable().getSuccessorList();
        Peer newSuccessor = sList.elementAt(newPos);
        updateTargets(newSuccessor, newPos, context);
      }
    }

    context.log("Exiting method ReplicaSet.targetShifted( ).", 6);
  }

  public void targetRemoved(int index, ChordStateContext context) {
    // Don't update, if replication is disabled.
    if (!ChordConstants.getInstance().getBooleanProperty(0)) {
      return;
    }

    context.log("Entering method ReplicaSet.targetRemoved( ), index: "
      + index
      + ".", 6);

    // If removed target was part of the replica set, then
    // get the new target on the successor list:
    if (index < size) {

      context.log("ReplicaSet.targetRemoved( ): A successor was removed from the "
        + "replica set.", 5);
      SuccessorList sList = context.getChordData().getRoutingTable().getSuccessorList();

      // With fewer than size successors, no peer has moved into the replica set, so nothing is
      // sent.
      if (sList.size() < size) {
        // No resource objects will be sent to the new consistent hashing target node.
        context.log("ReplicaSet.targetRemoved( ): The successor list is too short "
          +"(size: "+ sList.size() +"), so not sending a Replicate request."
          , 5);
        return;
      }

      Peer newSuccessor = sList.elementAt(size - 1);
      updateTargets(newSuccessor, index, context);

    }
    context.log("Exiting method ReplicaSet.targetRemoved( ).", 6);
  }

  public int getReplicationFactor() {
    return size;
  }

  public void sourceRemoved(Peer source, int index,
                            ChordStateContext context) {
    // Don't update, if replication is disabled.
    if (!ChordConstants.getInstance().getBooleanProperty(0)) {
      return;
    }

    context.log("Entering method ReplicaSet.sourceRemoved( ).", 6);

    // Only the loss of the nearest predecessor moves a key range to the local peer; a loss further
    // back leaves its responsibility unchanged.
    if (index > 0) {
      context.log("ReplicaSet.sourceRemoved( ): Removed source is not the "
        + "first predecessor, so nothing is done.", 5);
      return;
    }
    Peer sourcesPred =
      context.getChordData().getRoutingTable().getPredecessor();

    if (sourcesPred == null) {
      context.log("ReplicaSet.sourceRemoved( ): The source node's predecessor "
        + "is unknown, so nothing is done.", 5);
      return;
    }

    // The range from the current predecessor to the removed source is the range the source
    // covered; the local peer now sends it on to complete the replica set.
    PeerID start = sourcesPred.getPeerID();
    PeerID end = source.getPeerID();

    Vector records = context.getChordData().getResourceObjectTable().
        getRecordsWithinRange(start, end);

    SuccessorList sList = context.getChordData().getRoutingTable().getSuccessorList();
    int targetIndex = size - 1;
    // A target exists only when the successor list has more than size - 1 entries; with size 3, at
    // least 3 are needed.
    if (sList.size() <= targetIndex) {
      context.log("ReplicaSet.sourceRemoved( ): The successor list does not have "
        + "enough entries (size: "
        + sList.size()
        + "), so nothing is done.", 5);
      return;
    }

    Peer target = sList.elementAt(targetIndex);
    context.log("ReplicaSet.sourceRemoved( ): Sending a Replicate request to the "
      + (targetIndex + 1) + "th successor.", 5);

    sendReplicateRequest(target, records, context);
    context.log("Exiting method ReplicaSet.sourceRemoved( ).", 6);

  }

}
