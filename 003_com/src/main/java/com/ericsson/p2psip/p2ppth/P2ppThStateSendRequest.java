package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * Actions performed by the P2PP transaction handler in the state 'sending a
 * message' i.e. create request.
 */
public class P2ppThStateSendRequest extends P2ppThState {

  /**
   * Actions performed by the P2PP transaction handler in the state 'sending a
   * message' i.e. create request.
   * @param request is the request to be sent.
   * @param context is the pointer to the object context.
   * @return int is the response code that indicates success or failure in the message processing.
   *
   */
  @Override
  public int processMessage( P2ppMessage request, P2ppThStateContext context ) {
    context.log( "P2ppThStateSendRequest( ): Entering method processMessage.", 6 );
    // Timers and the state change happen only if queueing succeeded. On failure, the state stays
    // SEND_REQ.
    int result = context.transaction().placeOutgoingMessageToQueue( request );
    if ( result == P2ppThConstants.SUCCESS ) {
      // TCP uses timer T3 (or T3_B). Other transports retransmit with T1/T2.
      if ( context.transaction().getIPEndpoint().getTransport().equalsIgnoreCase( "tcp" ) ) {
         actionsOnSendTcp( request, context );
      }
      else {
         context.transaction().setTimerT1( context.getConfigData().
                           getIntProperty( "p2ppTimerT0" ) );
         context.transaction().setTimerT2( context.getConfigData().
                           getIntProperty( "p2ppTimerT2" ) );
         context.transaction().setMsgToBeRetransmitted( request );
      }
      context.transaction().setState( P2ppThStateId.TRANS_REQ );
    }
    else {
      context.log( "P2ppThStateSendRequest.processMessage( ): WARNING: Sending of the " +
          P2ppUtils.getMessageName( request.commonHeader.requestType() ) + " request failed.", 2 );
    }
    context.log( "P2ppThStateSendRequest( ): Exiting method processMessage.", 6 );
    return( result );
  }


  /**
   * Performs common actions for every sent request in TCP transport.
   * @param request is the sent request.
   * @param context is the object context.
   */
  public void actionsOnSendTcp( P2ppMessage request, P2ppThStateContext context ) {
    int reqType = request.commonHeader.requestType();
    if ( context.getConfigData().getBooleanProperty(
             "useTimerT3_B" ) &&
         P2ppUtils.isAlwaysLocallyServedRequestType(
             reqType, context.getConfigData() ) ) {
      // T3_B is used only when it is enabled and the request type is always served locally.
      context.transaction().setTimerT3_B();
    }
    else {
      context.transaction().setTimerT3();
    }
    // BubbleStorm requests are retransmitted with T1 even over TCP.
    if ( request.commonHeader.requestType() == P2ppConstants.BUBBLE_STORM ) {
      //Set retransmission timers.
      context.transaction().setTimerT1( context.getConfigData().
                                        getIntProperty( "p2ppTimerT0" ) );
    }
    context.transaction().setMsgToBeRetransmitted( request );
  }
}
