package com.ericsson.p2psip.p2ppth;

/**
 * Transaction handlers state identities.
 */
public class P2ppThStateId {
  /**
   * Initial state.
   */
  public static final int CREATED = 0;

  /**
   * Final state.
   */
  public static final int TERMINATED = 1;

  /**
   * State for transaction that are initiated on this peer.
   */
  public static final int SEND_REQ = 2;

  /**
   * State for transaction received from the network.
   */
  public static final int RECV_REQ = 3;

 /**
  * State for transaction that are initiated on this peer.
  */
 public static final int TRANS_REQ = 4;

 /**
  * State for transaction received from the network.
  */
 public static final int IN_REQ_WAIT_FOR_RESPONSE = 5;

 /**
  * State for transaction that are initiated on this peer.
  */
 public static final int OUT_REQ_WAIT_FOR_RESPONSE = 6;

 /**
 * State for transaction received from the network.
 */
 public static final int TRANS_RESP = 7;

 /**
  * Common array size for all state machine arrays.
   */
  public static final int SIZE = 8;

  /**
   * Private constructor.
   */
  private P2ppThStateId() {
  }

  /**
   * Converts a state ID to a corresponding state name string.
   * @param id is the ID of the state.
   * @return String is the string presentation of the state.
   */
  public static String stateName( int id ) {
    // Used for log text. Any ID without a case, including SIZE, maps to "Unknown".
    String name = new String( "" );
    switch ( id ) {
       case CREATED:
         name = "Created";
         break;

       case TERMINATED:
         name = "Terminated";
         break;

       case SEND_REQ:
         name = "SendRequest";
         break;

       case RECV_REQ:
         name = "ReceiveRequest";
         break;

       case TRANS_REQ:
         name = "TransReq";
         break;

       case IN_REQ_WAIT_FOR_RESPONSE:
         name = "InReqWaitForResponse";
         break;

       case OUT_REQ_WAIT_FOR_RESPONSE:
         name = "OutReqWaitForResponse";
         break;

       case TRANS_RESP:
         name = "TransResp";
         break;

       default:
         name = "Unknown";
         break;
    }
    return ( name );
  }
}
