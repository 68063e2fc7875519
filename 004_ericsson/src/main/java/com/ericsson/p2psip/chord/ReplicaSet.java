package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.p2ppparser.Expires;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.ResourceObject;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.ResourceRecord;

import java.util.Vector;

/**
 * Replication policy for one node: successors whose index is below replicaIndex receive copies of
 * this node's records, and records owned by predecessors beyond that depth are dropped. All
 * methods except targetShifted return at once unless chord flag 0 is set.
 */
public class ReplicaSet
{

    /**
     *  The index of a successor is used to decide where to send ReplicateRequests: 
     * the request is only sent to a successor with index less than replica_index.  
     */
    private int replicaIndex;

    /**
     * replicaIndex is the number of successors that hold replicas; methods compare successor
     * indexes against it and read successor replicaIndex - 1, so it is expected to be at least 1.
     */
    public ReplicaSet(int replicaIndex)
    {
        this.replicaIndex = replicaIndex;
    }

    /**
     * Drops records that fall outside the replicated range once the predecessor list holds more
     * than replicaIndex entries. Events at index replicaIndex or above change nothing.
     */
    public void updateSources(Peer peer, int index, StateContext context, Peer predecessor)
    {
        if (!ChordFlags.getFlags().isSet(0))
            return;

        context.log("Entering method ReplicaSet.updateSources( ).",
                     6);

        // Get the predecessor list:
        PredecessorList rt = context.getChord().getFingerTable()
            .getPredecessorList();

        if (index >= replicaIndex)
        {
            // Nothing to be done:
            return;
        }
        // If the predecessor list is not filled yet, nothing is removed.
        if (rt.size() <= replicaIndex)
        {
            // Nothing to be done ...
            return;
        }
        PeerID first_pred;
        PeerID prev_last_pred;
        // With no entry at replicaIndex + 1 in the list, the passed predecessor is used as the far
        // end of the range to remove.
        if (replicaIndex + 1 >= rt.size())
        {
            if (predecessor == null)
            {
                //Nothing to be done
                return;
            }

            context.log("ReplicaSet.updateSources( ): Removing resources between predecessors "
                         + (replicaIndex + 1)
                         + " and previous tail of predecessor list ("
                         + (replicaIndex + 2)
                         + ").",
                         5);

            first_pred = predecessor.getPeerID();
            prev_last_pred = rt.getPeerAt(replicaIndex).getPeerID();
        }
        else
        {
            context.log("ReplicaSet.updateSources( ): Removing resources between predecessors "
                         + (replicaIndex + 1)
                         + " and "
                         + (replicaIndex + 2)
                         + ".",
                         5);

            // Removes records between predecessors replicaIndex + 1 and replicaIndex (zero-based),
            // a span of the ring this node no longer replicates.
            first_pred = rt.getPeerAt(replicaIndex + 1).getPeerID();
            prev_last_pred = rt.getPeerAt(replicaIndex).getPeerID();
        }

        // Remove outdated resources:
        context
            .getChord()
            .getResourceRecordTable()
            .removeRecordsWithinRange(first_pred, prev_last_pred);

        context.log("Exiting method ReplicaSet.updateSources( ).",
                     6);
    }

    /**
     * Sends the peer at successor position index the records this node owns, meaning those between
     * its predecessor and itself. Only positions below replicaIndex are sent to.
     */
    public void updateTargets(Peer peer, int index, StateContext context)
    {
        if (!ChordFlags.getFlags().isSet(0))
            return;

        context.log("Entering method ReplicaSet.updateTargets( ).",
                     6);

        ChordData d = context.getChord();
        if (index >= replicaIndex)
        {
            // Nothing to be done:
            return;
        }

        Vector records_to_send;

        Peer predecessor = d.getFingerTable().getPredecessor();
        PeerID local_id = d.getLocalPeer().getPeerID();

        if (predecessor != null)
        {
            // Create the vector of resource records to send to the peer.
            records_to_send = d.getResourceRecordTable()
                .getRecordsWithinRange(predecessor.getPeerID(), local_id);
        }
        else
        {
            context.log("ReplicaSet.updateTargets( ): WARNING: The predecessor is NULL, so sending replicate copies of all resource records.",
                         2);

            // Without a known predecessor the owned range cannot be bounded, so every stored
            // record is sent.
            records_to_send = d.getResourceRecordTable().getAllObjects();
        }

        sendReplicateRequest(peer, records_to_send, context);

        context.log("Exiting method ReplicaSet.updateTargets( ).",
                     6);
    }

    /** 
     * Create a Replicate request with the records belonging to the successor
     * and send it to the successor.
     */
    public void sendReplicateRequest(Peer new_successor,
                                            Vector records_to_send,
                                            StateContext context)
    {
        ChordData d = context.getChord();

        // Create the Replicate message.
        P2ppMessage replicate = new P2ppMessage(0, true, 12);

        // Add the Peer-Info header,
        PeerInfo peerinfo = ChordUtils.createLocalPeerInfo(context);

        replicate.peerInfos.addElement(peerinfo);

        // Add all resource records we determined:
        if (!records_to_send.isEmpty())
        {
            for (int i = 0; i < records_to_send.size(); i++)
            {
                ResourceRecord record = (ResourceRecord)records_to_send.elementAt(i);
                ResourceObject ro = new ResourceObject(0, true,
                                                 (short) record.getKindID(),
                                                 record.getResourceID().getBytes(),
                                                 record.getBytes(),
                                                 20);

                // An expiry time of zero or less marks a permanent record, which is sent without
                // an Expires header.
                if (record.getExpiryTime() > 0)
                {
                    // The record is not permanent, so include an Expires header:

                    int lifetime = record.getRemainingLifeTime();
                    if (lifetime > 0)
                        ro.add(new Expires(0, lifetime));
                    else
                        continue; // The record has just expired, so don't put it in the message!
                }

                replicate.resourceObjects.addElement(ro);
            }

            context.log("ReplicaSet.sendReplicateRequest( ): Sending a Replicate request with "
                         + records_to_send.size()
                         + " resource records.",
                         5);

            // Send the Replicate message to the successor:
            context.setPeer(new_successor);
            context.setSequence(0);

            d.getTransport().send(replicate,
                                           new_successor, true);
        }
        else
        {
            context.log("ReplicaSet.sendReplicateRequest( ): No resource objects to return to the new successor, so no Replicate request will be sent.",
                         6);
        }
    }

    /** 
     * Does nothing apart from logging.
     */
    public void sourceShifted(int old_index,
                                     int sources_index,
                                     Peer peer,
                                     StateContext context,
                                     Peer predecessor)
    {
        if (!ChordFlags.getFlags().isSet(0))
            return;

        context.log("Entering method ReplicaSet.sourceShifted( ).",
                     6);

        context.log("Exiting method ReplicaSet.sourceShifted( ).",
                     6);
    }

    /**
     * Unlike the other handlers, this one logs entry before checking flag 0, so the entry line is
     * written even when replication is off.
     */
    public void targetShifted(int old_index,
                                     int targets_index,
                                     Peer peer,
                                     StateContext context)
    {
        context.log("Entering method ReplicaSet.targetShifted( ).",
                     6);

        if (!ChordFlags.getFlags().isSet(0))
            return;

        if (targets_index < replicaIndex)
        {
            // A successor moved into the replica set from outside it, which pushed a new peer into
            // the last replica slot (replicaIndex - 1); that peer gets a copy.
            if (old_index >= replicaIndex)
            {
                // The last successor in the replica set has changed:
                SuccessorList successors = context.getChord().getFingerTable()
                    .getSuccessorList();
                Peer new_successor = successors
                    .getPeerAt(replicaIndex - 1);

                updateTargets(new_successor, replicaIndex - 1, context);
            }
        }
        else
        {
            // A successor left the replica set, so the peer that moved into its former position
            // gets a copy.
            if (old_index < replicaIndex)
            {
                // The target shifted out of the replica set, so replicate
                // to the successor now at old_index:
                SuccessorList successors = context.getChord().getFingerTable()
                    .getSuccessorList();
                Peer new_successor = successors.getPeerAt(old_index);

                updateTargets(new_successor, old_index, context);
            }
        }

        context.log("Exiting method ReplicaSet.targetShifted( ).",
                     6);
    }

    /** Send a ReplicateRequest to the successor that replaces the removed one. 
     */
    public void targetRemoved(int index, StateContext context)
    {
        if (!ChordFlags.getFlags().isSet(0))
            return;

        context.log("Entering method ReplicaSet.targetRemoved( ), index: "
                     + index
                     + ".",
                     6);

        if (index < replicaIndex)
        {
            context.log("ReplicaSet.targetRemoved( ): A successor was removed from the replica set.",
                         5);

            SuccessorList successors = context.getChord().getFingerTable()
                .getSuccessorList();
            // If the list has fewer than replicaIndex entries, position replicaIndex - 1 does not
            // exist and reading it would fail.
            if (successors.size() < replicaIndex)
            {
                // There is not yet any successor with this index, so
                // nothing will be done:

                context.log("ReplicaSet.targetRemoved( ): The successor list is too short (size: "
                             + successors.size()
                             + "), so not sending a Replicate request.",
                             5);

                return;
            }

            // Get the new successor:
            Peer new_successor = successors
                .getPeerAt(replicaIndex - 1);

            // Send a Replicate request to the new successor:
            updateTargets(new_successor, index, context);
        }

        context.log("Exiting method ReplicaSet.targetRemoved( ).",
                     6);
    }

    public int getReplicaIndex()
    {
        return replicaIndex;
    }

    /**
     * Sends the records between the current predecessor and the removed one
     * to the last successor of the replica set.
     */
    public void sourceRemoved(Peer peer, int index, StateContext context)
    {
        // Only the loss of the first predecessor (index 0) matters: its range now belongs to this
        // node and must be copied to the last replica successor.
        if (!ChordFlags.getFlags().isSet(0))
            return;

        context.log("Entering method ReplicaSet.sourceRemoved( ).",
                     6);

        if (index > 0)
        {
            context.log("ReplicaSet.sourceRemoved( ): Removed source is not the first predecessor, so nothing is done.",
                         5);

            return;
        }

        // Get the current predecessor:
        Peer predecessor = context.getChord().getFingerTable()
            .getPredecessor();

        if (predecessor == null)
        {
            // The predecessor is still unknown:
            context.log("ReplicaSet.sourceRemoved( ): The source node's predecessor is unknown, so nothing is done.",
                         5);

            return;
        }

        PeerID predecessor_pid = predecessor.getPeerID();
        // The records between the new predecessor and the removed one are the range this node has
        // just taken over.
        PeerID previous_predecessor_pid = peer.getPeerID();

        // Create the vector of resource records to send to the successor.
        Vector records_to_send = context.getChord()
            .getResourceRecordTable().getRecordsWithinRange(predecessor_pid, previous_predecessor_pid);

        SuccessorList successors = context.getChord().getFingerTable()
            .getSuccessorList();

        // Number of successors must be sufficient:
        int peer_index = replicaIndex - 1; //replica_index is the number of successors to replicate to. 

        // Check that sufficiently many successors exist:
        if (successors.size() <= peer_index)
        {
            context.log("ReplicaSet.sourceRemoved( ): The successor list does not have enough entries (size: "
                         + successors.size()
                         + "), so nothing is done.",
                         5);

            return;
        }
        else
        {
            Peer successor = successors.getPeerAt(peer_index);

            // Send a Replicate request to the replicaIndex'th successor
            context.log("ReplicaSet.sourceRemoved( ): Sending a Replicate request to the "
                         + (peer_index + 1)
                         + "th successor.",
                         5);
            sendReplicateRequest(successor, records_to_send, context);
        }

        context.log("Exiting method ReplicaSet.sourceRemoved( ).",
                     6);
    }
}
