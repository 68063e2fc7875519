package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.ice.IceUtils;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.PeerInfo;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.tuning.SelfTuner;
import com.ericsson.p2psip.tuning.SizeEstimate;
import com.ericsson.p2psip.util.NodeEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import java.util.Random;
import java.util.Vector;

/**
 * This class provides methods for maintaining the routing table of the local
 * peer. The routing table consists of three parts:
 * <ul>
 * <li>Successor table
 * <li>Predecessor table
 * <li>Finger table
 * </ul>
 */

public class ChordRoutingTable {

  /**
   * The predecessor list of the local peer.
   */
  private PredecessorList predecessorList;

  /**
   * The finger table of the local peer.
   */
  private FingerTable fingerTable;

  /**
   * The successor list of the local peer.
   */
  private SuccessorList successorList;

  /**
   * The last peer set with setLastPeer( ).
   */
  private Peer lastPeer;

  /**
   * The time when the predecessor list became empty. The field should be set
   * to -1 if the list is not empty.
   */
  private long predecessorEmptySince;

  /**
   * The time when the successor list became empty. The field should be set to
   * -1 if the list is not empty.
   */
  private long successorEmptySince;

  /**
   * The enabled flag of the routing table.
   */
  private boolean enabled;

  /**
   * The lower bound of the peer IDs residing at this peer.
   */
  public static PeerID lowerIdBound;

  /**
   * The upper bound of the peer IDs residing at this peer.
   */
  public static PeerID upperIdBound;

  /**
   * Creates an instance of ChordRoutingTable.
   * 
   * @param fingerTableSize
   *          the size of the finger table.
   * @param successorListSize
   *          the capacity of the successor list.
   * @param predecessorListSize
   *          the capacity of the predecessor list.
   * @param myId
   *          the ID of the local peer.
   */
  public ChordRoutingTable(int fingerTableSize, int successorListSize,
      int predecessorListSize, PeerID myId) {
    fingerTable = new FingerTable(fingerTableSize, myId, this);
    predecessorList = new PredecessorList(predecessorListSize, this);
    successorList = new SuccessorList(successorListSize, this);
    enabled = true;
    lastPeer = null;
    predecessorEmptySince = -1;
    successorEmptySince = -1;
  }

  /**
   * Returns the predecessor of the local peer.
   * 
   * @return the predecessor of the local peer, or <b>null</b> if the
   *         predecessor list is empty.
   */
  public Peer getPredecessor() {
    if (predecessorList.isEmpty()) {
      // Not an error: callers check the existence of the predecessor.
      return null;
    } else {
      return (predecessorList.first());
    }
  }

  /**
   * Returns the first successor of the local peer.
   * 
   * @return the successor, or <b>null</b> if the successor list is empty.
   */
  public Peer getSuccessor() {
    if (successorList.isEmpty()) {
      return null;
    } else {
      return (successorList.first());
    }
  }

  /**
   * Returns the last peer.
   * 
   * @return the peer.
   */
  public Peer getLastPeer() {
    return lastPeer;
  }

  /**
   * Sets the last peer.
   * 
   * @param peer
   *          the peer.
   */
  public void setLastPeer(Peer peer) {
    lastPeer = peer;
  }

  /**
   * Returns a reference to the successor list.
   * 
   * @return successor list.
   */
  public SuccessorList getSuccessorList() {
    return successorList;
  }

  /**
   * Returns a reference to the predecessor list.
   * 
   * @return predecessor list.
   */
  public PredecessorList getPredecessorList() {
    return predecessorList;
  }

  /**
   * Checks if the local node is responsible for a given key.
   * 
   * @param key
   *          the identifier of the key.
   * @param myId
   *          the ID of the local node.
   * @param predecessorId
   *          the predecessor node's ID.
   * 
   */
  public static boolean isResponsibleForKey(PeerID key, PeerID myId,
      PeerID predecessorId, ChordContext context) {
    int ready = 0;

    // The three comparisons below encode ring membership of key in (pred, me] without modular
    // arithmetic; each case is one way the interval can lie relative to the wrap point of the ID
    // space.
    int mkey = myId.compareTo(key);
    int mpred = myId.compareTo(predecessorId);
    int predkey = predecessorId.compareTo(key);

    // Case 1 is the plain interval with no wrap: pred < key <= me. Example with IDs 10 (pred), 15
    // (key), 20 (me): mkey > 0, mpred > 0, predkey < 0.
    if ((mkey >= 0) && (mpred > 0) && (predkey < 0)) {
      // Case 1: local id >= key, local id > pred id, and pred id < key.
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.amIResponsibleForKey( ): case 1: "+
               "me => key, me > pred "+
               "and pred < key.",
              6);
      ready = 1;
    } else if ((mkey >= 0) && (mpred < 0) && (predkey > 0)) {
      // Case 2: local id >= key, local id < pred id, and pred id > key.
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.amIResponsibleForKey( ): case 2: "+
               "me => key, me < pred "+
               "and pred > key.",
              6);
      ready = 1;
    } else if ((mkey <= 0) && (mpred < 0) && (predkey < 0)) {
      // Case 3: local id <= key, local id < pred id, and pred id < key.
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.amIResponsibleForKey( ): case 3: "+
              "me < key, me < pred "+
              "and pred < key.",
              6);
      ready = 1;

    }

    if (ready == 1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks if the local node is responsible for a given key.
   * 
   * @param key
   *          the identifier of the key.
   */
  public boolean isLocalNodeResponsibleFor(PeerID key, ChordContext context) {
    Log log = context.getLog();
    log.logMessage(
        "Entering method ChordRoutingTable.isLocalNodeResponsibleFor( ).",
        6);

    // Special case: the given key is equal to my ID.
    if (key.compareTo(fingerTable.getLocalId()) == 0) {
      log
          .debug(
              "ChordRoutingTable.isLocalNodeResponsibleFor( ): The ID equals to my ID.");
      return true;
    }

    // Without a predecessor the interval (pred, me] cannot be formed, so responsibility is only
    // assumed when the peer is the bootstrap peer and has no successor either, that is, it is
    // alone.
    if (getPredecessor() == null) {
      boolean bootstrapMode = context.getConfig().getBoolean("bootstrapMode");
      if (bootstrapMode && getSuccessor() == null) {
        // Since the only peer in the network is the local peer, it must be
        // responsible for all keys.
        log
            .debug(
                "ChordRoutingTable.isLocalNodeResponsibleFor(): "+
                "The predecessor pointer is NULL, so it is assumed "+
                "that the local peer is responsible for the given Peer-ID.");
        return true;
      }
      context.getLog().logMessage("ChordRoutingTable.isLocalNodeResponsibleFor(): "+
              "The predecessor pointer is NULL. Is BP: "+bootstrapMode+
              ", time when pred list became "+
          "empty: "+predecessorEmptySince, 5);
      // A non-bootstrap peer with no predecessor answers false for every key other than its own
      // ID, so the caller routes elsewhere.
      return false;
    }

    // The level check avoids building the large string when dev logging is off.
    if (log.getLevel() >= 6) {
      log.dev("ChordRoutingTable.isLocalNodeResponsibleFor( ): key:\n"+
          key.toString()+"\n"+"predecessor's ID:\n"+
          getPredecessor().getPeerId().toString()+"\n"+"my ID:\n"+
          fingerTable.getLocalId().toString());
    }
    // Check whether the key lies between the predecessor and the local node
    // on the ID-ring.
    if (isResponsibleForKey(key, fingerTable.getLocalId(), getPredecessor()
        .getPeerId(), context)) {
      log
          .debug(
              "ChordRoutingTable.isLocalNodeResponsibleFor(): "+
               "This peer is responsible for the given peer ID.");
      return true;
    }

    log
        .debug(
            "ChordRoutingTable.isLocalNodeResponsibleFor(): "+
             "This peer is NOT responsible for the given peer ID.");
    return false;
  }

  /**
   * Checks if the given ID lies between the local node and its first
   * successor.
   * 
   * @param id
   *          the identifier of the data.
   */
  public boolean isResponsibleForIdWithSuccessor(PeerID id,
      ChordContext context) {
    // successorList.first() may be null; isIdBetweenMeAndSuccessor returns true for a null
    // successor unless the ID equals the local ID.
    return (isIdBetweenMeAndSuccessor(id, successorList.first(), context));
  }

  /**
   * Determines a remote peer which is responsible for a given ID.
   * 
   * @param targetId
   *          the ID of the peer we want to reach.
   * @param messageType
   *          the type of message. Used for measuring statistics.
   * @return the peer.
   */
  public Peer findRemotePeerResponsibleFor(PeerID targetId,
      ChordContext context, int messageType) {
    Peer next;
    Log log = context.getLog();
    // Message type 26 bypasses ID-based routing entirely and takes a random peer that is not the
    // target.
    if (messageType == 26) {
      context.getLog().debug(
          "ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
           "A BubbleStorm request, "+
          "so returning a random peer.");
      return getRandomPeerOtherThan(targetId, context);
    }
    if (log.getLevel() >= 6) {
      log.dev("Entering method ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
          "Contents of the routing table:\n"+toString());
      log.dev("ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
          "Key:\n"+targetId.toString()+"\n"+"My ID:\n"+
          fingerTable.getLocalId().toString());
    }

    next = successorList.first();
    Peer closest = null;
    // findRemotePeerResponsibleFor returns null when there is no successor; counters 0 and, for
    // message type 21, 3 record that case.
    if (next == null) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
               "WARNING: Successor is null, so returning null.",
              2);
    } else if (isResponsibleForIdWithSuccessor(targetId, context)) {
      // If the ID lies between the local node and the successor then return
      // successor.
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
               "Returning the successor; "+
              "the ID lies between the local peer's ID and the successor's"+
              "ID.",
              5);
      closest = next;

    } else {
      log.debug("ChordRoutingTable.findRemotePeerResponsibleFor( ): "+
          "The ID is not within the range between the local peer's ID and the "+
          "successor's ID.");
      // Find the node whose ID is closest to the ID of the destination node.
      closest = findClosestPrecedingNode(targetId, context);
    }

    if (closest == null) {
      context.getCounters().recordEvent(0);
      if (messageType == 21) {
        context.getCounters().recordEvent(3);
      }
    }

    log.dev("Exiting method ChordRoutingTable.findRemotePeerResponsibleFor( ).");
    return closest;
  }

  /**
   * Returns the peer from the successor list or the finger table that most
   * closely precedes the given identifier. This method does not change the
   * routing table.
   * 
   * @param targetId
   *          the ID of the peer we want to reach.
   * 
   * @return the closest preceding peer.
   * 
   */
  public Peer findClosestPrecedingNode(PeerID targetId, ChordContext context) {
    context.getLog().logMessage(
        "Entering method ChordRoutingTable.findClosestPrecedingNode( ).",
        6);

    // Indicates the node in the routing table which is closest to the given
    // target ID.
    Peer closest = null;

    PeerID myId = fingerTable.getLocalId();

    // Both tables are searched without modifying them; either may yield null.
    Peer succeedingClosest = successorList
        .findClosestPredecessor(targetId, myId, context);
    Peer fingerClosest = fingerTable.findClosestPredecessor(targetId, context);

    if (succeedingClosest == null) {
      return fingerClosest;
    }

    if (fingerClosest == null) {
      return succeedingClosest;
    }

    // The finger wins only when its ID lies in the range from the successor candidate to the
    // target, meaning it is nearer the target; otherwise, including ties decided by isWithinRange,
    // the successor is kept.
    if (fingerClosest.getPeerId().isWithinRange(succeedingClosest.getPeerId(),
        targetId)) {
      closest = fingerClosest;
      context.getLog().logMessage(
          "ChordRoutingTable.findClosestPrecedingNode( ): "+
               "The closest preceding node is a finger.",
          5);
    } else {
      closest = succeedingClosest;
      context.getLog().logMessage(
          "ChordRoutingTable.findClosestPrecedingNode( ): "+
               "The closest preceding node is a successor.",
          5);
    }

    context.getLog().logMessage(
        "Exiting method ChordRoutingTable.findClosestPrecedingNode( ).",
        6);

    return closest;
  }

  /**
   * Updates the predecessor of the local node.
   * 
   * @param peer
   *          the new predecessor of the local node.
   * 
   * @param context
   *          the context.
   */
  public void setPredecessor(Peer peer, ChordContext context) {
    if (peer != null) {
      String uid = peer.getUnhashedId();
      if (uid != null && context.getLog().getLevel() >= 6) {
        context.getLog().logMessage("ChordRoutingTable.setPredecessor( ): "+
            "predecessor will be set to ("+uid+"):\n"+peer.toString(),
            6);
      }
    } else {
      context.getLog().logMessage(
          "ChordRoutingTable.setPredecessor( ): "+
               "Predecessor will be set to NULL.",
          6);
    }
    // Slot 0 of the predecessor list receives the peer; a null peer is passed on as well, so
    // processEntry decides what null means there.
    predecessorList.processEntry(peer, 0, context);
  }

  /**
   * Removes the first predecessor from the predecessor list and clears the
   * fingers pointing to it.
   * 
   * @param context
   *          the context.
   */
  public void removePredecessor(ChordContext context) {
    // Fingers pointing at the predecessor are cleared before it is removed so no finger keeps a
    // reference to it.
    Peer oldPred = getPredecessor();

    // Clear all the finger table entries where this peer was in use.
    if (oldPred != null) {
      fingerTable.clearFingersWithId(oldPred.getPeerId(), context);
    }

    // Get the first predecessor.
    oldPred = predecessorList.elementAt(0);

    // Remove first predecessor.
    predecessorList.removeAt(0);

    // Notifies that the peer was removed.
    context.getNeighborListener().notifyPeerRemoved(oldPred,
        0, context);

    // Update dead peer list of self-tuner
    SelfTuner tuner = context.getChord().getRoutingCapacity();
    tuner.getHistory().addPeer(oldPred.getPeerId(), tuner.getNsEstimate());
  }

  /**
   * Checks if the peer passed as an argument should be added to the
   * predecessors list. If this is the case, the peer is either sent a Connect
   * request or inserted directly.
   * 
   * @param otherPeer
   *          the peer to be checked.
   * 
   * @param context
   *          the context.
   * @param needsConnect
   *          indicates whether a Connect request should be sent to the peer
   * 
   * @return the number of new entries in the predecessor list.
   * 
   */
  public int updatePredecessorsIfAppropriate(Peer otherPeer,
      ChordContext context, boolean needsConnect) {
    int c;
    Peer peer;
    int justAdded = 0;
    int maxLength = predecessorList.getCapacity();

    // The scan stops at the first slot the peer is closer than, so insertion index c keeps the
    // list ordered from nearest predecessor outward. Once c passes size(), peer stays null and the
    // peer is accepted at that free slot.
    for (c = 0; c < maxLength; c++) {
      peer = null;
      if (c < predecessorList.size()) {
        peer = predecessorList.elementAt(c);
        // Do not add the same peer to the list twice.
        if (peer.compareTo(otherPeer) == 0) {
          break;
        }
      }

      // Example: with capacity 3 and two predecessors both closer than the new peer, c reaches 2
      // with peer null and the new peer is appended at index 2.
      if (isPeerBetweenMeAndPredecessor(otherPeer, peer, context)) {
        if (needsConnect) {
          sendConnectAndInsert(otherPeer, c, context, predecessorList,
              "predecessor", 0);
        } else {
          insertNeighbor(otherPeer, c, context, predecessorList);
        }
        context.getLog().logMessage(
                "ChordRoutingTable.updatePredecessorsIfAppropriate( ): "+
            "The peer is closer than the "+(c+1)+"th predecessor.",
            6);
        // At most one insertion per call, so the return value is 0 or 1.
        justAdded++;
        break;
      }
    }
    return justAdded;
  }

  /**
   * Adds a newly-received peer to the successors list.
   * 
   * @param c
   *          the peer to be added.
   * 
   * @param context
   *          the context.
   * @param needsConnect
   *          indicates whether a Connect/Attach request should be sent to the
   *          new peer.
   * 
   * @return number of new entries.
   * 
   */
  public int updateSuccessorsIfAppropriate(Peer c, ChordContext context,
      boolean needsConnect) {
    int i;
    Peer peer;
    // Number of new entries in the successors list.
    int justAdded = 0;
    int maxLength = successorList.getCapacity();

    // Mirrors the predecessor scan: the first slot the ID falls in front of is the insertion
    // index, and slots beyond size() compare against a null successor, which always accepts.
    for (i = 0; i < maxLength; i++) {
      peer = null;
      if (i < successorList.size()) {
        peer = successorList.elementAt(i);
        // Do not add the same peer to the list twice.
        if (peer.compareTo(c) == 0) {
          break;
        }
      }

      // IDs equal to the local ID are rejected inside isIdBetweenMeAndSuccessor.
      if (isIdBetweenMeAndSuccessor(c.getPeerId(), peer, context)) {
        if (needsConnect) {
          sendConnectAndInsert(c, i, context, successorList, "successor",
              1);
        } else {
          insertNeighbor(c, i, context, successorList);
        }
        justAdded++;
        break;
      }

    }

    return justAdded;
  }

  /**
   * Checks if the peer passed as an argument should be added to the successors
   * or predecessors list and updates the list if this is the case.
   * 
   * @param otherPeer
   *          the peer to be checked.
   * 
   * @param context
   *          the context.
   * @param needsConnect
   *          indicates whether a Connect/Attach request should be sent to the
   *          new peer.
   * @param peerRole
   *          indicates whether the new neighbor is a successor or predecessor.
   * 
   */
  public void updateNeighborsIfAppropriate(Peer otherPeer,
      ChordContext context, boolean needsConnect, int peerRole) {
    context.getLog().logMessage(
        "Entering method ChordRoutingTable.updateNeighborsIfAppropriate( ).",
        6);

    // The local peer is never added as its own neighbor.
    if (otherPeer.getPeerId().compareTo(fingerTable.getLocalId()) == 0) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.updateNeighborsIfAppropriate( ): The peer passed as an argument is the local peer.",
              5);
      return;
    }

    int justAdded = 0;

    // peerRole 0 selects the predecessor list and 1 the successor list; any other value throws.
    if (peerRole == 0) {
      justAdded += updatePredecessorsIfAppropriate(otherPeer, context,
          needsConnect);
    } else if (peerRole == 1) {
      justAdded += updateSuccessorsIfAppropriate(otherPeer, context,
          needsConnect);
    } else {
      throw new IllegalArgumentException("ChordRoutingTable."+
          "updateNeighborsIfAppropriate( ): "+
          "Invalid neighbor type: "+IceUtils.peerRoleToStr(peerRole));
    }

    if (justAdded == 0) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.updateNeighborsIfAppropriate( ): "+
               "The peer was not closer than the existing neighbors.",
              6);
    } else {
      context.getLog().logMessage(
          "ChordRoutingTable.updateNeighborsIfAppropriate( ): "+
           "Number of neighbor pointers updated: "+justAdded+".",
          5);
    }
  }

  /**
   * Updates the finger table entry that matched the given peer, as a result of
   * receiving a connection establishment response from the peer.
   * 
   * @param peer
   *          the new peer.
   * @param context
   *          the context.
   * 
   * @return <b>true</b> if the peer had a valid entry in the finger table.
   */
  public boolean updateFingerOnConnectResponse(Peer peer, ChordContext context) {
    // A negative index means the peer is not a finger, and false tells the caller that nothing was
    // updated.
    int index = fingerTable.indexOfId(peer.getPeerId());
    if (index < 0) {
      // The peer ID was not found in the finger table.
      return false;
    }
    // The peer ID was found in the finger table.
    Finger finger = fingerTable.getFinger(index);
    // The pending flag is set only once, so a repeated response does not overwrite the endpoint or
    // status again.
    if(!finger.isPending()) {
      finger.setPending(true, context);
      context.getLog().logMessage(
          "ChordRoutingTable.updateFingerOnConnectResponse( ): "+
           "The 'connectionEstablished' flag of finger "+index+" was set.",
          6);

      // With proximity neighbor selection enabled, a finger known only by ID takes the endpoint
      // and status of the responding peer.
      if (context.getConfig().isUsePns() &&
          finger.getPeer().getEndpoint() == null) {
        // Copy the transport address and group of the responding peer to the
        // finger.
        if(context.getLog().getLevel() >= 5)
          context.getLog().debug(
              "ChordRoutingTable.updateFingerOnConnectResponse( ): "+
                 "Setting the finger's transport address to "+
                 peer.getEndpoint().toString()+", and group "+
                 "to "+peer.getStatus());
        finger.getPeer().setEndpoint(peer.getEndpoint());
        finger.getPeer().setStatus(peer.getStatus());
      }
    }
    context.getLog().logMessage(
        "ChordRoutingTable.updateFingerOnConnectResponse( ): "+
         "Not starting PNS: USE_PNS: false, "+
         "disablePNS: "+finger.isAcked()+", PNS already "+
         "done: "+finger.getPeerList().isEmpty(),
        5);
    // The acknowledged flag is cleared on every matching response.
    if (finger.isAcked()) {
      finger.setAcked(false);
    }
    return true;
  }

  /**
   * Returns the status of the assumption that a given peer is between me and my
   * predecessor, which implies that the peer should be added to the
   * predecessors list.
   * 
   * @param testedPeer
   *          the tested peer.
   * @param predecessor
   *          the peer whose position should be compared with the position of
   *          the tested peer.
   * @return <b>true</b> if the tested peer is between the local peer and its
   *         predecessor on the ID-ring.
   */
  public boolean isPeerBetweenMeAndPredecessor(Peer testedPeer,
      Peer predecessor, ChordContext context) {
    Log log = context.getLog();
    log.dev("Entering method ChordRoutingTable.isPeerBetweenMeAndPredecessor( ).");

    int rek1 = 0; // Result of comparison new peer <-> me
    int rek2 = 0; // Result of comparison current predecessor <-> me
    int rek3 = 0; // Result of comparison new peer <-> predecessor
    boolean between;

    PeerID myid = fingerTable.getLocalId();

    rek1 = testedPeer.getPeerId().compareTo(myid);

    // Check the special case that both IDs are the same.
    if (rek1 == 0) {
      between = false;
    } else if (predecessor == null) {
      log
          .debug(
              "ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
               "Predecessor pointer was null, so returning true.");
      between = true;
    } else {
      if (log.getLevel() >= 6) {
        log.dev("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ):"+
            "predecessor:\n"+predecessor.toString());
        log.dev("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ):"+
            "tested peer:\n"+testedPeer);
        log.dev("ChordRoutingTable.isPeerBetweenMeAndPredecessor( ):"+
            "my ID:\n"+fingerTable.getLocalId().toString());
      }

      rek2 = predecessor.getPeerId().compareTo(myid);
      rek3 = testedPeer.getPeerId().compareTo(predecessor.getPeerId());

      // Check if the given peer is same as current predecessor.
      if (rek3 == 0) {
        return false;
      }

      // Start comparison between my id - current predecessor - new peer.
      if ((rek1 < 0) && (rek2 < 0)) {
        if (rek3 > 0) {
          // New peer is between me and my current predecessor
          context
              .getLog()
              .logMessage(
                  "ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
                   "Tested peer is closer than "+
                  "the predecessor (case 1).",
                  5);
          between = true;
        } else {
          context
              .getLog()
              .logMessage(
                  "ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
                   "Tested peer is NOT closer than "+
                   "the predecessor (case 1).",
                  5);
          between = false;
        }
      } else if ((rek1 < 0) && (rek2 > 0)) {
        context
            .getLog()
            .logMessage(
                "ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
                 "Tested peer is closer than "+
                 "the predecessor (case 2).",
                5);
        between = true;
      } else if ((rek1 > 0) && (rek2 > 0)) {
        if (rek3 > 0) {
          context
              .getLog()
              .logMessage(
                  "ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
                   "Tested peer is closer than "+
                   "the predecessor (case 3).",
                  5);
          between = true;
        } else {
          context
              .getLog()
              .logMessage(
                  "ChordRoutingTable.isPeerBetweenMeAndPredecessor( ): "+
                   "Tested peer is NOT closer than "+
                   "the predecessor (case 3).",
                  5);
          between = false;
        }
      } else if ((rek1 > 0) && (rek2 < 0)) {
        context.getLog().logMessage("ChordRoutingTable."+
                "isPeerBetweenMeAndPredecessor( ): "+
                "Predecessor is closer than the tested peer.",
                5);
        between = false;
      } else {
        throw new RuntimeException("ChordRoutingTable."+
            "isPeerBetweenMeAndPredecessor( ): Reached a code block "+
            "which should never be reached!");
      }
    }

    context.getLog().logMessage(
        "Exiting method ChordRoutingTable.isPeerBetweenMeAndPredecessor( ).",
        6);
    return between;
  }

  /**
   * Check if peer is between me and my successor. This method is used when
   * updating successors and predecessors table.
   * 
   * @param testedId
   *          the id of the peer that is tested for being new successor.
   * 
   * @param successor
   *          the first successor of the local peer.
   * @param context
   *          the context.
   * 
   */
  public boolean isIdBetweenMeAndSuccessor(PeerID testedId, Peer successor,
      ChordContext context) {
    int rek1 = 0; // Result of comparison me <-> tested peer.
    int rek2 = 0; // Result of comparison me <-> current successor.
    int rek3 = 0; // Result of comparison current successor <-> tested peer.

    // Get local node identifier.
    PeerID myid = fingerTable.getLocalId();

    // compare my id and new ID.
    rek1 = myid.compareTo(testedId);

    // If my id value is same as new peer's id, return false and do nothing.
    if (rek1 == 0) {
      return false;
    }

    // A null successor accepts any other ID; updateSuccessorsIfAppropriate uses this to append
    // past the list end.
    if (successor == null) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.isIDBetweenMeAndSuccessor( ): "+
               "The successor is NULL, so returning true.",
              5);
      return true;
    }

    PeerID succid = successor.getPeerId();

    // Compare id's and store result.
    rek2 = myid.compareTo(succid);
    rek3 = succid.compareTo(testedId);

    // If peer's id value is same as my successor then this range is not between
    // me and successor.
    if (rek3 == 0) {
      return false;
    }

    // start comparing between my id - current successor - new peer.
    if ((rek1 < 0) && (rek2 < 0) && (rek3 >= 0)) {
      // New peer is between me and my current successor.
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.isIDBetweenMeAndSuccessor( ): "+
               "case 1: me < testedID, me < succ "+
              "and succ >= testedID.",
              5);
      return true;
    } else if ((rek1 < 0) && (rek2 > 0) && (rek3 <= 0)) {
      // Peer is behind my current successor but clockwise from me.
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.isIDBetweenMeAndSuccessor( ): "+
               "case 2: me < testedID, me > succ "+
              "and succ <= testedID.",
              5);
      return true;
    } else if ((rek1 > 0) && (rek2 > 0) && (rek3 >= 0)) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.isIDBetweenMeAndSuccessor( ): "+
               "case 3: me < testedID, me < pred "+
              "and pred < testedID.",
              5);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sets the peer passed as the argument as the first successor.
   * 
   * @param peer
   *          the new successor.
   * @param context
   *          the context.
   */
  public void setFirstSuccessor(Peer peer, ChordContext context) {
    // The local peer is never installed as its own successor.
    if (peer.getPeerId().compareTo(fingerTable.getLocalId()) == 0) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.setFirstSuccessor(): "+
               "The peer provided as an argument is the local peer, "+
               "so not doing anything.",
              5);
      return;
    }

    successorList.processEntry(peer, 0, context);

    String uid = peer.getUnhashedId();
    if (uid != null) {
      context.getLog().logMessage(
          "ChordRoutingTable.setFirstSuccessor( ): "+
              "successor was set to: '"+uid+"'.",
          5);
    }
  }

  /**
   * Removes the first successor from the successor list and clears the fingers
   * pointing to it.
   */
  public void removeSuccessor(ChordContext context) {

    context.getLog().logMessage(
        "Entering method ChordRoutingTable.removeSuccessor().", 6);

    // Unlike removePredecessor, an empty list is checked here and nothing is removed or notified.
    if (!successorList.isEmpty()) {
      PeerID oldSuccId = successorList.elementAt(0)
          .getPeerId();

      // Clear all the fingers with this peer.
      fingerTable.clearFingersWithId(oldSuccId, context);

      // Remove first successor from the successor table.
      successorList.removeAt(0);

      // Notify that the peer was removed.
      context.getNeighborListener()
          .notifyNeighborRemoved(0, context);

      // Update dead peer list
      SelfTuner tuner = context.getChord().getRoutingCapacity();
      tuner.getHistory().addPeer(oldSuccId, tuner.getNsEstimate());

    } else {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.removeSuccessor( ): The successor list is empty, "+
               "so cannot remove anything.",
              5);
    }

    context.getLog().logMessage(
        "Exiting method ChordRoutingTable.removeSuccessor().",
        6);
  }

  /**
   * Returns all the peers that exist in the local node's routing table.
   * 
   * @param context
   *          used to access chord specific data.
   */
  public Vector getAllPeers(ChordContext context) {

    context.getLog().logMessage(
        "Entering method ChordRoutingTable.getAllPeers( ).", 6);

    // A vector for returning all the peers.
    Vector allPeers = new Vector();

    // Duplicates are kept: a peer appearing in several tables is returned once per table;
    // getDistinctPeers removes them.
    for (int i = 0; i < predecessorList.size(); i++) {
      allPeers.addElement(predecessorList.elementAt(i));
    }

    // Get all peers from the successor table.
    Vector tmpSucc = getSuccessors(context);
    // Insert the returned peers to the vector to be returned.
    for (int i = 0; i < tmpSucc.size(); i++) {
      allPeers.addElement(tmpSucc.elementAt(i));
    }

    // Get all peers from the finger table.
    Vector tmpFinger = getFingers(context);
    // Insert the returned peers to the vector to be returned.
    for (int i = 0; i < tmpFinger.size(); i++) {
      allPeers.addElement(tmpFinger.elementAt(i));
    }

    context.getLog().logMessage(
        "Exiting method ChordRoutingTable.getAllPeers( ), returning "+
            allPeers.size()+" peers.",
        6);
    return allPeers;
  }

  /**
   * Returns the peers of the finger table.
   * 
   * @param context
   *          used to access chord specific data.
   */
  public Vector getFingers(ChordContext context) {
    Vector fingerVector;

    context.getLog().logMessage(
        "Entering method ChordRoutingTable.getFingers( )", 6);

    fingerVector = fingerTable.getFingerPeers();

    context.getLog().logMessage(
        "Exiting method ChordRoutingTable.getFingers( )", 6);

    return fingerVector;
  }

  /**
   * Returns the predecessor list contents.
   * 
   * @param newPredecessor
   *          the new predecessor of the local peer. It is returned if the
   *          predecessor list is empty.
   * @param context
   *          used to access chord specific data.
   */
  public Vector getPredecessors(Peer newPredecessor, ChordContext context) {
    context.getLog().logMessage(
        "Entering method ChordRoutingTable.getPredecessors( )", 6);

    Vector predecessorVector = new Vector();

    // The supplied new predecessor is used only when the list is empty; a non-empty list is
    // returned as is and newPredecessor is ignored.
    if (!predecessorList.isEmpty()) {
      if (context.getLog().getLevel() >= 6) {
        context
            .getLog()
            .logMessage(
                "ChordRoutingTable.getPredecessors( ): "+
                    "Predecessor list is not empty, so returning its "+
                    "contents in a NeighborTable object:\n"+
                    predecessorList.toString(),
                5);
      }
      for (int i = 0; i < predecessorList.size(); i++) {
        predecessorVector.addElement(predecessorList.elementAt(i));
      }
    } else if (newPredecessor != null) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.getPredecessors( ): "+
                  "Predecessor list is empty, so returning the "+
                  "new predecessor's ID in a NeighborTable object.",
              5);
      predecessorVector.addElement(newPredecessor);
    } else {
      context.getLog().logMessage(
          "ChordRoutingTable.getPredecessors( ): "+
               "No predecessors to return.",
          5);
    }

    context.getLog().logMessage(
        "Exiting method ChordRoutingTable.getPredecessors( )",
        6);
    return predecessorVector;
  }

  /**
   * Returns the successor list contents.
   * 
   * @param context
   *          used to access chord specific data.
   */
  public Vector getSuccessors(ChordContext context) {
    Vector succVector = new Vector();

    for (int i = 0; i < successorList.size(); i++) {
      succVector.addElement(successorList.elementAt(i));
    }

    context.getLog().logMessage(
        "ChordRoutingTable.getSuccessors( ): "+
            succVector.size()+" successors will be returned.",
        5);
    return succVector;
  }

  /**
   * Initializes the finger table.
   * 
   * @param inf
   *          contains the data to be set as finger values.
   * @param context
   *          used to access chord specific data.
   * 
   */
  public void initializeFingerPointers(Vector inf, ChordContext context) {
    int i;
    Peer tmpPeer;

    context.getLog().logMessage(
        "Entering method ChordRoutingTable.initializeFingerPointers( ).",
        6);

    boolean useFingerAnyhow = false;

    // When feature 1 is disabled, fingers are used immediately and no Connect requests are sent.
    if (!LogSettings.getInstance().isFeatureEnabled(1)) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.initializeFingerPointers( ): "+
               "New fingers will be enabled right away (no Connect "+
               "requests will be sent).",
              5);
      useFingerAnyhow = true;
    }

    for (i = 0; i < inf.size(); i++) {
      tmpPeer = ((PeerInfo) inf.elementAt(i)).toPeerRecord();

      boolean usable = fingerTable.initializeFinger(tmpPeer, useFingerAnyhow,
          context);

      // A Connect request goes only to peers that initializeFinger reports as usable, and only
      // when fingers are not enabled right away.
      if (!useFingerAnyhow && usable == true) {
        // Send a connection request to the finger.
        ChordUtils.connectToPeer(context, tmpPeer, "finger",
            2);
      }
    }

    context.getLog().logMessage(
        "Exiting method ChordRoutingTable.initializeFingerPointers( ).",
        6);
  }

  /**
   * Sends a Connect/Attach request to the new peer.
   * 
   * @param peer
   *          the peer to be contacted.
   * @param c
   *          the index of the peer in the neighbor list.
   * @param context
   *          the context.
   * @param neighList
   *          the neighbor list of interest, i.e. either the successor list or
   *          the predecessor list.
   */
  private void sendConnectAndInsert(Peer peer, int c, ChordContext context,
      NeighborList neighList, String neighborDescr, int neighType) {

    // The descriptor carries the 1-based slot, e.g. "successor3" for index 2. This method only
    // sends the request; neighList is not written here.
    ChordUtils.connectToPeer(context, peer,
        neighborDescr+(c+1), neighType);

    context.getLog().logMessage(
        "ChordRoutingTable.establishConnectionOrInsert( ): A Connect/Attach "+
            "request was sent",
        6);
    if (!(context.getConfig().getTransport()
        .equalsIgnoreCase("tcp"))) {
      return;
    }
  }

  /**
   * Adds an existing peer to the routing table of the local node.
   * 
   * @param peer
   *          the peer to be added.
   * @param c
   *          the index of the peer in the neighbor list.
   * @param context
   *          the context.
   * @param neighList
   *          the neighbor list of interest, i.e. either the successor list or
   *          the predecessor list.
   */
  private void insertNeighbor(Peer peer, int c, ChordContext context,
      NeighborList neighList) {
    Log log = context.getLog();

    context.getLog().logMessage(
        "ChordRoutingTable.establishConnectionOrInsert( ): Inserting a peer "+
            "to the neighbor list.",
        5);

    // Peers without an endpoint are refused for neighbor lists and only logged.
    if (peer.getEndpoint() == null) {
      log.error("ChordRoutingTable.insert( ): "+
          "Trying to add a peer with a null IP to the pred or succ table!");
      return;
    }

    neighList.processEntry(peer, c, context);
  }

  /**
   * Checks if a peer already exists in the Vector passed as an argument.
   * 
   * @param peers
   *          the Vector to be checked.
   * @param peer
   *          the peer to search for.
   * @return <b>true</b> if the peer is already in the Vector.
   */
  private boolean containsPeer(Vector peers, Peer peer) {
    for (int i = 0; i < peers.size(); i++) {
      if (((Peer) peers.elementAt(i)).compareTo(peer) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Updates the successor and predecessor lists of the local peer when the
   * local peer joins the network, using the predecessor and successor lists of
   * the admitting peer.
   * 
   * @param admitter
   *          the admitting peer.
   * @param predecessors
   *          the predecessor list of the admitting peer.
   * @param successors
   *          the successor list of the admitting peer.
   * @param context
   *          the context.
   */
  public void updateNeighborsOnJoin(Peer admitter, Vector predecessors,
      Vector successors, ChordContext context) {
    context.getLog().logMessage(
        "Entering method ChordRoutingTable.updateNeighborsOnJoin( ).",
        6);

    // Maximum capacity of the successor list. Used to check that entries of
    // neighbor lists are not added if their capacity is already full.
    int myMaxSuccs = successorList.getCapacity();
    PeerID myId = fingerTable.getLocalId();
    // useNeighAnyhow decides between inserting neighbors directly and sending Connect requests
    // first, for the whole join.
    boolean useNeighAnyhow = 
      !(LogSettings.getInstance().isFeatureEnabled(1));

    context.getLog().logMessage(
            "ChordRoutingTable.updateNeighborsOnJoin( ): "+
             "The admitting peer's predecessor "+
            "list will be processed.",
            5);

    if (predecessors != null && !predecessors.isEmpty()) {
      Peer pred1 = ((PeerInfo) predecessors.firstElement()).toPeerRecord();

      // If the admitter's first predecessor is not this peer, it becomes this peer's predecessor,
      // since the joiner sits between them.
      if (pred1.getPeerId().compareTo(myId) != 0) {
        if (context.getLog().getLevel() >= 5) {
          context
              .getLog()
              .logMessage(
                  "ChordRoutingTable.updateNeighborsOnJoin( ): "+
                       "The successor's first predecessor was NOT "+
                       "this peer: successor's predecessor:\n"+
                       pred1.getPeerId().toString()+
                      "\nmy ID:\n"+fingerTable.getLocalId().toString(),
                  5);
        }

        // Insert succ's pred to the predecessor table.
        setPredecessor(pred1, context);

        if (!useNeighAnyhow) {
          context.getLog().logMessage(
                  "ChordRoutingTable.updateNeighborsOnJoin( ): "+
                      "Sending a Connect/Attach request to the "+
                  "first predecessor.",
                  5);
          ChordUtils.connectToPeer(context, pred1,
              "predecessor1", 0);
        }

        // Process the rest of the entries; the first one was handled above.
        for (int i = 1; i < predecessors.size(); i++) {
          if (i >= myMaxSuccs) {
            break;
          }
          Peer tPred = ((PeerInfo) predecessors.elementAt(i)).toPeerRecord();
          // Skip the local peer itself.
          if (tPred.getPeerId().compareTo(myId) != 0) {
            if (!useNeighAnyhow) {
              // In the Connect path these predecessors are only contacted, not inserted here.
              sendConnectAndInsert(tPred, i, context, predecessorList,
                  "predecessor", 0);
            } else if (useNeighAnyhow) {
              insertNeighbor(tPred, i, context, predecessorList);
            }
          }
        } // for all predecessors of the successor.
      } else {
        context.getLog().logMessage(
            "ChordRoutingTable.updateNeighborsOnJoin( ): "+
                "The successor's predecessor is this peer.",
            5);
        // If the admitter's predecessor is already this peer, the admitter itself becomes the
        // predecessor and the remaining predecessors are ignored.
        setPredecessor(admitter, context);
      }
    } // if predecessor table of the successor is not empty.

    context.getLog().logMessage(
            "ChordRoutingTable.updateNeighborsOnJoin( ): "+
            "The admitting peer's successor list will be processed.",
            5);

    // Process the succ's succ list.
    if (successors != null && !successors.isEmpty()) {
      // Successor entries go to index i + 1, leaving slot 0 for the admitter; the limit myMaxSuccs
      // - 1 keeps i + 1 within capacity. Example: capacity 4 takes at most 3 entries, at indices 1
      // to 3.
      for (int i = 0; i < successors.size(); i++) {
        if (i >= myMaxSuccs - 1) {
          // Don't add more entries than the successor list can contain.
          break;
        }
        Peer tSucc = ((PeerInfo) successors.elementAt(i)).toPeerRecord();

        if (!useNeighAnyhow) {
          // Send a connection request to the peer.
          sendConnectAndInsert(tSucc, i + 1, context, successorList,
              "successor", 1);

        } else if (useNeighAnyhow) {
          // Add the peers right away to the successor table.
          insertNeighbor(tSucc, i + 1, context, successorList);
        }

      } // for all successors of the successor
    } // if the succ's succ list was not empty.

    context.getLog().logMessage(
        "Exiting method ChordRoutingTable.updateNeighbors( ).", 6);
  }

  /**
   * Returns the peer record corresponding to the given Peer-ID, or null if the
   * ID does not exist among neighboring peers.
   * 
   * @param tPeerId
   *          the Peer-ID to be searched for.
   * @return the peer record.
   */
  public Peer getPeer(PeerID tPeerId) {
    // Predecessors are searched before successors and then fingers, so when an ID is in several
    // tables the predecessor record is returned.
    if (tPeerId == null) {
      throw new IllegalArgumentException("ChordRoutingTable.getPeer( ): "+
          "The Peer-ID provided as an argument is null!");
    }

    int index = -1;

    if ((index = predecessorList.indexOf(tPeerId)) >= 0) {
      return predecessorList.elementAt(index);
    }

    if ((index = successorList.indexOf(tPeerId)) >= 0) {
      return successorList.elementAt(index);
    }

    if ((index = fingerTable.indexOfId(tPeerId)) >= 0) {
      return fingerTable.getFinger(index).getPeer();
    }

    return null;
  }//getPeer()

  /**
   * Removes a peer that matches the Peer-ID passed from all tables where it
   * exists among neighboring peers.
   * 
   * @param tPeerId
   *          the Peer-ID of the peer to be removed.
   * 
   * @param context
   *          the context.
   * 
   * @return <b>true</b> if the peer was found and removed; <b>false</b> if the
   *         Peer-ID could not be found from the neighbor lists.
   */
  public boolean removePeer(PeerID tPeerId, ChordContext context) {
    context.getLog().logMessage(
        "Entering method ChordRoutingTable.removePeer( ).", 6);
    int index = -1;
    Peer pair = null;
    int justRemoved = 0;

    if (tPeerId == null) {
      context
          .getLog()
          .logMessage(
              "Exiting ChordRoutingTable.removePeer( ): "+
                  "WARNING: the peer-ID provided as an argument is NULL!",
              2);
      return false;
    }

    // Remove the entry from the predecessor and successor table, if such one
    // was found.
    while ((index = predecessorList.indexOf(tPeerId)) >= 0) {
      // Retrieve the peer record because it will be needed to notify the user
      // about it.
      pair = predecessorList.elementAt(index);
      predecessorList.removeAt(index);
      context.getLog().logMessage(
          "ChordRoutingTable.removePeer( ): "+
              "One of the predecessors ("+
                  index+"th) was removed.",
              5);
      // Notify about that the peer was removed.
      context.getNeighborListener().notifyPeerRemoved(pair, index, context);
      justRemoved++;
    }

    while ((index = successorList.indexOf(tPeerId)) >= 0) {
      successorList.removeAt(index);
      // Notify about that the peer was removed.
      context.getNeighborListener().notifyNeighborRemoved(index, context);
      context.getLog().logMessage(
          "ChordRoutingTable.removePeer( ): "+
               "One of the successors ("+index+"th) was removed.",
          5);
      justRemoved++;
    }

    // Remove the entry from the finger table, if such one was found.
    while ((index = fingerTable.indexOfId(tPeerId)) >= 0) {
      fingerTable.removeFingerAt(index, context);
      context.getLog().logMessage(
          "ChordRoutingTable.removePeer( ): "+
               "One of the fingers ("+index+"th) was cleared.",
          5);
      justRemoved++;
    }

    if (justRemoved == 0 && context.getLog().getLevel() >= 5) {
      context.getLog().logMessage(
              "ChordRoutingTable.removePeer( ): "+
                    "Could not find the specified Peer-ID '"+
                    tPeerId.toStringAt(2)+
                    "' from the routing table!", 5);
    }

    // If a peer was just removed and one of the neighbor lists became empty,
    // try to recover.
    if (justRemoved > 0) {
      // Recovery runs only when this call removed something and left a neighbor list empty.
      if (successorList.isEmpty() || predecessorList.isEmpty()) {
        actionsOnNeighborListEmpty(tPeerId, context);
      }
    }

    context.getLog().logMessage(
        "Exiting method ChordRoutingTable.removePeer( ).", 6);

    if (justRemoved > 0) {
      return true;
    } else {
      return false;
    }
  }// removePeer()

  /**
   * Handles the case that one of the neighbor lists has become empty: logs a
   * warning, replaces a lost only successor with a finger, records the event
   * and the time when the list became empty.
   * 
   * @param leftId
   *          The Peer-ID that was removed.
   * 
   * @param context
   *          The context.
   */
  private void actionsOnNeighborListEmpty(PeerID leftId,
      ChordContext context) {

    // Nothing is done in states 4 and 12.
    int state = context.getChord().getState();
    // States 4 and 12 skip all recovery and leave the empty-since timestamps untouched.
    if (state == 4 || state == 12) {
      return;
    }

    // Fix successor list if it is empty.
    if (successorList.isEmpty()) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.actionsOnNeighborListEmpty( ): "+
                  "WARNING: The successor list became empty. "+
                  "Size of predecessor list: "+
                  predecessorList.size()+
                  ". Current state: "+PeerState.describeState(state)+".",
              2);

      // Only a single-slot successor list is refilled from a finger; larger lists stay empty here.
      if (successorList.getCapacity() == 1) {
        // Use a finger as the first successor to keep a pointer to the
        // overlay.
        context
            .getLog()
            .logMessage(
                "ChordRoutingTable.actionsOnNeighborListEmpty( ): "+
                     "WARNING: Successor list is not being used and the only "+
                     "successor was removed. Using the first non-empty finger "+
                     "as the first successor.", 2);
        Finger finger;
        // The replacement finger must not point at the peer just removed.
        if ((finger = fingerTable.findFingerNotEqual(leftId)) != null) {
          if (finger.getPeer() != null) {
            setFirstSuccessor(finger.getPeer(), context);
          }
        }
      }

      // The timestamp and counter are set only on the first transition to empty, and not in state
      // 11, so later calls keep the original time until reset.
      if (successorEmptySince < 0 &&
          context.getChord().getState() != 11) {
        context.getCounters().recordEvent(18);
        successorEmptySince = TimerFacade.currentTime();
      }
    }//if successorTable.isEmpty()

    // Fix predecessor list if it is empty.
    if (predecessorList.isEmpty()) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.actionsOnNeighborListEmpty( ): "+
                 "WARNING: The predecessor list became empty. "+
                 "Size of successor list: "+
                 successorList.size()+". Current state: "+
                 PeerState.describeState(state)+".",
              2);

      // Same rule for the predecessor list with counter 19.
      if (predecessorEmptySince < 0 &&
          context.getChord().getState() != 11) {
        context.getCounters().recordEvent(19);
        predecessorEmptySince = TimerFacade.currentTime();
      }
    }//if predecessorTable.isEmpty()

  }//actionsOnNeighborListEmpty()


  /**
   * Gets the next finger from the finger table that should be fixed during stabilization.
   * @param context the context.
   * @return the finger.
   */
  public Finger getFinger(ChordContext context) {
    return fingerTable.getNextFingerToFix(context);
  }// getFinger()

  /**
   * Adds a peer to the finger table.
   * @param peer , the peer object
   * @param context , the context
   * @param stabilizationTime when finger fixing was executed.
   */
  public void addFinger(Peer peer, ChordContext context, long stabilizationTime) {
    boolean useFingerAnyhow = !(LogSettings.getInstance().isFeatureEnabled(1));

    // fixFinger runs in either mode; a Connect is sent only when it returns true and fingers are
    // not enabled right away.
    if (fingerTable.fixFinger(peer, useFingerAnyhow, context, stabilizationTime) && !useFingerAnyhow) {
      // Send a connection request to the finger.
        ChordUtils.connectToPeer(context, peer, "finger", 2);
    }
  }//addFinger()

  /**
   * Returns a reference to the finger table.
   * 
   * @return the finger table.
   */
  public FingerTable getFingerTable() {
    return fingerTable;
  }

  /**
   * Checks if a peer is currently present in the neighbor lists.
   * 
   * @param peer
   *          the peer to be checked.
   * @return <b>true</b> if the peer is a neighbor.
   */
  public boolean isNeighbor(Peer peer) {

    if (peer == null) {
      throw new IllegalArgumentException("ChordRoutingTable.isNeighbor( ): "+
          "the peer provided as an argument is NULL!");
    }

    // Only predecessor and successor lists count; fingers are not neighbors here.
    if (predecessorList.indexOf(peer.getPeerId()) >= 0) {
      return true;
    }

    if (successorList.indexOf(peer.getPeerId()) >= 0) {
      return true;
    }

    return false;
  }// isNeighbor


  
  /**
   * Returns the role of the peer: 0 for a predecessor, 1 for a successor and
   * 4 otherwise.
   * 
   * @param peer The peer to be checked.
   * @return The role of a peer.
   */
  public int getNeighborType(Peer peer) {

    if (peer == null) {
      throw new IllegalArgumentException("ChordRoutingTable.isNeighbor( ): "+
          "the peer provided as an argument is NULL!");
    }
    
    // A peer in both lists is reported as a predecessor.
    if (predecessorList.indexOf(peer.getPeerId()) >= 0) {
      return 0;
    }

    if (successorList.indexOf(peer.getPeerId()) >= 0) {
      return 1;
    }
    
    return 4;
  }// getNeighborType

  /**
   * Checks if a peer exists among the finger entries.
   * 
   * @param peer
   *          the peer to be checked.
   * @param context
   *          the context.
   * 
   * @return
   *          <b>true</b> if the peer was found from the fingers.
   */
  public boolean isFinger(Peer peer, ChordContext context) {
    if (peer == null || peer.getPeerId() == null) {
      context
          .getLog()
          .logMessage(
              "ChordRoutingTable.isFinger( ): "+
                 "WARNING: the peer provided as an argument is NULL!",
              2);
      return false;
    }

    if (fingerTable.indexOfId(peer.getPeerId()) >= 0) {
      // The peer was in the finger table.
      return true;
    }
    return false;
  }//isFinger()


  /**
   * Checks if a Peer-ID exists among the finger entries.
   * 
   * @param tPeerId
   *          the peer to be checked.
   * @return
   *          <b>true</b> if the Peer-ID was found.
   */
  public boolean isFingerId(PeerID tPeerId) {
    if (tPeerId == null) return false;

    if (fingerTable.indexOfId(tPeerId) >= 0) {
      return true;
    }
    return false;
  }//isFingerId()
  
  /**
   * Sets the enabled flag.
   * 
   * @param status
   *          the new value for the flag.
   */
  public void setEnabled(boolean status) {
    enabled = status;
  }//setEnabled


  /**
   * @return the enabled
   */
  public boolean isEnabled() {
    return enabled;
  }//isEnabled()

  /**
   * Resets the variable that indicates when the predecessor list has become empty.
   */
  public void resetPredecessorEmptySince() {
    this.predecessorEmptySince = -1;
  }//resetPredecessorEmptySince()

  /**
   * Resets the variable that indicates when the successor list has become empty.
   */
  public void resetSuccessorEmptySince() {
    this.successorEmptySince = -1;
  }//resetSuccessorEmptySince()

  /**
   * Returns the time when the predecessor list became empty.
   * The field is -1 if the list is not empty.
   * @return the time.
   */
  public long getPredecessorEmptySince() {
    return this.predecessorEmptySince;
  }//getPredecessorEmptySince()

  /**
   * Returns the time when the successor list became empty.
   * The field is -1 if the list is not empty.
   * @return the time.
   */
  public long getSuccessorEmptySince() {
    return successorEmptySince;
  }//getSuccessorEmptySince()

  /**
   * Simple network size estimate; currently always returns null.
   */
  public SizeEstimate simpleSizeEstimate(ChordContext context) {
    if (this.predecessorList.isEmpty()) {
      context.getLog().debug(
          "ChordRoutingTable.simpleSizeEstimate( ): "+
               "The predecessor list is empty, so returning 0.");
      return null;
    }

    if (this.successorList.isEmpty()) {
      context.getLog().debug(
          "ChordRoutingTable.simpleSizeEstimate( ): "+
               "The successor list is empty, so returning 0.");
      return null;
    }
    return null;
  }

  /**
   * Estimates distribution of peers on overlay from known set of neighbors
   * 
   * @return the size estimate, or null if a neighbor list is empty.
   * @throws NumberFormatException
   */
  public SizeEstimate estimateNetworkSize(ChordContext context)
      throws NumberFormatException {
    // Both neighbor lists must be non-empty, since the estimate always uses predecessor 0 and
    // successor 0.
    if (this.predecessorList.isEmpty()) {
      context.getLog().debug(
          "ChordRoutingTable.estimateNetworkSize( ): "+
               "The predecessor list is empty, so returning 0.");
      return null;
    }

    if (this.successorList.isEmpty()) {
      context.getLog().debug(
              "ChordRoutingTable.estimateNetworkSize( ): "+
           "The successor list is empty, so returning 0.");
      return null;
    }

    PeerID myId = fingerTable.getLocalId();
    // Calculate the size based on the predecessor and successor
    // lists
    int sizeInBits = myId.getBitLength();
    // How many samples are taken
    int gapCount = 0;
    // variables to calculate average
    int cnt = 0;
    // The zero buffer starts the running sum that PeerID.measure accumulates.
    byte[] addr = new byte[sizeInBits];
    NodeEndpoint sum = new NodeEndpoint(new PeerID(addr), 0);
    PeerID until = null;
    // Vector to keep distances of already calculated Peer-IDs 
    Vector distances = new Vector();
    // first from predecessors
    for (int i = 0; i < this.predecessorList.size() - 2; ++i) {
      context.getLog().debug(
              "ChordRoutingTable.estimateNetworkSize( ): "+
           "Calculating the distance between predecessor "+
          i+" and predecessor "+(i + 1)+".");
      Peer addrFrom = predecessorList.elementAt(i);
      Peer addrTo = predecessorList.elementAt(i + 1);
      PeerID measure = PeerID.distance(addrFrom.getPeerId(),addrTo.getPeerId());
      if (measure.isZero()) {
        context.getLog().warning(
        "ChordRoutingTable.estimateNetworkSize( ): The difference between two predecessors is zero!");
      }
      // For the last item, stop if the distance is larger than the former one.
      if (i == this.predecessorList.size() - 2 && until != null) {
        until.normalize();
        if (measure.compareTo(until) > 0) break;
      }
      // Every measured gap is kept in distances and also folded into sum, with the port of the
      // returned endpoint added to cnt.
      distances.addElement(measure);
      sum = PeerID.measure(sum.getNodeId(), measure);
      cnt += sum.getPort();
      ++gapCount;
      until = measure;
    }
    context.getLog().debug(
           "ChordRoutingTable.estimateNetworkSize( ): "+
           "Calculating the distance between the local peer and "+
          " predecessor 0.");
    // In addition distance to local node must be added.
    PeerID meas =
      PeerID.distance(
          myId,
          this.predecessorList.elementAt(0).getPeerId());
    distances.addElement(meas);
    sum = PeerID.measure(sum.getNodeId(), meas);
    cnt += sum.getPort();
    ++gapCount;
    context.getLog().debug("ChordRoutingTable.estimateNetworkSize( ): "+
          "Calculating the distance between successor 0 and the "+
           " local peer.");
    // The gap from the local peer to the first successor is always included too, so gapCount is at
    // least 2.
    meas =
      PeerID.distance(
          this.successorList.elementAt(0).getPeerId(),myId);
    distances.addElement(meas);
    sum = PeerID.measure(sum.getNodeId(), meas);
    cnt += sum.getPort();
    ++gapCount;
    // Then from successors.
    for (int i = 0; i < this.successorList.size() - 1; ++i) {
      context.getLog().debug(
              "ChordRoutingTable.estimateNetworkSize( ): "+
           "Calculating the distance between successor "+(i + 1)+
          " and successor "+i+".");
      Peer addrFrom = this.successorList.elementAt(i + 1);
      Peer addrTo = this.successorList.elementAt(i);
      meas = PeerID.distance(addrFrom.getPeerId(),addrTo.getPeerId());
      if (meas.isZero()) {
        context.getLog().warning("ChordRoutingTable.estimateNetworkSize( ): The difference between two succssors is zero!");
      }
      if (i == this.successorList.size() - 2 && until != null) {
        until.normalize();
        if (meas.compareTo(until) > 0) break;
      }
      distances.addElement(meas);
      sum = PeerID.measure(sum.getNodeId(), meas);
      cnt += sum.getPort();
      ++gapCount;
      until = meas;
    }
    return SelfTuner.computeSizeEstimate(sizeInBits, cnt, gapCount, sum, context, distances);
  }

  /**
   * Returns vector of peers stored in all three lists that are in group i  
   * @param i the group  
   * @return vector of peers
   */
  public Vector getPeersOfIndex(int i, ChordContext context) {
    Vector peers = new Vector();
    Vector fingers = this.fingerTable.getPeersInGroup(i);
    Vector pred = this.predecessorList.getPeersInGroup(i, context);
    Vector succ = this.successorList.getPeersInGroup(i, context);
    // successors first
    for (int j = 0; j < succ.size(); j++) {
      peers.addElement(succ.elementAt(j));
    }
    // then predecessors
    for (int j = 0; j < pred.size(); j++) {
      peers.addElement(pred.elementAt(j));
    }
    // then fingers
    for (int j = 0; j < fingers.size(); j++) {
      peers.addElement(fingers.elementAt(j));
    }
    return peers;
  }

  /**
   * Checks if routing table contains peer by given id
   * @param id Peer-ID of peer to check
   * @return true if peer found false otherwise
   */
  public boolean hasPeer(PeerID id) {
    int index = -1;
    if ((index = predecessorList.indexOf(id)) >= 0) {
      return true;
    }
    if ((index = successorList.indexOf(id)) >= 0) {
      return true;
    }
    if ((index = fingerTable.indexOfId(id)) >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns random peer from memory except one given as argument
   * @param id peer-id of peer which is excluded
   * @return the peer or Null if no other peers exists in memory
   */
  public Peer getRandomPeerOtherThan(PeerID id, ChordContext context ) {
    Vector ss = this.successorList.excluding(id);
    // which picks a finger roughly half the time when active fingers exist; with no successor
    // other than the excluded ID a finger is always tried, and null results when none is found.
    Random gen = new Random();
    int which = gen.nextInt(2);
    if (ss.isEmpty() || which != 0 && this.fingerTable.countActiveFingers() != 0) {
      context.getLog().debug(
          "ChordRoutingTable.getRandomPeerOtherThan( ): "+
               "Returning a random finger.");
      Finger find = this.fingerTable.findFingerNotTo(id);
      if (find != null) return find.getPeer();
      return null;
    }
    else {
      context.getLog().debug(
          "ChordRoutingTable.getRandomPeerOtherThan( ): "+
               "Returning a random successor.");
      return (Peer)ss.elementAt(gen.nextInt(ss.size()));
    }
  }

  /**
   * Fetches peer at random from tables.
   * @param context
   * @return the peer or null if tables are empty
   */
  public Peer getRandomPeer(ChordContext context) {
    Random gen = new Random();
    int which = gen.nextInt(2);
    // The successor branch is taken only when the list is non-empty, so nextInt receives a
    // positive bound.
    if (this.successorList.isEmpty()
        || (which != 0 && this.fingerTable.countActiveFingers() != 0)) {
      context.getLog().debug(
          "ChordRoutingTable.getRandomPeerOtherThan( ): "+
               "Returning a random finger.");
      Finger retf = this.fingerTable.randomActiveFinger();
      if (retf != null) return retf.getPeer();
      return null;
    }
    else {
      context.getLog().debug(
          "ChordRoutingTable.getRandomPeerOtherThan( ): "+
               "Returning a random successor.");
      int cnt = gen.nextInt(this.successorList.size());
      return this.successorList.elementAt(cnt);
    }
  }

  /**
   * Determines whether routing table is empty.
   * @return false if at least one entry is in routing table.
   */
  public boolean isEmpty() {
    // Only active fingers count toward non-emptiness.
    if (this.successorList.isEmpty() && this.predecessorList.isEmpty() && 
        this.fingerTable.countActiveFingers() == 0) return true;
    return false;
  }

  /**
   * Copy element from one vector to the other.
   * @param source , source vector
   * @param destination , destination vector
   */
  private static void copyElements(Vector source, Vector destination) {
    for (int i = 0; i < source.size(); i++) {
      destination.addElement(source.elementAt(i));
    }
  }//copyElements()


  /**
   * Lists all distinct Peers stored in routing tables
   * @return vector of peers
   */
  public Vector getDistinctPeers() {
    Vector predList = this.predecessorList.getElements();
    Vector succList = this.successorList.getElements();
    Vector fingList = this.fingerTable.getFingerPeers();
    Vector data = new Vector();
    
    copyElements(predList, data);
    copyElements(succList, data);
    
    Vector dis = new Vector();
    for (int i = 0; i < fingList.size(); i++) {
      data.addElement(fingList.elementAt(i));      
    }
    int cnt = 1;
    // Each peer is kept only at its last occurrence, so the order follows the last position of
    // each peer in predecessors, successors, fingers. Example: a peer at indices 0 and 5 is added
    // when i reaches 5. This is quadratic in the total entry count.
    for (int i = 0; i < data.size(); i++) {
      Peer p1 = (Peer)data.elementAt(i);
      cnt = 1;
      for (int j = i + 1; j < data.size(); j++) {
        /*
         * if the same peer occurs later in the list, this occurrence is
         * excluded
         */
        Peer p2 = (Peer)data.elementAt(j);
        if (p1.compareTo(p2) == 0) {
          cnt = 0; 
          break;
        }
      }
      if (cnt != 0) dis.addElement(p1);
    }
    return dis;
  }

  
  /**
   * Returns peers in the routing table
   */
  @Override
  public String toString() {
    String s = "";
    s += "Predecessor list:\n";
    s += this.predecessorList.toString();
    s += "\nSuccessor list:\n";
    s += this.successorList.toString();
    s += "\nFinger table:\n";
    s += this.fingerTable.toString();
    return s;
  }
}//ChordRoutingTable
