package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * Ordered list of successors, with the nearest at position 0. Removing an entry also closes its
 * connection unless the peer is still a predecessor or a finger.
 */
public class SuccessorList extends NeighborList
{

    /** Create a new successor list of the given maximum size.
     */
    public SuccessorList(int max_conns, ChordRoutingTable table)
    {
        super(max_conns, table);
    }

    /** Create a copy of the given successor list.
     */
    public SuccessorList(SuccessorList other) 
    {
        super(other);
    }

    /** Adds the specified peer to the given position in this successor list
     * unless the peer is already there. If the list is full, its last element
     * is removed first.
     * The invoking method is responsible for validating that the peer is a successor.
     * The returned value shows whether the peer was added to this list.
     * Insert the peer at index (0 <= index <= size), move later elements backwards.
     */
    @Override
    public boolean processPeer(Peer peer, int pos, StateContext context)
    {
        // On the first insert into an empty list, the time it stayed empty (if one was recorded)
        // is reported and then reset.
        if (this.isEmpty())
        {
            long then = owner.getSuccessorEmptySince();
            if (then >= 0)
            {
                int time_elapsed = (int)(Clock.now() - then);
                context.getStateMachine().onSuccessorListRefilled(
                                                                   time_elapsed);
                owner.resetSuccessorEmptySince();
                context.log("SuccessorList.insertElementAt( ): The successor list was previously empty. It was empty for "
                                    + time_elapsed + "ms.",
                             5);
            }
        }

        // First, test whether the peer is already present in the list:
        int index = indexOfPeer(peer.getPeerID());
        // Duplicates are rejected before the full-list eviction, so a repeated peer never pushes
        // out the last entry.
        if (index >= 0)
        {
            context.log("SuccessorList.insertElementAt("
                            + pos + 
                            "): The peer "
                            + "is already present in the successor list in position "
                            + index + ".",
                    5);
            return false;
        }
        else
        {
            context.log("SuccessorList.insertElementAt(" + pos + "): The " +
                        "successor is NOT already present in the successor " +
                        "list", 5);
        }

        // Then, test if the list is already full:
        if (size() == maxSize)
        {
            // Remove the last element, but first close the connection:
            removeConnection(getPeerAt(maxSize - 1), context);
            context.log("SuccessorList.insertElementAt( ): The list is full, so"
                            + "the last element ("
                            + (maxSize - 1) + ") will be removed.",
                            5);
            removePeerAt(maxSize - 1);
        }

        // Positions past the end are clamped to an append, so for example pos 7 in a list of 3
        // inserts at index 3.
        if (pos > size())
            pos = size();
        peers.insertElementAt(peer, pos);
        context.log("SuccessorList.insertElementAt( ): The successor was inserted "
                + "to position "
                + pos + ".",
                5);

        context.getTimers().successorAdded(peer, pos, context);

        return true;
    }

    /**
     * The connection is kept open while the peer is still a predecessor or a finger; otherwise it
     * is closed through HIP support.
     */
    public void removeConnection(Peer old_peer, StateContext context)
    {
        // Check if the old successor is also working as a predecessor
        // (or a finger) to this node:

        int i = owner.getPredecessorList().indexOfPeer(
                                                   old_peer.getPeerID());
        if (i >= 0)
        {
            // We will maintain a connection to this peer because
            // it is in the predecessor list:
            context.log("SuccessorList.removeConnection( ): The successor is also"
                         + " one of this node's predecessors (" + i
                         + "th) "
                         + "so the connection won't be closed.",
                         5);
        }
        else {
            if (owner.isFinger(old_peer, context))
            {
                context.log("SuccessorList.removeConnection( ): The successor is also one of this node's fingers, so the connection won't be closed.",
                             5);
            }
            else
            {
                String name = old_peer.getUnhashedID();

                if (name != null)
                {
                    context.log("SuccessorList.removeConnection( ): The connection to the old successor ("
                                         + name
                                         + ") will be closed.",
                                 5);
                }
                else
                {
                    context.log("SuccessorList.removeConnection( ): The connection to the old successor ("
                                         + old_peer.getPeerID()
                                         .toString(
                                                   2)
                                         + ") will be closed.",
                                 5);
                }

                // Remove the connection:
                context.getHipSupport().closeConnection(
                                                         old_peer.getPeerID());

            }
        }
    }

    /** 
     * From the successor list, find the peer that is closest to <B>node_id</B>.
     * @param node_id A nodeID between local_node_id and origo
     * @param local_node_id Exclusive lower end of the range
     * @param context The state context used to write trace messages
     */
    public Peer findClosestPredecessor(PeerID node_id,
                                              PeerID local_node_id,
                                              StateContext context)
    {
        context.log("Entering method SuccessorList.findClosestPredecessor( ): Size"
                + " of successor list: "
                + this.size() + ".", 5);

        // iterate from last to first in the successor list, and
        // return the first successor that is between node_id and
        // local_node_id on the ring:

        for (int i = size() - 1; i >= 0; i--)
        {
            Peer peer = getPeerAt(i);
            // Scanning from the far end returns the farthest successor that lies between
            // local_node_id and node_id. It returns null if none does.
            if (peer.getPeerID().isWithinRange(local_node_id, node_id))
            {
                context.log("Exiting method SuccessorList.findClosestPredecessor( ): "
                                        + "Successor " + (i+1) + " is closest.", 5);
                return peer;
            }
        }

        context.log("Exiting method SuccessorList.findClosestPredecessor( ): "
                                + "Returning NULL.", 5);

        return null;
    }

    /** Return a reference to this node's largest successor.
     * This method always returns a reference to the vector entry within the object.
     */
    public Peer getLargestSuccessor()
    {
        if (isEmpty())
            return null;

        Peer largest = getPeerAt(0);

        if (size() == 1)
            return largest;

        // Uses plain ID order, not ring order, so after the list wraps past origo the largest
        // entry can sit before the wrap.
        for (int i = 1; i < peers.size(); i++)
        {
            Peer nth = getPeerAt(i);
            if (nth.getPeerID().compareTo(largest.getPeerID()) > 0)
            {
                //We have found a larger successor:
                largest = nth;
            }
        }

        return largest;
    }

    /**
     * Updates the connections of this successor list from the new successor
     * and the successor's predecessors.
     */
    public void synchronize(Peer s, // The new successor (first successor)
                                   Vector p,       // The predecessors to the successor
                                   PeerID localId, // This node's ID
                                   StateContext c)
    {
        // A null predecessor vector leaves the connections unchanged.
        if (p == null)
        {
            return;
        }

        Logger l = c.getLogger();
        l.enter("SuccessorList.synchronize( )");

        // Convert the p_list to peers:
        Vector p_list_as_peers = ChordUtils.toPeers(p);

        // Add the peers that must be contacted to the local link vector.
        Vector link_vector = new Vector();
        link_vector.addElement(s); // s is the new successor.
        // The new successor takes one slot, so at most maxSize - 1 of its predecessors are added,
        // and the scan stops at this node's own ID.
        collectPredecessors(p_list_as_peers, localId, link_vector, maxSize - 1);
        updateConnections(link_vector, c);
        l.exit("SuccessorList.synchronize( )");
    }

    private void collectPredecessors(Vector p_list, PeerID this_nodeID,
                                            Vector link_vector, int max_size)
    {
        // Fill up the successor list vector with peers taken from the incoming p_list,
        // stopping at the local node:
        for (int i = 0; (i < p_list.size()) && (i < max_size); i++)
        {
            Peer q = (Peer)p_list.elementAt(i);
            if (q.getPeerID().compareTo(this_nodeID) == 0)
                break;
            else
            {
                link_vector.addElement(q);
            }
        }
    }

    /** 
     * Closes the connections to the peers not present in link_vector and
     * establishes connections to the peers of link_vector that are missing.
     * @param link_vector Contains the peers that should be linked directly
     * from the local node.
     */
    private void updateConnections(Vector link_vector, StateContext context)
    {
        Logger l = context.getLogger();

        // Close the connections to the peers that are not present in the new successor vector:
        Vector to_remove = peersNotIn(link_vector);
        l.debug("SuccessorList.synchronize( ): Removing " + to_remove.size()
                    + " successors.");

        // count is a byte, so with more than 127 removals it wraps to negative values.
        byte count = 0;
        for (int i = 0; i < to_remove.size(); i++)
        {
            // Peers that fall out of the list are probed rather than disconnected directly here.
            sendProbe(context, (Peer)to_remove.elementAt(i), count);
            count++;
        }

        // Establish the connections:
        Vector to_add = peersMissingFrom(link_vector);
        l.debug("SuccessorList.synchronize( ): Establishing connections with "
                    + to_add.size() + " successors.");

        removeDuplicates(to_add);
        for (int i = 0; i < to_add.size(); i++)
        {
            ChordUtils.sendConnect(context, (Peer)to_add
                    .elementAt(i),
                    "successor",
                    1);
        }
    }

    /** 
     * Builds a link vector from the peers of pred_list that lie between the
     * local node and the new successor, the new successor itself and the
     * successor's predecessors, and updates the connections accordingly.
     */
    public void synchronizeWithPredecessors(Vector pred_list,
                                            Peer s, // The new successor
                                            Vector ps, // The predecessors to the successor
                                            PeerID localId,
                                            StateContext c)
    {
        Logger l = c.getLogger();
        l.enter("SuccessorList.synchronize( )");

        // Convert the pred_list and ps_list to peers:
        Vector pred_list_as_peers = ChordUtils.toPeers(pred_list);
        Vector ps_list_as_peers = ChordUtils.toPeers(ps);

        // Only the entries of pred_list before the local node are used:
        int s_index = indexOfIn(pred_list_as_peers, localId);
        int pred_list_size;
        if (s_index < 0)
            pred_list_size = pred_list_as_peers.size();
        else
            pred_list_size = s_index;

        Vector link_vector = new Vector();
        int number_of_peers = 0;
        for (int i = 0; i < pred_list_size; i++)
        {
            Peer q = (Peer)pred_list_as_peers.elementAt(i);
            // Check that this is a valid successor:
            if (!q.getPeerID().isWithinRange(localId,
                    s.getPeerID()))
            {
                l.error("SuccessorList.synchronize( ): A peer on the successor's"
                                + " predecessor list is not within the range (me, succ).");

                continue; // The other peers may still be OK ...
            }
            else
            {
                link_vector.addElement(q);
                number_of_peers++;
            }
        }
        link_vector.addElement(s);
        number_of_peers++;

        // Fill up the successor list vector with peers taken from the incoming ps_list:
        collectPredecessors(ps_list_as_peers, localId, link_vector,
                maxSize - number_of_peers);

        updateConnections(link_vector, c);

        l.exit("SuccessorList.synchronize( )");
    }

    @Override
    public boolean hasDuplicates()
    {
        for (int i = 0; i < size() - 1; i++)
        {
            Peer outer_peer = getPeerAt(i);
            for (int j = i + 1; j < size(); j++)
                if (outer_peer.compareTo(getPeerAt(j)) == 0)
                    return true;
        }
        return false;
    }

    /** 
     * Test if this is a valid successor list.
     */
    public boolean isValid()
    {
        boolean origo_passed = false;
        Logger log = Logger.getLogger("SuccessorList");

        // Check if there are any duplicate successors:
        if (hasDuplicates())
        {
            String n = "SuccessorList.isValid( ): The list contains duplicates!";
            log.error(n);
            log.log(n, 2);

            return false;
        }

        // Check that no two successors are equal and that origo is passed only once:
        for (int i = 0; i < size() - 1; i++)
        {
            int comp = getPeerAt(i).compareTo(getPeerAt(
                    i + 1));
            // Check if two consecutive entries in the list are equal:
            if (comp == 0)
            {
                String n = "SuccessorList.isValid( ): Two consecutive entries in " +
                        "the successor list are equal!";
                log.error(n);
                log.log(n, 2);
                return false;
            }
            else if (comp >= 0)
            {
                if (origo_passed)
                {
                    String n = "SuccessorList.isValid( ): Origo has been passed twice!";
                    log.error(n);
                    log.log(n, 2);
                    return false;
                }

                // Origo has been passed once. Check that the remaining entries
                // are smaller than the first one:
                if (i > 0)
                {
                    Peer first = getPeerAt(0);
                    for (int j = i + 1; j < size(); j++)
                    {
                        int comp2 = getPeerAt(j).compareTo(first);
                        if (comp2 >= 0)
                        {
                            String n = "SuccessorList.isValid( ): The order of " +
                                    "peers seems to be wrong!";
                            log.error(n);
                            log.log(n, 2);
                            return false;
                        }
                    }
                }
                origo_passed = true;
            }
        }

        return true;
    }
}
