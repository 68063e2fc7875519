package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * The state where the response to the request has been sent and the transaction is waiting for an ACK. Used only with datagram transport.
 */
public class TransRespState extends State 
{   
  @Override
  public int processMessage( P2ppMessage msg, 
                             TransactionContext thCon)
  {
    P2pSipLogger log = thCon.getLogger();
    if( msg.isResponse())
    {
      log.warning("P2ppThStateTransResp.processMessage( ): A response" +
        " was received although waiting for an ACK!");
    } 
    else if(msg.commonHeader.requestType() == P2ppConstants.ACK)
    {
      // Only an ACK ends this state and resets the connection retry counter.
      thCon.getLogger().debug("P2ppThStateTransResp.processMessage( ): An ACK was received!" + 
                            " Stopping timers T1 and T2.");
      //Cancel the timers T1 and T2
      thCon.getTransaction().cancelTimerT1();
      thCon.getTransaction().cancelTimerT2();
      thCon.getTransaction().setState(StateCodes.ACCEPTED);
      clearTimeouts( thCon);
    }
    else
    {
      log.warning("P2ppThStateTransResp.processMessage( ): WARNING: A " + 
                        P2ppUtils.getMessageName(msg.commonHeader.requestType()) + " request was received although waiting for an ACK! " +
                        "Re-sending the response.");
      Transaction trans = thCon.getTransaction();
      // A repeated request means the response was lost. getRequest holds the stored response,
      // because InReqWaitForResponseState saved it with setRequest.
      trans.placeOutgoingMessage( trans.getMessage());
    }
    return StateCodes.ACCEPTED;
  }
}
