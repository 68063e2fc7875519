/*
 * Starts the client's join toward the bootstrap peer using one of three first steps. Over TCP it
 * sends a LookupPeer for the local peer's own ID. When ICE and TURN server discovery are both
 * enabled it starts TURN discovery. Otherwise it sends an Attach. Each branch stores the next
 * state in the chord data before returning, and the lookup branch stores TERMINATED instead if its
 * send fails. This state accepts no messages.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * Represents the initially created client state: attach hasn't been sent to a super peer. 
 */
public class ClientStateInitial extends ClientState
{
  @Override
  public void processMessage(P2ppMessage message, ChordStateContext context)
  {
    // Every message is rejected with an unchecked exception, which propagates to whoever
    // dispatched it to this state.
    throw new RuntimeException("ClientStateSendAttachToSP( ): Not expecting messages in this state!");
  }

  public void startJoin(ChordStateContext context)
  {
    P2pSipLogger logger = context.getLogger();
    logger.enter("ClientStateSendAttachToSP.startJoin( )");
    
    ChordData data = context.getChordData();

    Peer bp = data.getBootstrapPeer();
    // Destination and direction 0 are set before any branch sends anything. The state machine does
    // not treat direction 0 as a received message.
    context.setDestination(bp);
    context.setMessageDirection(0);
    
    ConfigData cfgData = context.getConfigData();    
    
    // TCP is tested first, so over TCP the ICE and TURN settings are never consulted.
    if (data.getConfigData().isTransportTCP())
    {
      // sendLookupPeer sets the resulting state itself
      sendLookupPeer(context);
    }
    else if ((cfgData.getBooleanProperty("useICE")) && (cfgData.getBooleanProperty("useTURNServerDiscovery")))
    {
      Peer bootstrapPeer = data.getBootstrapPeer();
      ChordUtils.doTURNServerDiscovery(context, bootstrapPeer);
      // The state is set only after discovery has been started, so the state machine routes later
      // events to the discovery state.
      data.setState(ClientStateID.TURN_SERVER_DISCOVERY_ONGOING);
    }
    else
    {
      // send an Attach request
      ChordUtils.sendAttachToAdmittingPeer(context, bp);
      // Moves to ATTACH_SENT_TO_SP so the Attach response is handled by that state.
      data.setState(ClientStateID.ATTACH_SENT_TO_SP);
    }
    
    logger.exit("ClientStateSendAttachToSP.startJoin( )");
  }
  
  /**
   * Builds a LookupPeer carrying the local peer's own address and asking for the routes to its own
   * peer ID, then sends it to the bootstrap peer. The resulting state is chosen from the send
   * result.
   */
  private void sendLookupPeer(ChordStateContext context)
  {
    P2pSipLogger logger = context.getLogger();
    logger.enter("ClientStateSendAttachToSP.sendLookupPeer( )");
    
    Peer target = context.getChordData().getLocalPeerData();

    ChordData data = context.getChordData();
    data.infoMessageToApplication("Sending a LookupPeer to the super peer");
    
    Peer bp = data.getBootstrapPeer();
    
    P2ppMessage lookupPeer = new P2ppMessage(0,
                                             false, 
                                             P2ppConstants.LOOKUP_PEER );
    // The local peer's address info is attached so the receiver learns where to reach this client.
    PeerInfo pi = ChordUtils.createPeerInfoWithAddress(context);
    lookupPeer.peerInfos.addElement(pi);
        
    //a search for our own routes
    lookupPeer.pLookup = new PLookup(0,
                                     0x01,
                                     false,
                                     target.getPeerID().getBytes(),
                                     null, context.getChordData().getOverlayData().getHashAlgorithmLength());
    
    // Destination and direction are set again, right before the send, to the same bootstrap peer.
    context.setDestination(bp);
    context.setMessageDirection(0);
    SendResult sr = context.getChordData().getCore().sendRequest(lookupPeer, bp, true);
    
    if (!sr.isSuccessful())
    {
      // On a failed send the application is told with code 28, the client terminates and the join
      // result is recorded as 5.
      data.informApplication(28);
      data.setState(ClientStateID.TERMINATED);
      context.getMeasurementData().setJoinResult(5);
    }
    else
    {
      // A successful send moves to the same state as the non-TCP Attach path, so the reply is
      // handled there.
      data.setState(ClientStateID.ATTACH_SENT_TO_SP);  
    }
    logger.exit("ClientStateSendAttachToSP.sendAttachTCP( )");    
  }
  



}
