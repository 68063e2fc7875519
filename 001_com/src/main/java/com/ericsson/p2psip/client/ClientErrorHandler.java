/*
 * Turns failures of sent P2pp messages into client state changes and status reports, choosing the
 * action by the message header type. handleSendError covers messages that could not be sent, and
 * handleTransactionTimeout covers requests that got no answer in time. handleWaitForAckTimeout
 * sends request ACK timeouts down the transaction-timeout path. Each path takes its log and
 * ChordData from the MessageContext. A type that matches no case is only logged on entry and exit.
 */
package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.MessageContext;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.message.P2ppMessage;
import com.ericsson.p2psip.util.ClientEvent;
import com.ericsson.p2psip.util.Peer;

public class ClientErrorHandler {
  /**
   * Send errors for the types logged as Join (3), LookupPeer (6) and Attach (25) all set client
   * state 5. Join reports status 18, while LookupPeer and Attach report 28.
   */
  public static void handleSendError(P2ppMessage garbled, MessageContext mi, ClientMain2 m, Peer failedEndpoint) {
    Log logger = mi.getLog();
    logger.logMethodEntry("ErrorHandler.handleSendError( )");
    short methodCode = garbled.getHeader().getType();
    ChordData stack = mi.getChord();
    switch (methodCode) {
      case 4:
        logger.error("ClientErrorHandler.handleSendError( ): Couldn't " + "send a Leave request.");
        stack.sendHandle(new ClientEvent(13));
        break;
      case 3:
        stack.logMessage("ClientErrorHandler.handleSendError( ): Join " + "failed due to send error.");
        mi.getClientState().setState(5);
        stack.sendStatus(18);
        break;
      case 6:
        stack.logMessage("ClientErrorHandler.handleSendError( ): Join " + "failed due to a LookupPeer send error.");
        mi.getClientState().setState(5);
        stack.sendStatus(28);
        break;
      case 9:
        stack.logMessage("ClientErrorHandler.handleSendError( ): Publish " + "failed due to a send error.");
        // A Publish send error changes state and status only while ChordData is in state 6; in any
        // other state it is only logged.
        if (stack.getState() == 6) {
          mi.getClientState().setState(5);
          stack.sendStatus(18);
        }
        break;
      case 11:
        logger.debug("ClientErrorHandler.handleSendError( ): Applying " + "a RemoveObject send error to the state machine.");
        // A RemoveObject send error goes to the peer manager along with the endpoint that failed,
        // and the state machine picks the next state.
        m.getPeerManager().applySendError(garbled, failedEndpoint, mi);
        break;
      case 10:
        stack.logMessage("ClientErrorHandler.handleSendError( ): " + "LookupObject failed due to send error.");
        stack.sendStatus(8);
        break;
      case 25:
        stack.logMessage("ClientErrorHandler.handleSendError( ): Join " + "failed due to an Attach send error.");
        mi.getClientState().setState(5);
        stack.sendStatus(28);
        break;
    }
    logger.logMethodExit("Client ErrorHandler.handleSendError( )");
  }

  /**
   * Join and LookupPeer timeouts set client state 1 and status 2, not state 5 as on the send-error
   * path. An Attach timeout behaves like its send error. Publish and RemoveObject timeouts are
   * handed to the peer manager as timeout codes 6 and 5.
   */
  public static void handleTransactionTimeout(Peer endpoint, P2ppMessage msg, MessageContext ctx, ClientMain2 handler) {
    Log logger = ctx.getLog();
    logger.logMethodEntry("ClientErrorHandler.handleTransactionTimeout( )");
    ChordData stack = ctx.getChord();
    short methodCode = msg.getHeader().getType();
    switch (methodCode) {
      case 4:
        logger.error("ClientErrorHandler.handleTransactionTimeout( ): " + "Leave failed due to a timeout.");
        stack.sendHandle(new ClientEvent(13));
        break;
      case 3:
        stack.logMessage("ClientErrorHandler.handleTransactionTimeout( ): " + "Join failed due to Join transaction timeout.");
        ctx.getClientState().setState(1);
        stack.sendStatus(2);
        break;
      case 6:
        stack.logMessage("ClientErrorHandler.handleTransactionTimeout( )" + ": Join failed due to a LookupPeer timeout.");
        ctx.getClientState().setState(1);
        stack.sendStatus(2);
        break;
      case 9:
        stack.logMessage("ClientErrorHandler.handleTransactionTimeout( )" + ": Publish failed due to a timeout.");
        // Unlike a Publish send error, this does not check the ChordData state first; the peer
        // manager receives code 6 directly.
        handler.getPeerManager().applyTimeout(6, ctx);
        break;
      case 11:
        logger.debug("ClientErrorHandler.handleTransactionTimeout( )" + ": Applying a RemoveObject timeout to the state machine.");
        handler.getPeerManager().applyTimeout(5, ctx);
        break;
      case 10:
        stack.logMessage("ClientErrorHandler.handleTransactionTimeout( )" + ": LookupObject failed due to a timeout.");
        stack.sendStatus(7);
        break;
      case 25:
        stack.logMessage("ClientErrorHandler.handleTransactionTimeout( )" + ": Join failed due to an Attach timeout.");
        ctx.getClientState().setState(5);
        stack.sendStatus(28);
        break;
    }
    logger.logMethodExit("ClientErrorHandler.handleTransactionTimeout( )");
  }

  /**
   * Only requests are acted on, so an ACK timeout for a response message does nothing beyond
   * reading its header.
   */
  public static void handleWaitForAckTimeout(Peer endpoint, P2ppMessage msg, MessageContext ctx, ClientMain2 handler) {
    Log logger = ctx.getLog();
    short methodCode = msg.getHeader().getType();
    if (msg.isRequest()) {
      logger.debug("ClientErrorHandler.handleWaitForAckTimeout( ): " + "Treating the timeout as a transaction timeout.");
      handleTransactionTimeout(endpoint, msg, ctx, handler);
    }
  }
}
