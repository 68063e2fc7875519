package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

/**
 * Specifies the actions of the P2PP transaction handler in the state when
 * sending a request has been initiated, and a response is expected.
 */
public class P2ppThStateOutReqWaitForResp extends P2ppThState {

  /**
   * Performs the actions of a P2PP transaction handler in the state when
   * sending a request has been initiated, and a response is expected.
   * @param msg is the pointer to the received message.
   * @param context is the pointer to the state objects context.
   * @return int is a value that indicates whether the message processing was successful.
   *
   */
  @Override
  public int processMessage( P2ppMessage msg, P2ppThStateContext context ) {
    context.log( "Entering P2ppThStateOutReqWaitForResp.receiveResponse( ).", 5 );
    //Check whether the received message is a response or a response ack.
    if ( msg.isResponse() || msg.isResponseAck() ) {
      // Any response ends the transaction and stops all three timers.
      context.transaction().setState( P2ppThStateId.TERMINATED );
      //Stop the timers.
      context.transaction().stopTimerT1();
      context.transaction().stopTimerT2();
      context.transaction().stopTimerT3();
      // On unreliable transport, the received response is ACKed.
      if ( context.getConfigData().isUnreliableTransport() ) {
        //Send an acknowledge to the response.
        sendAck( msg, context );
      }
    }
    else if ( msg.commonHeader.requestType() == P2ppConstants.ACK ) {
        context.getLogger().warning( "P2ppThStateOutReqWaitForResp.processMessage( ): An ACK was received although waiting for a response." );
    }
    else {
      context.log( "P2ppThStateOutReqWaitForResp.processMessage( ): WARNING: A request was received although expecting only responses.",
                   2 );
    }
    context.getLogger().exit( "P2ppThStateTransMsg.processMessage( )" );
    return P2ppThConstants.SUCCESS;
  }

}
