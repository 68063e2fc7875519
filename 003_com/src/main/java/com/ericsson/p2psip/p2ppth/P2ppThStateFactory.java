package com.ericsson.p2psip.p2ppth;

/**
 * A factory class for the transaction states.
 */
public class P2ppThStateFactory {
  /**
   * Array of states.
   */
  private P2ppThState [] states;

  /**
   * The factory constructor.
   */
  public P2ppThStateFactory() {
    // Indexed by the P2ppThStateId constants, so SIZE must exceed the largest ID.
    states = new P2ppThState[ P2ppThStateId.SIZE ];
    // CREATED and TERMINATED have no handler object. The state machine handles both before it
    // calls getState().
    states[ P2ppThStateId.CREATED ] = null; // No CreatedState
    states[ P2ppThStateId.TERMINATED ] = null; // No TerminatedState
    states[ P2ppThStateId.SEND_REQ ] = new P2ppThStateSendRequest();
    states[ P2ppThStateId.RECV_REQ ] = new P2ppThStateReceiveRequest();
    states[ P2ppThStateId.TRANS_REQ ] = new P2ppThStateTransReq();
    states[ P2ppThStateId.IN_REQ_WAIT_FOR_RESPONSE ] = new P2ppThStateInReqWaitForResponse();
    states[ P2ppThStateId.OUT_REQ_WAIT_FOR_RESPONSE ] = new P2ppThStateOutReqWaitForResp();
    states[ P2ppThStateId.TRANS_RESP ] = new P2ppThStateTransResp();
  }

  /**
   * Returns the state that matches the state ID.
   * @param stateID is the ID of the state.
   * @return P2ppThState is the desired transaction state.
   */
  public P2ppThState getState( int stateID ) {
    P2ppThState state = null;
    // IDs out of range give null instead of throwing ArrayIndexOutOfBoundsException.
    if ( ( stateID >= 0 ) && ( stateID < P2ppThStateId.SIZE ) ) {
      state = states[ stateID ];
    }
    return ( state );
  }
}
