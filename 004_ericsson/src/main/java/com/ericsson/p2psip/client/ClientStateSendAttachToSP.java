package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.StateContext;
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
  public void processMessage(P2ppMessage message, StateContext context) {
    throw new RuntimeException("ClientStateSendAttachToSP( ): Not expecting messages in this state!");
  }
  
  /**
   * This method is the entry point for joining through a super peer.
   * 
   * @param context
   */
  public void startJoin(StateContext  context){
    P2pSipLogger logger = context.getLogger();
    logger.enter("ClientStateSendAttachToSP.startJoin( )");
    ChordData chord = context.getChord();
    // The predecessor serves as the super peer. It is not checked for null before use.
    Peer destination = chord.getPredecessor();
    context.setPeer(destination);
    context.setSequence(0);
    ConfigData configData = context.getConfig();

    // TCP starts with a LookupPeer. Otherwise, ICE together with TURN server discovery leads to
    // state 16, and any other setup sends an Attach directly and waits in state 15.
    if (chord.getConfigData().isTransportTCP())
    {
        sendLookupPeer(context);
        // This overwrites the state that sendLookupPeer set, so even after a failed send the state
        // ends at 15.
        chord.setState(15);
    }
    else
    {
        if (configData.getBooleanProperty("useICE") && configData.getBooleanProperty("useTURNServerDiscovery"))
        {
          ChordUtils.doTurnServerDiscovery( context, chord.getPredecessor() );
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
private void sendLookupPeer(StateContext context)
{
    P2pSipLogger logger = context.getLogger();
    logger.enter("ClientStateSendAttachToSP.sendLookupPeer( )");
    Peer thisPeer = context.getChord().getLocalPeer();
    ChordData chord = context.getChord();
    chord.showText("Sending a LookupPeer to the super peer");

    Peer destination = chord.getPredecessor();

    //=== Create the LookupPeer request.
    P2ppMessage message = new P2ppMessage(0,
                                          false, 6);
    PeerInfo peerInfo = ChordUtils.createLocalPeerInfo(context);
    message.peerInfos.addElement(peerInfo);
    // The lookup targets the local peer's own ID, sized by the overlay's hash algorithm length.
    message.pLookup = new PLookup(
                         0,
                         1,
                         false,
                         thisPeer.getPeerID().getBytes(),
                         null,
                         context.getChord().getOverlayData().getHashAlgorithmLength());
    /**
      * Prepare the state context to receive the response
      */
    context.setPeer(destination);
    context.setSequence(0);

    SendResult sendResult = context.getChord().getTransport().sendRequest(message, destination, true);
    if (!sendResult.isSuccessful())
    {
      // Send failed, change the Chord state to Idle.
      chord.notifyEvent(28);
      chord.setState(1);
      context.getStateMachine().stopTimer(5);
    }
    else
    {
      // Send succeeded, it is possible to wait for the response.
      chord.setState(15);
    }

    logger.exit("ClientStateSendAttachToSP.sendAttachTCP( )");
}
}
