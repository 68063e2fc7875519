package com.ericsson.p2psip.statemachine;

/**
 * The state table for transaction state machine. 
 * @see StateMachine
 */
public class StateTable 
{
  private State[] states;
    
  /**
   * Constructs the state table and creates instances of the available states.
   */
  public StateTable()
  {
    // Indexes are state codes. Codes 0 and 1 map to null: 0 is the initial state resolved by
    // StateMachine, and 1 (ACCEPTED) is terminal and never dispatched.
    this.states = new State[8];
    this.states[0] = null;
    this.states[1] = null;
        
    this.states[2] = new SendRequestState();
    this.states[3] = new ReceiveRequestState();
    this.states[4] = new TransReqState();
    this.states[5] = new InReqWaitForResponseState();
    this.states[6] = new OutReqWaitForRespState();
    this.states[7] = new TransRespState();
  }

  
  /**
   * Returns the state object for the given state code.
   * @param transactionStateCode The state code which defines the state object.
   * @return State object for the given state code.
   */
  public State getState( int transactionStateCode)
  {
    State state = null;    
    // Codes outside 0 to 7 return null rather than throwing; the caller treats null as an error.
    if( transactionStateCode < 0 || transactionStateCode >= 8)
    {
      return state;      
    }
    
    return this.states[transactionStateCode];
  }  
}
