package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * <P>This class comprises the predecessor list of the local peer. The
 * predecessor list is a list of one or several predecessor peers.
 * 
 */

public class PredecessorList extends NeighborList
{

    /**
     * Constructs a list for storing known predecessor peers.
     * 
     * @param maxSize   the maximum number of predecessors to store
     * @param owner the chord routing table this list is part of
     */
    public PredecessorList(int maxSize, ChordRoutingTable owner)
    {
        // Call constructor of super class
        super(maxSize, owner);
    }


    /**
     * Copy-constructs a predecessor list.
     */
    public PredecessorList(PredecessorList toCopy)
    {
        // Call copy-constructor of super class
        super(toCopy);
    }


    /**
     * Inserts a new predecessor to the list at the position specified by index.
     * 
     * @param peer the new predecessor
     * @param index the position where the new predecessor will be added
     * @param context the state context of the calling P2PP process
     * @return true, if the peer was inserted; false if it was already
     *         present in the list
     */
    @Override
    public boolean processPeer(Peer peer, int index, StateContext context)
    {
        context.log("Entering method PredecessorList.insertElementAt( ).", 5);

        // Report how long the predecessor list stayed empty
        if (isEmpty()
                && owner.getPredecessorEmptySince() >= 0)
        {
            int emptyPeriod = (int) (Clock.now() - owner
                    .getPredecessorEmptySince());
            context.getStateMachine().reportPredecessorEmptyTime(emptyPeriod);
            owner.resetPredecessorEmptySince();
            
            context
                    .log(
                            "PredecessorList.insertElementAt( ): The predecessor list was previously empty. It was empty for "
                                    + emptyPeriod + "ms.", 5);
            
        }
        
        // Duplicates are rejected by peer ID, before any eviction, so inserting a known peer never
        // drops another peer.
        int temp = indexOfPeer(peer.getPeerID());
        if (temp >= 0)
        { // The peer is already present in the predecessor list
            context.log("PredecessorList.insertElementAt(" + index
                    + "): The peer is already present in the predecessor list "
                    + "in position " + temp + ".", 5);
            return false;
        }
        else
        { // The peer is not yet present in the predecessor list
            context.log("PredecessorList.insertElementAt(" + index
                    + "): The predecessor was NOT present in the predecessor "
                    + "list", 5);
        }
        Peer deletedPredecessor = null;
        // When the list is full, the last entry is remembered so the timers can be told which
        // predecessor was pushed out.
        if(size() > (maxSize - 1))
        {
            // The last current predecessor will be deleted
            deletedPredecessor = (Peer)peers.elementAt(maxSize - 1);
        }
        if(size() == maxSize)
        {
            // The last one has to be deleted due to lack of space
            peers.removeElementAt(maxSize - 1);
        }
        
        // An index past the end is clamped to append, so Vector.insertElementAt does not throw.
        if (index > size())
        {
            index = size();
        }
        peers.insertElementAt(peer, index);
        // A new predecessor has been inserted in the list at the specified position
        context.getTimers().predecessorInserted(peer, index, context,
                deletedPredecessor);
        
        context.log("Exiting method PredecessorList.insertElementAt( ).", 5);
        return true;
    } // END processPeer( )


    /**
     * Copies the entries from the start of a list until the peer with the
     * given P2PP-ID is found, copying at most the given number of entries.
     * 
     * @param from   the list to copy from
     * @param senderId  the P2PP-ID at which copying stops
     * @param to   the table where adds the entries
     * @param numToCopy the maximum number of entries to copy
     */
    private void copyPeersBefore(Vector from, PeerID senderId, Vector to, 
                              int numToCopy)
    {
        int count = 0;
        // Copying stops at numToCopy, at the end of the list, or just before senderId; senderId
        // itself is never copied. If numToCopy is 0 or less, nothing is copied.
        while(count < numToCopy && count < from.size())
        {
            Peer peer = (Peer)from.elementAt(count);
            if(peer.getPeerID().compareTo(senderId) == 0)
            {
                break;
            }
            to.addElement(peer);
            count++;
        }
    }


    /**
     * Sends the probes to the predecessors of the local peer.
     * 
     * @param context the state context
     * @param peers   the peers to be probed
     */
    private void probePredecessors(StateContext context, Vector peers)
    {
        byte transactionID = 0;
        for (int i = 0; i < peers.size(); i++)
        {
            Peer peer = (Peer) peers
                    .elementAt(i);
            // The result of this lookup is discarded.
            indexOfPeer(peer.getPeerID());
            // The byte ID goes 0, 1, 2 and so on for each peer in order.
            sendProbe(context, peer, transactionID);
            transactionID++;
        }
    } // END probePredecessors( )

    
    /**
     * A utility method for the predecessor list synch procedure. Adds the
     * peers from the predecessor's successor list that are between the
     * predecessor (not included) and the given peer.
     * 
     *  @param from   the list to copy from
     *  @param startPeerID  the peer up to which the list
     *         entries are copied. If it is not found in the list,
     *         all entries are examined.
     *  @param to   the destination list of the entries
     *  @param context the state context
     *  @param ps the predecessor peer
     *  @return the number of copied peers
     */
    private int addPeersFromPSList(Vector from, PeerID startPeerID, 
                                   Vector to, StateContext context, Peer ps)
    {
        Logger log = context.getLogger();
        int numCopied = 0;
        // Entries at and after startPeerID are excluded. If it is missing, the whole list is
        // scanned.
        int endPosition = indexOfPeerIn(from, startPeerID);
        if (endPosition < 0)
        { // One must copy the whole list, as the start-peer
            // was not found.
            endPosition = from.size();
        }
        
        // One must copy the whole list, or until the specified 
        // peer was found (endPosition was set to the corresponding index).
        for (int i = 0; i < endPosition; i++)
        {
            Peer copied = (Peer) from.elementAt(i);
            if (copied == null)
            {
                // A null entry or null ID aborts the whole synchronization with an exception
                // instead of being skipped.
                throw new NullPointerException(
                        "PredecessorList.addPeersFromPSList( ): A NULL peer in PS table!");
            }
            if (copied.getPeerID() == null)
            {
                throw new NullPointerException(
                        "PredecessorList.addPeersFromPSList( ): A peer with NULL peer-ID in PS table!");

            }
            // Only peers in the range (pred, startPeerID) are kept; anything else is logged and
            // dropped.
            if(copied.getPeerID().isWithinRange(
                    ps.getPeerID(), startPeerID))
            { 
                // In other words, the peer is between the predecessor (non included)
                // and our peer.
                to.addElement(copied);
                numCopied++;
            }
            else
            {
                log.warning("PredecessorList.synchronize( ): A peer on the predecessor's successor list is not within the range (pred, me).");
            }
        }
        return numCopied;
    } // END addPeersFromPSList( )


    /**
     * Synchronizes the predecessor list with that of the predecessor peer.
     * 
     * @param predsucc   the list of successors of the predecessor peer, may be <CODE>null</CODE>
     * @param ps       the predecessor peer
     * @param preds the list of predecessors found from the respective successor list
     * @param senderID the P2PP-ID that initiated the synch request with CONNECT.
     * @param context the state context
     */
    public void synchronize(Vector predsucc, Peer ps, Vector preds,
            PeerID senderID, StateContext context)
    {
        context.getLogger().entering("PredecessorList.synchronize( )");
        Vector temp = ChordUtils.toPeers(preds);
        Vector preds2 = new Vector();
        int numCopied = 0;
        if(predsucc != null)
        {
            Vector psSucc = ChordUtils.toPeers(predsucc);
            numCopied = addPeersFromPSList(psSucc, senderID, 
                                            preds2, context, ps);
        }
        // Copy the predecessor to our list!
        preds2.addElement(ps);
        numCopied++;
        // The remaining room is maxSize minus the entries already copied. For example, with
        // maxSize 5 and 2 copied plus the predecessor, at most 2 more are taken from preds.
        copyPeersBefore(temp, senderID, preds2, maxSize - numCopied);
        probeAndConnectPredecessors(preds2, context);
    }


    /**
     * Probes, or connects to the new predecessor peers.
     *
     * @param preds2 at this point, the list that shall replace all and any
     *                 existing predecessors.
     * @param context the state context
     */
    private void probeAndConnectPredecessors(Vector preds2, StateContext context)
    {
        Logger log = context.getLogger();
        
        // Peers already in the list but absent from preds2 are probed, not dropped directly.
        Vector peersToProbe = peersNotIn(preds2);
        log.info("PredecessorList.synchronize( )" + ": Probing "
                + peersToProbe.size() + " predecessors.");
        probePredecessors(context, peersToProbe);
        
        // Connect to the new predecessor peers
        Vector peersToConnect = peersMissingFrom(preds2);
        log.info("PredecessorList.synchronize( )" + ": Initiating connection "
                + "establishment with " + peersToConnect.size() + " new "
                + "predecessors.");
        // Duplicates are removed so each new predecessor gets only one CONNECT.
        removeDuplicates(peersToConnect);
        
        for(int i = 0; i < peersToConnect.size(); i++)
        {
            Peer pred = (Peer) peersToConnect.elementAt(i);
            ChordUtils.sendConnect(context, pred, "predecessor", 0);
        }
    } // END probeAndConnectPredecessors( )

} // END class PredecessorList
