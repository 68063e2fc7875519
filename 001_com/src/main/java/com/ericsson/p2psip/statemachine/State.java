/*
 * Base of the per-state handlers that StateTable indexes by transaction state code. Besides the
 * abstract processMessage, it gives subclasses helpers that build an ACK and send it through the
 * transaction. It also clears the connection timeouts kept for the transaction's remote peer.
 */
package com.ericsson.p2psip.statemachine;
import com.ericsson.p2psip.DHTAlgorithm;
import com.ericsson.p2psip.P2ppConstants;
import com.ericsson.p2psip.p2ppparser.PeerInfo;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppparser.AckData;

import com.ericsson.p2psip.P2ppIPConnection;
import com.ericsson.p2psip.chord.ChordUtils;
import com.ericsson.p2psip.util.Peer;

/**
 * Abstract class which represents a state in the state machine of each 
 * transaction.
 */
public abstract class  State 
{    
  
  /**
   * This method process every request or response messages at the specific type of state. 
   * @param msg The P2ppMessage to be processed.
   * @param thCon The transaction context.
   * @return Transaction state code.
   */    
  public abstract int processMessage( P2ppMessage msg, 
                                      TransactionContext thCon);
  
    
  public void sendAck( P2ppMessage msg, 
                       TransactionContext thCon)
  {
    P2ppMessage ack = buildAck( msg, 
                                thCon);
    thCon.getLogger().debug("P2ppThState( ): Sending an ACK request.");
    // The send result is ignored, so a failed ACK does not change the caller's result.
    thCon.getTransaction().placeOutgoingMessage(ack);
  }
  
  
  public P2ppMessage buildAck( P2ppMessage msg, 
                               TransactionContext thCon)
  {                        
      int sequence = 0;
      P2ppMessage ack = new P2ppMessage( sequence, 
                                         true, 
                                         P2ppConstants.ACK);
      // The acknowledged message's request type is placed in the ACK's response code field, so the
      // ACK carries the kind of message it answers.
      ack.commonHeader.responseCode( msg.commonHeader.getRequestType());
      DHTAlgorithm tp = thCon.getTransaction().getStack().getDHT();
      PeerInfo info = ChordUtils.createPeerInfoWithAddress( tp.getData().getLocalPeerData(), tp.getData().getConfigData());
      ack.peerInfos.addElement(info);
      
      // Destination is 0 when acknowledging a request and 1 when acknowledging a response, and is
      // passed to AckData together with 1.
      byte destination;
      if( msg.isRequest())
      {
        destination = 0;
      }
      else //msg is response
      {
        destination = 1;
      }
      AckData trailer = new AckData( 1, destination); 
      ack.setAckData(trailer);
      // The ACK goes out on the server port whenever the acknowledged message used it.
      if( msg.getUseServerPort())
      {
        ack.setSendOnServerPort( true);
      }
      return ack;
  }
  
  
  protected void clearTimeouts( TransactionContext thCon)
  {
      Peer p0 = thCon.getTransaction().getRemotePeer();
      // A missing remote peer raises NullPointerException, while a missing connection is skipped
      // without error.
      if( p0 == null)
      {
        throw new NullPointerException( "P2ppThState.clearTimeouts( ): The previous hop peer is NULL!");
      }
      P2ppIPConnection con = thCon.getTransaction().getStack().getConnectionManager().getConnection( p0);
      if( con != null)
      {
        con.clearTimeouts();
      }  
  }
}
