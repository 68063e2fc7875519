package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import java.util.Vector;

/**
 * Successors in ring order starting from the first; size is bounded by capacity, and peer-IDs are
 * unique.
 */
public class SuccessorList
    extends NeighborList
{

    public SuccessorList(int capacity, ChordRoutingTable node)
    {
        super(capacity, node);
    }

    public SuccessorList(SuccessorList list)
    {
        super(list);
    }

    /**
     * Inserts the entry at the index, clamped to the end; returns false if the peer is already
     * present.
     */
    @Override
    public boolean processEntry(Peer entry, int index, ChordContext context)
    {

        // If the successor list was previously empty, log the time
        // it was empty and reset the state.
        if (this.isEmpty()) {

            long emptySince = node.getSuccessorEmptySince();
            // A negative emptySince means the list was not marked empty, so no time is recorded.
            if (emptySince >= 0L) {
                // The elapsed time is cast to int and is taken as milliseconds.
                int emptyTime = (int) (TimerFacade.currentTime() - emptySince);
                context.getStatistics().recordElapsed(emptyTime);
                node.resetSuccessorEmptySince();
                context.logMessage(
                        "SuccessorList.insertElementAt( ): The successor list "
                        + "was previously empty. It was empty for " + emptyTime +
                        "ms.", 5);
            }
        }

        // Do not insert the peer to the successor list if it is already present.
        int successorIndex = indexOf(entry.getPeerId());

        if (successorIndex >= 0) {
            context.logMessage("SuccessorList.insertElementAt(" + index +
                    "): The peer " +
                    "is already present in the successor list in position " +
                    successorIndex +
                    ".", 5);
            return false;
        }
        else {
            context.logMessage("SuccessorList.insertElementAt(" + index +
                    "): The " + "successor is NOT already present in the "
                    + "successor list", 5);
        }

        // If the list is already full, remove the last element.
        if (this.size() == capacity) {
            // Check first if this connection can be closed and close it, if
            // possible.
            removeConnection( (Peer) elementAt(capacity - 1), context);

            context.logMessage("SuccessorList.insertElementAt( ): The list is "
                    + "full, so" +
                    "the last element (" + (capacity - 1) + ") will be removed.",
                    5);
            removeAt(capacity - 1);
        }

        // An index past the end would throw, so it is moved to the end.
        if (index > size()) {
            index = size();
        }

        // Insert the given Peer entry to the Successor list to the given
        // position.
        elements.insertElementAt(entry, index);
        context.logMessage("SuccessorList.insertElementAt( ): The " +
                "successor was inserted to position " + index + ".", 5);

        // Notify the entry listener.
        context.getEntryListener().processEntry(entry, index, context);
        return true;
    }

    /**
     * Closes the connection to a successor only if the peer is neither a predecessor nor a finger,
     * since those use the same connection.
     */
    public void removeConnection(Peer succ, ChordContext context)
    {

        int index = node.getPredecessorList().indexOf(succ.getPeerId());

        // If the successor is also on the predecessor list, then the connection
        // should not be closed.
        if (index >= 0) {
            context.logMessage(
                "SuccessorList.removeConnection( ): The successor " +
                "is also one of this node's predecessors (" + index + "th)"
                + " so the connection won't be closed.", 5);
        } else {
            // Do not close the connection if it's on the finger list.
            if (node.isFinger(succ, context)) {
                context.logMessage("SuccessorList.removeConnection( ): The " +
                    "successor is also one of this node's fingers, so the " +
                    "connection won't be closed.", 5);
            } else {
                String socketAddr = succ.getUnhashedId();
                if (socketAddr != null) {
                    context.logMessage(
                        "SuccessorList.removeConnection( ): The connection to " +
                        "the old successor (" + socketAddr +
                        ") will be closed.",
                        5);
                }
                else {
                    context.logMessage(
                        "SuccessorList.removeConnection( ): The connection to " +
                        "the old successor (" + succ.getPeerId().toStringAt(2) +
                        ") will be closed.", 5);
                }
                context.getConnectionManager().closeConnection(succ.getPeerId());
            }
        }
    }

    /**
     * Scans from the farthest successor back and returns the first that lies within
     * (lowerBoundary, objectId) according to isWithinRange; returns null if none does.
     */
    public Peer findClosestPredecessor(PeerID lowerBoundary,
                                       PeerID objectId,
                                       ChordContext context)
    {

        context.logMessage("Entering method " +
                "SuccessorList.findClosestPredecessor( ): Size of successor " +
                "list: " + this.size() + ".", 5);

        for (int i = size() - 1; i >= 0; i--) {
            Peer successor = (Peer) this.elementAt(i);

            if (successor.getPeerId().isWithinRange(objectId, lowerBoundary)) {
                context.logMessage("Exiting method " +
                    "SuccessorList.findClosestPredecessor( ): Successor " +
                    (i + 1) + " is closest.", 5);
                return successor;
            }
        }

        context.logMessage("Exiting method " +
                "SuccessorList.findClosestPredecessor( ): Returning NULL.",
                5);
        return null;
    }

    /**
     * Returns the entry with the largest peer-ID, not the first successor; on ties the earliest
     * entry is kept.
     */
    public Peer getClosestSuccessor()
    {
        if (isEmpty()) {
            return null;
        }

        Peer closest = elementAt(0);

        // If the list has only one element, return it.
        if (size() == 1) {
            return closest;
        }

        // Pick the entry with the greatest peer-ID.
        for (int i = 1; i < elements.size(); ++i)
        {
            Peer entry = elementAt(i);
            int comparison = entry.getPeerId().compareTo(closest.getPeerId());
            if (comparison > 0)
            {
                closest = entry;
            }
        }

        return closest;
    }

    /**
     * Rebuilds the list as succ followed by the successor's own successors, stopping before this
     * node, up to capacity entries.
     */
    public void synchronize(Peer succ, Vector succlist, PeerID nodeId,
                            ChordContext context)
    {

        if (succlist == null)
        {
            return;
        }

        Log log = context.getLog();
        log.logMethodEntry("SuccessorList.synchronize( )");

        // Extract the list of Peer objects from the received Update(&Notify)
        // request message.
        Vector successors = ChordUtils.extractPeers(succlist);

        // Create a dummy successor list which starts with the true first
        // successor.
        Vector dummyList = new Vector();
        dummyList.addElement(succ);
        // Leaves one slot for succ, so the new list holds at most capacity entries.
        collectPeersInRange(successors, nodeId,
                            dummyList, capacity - 1);

        removeAndConnectSuccessors(dummyList, context);

        log.logMethodExit("SuccessorList.synchronize( )");
    }

    /**
     * Copies peers from the given successor list into the result vector,
     * stopping at this node's own ID or after maxSize entries.
     */
    private void collectPeersInRange(Vector successors, PeerID nodeId,
                                Vector dummy, int maxSize) {
      for (int i = 0; i < successors.size() && i < maxSize; ++i) {

        Peer successor = (Peer) successors.elementAt(i);
        // Reaching our own ID means the list has gone around the ring, so the rest would repeat.
        if (successor.getPeerId().compareTo(nodeId) == 0) {
          break;
        }
        dummy.addElement(successor);
      }
    }

    /**
     * Probes peers that are missing from the new list and connects to new peers; the list itself
     * is not changed here.
     */
    private void removeAndConnectSuccessors(
        Vector dummyList, ChordContext context) {

      Log log = context.getLog();

      // Remove those successor that are not on the dummy list.
      Vector removedSucc = withoutElements(dummyList);

      log.debug("SuccessorList.synchronize( ): Removing " +
                removedSucc.size() + " successors.");

      byte ssId = 0;

      for (int i = 0; i < removedSucc.size(); ++i) {
        // Get the next Successor from the list.
        Peer successor = (Peer) removedSucc.elementAt(i);

        // Handle the successor that is not on the dummy successor list.
        sendProbe(context, successor, ssId);
        // Each probe gets its own byte ID, counting up from 0.
        ++ssId;
      }

      Vector addedSucc = filterNew(dummyList);

      log.debug("SuccessorList.synchronize( ): Establishing connections " +
        "with " + addedSucc.size() + " successors.");

      // Duplicates are removed before connecting so that one peer is not connected to twice.
      removeDuplicates(addedSucc);

      for (int i = 0; i < addedSucc.size(); ++i) {
        // Get the next Successor from the list.
        Peer successor = (Peer) addedSucc.elementAt(i);

        // Establish a connection with the new successor.
        ChordUtils.connectToPeer(context, successor, "successor", 1);
      }
    }


    /**
     * Builds the new list from the successor's predecessors that lie between this node and the
     * successor, then the successor, then its successors.
     */
    public void synchronizeWithSuccessor(Vector predecessorListOfSuccessor, Peer successor,
                                         Vector successorListOfSuccessor, PeerID nodeId, ChordContext context) {
      Log log = context.getLog();
      log.logMethodEntry("SuccessorList.synchronize( )");

      Vector plos = ChordUtils.extractPeers(predecessorListOfSuccessor);
      Vector slos = ChordUtils.extractPeers(successorListOfSuccessor);

      Vector dummyList = new Vector();

      int plosMax = indexInVector(plos, nodeId);
      // If this node is not on the successor's predecessor list, that whole list is considered.
      if (plosMax < 0) plosMax = plos.size();

      int slosCount = 0;

      // First add the all those peers from the predecessor-list of this
      // node's successor that are in range (n, succ).
      for (int i = 0; i < plosMax; ++i) {
        Peer predecessorOfSuccessor = (Peer) plos.elementAt(i);

        if (!predecessorOfSuccessor.getPeerId().isWithinRange(
          nodeId, successor.getPeerId())) {
          log.warning("SuccessorList.synchronize( ): A peer on the " +
            "successor's predecessor list is not within the range (me, succ).");
        } else {
          dummyList.addElement(predecessorOfSuccessor);
          ++slosCount;
        }
      }

      // Add the immediate successor.
        dummyList.addElement(successor);
        ++slosCount;

      // Then copy all of the immediate successor's successor list.
      collectPeersInRange(slos, nodeId, dummyList, capacity - slosCount);

      removeAndConnectSuccessors(dummyList, context);

      log.logMethodExit("SuccessorList.synchronize( )");
    }

    @Override
    public boolean hasDuplicates() {

      for (int i = 0; i < (size() - 1); ++i) {
        Peer item = elementAt(i);
        for (int j = i + 1; j < size(); ++j) {
          if (item.compareTo(elementAt(j)) == 0) {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * Valid means no duplicates and IDs that go up with at most one wrap past zero, never
     * returning to or above the first entry.
     */
    public boolean isValid() {

      boolean originPassed = false;
      Log log = Log.create("SuccessorList");

      if (hasDuplicates())
      {
        String error = "SuccessorList.isValid( ): The list contains duplicates!";

        log.warning(error);
        log.log(error, 2);
        return false;
      }

      for (int i = 0; i < (size() - 1); ++i) {
        Peer successor = elementAt(i);
        Peer next = elementAt(i + 1);

        int comparison = successor.compareTo(next);

        // If two consecutive entries in the list are equal, the list is not
        // valid.
        if (comparison == 0) {
          String error = "SuccessorList.isValid( ): Two consecutive " +
              "entries in the successor list are equal!";

          log.warning(error);
          log.log(error, 2);
          return false;
        }

        // Check whether the order of peers is linear or if the origin (0) is
        // passed. The origin can be passed only once.
        else if (comparison >= 0) {
          if (originPassed) {
            String error = "SuccessorList.isValid( ): Origo has been " +
                "passed twice!";

            log.warning(error);
            log.log(error, 2);
            return false;
          }

          // A drop at i == 0 needs no check for later peers against the first peer.
          if (i > 0) {

            Peer firstPeer = elementAt(0);
            // After the origin, no later peer may be at or above the first
            // peer.
            for (int j = i + 1; j < size(); ++j) {
              if (elementAt(j).compareTo(firstPeer) >= 0) {
                String error = "SuccessorList.isValid( ): The order of peers " +
                    "seems to be wrong!";

                log.warning(error);
                log.log(error, 2);
                return false;
              }
            }
          }

          originPassed = true;
        }
      }

      return true;
    }
}
