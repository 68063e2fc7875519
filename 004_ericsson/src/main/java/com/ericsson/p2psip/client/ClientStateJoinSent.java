/*
 * Handles the super peer's answer to the Join. A 200 response makes the sender the super peer in
 * the finger table, stops timer 0, switches Chord to state 6 (PublishSentState in the registry)
 * and publishes the local contact record to that peer. Any other code goes to handleJoinFailure,
 * which returns to state 1 and fires event 3 carrying the code. Messages that are neither
 * responses nor response acks, and other request types, are only logged.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;
import com.ericsson.p2psip.util.Peer;

public class ClientStateJoinSent extends ClientState
{
  @Override
  public void processMessage(P2ppMessage message, StateContext context)
  {
    Logger logger = context.getLogger();
    logger.enter("ClientStateJoinSent.processMessage( )");

    if ( !message.isResponse() && !message.isResponseAck() )
    {
      context.getLogger().warn("ClientStateJoinSent.processMessage( ): Expecting a response or responseACK, but didn't receive either.");
    }
    else
    {
      short requestType = message.commonHeader.requestType();

      switch (requestType)
      {
        case 3: // Join
        {
          // Received a Join response, get its response code.
          short respCode = message.getCommonHeader().responseCode();

          ChordData chord = context.getChord();
          String respStr = P2ppUtils.getRespReasonPhrase( message.commonHeader.responseCode() );
          String str = "ClientStateJoinSent.processMessage( ): A Join " + respCode + " '" + respStr + "' response was received.";
          chord.showText(str);
          context.log(str, 5);

          if (respCode != 200)
          {
            handleJoinFailure(message, context);
          }
          else
          {
            Peer predecessor = ChordUtils.getSendersPeerID(message, context);

            //=== On an unreliable transport the sender must have a pending attach.
            if (context.getConfig().isUnreliableTransport() && context.getRoutingTable().findPendingAttach(predecessor, context, message, 0) == null)
            {
              logger.warn("ClientJoinSent.processMessage( ): The sender of the Join response (the AP) was not found from the pending attach table!");
              chord.notifyEvent(29);
              context.getStateMachine().stopTimer(5);
              return;
            }

            chord.getFingerTable().setSuperPeer(predecessor, context);

            context.getStateMachine().stopTimer(0);
            // Enter the PublishSentState before the send, so a failed send leaves the state 1 that
            // sendPublish sets.
            context.getChord().setState(6);
            sendPublish( predecessor, context );

            // The start time is recorded once sendPublish has returned.
            context.getChord().setStartTime( Clock.now() );
          }
          return;
        }

        default:
          context.log("ClientStateJoinSent.processMessage( ): WARNING: No processing"
                      + " implemented for a " + message.commonHeader.requestType() + " response.", 2);
      }
    }
    logger.exit("ClientStateJoinSent.processMessage( )");
  }



  ///////////////////////////////////////////////////////////////////////
  // private methods
  ///////////////////////////////////////////////////////////////////////

  private void handleJoinFailure(P2ppMessage message, StateContext context)
  {
    ChordData chord = context.getChord();
    short respCode = message.getCommonHeader().responseCode();
    String respStr = P2ppUtils.getRespReasonPhrase(message.commonHeader.responseCode());
    String ipSender = ChordUtils.getSenderIpString(message, context);
    String note = "Join failed: "+respCode+" "+respStr+", sender: "+ipSender;

    chord.showTextWithLevel( note, 3, "JoinSent" );
    context.getLogger().reportTagged(note, 2, "JoinSent");
    chord.setState(1);
    // The response code is carried in the event, so the application sees why the join was refused.
    chord.fireDhtEvent(new DHTEvent(3, respCode));
    context.getStateMachine().stopTimer(2);
  }

}
