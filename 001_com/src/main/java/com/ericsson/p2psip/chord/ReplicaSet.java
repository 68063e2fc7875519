/*
 * ReplicaSet keeps one replica index and reacts to changes in this node's predecessor and
 * successor lists. When a predecessor inside the replica range changes, it drops cached records
 * between two predecessors from the route cache. When a successor enters, leaves or is removed
 * inside the range, it sends a Replicate request with this node's records to an affected
 * successor. The event handlers return at once unless LogSettings reports setting 0 as enabled.
 * sendReplicateRequest sets the context's remote peer and state code before handing the message to
 * the scheduler.
 */
package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.message.Expires;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.message.ResourceObject;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;
import java.util.Vector;

public class ReplicaSet
{
  /**
   * List positions below this index count as inside the replica set; positions equal to it or
   * above are outside.
   */
  private int replicaIndex;

  public ReplicaSet(int index)
  {
    replicaIndex = index;
  }

  public void updateSources(Peer predecessor, int sourceIndex,
                            ChordContext context, Peer oldTail)
  {

    // The whole handler is skipped unless LogSettings reports setting 0 as enabled; this check
    // comes before even the entry log.
    if (!LogSettings.getInstance().isEnabled(0))
    {
      return;
    }

    context.logMessage("Entering method ReplicaSet.updateSources( ).",
                       6);

    PredecessorList predecessors = context.getChord().getRoutingTables()
                    .getPredecessorList();

    // Only a source change at a position inside the replica range matters; with replicaIndex 2,
    // source indexes 0 and 1 go on.
    if (sourceIndex >= replicaIndex)
    {
      return;
    }

    // The predecessor at replicaIndex supplies the upper endpoint, so the list must have at least
    // replicaIndex + 1 entries, e.g. 3 when replicaIndex is 2.
    if (predecessors.size() <= replicaIndex)
    {
      return;
    }

    PeerID lowerEndpoint;
    PeerID upperEndpoint;

    // After the previous check this means the list has exactly replicaIndex + 1 entries, so there
    // is no entry beyond it and the old tail supplies the lower endpoint; with no old tail the
    // range is unknown and nothing is removed.
    if ( (replicaIndex + 1) >= predecessors.size())
    {
      if (oldTail == null)
      {
        return;
      }

      context.logMessage(
          "ReplicaSet.updateSources( ): Removing resources between predecessors "
          + (replicaIndex + 1) + " and previous tail of predecessor list ("
          + (replicaIndex + 2) + ").", 5);

      lowerEndpoint = oldTail.getPeerId();
      upperEndpoint = predecessors.elementAt(replicaIndex).getPeerId();
    }
    else
    {
      context.logMessage(
          "ReplicaSet.updateSources( ): Removing resources between predecessors "
          + (replicaIndex + 1) + " and " + (replicaIndex + 2) + ".",
          5);

      // For replicaIndex 2 the range runs from predecessor entry 3 up to entry 2; the log numbers
      // these from one, as predecessors 3 and 4.
      lowerEndpoint = predecessors.elementAt(replicaIndex + 1).getPeerId();
      upperEndpoint = predecessors.elementAt(replicaIndex).getPeerId();
    }

    context.getChord().getRouteCache().removeResourcesBetween(lowerEndpoint,
        upperEndpoint);

    context.logMessage("Exiting method ReplicaSet.updateSources( ).",
                       6);

  }

  public void updateTargets(Peer insertedEntry, int targetIndex,
                            ChordContext context)
  {

    if (!LogSettings.getInstance().isEnabled(0))
    {
      return;
    }

    context.logMessage("Entering method ReplicaSet.updateTargets( ).",
                       6);

    ChordData chord = context.getChord();

    // Only a successor change inside the replica range, below replicaIndex, causes a Replicate
    // request.
    if (targetIndex >= replicaIndex)
    {
      return;
    }

    // Get the predecessor of this node.
    Peer predecessor = chord.getRoutingTables().getPredecessor();
    PeerID upperBouldary = chord.getNodeId().getPeerId();
    Vector records;

    // If predecessor == null, we should send ALL the resource records.
    if (predecessor != null)
    {
      // The records sent are the ones between the predecessor's ID and this node's own ID.
      records = chord.getRouteCache()
          .getRecordsInRange(predecessor.getPeerId(), upperBouldary);
    }
    else
    {
      context.logMessage(
          "ReplicaSet.updateTargets( ): WARNING: The predecessor is NULL, so "
          + "sending replicate copies of all resource records.",
          2);

      records = chord.getRouteCache()
          .getAllRecords();
    }

    // If the record list is empty, sendReplicateRequest only logs and sends nothing.
    sendReplicateRequest(insertedEntry, records, context);

    context.logMessage("Exiting method ReplicaSet.updateTargets( ).",
                       6);
  }

  public void sendReplicateRequest(Peer successor, Vector records,
                                   ChordContext context)
  {

    // Create a Replicate request.
    ChordData chord = context.getChord();
    P2ppMessage replicateMessage = new P2ppMessage(0, true, 12);
    // Add the sender as the first entry in the list of Peer
    // information objects.
    PeerInfo sender = ChordUtils.createLocalPeerInfo(context);
    // The sender's own peer info must be the first attribute in the request.
    replicateMessage.attributes.addElement(sender);

    // Add the resource records to the Replicate request.
    if (!records.isEmpty())
    {

      for (int i = 0; i < records.size(); ++i)
      {

        ResourceRecord record = (ResourceRecord) records.elementAt(i);
        // The transaction-ID does not have to be unique for the
        // individual resource objects.
        ResourceObject resource = new ResourceObject(0, true,
            (short) (record.getKind()), record.getResourceId()
            .getBytes(), record.toBytes(),
            20);

        // A record whose expires value is zero or less is sent with no lifetime. Otherwise the
        // remaining lifetime is attached, e.g. 30 remaining gives Expires(0, 30), and a record
        // whose remaining lifetime has reached 0 or less is skipped.
        if (record.getExpires() > 0)
        {
          int expires = record.getRemainingLifetime();

          if (expires <= 0)
          {
            // The resource object has expired and will not be
            // returned.
            continue;
          }

          resource.setLifetime(new Expires(0, expires));
        }

        replicateMessage.resources.addElement(resource);
      }

      // The logged count is the size of the input list, taken before any expired records are
      // skipped.
      context.logMessage("ReplicaSet.sendReplicateRequest( ): Sending a "
          + "Replicate request with " + records.size()
          + " resource records.", 5);

      // The request is still sent when every record was skipped, so it can carry only the sender
      // entry.
      context.setRemotePeer(successor);
      context.setStateCode(0);
      chord.getScheduler().sendRequest(replicateMessage, successor, true);
    }
    else
    {
      context.logMessage("ReplicaSet.sendReplicateRequest( ): No resource "
                         + "objects to return to the new successor, so no "
                         + "Replicate request will be sent.",
                         6);
    }
  }

  public void sourceShifted(int oldIndex, int newIndex, Peer newEntry,
                            ChordContext context, Peer backup)
  {

    if (!LogSettings.getInstance().isEnabled(0))
    {
      return;
    }

    context.logMessage("Entering method ReplicaSet.sourceShifted( ).",
                       6);
    context.logMessage("Exiting method ReplicaSet.sourceShifted( ).",
                       6);
  }

  public void targetShifted(int oldIndex, int newIndex, Peer newEntry,
                            ChordContext context)
  {

    context.logMessage("Entering method ReplicaSet.targetShifted( ).",
                       6);

    if (!LogSettings.getInstance().isEnabled(0))
    {
      return;
    }

    // With replicaIndex 3, a move from index 3 to index 1 pushes the successor at index 2 out of
    // the set, so that successor, now the last replica, gets the copies.
    if (newIndex < replicaIndex)
    {
      if (oldIndex >= replicaIndex)
      {
        // The successor has shifted from behind the replica range to inside
        // the replica range, so we have to update this replica.
        Peer lastReplica = context.getChord().getRoutingTables()
                        .getSuccessorList().elementAt(replicaIndex - 1);
        updateTargets(lastReplica, replicaIndex - 1, context);
      }
    }
    else
    {
      // A successor is shifted from a position inside the replica set to a
      // position outside the replica set, so we have to update this replica.
      if (oldIndex < replicaIndex)
      {
        // A move from inside the set to outside it, e.g. from 1 to 4, leaves another peer in slot
        // 1; that peer gets the copies, and oldIndex is passed as the target index.
        updateTargets(context.getChord().getRoutingTables()
                      .getSuccessorList().elementAt( (int) oldIndex), oldIndex,
                      context);

      }
    }

    context.logMessage("Exiting method ReplicaSet.targetShifted( ).",
                       6);
  }

  public void targetRemoved(int index, ChordContext context)
  {

    if (!LogSettings.getInstance().isEnabled(0))
    {
      return;
    }

    context.logMessage(
        "Entering method ReplicaSet.targetRemoved( ), index: " + (index) + ".",
        6);

    // Removals at replicaIndex or beyond change nothing in the set.
    if (index < replicaIndex)
    {
      context.logMessage(
          "ReplicaSet.targetRemoved( ): A successor was removed from " +
          "the replica set.", 5);

      SuccessorList successors = context.getChord().getRoutingTables()
          .getSuccessorList();
      // There must be an entry at replicaIndex - 1 to receive copies; with replicaIndex 3, a list
      // of size 2 stops here.
      if (successors.size() < replicaIndex)
      {
        context.logMessage(
            "ReplicaSet.targetRemoved( ): The successor list is too short "
            + "(size: " + successors.size() + "), so not " +
            "sending a Replicate request.", 5);
        return;
      }
      else
      {
        // The last successor in the set receives the copies, but the removed position is passed as
        // the target index.
        updateTargets(successors.elementAt(replicaIndex - 1), index,
                      context);
      }
    }

    context.logMessage("Exiting method ReplicaSet.targetRemoved( ).",
                       6);
  }

  public int getReplicaIndex() {
    return replicaIndex;
  }

  public void sourceRemoved(Peer source, int sourceIndex,
      ChordContext context) {

    if (!LogSettings.getInstance().isEnabled(0))
    {
      return;
    }

    context.logMessage("Entering method ReplicaSet.sourceRemoved( ).",
        6);

    // Only the loss of the immediate predecessor, index 0, shifts the range this node must
    // replicate.
    if (sourceIndex > 0) {
      context.logMessage(
          "ReplicaSet.sourceRemoved( ): Removed source is not " +
          "the first predecessor, so nothing is done.",
          5);
      return;
    }

    // First get the predecessor. If there is no predecessor, then the range
    // for the resources that should be replicated from this node is unknown.
    Peer predecessor = context.getChord().getRoutingTables().getPredecessor();

    if (predecessor == null) {
      context.logMessage(
          "ReplicaSet.sourceRemoved( ): The source node's predecessor is unknown, " +
          "so nothing is done.", 5);
      return;
    }

    // The records between the new predecessor and the removed source form the range that is sent
    // on to the last replica.
    PeerID lowerEndpoint = predecessor.getPeerId();
    PeerID upperEndpoint = source.getPeerId();

    Vector resourceRecords = context.getChord()
        .getRouteCache().getRecordsInRange(lowerEndpoint, upperEndpoint);

    SuccessorList successorList =
        context.getChord().getRoutingTables().getSuccessorList();

    // The last successor inside the replica set receives the copies.
    int targetIndex = replicaIndex - 1;

    // With replicaIndex 3 the target is entry 2, so the list needs at least three entries; the log
    // below calls it the 3th successor.
    if (successorList.size() <= targetIndex) {
      context.logMessage(
          "ReplicaSet.sourceRemoved( ): The successor list does not have enough " +
          "entries (size: " + successorList.size() + "), so nothing is done.",
          5);
      return;
    }

    Peer target = successorList.elementAt(targetIndex);

    context.logMessage("ReplicaSet.sourceRemoved( ): Sending a Replicate " +
        "request to the " + (targetIndex + 1) + "th successor.", 5);

    sendReplicateRequest(target, resourceRecords, context);

    context.logMessage("Exiting method ReplicaSet.sourceRemoved( ).",
        6);
  }
}
