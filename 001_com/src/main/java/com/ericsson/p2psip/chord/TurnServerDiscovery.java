package com.ericsson.p2psip.chord;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.util.DHTEvent;

import com.ericsson.p2psip.redir.ProviderResult;
import com.ericsson.p2psip.redir.RedirIpServiceProvider;
import com.ericsson.p2psip.redir.RedirServiceProvider;
import com.ericsson.p2psip.redir.RedirStatus;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;
import java.util.Vector;

/**
 * Collects ReDiR results for TURN server discovery and, when they are complete, chooses the server
 * with the most headroom to be the join target.
 */
public class TurnServerDiscovery
{

  /** Number of returned results from the discovery operations. */
  private int resultCount;

  /** List of <code>RedirTurnServer</code> objects that have been found
      with discovery operations. */
  private Vector results;

  public TurnServerDiscovery()
  {
    super();
    this.resultCount = 0;
    this.results = new Vector();
  }

  /**
   * Returns true only once a server has been chosen and the state has been reset; false means wait
   * for more results or the join failed.
   */
  public boolean receiveRedirResult(ChordStateContext context, RedirStatus result)
  {

    P2pSipLogger log = context.getLogger();
    log.enter("SrvDscUtils.receiveRedirResult( )");

    // Null cannot be told apart from a failed operation, so it is treated as misuse.
    if (result == null)
    {
      throw new IllegalArgumentException(
          "SrvDscUtils.receiveRedirResult( ): The result is NULL!");
    }

    if (!(result instanceof ProviderResult))
    {
      log.debug("SrvDscUtils.receiveRedirResult( ): The result " +
                "is not an instance of RedirGetResult.");
      return false;
    }

    RedirIpServiceProvider turnServer = null;
    boolean finished = false;

    RedirServiceProvider provider =
        ( (ProviderResult) result).getProvider();
    // A null provider means the operation succeeded but found no provider.
    if (provider == null)
    {
      turnServer = null;
    }
    else if (! (provider instanceof RedirIpServiceProvider))
    {
      throw new RuntimeException(
          "SrvDscUtils.receiveRedirResult( ): Expecting a RedirTurnServer " +
          "object. Got something else.");
    }
    else
    {
      turnServer = (RedirIpServiceProvider) provider;
    }

    // The first operation returns the result of the TURN server join
    // operation, so if the result of the first operation is null,
    // we have to report failure.
    ++resultCount;
    // Only the first result ends discovery; later ones are added without finishing, and if the
    // list stays empty the join fails.
    if (resultCount == 1)
    {
      finished = true;
      // Note: If the result of a discovery operation is null, then the
      // discovery operation was successful but no providers were found for
      // the given provider category.
      if (turnServer != null)
      {
        results.addElement(turnServer);
      }
    }

    if (finished)
    {
      try
      {
        return allDiscoveryOpsFinished(context);
      }
      finally
      {
        // Reset the state, whether or not a server was chosen.
        resultCount = 0;
        results.clear();
      }
    }
    else
    {
      if (result.isSuccess())
      {
        // Later results may add a null turnServer when no provider was found.
        results.addElement(turnServer);
      }
      else
      {
        if (log.checkLevel() >= 5)
        {
          log.debug(
              "SrvDscUtils.receiveRedirResult( ): A ReDiR discovery " +
              "operation failed: " + result.toString());
        }
      }
    }

    return false;
  }

  /**
   * Picks the server with the largest maxLoad - load, for example 10 - 4 = 6 over 8 - 5 = 3; on
   * ties, or if none is positive, index 0 wins.
   */
  private RedirIpServiceProvider selectBestTurnServer()
  {

    int bestEntryIndex = 0;
    int maxHeadroom = 0;

    for (int i = 0; i < results.size(); ++i)
    {
      RedirServiceProvider entry = (RedirServiceProvider) results
          .elementAt(i);
      // Headroom tells how many more connections the TURN server can accept.
      int headroom = entry.getMaxLoad() - entry.getLoad();

      if (headroom > maxHeadroom)
      {
        maxHeadroom = headroom;
        bestEntryIndex = i;
      }
    }

    return (RedirIpServiceProvider) results.elementAt(bestEntryIndex);
  }

  private boolean allDiscoveryOpsFinished(ChordStateContext context)
  {

    P2pSipLogger log = context.getLogger();
    log.enter("SrvDscUtils.allDiscoveryOpsFinished( )");
    ChordData chord = context.getChordData();

    if (results.isEmpty())
    {
      // Node join has failed, since no TURN server entry was found.
      log.warning("SrvDscUtils( ): Join failed since all TURN server " +
                  "discovery operations failed.");

      // An empty result list means the join failed: the node state is changed, the client is told
      // and the failure is counted.
      chord.setState(1);
      chord.informApplication(new DHTEvent(30));

      context.getMeasurementData().setJoinResult(5);

      return false;
    }

    // Select the TURN server with the greatest headroom.
    RedirIpServiceProvider nexthop = selectBestTurnServer();

    byte[] nodeId = nexthop.getNodeID();
    if (nodeId == null) {
      throw new IllegalArgumentException(
          "SrvDscUtils.receiveRedirResult( ): Node-ID is null!");
    }

    PeerID peerId = new PeerID(nodeId);

    if (nexthop.getIpAddress() == null) {
      throw new IllegalArgumentException(
          "SrvDscUtils.receiveRedirResult( ): IP address is null!");
    }

    IPEndpoint socketAddr = new IPEndpoint(nexthop.getIpAddress(),
                                           nexthop.getPort());
    Peer turnServer = new Peer(peerId, socketAddr);

    context.getChordData().getState();
    // The TURN server is stored as the predecessor, and the join goes on through it.
    chord.setTurnServer(turnServer);

    if (log.checkLevel() >= 5) {
      log.debug(
          "SrvDscUtils( ).receiveRedirResult: TURN server found: "
          + turnServer.toString());
    }

    log.exit("SrvDscUtils.allDiscoveryOpsFinished( )");
    return true;
  }
}
