package com.ericsson.p2psip.statemachine;

import com.ericsson.p2psip.p2ppparser.P2ppMessage;
import com.ericsson.p2psip.p2ppth.P2ppThStateId;
import com.ericsson.p2psip.util.P2ppUtils;

/**
 * The state machine to handle each backlog transaction.
 * The class is used to handle each item in the backlog.
 */
public class StateMachine 
{    
    
  /**
   * The state table.
   * @see StateTable
   */
  StateTable stateTable;

    
  /**
   * Creates a state machine instance and constructs the state table.
   */
  public StateMachine()
  {
    this.stateTable = new StateTable();
  }

    
  /**
   * Applies a state machine change by executing the current state.
   * @param msg The P2ppMessage to be processed. The message should not be NULL.
   * @param thCon The transaction context.
   * @return Transaction state code.
   */
  public int apply( P2ppMessage msg, 
                    TransactionContext thCon)
  {        
    int transStateCode;
    State currState;    
    
    // State 0 means not started; role 0 (originator) begins in SendRequestState, any other role
    // begins in ReceiveRequestState.
    if( thCon.getTransaction().getState() == 0)
    {
      //If the transaction was created for sending the request.
      if( thCon.getTransaction().getRole() == 0)
      {
        thCon.getTransaction().setState(2);
      }
      else
      {
        thCon.getTransaction().setState(3);
      }
    }
    
    transStateCode = thCon.getTransaction().getState();
    currState = this.stateTable.getState( transStateCode);
    
    // Checked before the null test because code 1 has no State object in the table.
    if( transStateCode == StateCodes.ACCEPTED)
    {
      return StateCodes.ACCEPTED;
    }
    if( currState == null)
    {
      Transaction t = thCon.getTransaction();
  
      String msg_info = msg.getRequestTypeAsStr() + " " + msg.getReqOrRespString(); 
      if( msg.isResponse() || msg.isResponseAck())
      {
        // For responses the sequence field is read as the status code shown in the error text.
        short frnt_status = msg.responseCode();
        msg_info += " " + frnt_status + " " + P2ppUtils.getRespReasonPhrase( frnt_status);
      }

  
      String tr_info = "null";
      throw new NullPointerException( "P2ppThStateMachine.apply( ): A NULL state was returned" +
                                      ". State name: " + P2ppThStateId.stateName( thCon.getTransaction().getState()) + 
                                      ", transaction type: " + thCon.getTransaction().getRoleName() +
                                      ", message: " + msg_info +
                                      ", TTL: " + msg.getCommonHeader().ttl());
    }
    
    return currState.processMessage( msg, thCon);
  }
}
