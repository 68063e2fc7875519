package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * Specifies the actions of the P2PP transaction handler for a transaction
 * in a transmit response state, i.e. waiting for an ACK.
 */
public class P2ppThStateTransResp extends P2ppThState {

  /**
   * Waits for the ACK of a sent response. Any other request makes the stored response be sent
   * again.
   */
  @Override
  public int processMessage( P2ppMessage msg, P2ppThStateContext context ) {
    P2pSipLogger logger = context.getLogger();
    if ( msg.isResponse() ) {
      logger.warning( "P2ppThStateTransResp.processMessage( ): A response was received although waiting for an ACK!" );
    }
    else {
      if ( msg.commonHeader.requestType() == P2ppConstants.ACK ) {
        context.getLogger().debug( "P2ppThStateTransResp.processMessage( ): An ACK was received! Stopping timers T1 and T2." );
        //Stop the retransmission timers.
        context.transaction().stopTimerT1();
        context.transaction().stopTimerT2();

        //Clear the transaction.
        context.transaction().setState( P2ppThStateId.TERMINATED );
        clearTimeouts( context );
      }
      else {
        logger.warning( "P2ppThStateTransResp.processMessage( ): WARNING: A " +
                             P2ppUtils.getMessageName( msg.commonHeader.requestType() ) + " request was received although waiting for an ACK! " +
                             "Re-sending the response." );
        //Re-send the response.
        P2ppTransaction trans = context.transaction();
        // Resends the message returned by getMessage(). The queue result is ignored, and SUCCESS
        // is always returned.
        trans.placeOutgoingMessageToQueue( trans.getMessage() );
      }
    }
    return ( P2ppThConstants.SUCCESS );
  }

}
