package com.ericsson.p2psip.p2ppth;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * Defines the behaviour of the P2pp transaction handler state
 * for a receive request.
 */
public class P2ppThStateReceiveRequest extends P2ppThState {

  /**
   * Processes a request received from the network.
   * (PR request received from the network)
   * @param request is the request received.
   * @param context is the pointer to the object context.
   * @return int is the status of the message processing.
   */
  @Override
  public int processMessage( P2ppMessage request,
                             P2ppThStateContext context ) {
    context.log( "P2ppThStateReceiveRequest( ): Entering method processMessage.",
                 6 );
    //Change state.
    context.transaction().setState( P2ppThStateId.IN_REQ_WAIT_FOR_RESPONSE );
    int reqType = request.commonHeader.requestType();
    if ( request.getUseServerPort() ) {
      context.transaction().setReqReceivedOnServerPort( true );
    }
    // BubbleStorm requests (26) are always ACKed here, whatever the transport.
    if ( reqType == P2ppConstants.BUBBLE_STORM ||
         context.getConfigData().isUnreliableTransport() ) {
      if ( !P2ppUtils.isAlwaysLocallyServedRequestType(
                                  reqType, context.getConfigData() ) ) {
        sendAck( request, context );
      }
      else {
        // Type 17 gets a separate ACK even though it is served locally. Other locally served types
        // get their ACK inside the response.
        if ( reqType == P2ppConstants.CRAWLER ) {
          sendAck( request, context );
        }
        else {
          //Set a flag that an ACK should be sent in the following response.
          context.transaction().setSendResponseAck( true );
        }
      }
    }
    context.log( "P2ppThStateReceiveRequest( ): Exiting method processMessage.",
                 6 );
    return ( P2ppThConstants.SUCCESS );
  }
}
