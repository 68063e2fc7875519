package com.ericsson.p2psip.chord;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.redir.RedirGetResult;
import com.ericsson.p2psip.redir.RedirResult;
import com.ericsson.p2psip.redir.RedirServiceProvider;
import com.ericsson.p2psip.redir.RedirTurnServer;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

/**
 * Utilities for finding servers in the overlay using ReDiR.
 */
public class SrvDscUtils
{
  /**
   * The number of completed ReDiR discovery operations.
   */
  private int completedRedirDiscoveryOps = 0;

  /**
   * Contains the TURN servers that have been found.
   */
  private Vector turnServers = new Vector();

  /**
   * Upon receiving the result of a ReDiR discovery operation, this method
   * stores the data in the result object, updates the number of finished
   * discovery operations, and calls allDiscoveryOpsFinished() if all done.
   * 
   * @param result
   * @return true if JOIN is complete
   */
  public boolean handleRedirResult(ChordStateContext context,
      RedirResult result)
  {
    P2pSipLogger logger = context.getLogger();
    logger.enter("SrvDscUtils.receiveRedirResult( )");

    if (result == null)
    {
      throw new IllegalArgumentException("SrvDscUtils.receiveRedirResult( ): "
          + "The result is NULL!");
    }

    if (!(result instanceof RedirGetResult))
    {
      logger.debug("SrvDscUtils.receiveRedirResult( ): The result is not an "
          + "instance of RedirGetResult.");
      return false;
    }

    boolean allOpsDone = false;
    RedirTurnServer rts;
    RedirGetResult rgr = (RedirGetResult) result;
    RedirServiceProvider rsp = rgr.getValue();

    if (rsp == null)
    {
      rts = null;
    }
    else
    {
      if (rsp instanceof RedirTurnServer)
      {
        rts = (RedirTurnServer) rsp;
      }
      else
      {
        throw new RuntimeException("SrvDscUtils.receiveRedirResult( ): "
            + "Expecting a RedirTurnServer object. Got something else.");
      }
    }

    // The counter runs in every call, failed or not, so the first result always completes the
    // round and later results fall into the not-done branch until a finished round resets the
    // counter to zero.
    completedRedirDiscoveryOps++;
    if (completedRedirDiscoveryOps == 1)
    { // all ops done
      allOpsDone = true;
      // A null provider means nothing was found, so it is not stored; turnServers stays empty and
      // allDiscoveryOpsFinished reports the join as failed.
      if (rts != null)
      {
        turnServers.addElement(rts);
      }
    }

    // This branch is reached only when the counter is above one.
    if (!allOpsDone)
    { // not all ops done
      if (result.isSuccessful())
      {
        turnServers.addElement(rts);
      }
      else
      {
        if (logger.checkLevel() >= 5)
        {
          logger.debug("SrvDscUtils.receiveRedirResult( ): A ReDiR discovery "
              + "operation failed: " + result.toString());
        }
      }

      return false;
    }

    // The counter and the server list are reset whether or not a server was chosen.
    boolean finished = false;
    try
    {
      finished = allDiscoveryOpsFinished(context);
    }
    finally
    { // free memory
      completedRedirDiscoveryOps = 0;
      turnServers.clear();
    }

    return finished;
  }

  /**
   * Returns the TURN server that has the highest remaining capacity.
   * 
   * @return the TURN server with the highest remaining capacity
   */
  private RedirTurnServer getBestTurnServer()
  {
    // Index 0 is the fallback, so with every remaining capacity at zero or below the first stored
    // server is returned. The caller guarantees the list is not empty; an empty list would make
    // elementAt throw.
    int selected = 0;
    // highest remaining capacity
    int highestCapacity = 0;

    for (int i = 0; i < turnServers.size(); i++)
    {
      RedirServiceProvider rsp = (RedirServiceProvider) turnServers
          .elementAt(i);
      // For example, a max load of 10 and a load of 4 give a remaining capacity of 6. Only a
      // strictly larger value replaces the pick, so on a tie the earliest server wins.
      int remainingCapacity = rsp.getMaxLoad() - rsp.getLoad();
      if (remainingCapacity > highestCapacity)
      {
        highestCapacity = remainingCapacity;
        selected = i;
      }
    }

    return (RedirTurnServer) turnServers.elementAt(selected);
  }

  /**
   * Checks if all discovery operations finished. If all ops are done, this
   * method analyzes the information provided in the RedirGetResult objects, and
   * stores the discovered TURN server in ChordData.
   * 
   * @return True if all discovery operations have finished, else False.
   */
  private boolean allDiscoveryOpsFinished(ChordStateContext context)
  {
    P2pSipLogger logger = context.getLogger();
    logger.enter("SrvDscUtils.allDiscoveryOpsFinished( )");
    ChordData data = context.getChordData();
    boolean joinStarted = true;

    // An empty list sets state 1, raises DHTEvent 30 and records join result 5, then returns false
    // without calling logger.exit.
    if (turnServers.isEmpty())
    { // no TURN server found
      logger.warning("SrvDscUtils( ): Join failed since all TURN server "
          + "discovery operations failed.");
      data.setState(1);
      data.informApplication(new DHTEvent(30));
      context.getMeasurementData().setJoinResult(5);
      return false;
    }
    else
    { // TURN server found
      RedirTurnServer rts = getBestTurnServer();
      byte[] nodeID = rts.getNodeID();
      // A null node ID or IP address throws here, before any TURN server is stored in ChordData.
      if (nodeID == null)
      {
        throw new IllegalArgumentException("SrvDscUtils.receiveRedirResult( ):"
            + " Node-ID is null!");
      }
      PeerID pid = new PeerID(nodeID);
      String ipAddr = rts.getIPAddress();
      if (ipAddr == null)
      {
        throw new IllegalArgumentException("SrvDscUtils.receiveRedirResult( ):"
            + " IP address is null!");
      }
      IPEndpoint ipe = new IPEndpoint(rts.getIPAddress(), rts.getPort());
      Peer turnServer = new Peer(pid, ipe);
      context.getChordData().getState();
      data.setTurnServer(turnServer);
      if (logger.checkLevel() >= 5)
      {
        logger.debug("SrvDscUtils( ).receiveRedirResult: TURN server found: "
            + turnServer.toString());
      }
    }
    logger.exit("SrvDscUtils.allDiscoveryOpsFinished( )");
    return joinStarted;
  }
}
