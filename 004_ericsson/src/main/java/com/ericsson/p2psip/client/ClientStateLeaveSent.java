package com.ericsson.p2psip.client;

import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.chord.StateContext;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * Handler registered for state 11. Any response to request type 4 ends the leave regardless of its
 * code. Requests and other response types are only logged.
 */
public class ClientStateLeaveSent extends ClientState{
  @Override
  public void processMessage(P2ppMessage message, StateContext context) {
      Logger logger = context.getLogger();
      logger.enter("ClientStateLeaveSent.processMessage( )");
      ChordData chord = context.getChord();
      short respCode = message.responseCode();
      short reqType = message.getCommonHeader().getRequestType();
      String reqStr = P2ppUtils.getMessageName(reqType);

      if (message.isRequest()) {
        logger.warn("ClientStateLeaveSent.processMessage( ): Not expecting a "
                + reqStr +
                " request in this " +
                "state.");
        return;
      }

      /* For responses, check the response code. Instead of taking action for
       * each different response code (as could be normal, e.g., for failed or
       * cancelled responses), we simply take the leave succeeded action always
       * signaling the response code to the application.
       */
      switch (reqType) {
      case 4:
          logger.error("ClientStateLeaveSent.handleRemObjResponse( ): A " + respCode +
          " response was received to a Leave request.");
        // Leave succeeded, reset the state to idle and
        // inform the application.
        chord.setState(1);
        // Even an error code produces DHTEvent 1; the code travels inside the event.
        chord.fireDhtEvent(new DHTEvent(1, respCode));
        break;
      default:
          logger.warn("ClientStateLeaveSent.processMessage( ): Not expecting a "
                  + reqStr +
                  " response in this " +
                  "state.");
      }
      logger.exit("ClientStateLeaveSent.processMessage( )");
  }
}
