package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.ConfigData;

/**
 * Specifies the actions of the P2PP transaction handler in the state 'transaction sending a request'.
 * @see P2ppThStateInReqWaitForResponse
 * @see P2ppThStateOutReqWaitForResp
 */
public class P2ppThStateTransReq extends P2ppThState {

  /**
   * Performs the actions of a P2PP transaction handler in the state for sending requests.
   * @param msg is the response message received from the network.
   * @param context is the pointer to the transaction state context.
   * @return int is a value that indicates whether the message processing was successful.
   *
   */
  @Override
  public int processMessage( P2ppMessage msg, P2ppThStateContext context ) {
    P2pSipLogger logger = context.getLogger();
    if ( msg.isResponse() ) {
        receiveRespOrRespAck( msg, context );
    }
    else if ( msg.isResponseAck() ) {
        logger.debug("P2ppThStateTransReq.processMessage( ): A ResponseACK was received.");
        receiveRespOrRespAck( msg, context );
        // A response ACK also clears the connection timeouts; a plain response does not.
        clearTimeouts( context );
    }
    else if ( msg.commonHeader.requestType() == P2ppConstants.ACK ) {
          // An ACK means the request arrived, so retransmission stops. T3 then bounds the wait for
          // the actual response.
          context.getLogger().debug( "P2ppThStateTransReq.processMessage( ): An ACK was received! Stopping timers T1 and T2. Starting timer T3.");
          context.transaction().stopTimerT1();
          context.transaction().stopTimerT2();
          context.transaction().setTimerT3();
          context.transaction().setState( P2ppThStateId.OUT_REQ_WAIT_FOR_RESPONSE );
          clearTimeouts( context );
    }
    else {
      context.log( "P2ppThStateTransReq.processMessage( ): WARNING: A request was received although expecting only responses.",
                   2 );
    }
    return P2ppThConstants.SUCCESS;
  }


  /**
   * Actions in receipt response or response acknowledge.
   * @param resp is the response.
   * @param context is the invoking state context.
   *
   */
  private void receiveRespOrRespAck( P2ppMessage resp,
                                     P2ppThStateContext context ) {
    context.log( "Entering P2ppThStateTransReq.receiveRespOrRespAck( ).",
                 5 );
    //Stop the retransmission timers.
    context.transaction().stopTimerT1();
    context.transaction().stopTimerT2();

    //Clear the transaction.
    context.transaction().setState( P2ppThStateId.TERMINATED );

    ConfigData cfg = context.getConfigData();
    // Responses are ACKed on unreliable transport, except responses to a broadcast bootstrap
    // discovery (type 2).
    if ( cfg.isUnreliableTransport() &&
         ( !cfg.getBooleanProperty(
                  "broadcastBPDiscovery" ) ||
           resp.requestType() != P2ppConstants.BOOTSTRAP ) ) {
      //Send an acknowledge to the received response.
      sendAck( resp, context );
    }

    context.log( "Exiting P2ppThStateTransReq.receiveRespOrRespAck( ).",
                 5 );
  }
}
