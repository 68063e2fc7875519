package com.ericsson.p2psip.client;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.PLookup;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.SendResult;

/**
 * Upon entry to this state, the join towards the super peer is started.
 * Specifically, these actions will be taken:
 * 1) Send a LookupPeer, Attach or TURN server discovery towards the super peer.
 * 2) Change the state accordingly.
 */
public class ClientStateSendAttachToSP extends ClientState{

  /**
   * This state only starts a join, so any message arriving here throws.
   */
  @Override
  public void processMessage(P2ppMessage message, ChordStateContext context) {
    throw new RuntimeException("ClientStateSendAttachToSP( ): Not expecting messages in this state!");
  }
  
  /**
   * This method is the entry point for joining through a super peer.
   * 
   * @param context
   */
  public void startJoin(ChordStateContext  context){
    P2pSipLogger logger = context.getLogger();
    logger.enter("ClientStateSendAttachToSP.startJoin( )");
    ChordData chord = context.getChordData();
    // The bootstrap peer serves as the super peer. It is not checked for null before use.
    Peer destination = chord.getBootstrapPeer();
    context.setDestination(destination);
    context.setMessageDirection(0);
    ConfigData configData = context.getConfigData();

    // TCP starts with a LookupPeer. Otherwise, ICE together with TURN server discovery leads to
    // state 16, and any other setup sends an Attach directly and waits in state 15.
    if (chord.getConfigData().isTransportTCP())
    {
        // sendLookupPeer sets the resulting state itself
        sendLookupPeer(context);
    }
    else
    {
        if (configData.getBooleanProperty("useICE") && configData.getBooleanProperty("useTURNServerDiscovery"))
        {
          ChordUtils.doTURNServerDiscovery( context, chord.getBootstrapPeer() );
          chord.setState(16);
        }
        else
        {
          ChordUtils.sendAttachToAdmittingPeer( context, destination );
          chord.setState(15);
        }
    }
    logger.exit("ClientStateSendAttachToSP.startJoin( )");
  }
  
  
/**
 * Send a LookupPeer request to the super peer, change the state to
 * AttachSentToSP.
 * 
 * @param context
 */
private void sendLookupPeer(ChordStateContext context)
{
    P2pSipLogger logger = context.getLogger();
    logger.enter("ClientStateSendAttachToSP.sendLookupPeer( )");
    Peer thisPeer = context.getChordData().getLocalPeerData();
    ChordData chord = context.getChordData();
    chord.showText("Sending a LookupPeer to the super peer");

    Peer destination = chord.getBootstrapPeer();

    //=== Create the LookupPeer request.
    P2ppMessage message = new P2ppMessage(0,
                                          false, P2ppConstants.LOOKUP_PEER);
    PeerInfo peerInfo = ChordUtils.createPeerInfoWithAddress(context);
    message.peerInfos.addElement(peerInfo);
    // The lookup targets the local peer's own ID, sized by the overlay's hash algorithm length.
    message.pLookup = new PLookup(
                         0,
                         1,
                         false,
                         thisPeer.getPeerID().getBytes(),
                         null,
                         context.getChordData().getOverlayData().getHashAlgorithmLength());
    /**
      * Prepare the state context to receive the response
      */
    context.setDestination(destination);
    context.setMessageDirection(0);

    SendResult sendResult = context.getChordData().getCore().sendRequest(message, destination, true);
    if (!sendResult.isSuccessful())
    {
      // Send failed, change the Chord state to Idle.
      chord.informApplication(28);
      chord.setState(1);
      context.getMeasurementData().setJoinResult(5);
    }
    else
    {
      // Send succeeded, it is possible to wait for the response.
      chord.setState(15);
    }

    logger.exit("ClientStateSendAttachToSP.sendAttachTCP( )");
}
}
