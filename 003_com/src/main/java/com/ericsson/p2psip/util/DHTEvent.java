/*
 * Carries a DHT-layer event as an integer type code, an untyped payload and an optional response
 * code, and turns codes into readable text. The public constants number the types from NONE at -1
 * up to USING_NEW_TURN_SERVER at 32, and eventToString has a case for each of them. The three
 * predicates sort the stored type into successful-join, join or leave groups, so listeners can
 * route events without a switch of their own.
 */
package com.ericsson.p2psip.util;

public class DHTEvent {

  // Event types
  public static final int NONE = -1;
  /**
   * Codes run contiguously from -1 to 32; a new type needs an unused value, a case in
   * eventToString and, where it applies, an entry in the grouping predicates.
   */
  public static final int JOIN_COMPLETE = 0;
  public static final int LEAVE_COMPLETE = 1;
  public static final int JOIN_TIMEOUT = 2;
  public static final int JOIN_FAILED_DUE_TO_ERROR_RESPONSE = 3;
  public static final int QUERY_FAILED_DUE_TO_SEND_ERROR = 4;
  public static final int QUERY_TIMEOUT = 5;
  public static final int LOOKUP_READY = 6;
  public static final int LOOKUP_TIMEOUT = 7;
  public static final int LOOKUP_SEND_ERROR = 8;
  public static final int LOOKUP_FAILED_DUE_TO_ERROR_RESPONSE = 9;
  public static final int LOOKUP_SENT = 10;
  public static final int LOOKUP_FAILED_LOCALLY_NOT_FOUND = 11;
  public static final int LOOKUP_FAILED_EMPTY_RESPONSE = 12;
  public static final int LEAVE_SEND_ERROR = 13;
  public static final int LEAVE_PENDING = 14;
  public static final int JOIN_PENDING = 15;
  public static final int TERMINATED = 16;
  public static final int ERROR = 17;
  public static final int JOIN_FAILED_JOIN_SEND_ERROR = 18;
  public static final int QUERY_FAILED_ERROR_RESPONSE = 19;
  public static final int PUBLISH_COMPLETE = 20;
  public static final int LOOKUP_FAILED_NOT_FOUND = 21;
  public static final int BOOTSTRAP_FAILED_DUE_TO_SEND_ERROR = 22;
  public static final int BOOTSTRAP_TIMEOUT = 23;
  public static final int JOIN_COMPLETE_LOCAL_PEER_IS_BP = 24;
  public static final int ATTACH_TO_AP_FAILED_DUE_TO_ERROR_RESPONSE = 25;
  public static final int ATTACH_TO_AP_FAILED_EXCEPTION = 26;
  public static final int ATTACH_TO_AP_FAILED_TIMEOUT = 27;
  public static final int JOIN_FAILED_ATTACH_SEND_ERROR = 28;
  public static final int JOIN_FAILED_ICE_ERROR = 29;
  public static final int JOIN_FAILED_SERV_DISC_ERROR = 30;
  public static final int LOCAL_PEER_IS_TURN_SERVER = 31;
  public static final int USING_NEW_TURN_SERVER = 32;  

  /**
   * Set at construction or through setType; the predicates and toString read it.
   */
  private int type;
  /**
   * Payload whose runtime type depends on the event; callers must know what to cast it to.
   */
  private Object value;
  /**
   * -1 means no response code; toString appends the code only when it is zero or more.
   */
  private int respCode;

  /**
   * Starts as NONE with no payload and no response code.
   */
  public DHTEvent() {
    type = NONE;
    value = null;
    respCode = -1;
  }

  public DHTEvent(int type) {
    this.type = type;
    value = null;
    respCode = -1;
  }

  public DHTEvent(int type, int respCode) {
    this.type = type;
    value = null;
    this.respCode = respCode;
  }

  public int getType() {
    return type;
  }

  /**
   * Changes only the type; a response code given at construction stays.
   */
  public void setType(int type) {
    this.type = type;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public int getCode() {
    return this.respCode;
  }

  /**
   * Maps a code to a fixed sentence; any value outside -1 to 32 falls to the default and gives
   * Unknown event.
   */
  public static String eventToString(int event) {
    String result = "";
    switch (event) {
    case NONE: {
      result = "None";
      break;
    }
    case JOIN_COMPLETE: {
      result = "Join complete";
      break;
    }
    case LEAVE_COMPLETE: {
      result = "Leave complete";
      break;
    }
    case JOIN_TIMEOUT: {
      result = "Join timeout";
      break;
    }
    case JOIN_FAILED_DUE_TO_ERROR_RESPONSE: {
      result = "Join failed due to error response";
      break;
    }
    case QUERY_FAILED_DUE_TO_SEND_ERROR: {
      result = "Query failed due to send error";
      break;
    }
    case QUERY_TIMEOUT: {
      result = "Query request timed out";
      break;
    }
    case LOOKUP_READY: {
      result = "Lookup result received";
      break;
    }
    case LOOKUP_TIMEOUT: {
      result = "Lookup request timed out";
      break;
    }
    case LOOKUP_SEND_ERROR: {
      result = "Sending of a Lookup request failed.";
      break;
    }
    case LOOKUP_FAILED_DUE_TO_ERROR_RESPONSE: {
      result = "Lookup request failed due to an error response";
      break;
    }
    case LOOKUP_SENT: {
      result = "A Lookup request was sent";
      break;
    }
    case LOOKUP_FAILED_LOCALLY_NOT_FOUND: {
      result = "Lookup failed: local node responsible for the id, but id was not found";
      break;
    }
    case LOOKUP_FAILED_EMPTY_RESPONSE: {
      result = "Lookup failed: an empty response was received";
      break;
    }
    case LEAVE_SEND_ERROR: {
      result = "Sending of Leave requests failed";
      break;
    }
    case LEAVE_PENDING: {
      result = "Leave pending";
      break;
    }
    case JOIN_PENDING: {
      result = "Join pending";
      break;
    }
    case TERMINATED: {
      result = "Terminated";
      break;
    }
    case ERROR:{
      result = "Error";
      break;
    }
    case JOIN_FAILED_JOIN_SEND_ERROR:{
      result = "Join failed due to Join request send error";
      break;
    }
    case QUERY_FAILED_ERROR_RESPONSE: {
      result = "Query failed due to error response";
      break;
    }
    case PUBLISH_COMPLETE:{
      result = "Publish (user registration) complete.";
      break;
    }
    case LOOKUP_FAILED_NOT_FOUND: {
      result = "Lookup failed due to 404 Not Found response";
      break;
    }
    case BOOTSTRAP_FAILED_DUE_TO_SEND_ERROR: {
      result = "Boostrap failed due to send error";
      break;
    }
    case BOOTSTRAP_TIMEOUT: {
      result = "Bootstrap request timed out";
      break;
    }
    case JOIN_COMPLETE_LOCAL_PEER_IS_BP: {
      result = "Join complete, the local peer became the bootstrap peer.";
      break;
    }
    case ATTACH_TO_AP_FAILED_DUE_TO_ERROR_RESPONSE:{
      result = "Attach to AP failed due to an error response";
      break;
    }
    case ATTACH_TO_AP_FAILED_EXCEPTION:{
      result = "Attach to AP failed due to an Exception";
      break;
    }
    case ATTACH_TO_AP_FAILED_TIMEOUT:{
      result = "Attach to AP failed due to a timeout";
      break;
    }
    case JOIN_FAILED_ATTACH_SEND_ERROR:{
      result = "Join failed due to Attach send error";
      break;
    }
    case JOIN_FAILED_ICE_ERROR:{
      result = "Join failed due to an ICE error";
      break;
    }
    case JOIN_FAILED_SERV_DISC_ERROR:{
      result = "Join failed due to a service discovery error";
      break;
    }
    case LOCAL_PEER_IS_TURN_SERVER:{
      result = "Local peer will register as a TURN server";
      break;
    }
    case USING_NEW_TURN_SERVER:{
      result = "The local peer started using a new TURN server";
      break;
    }    
    default: {
      result = "Unknown event";
    }
    };

    return result;
  }

  /**
   * True for the join outcomes plus the query, bootstrap, Attach-to-AP, ICE, service-discovery and
   * LOCAL_PEER_IS_TURN_SERVER types; USING_NEW_TURN_SERVER, PUBLISH_COMPLETE, ERROR and every
   * lookup or leave type return false.
   */
  public boolean isJoinRelated() {

    if ((type == DHTEvent.JOIN_COMPLETE) || (type == DHTEvent.JOIN_TIMEOUT)
        || (type == DHTEvent.JOIN_FAILED_DUE_TO_ERROR_RESPONSE)
        || (type == DHTEvent.QUERY_FAILED_DUE_TO_SEND_ERROR)
        || (type == DHTEvent.QUERY_TIMEOUT) || (type == DHTEvent.JOIN_PENDING)
        || (type == DHTEvent.JOIN_FAILED_JOIN_SEND_ERROR)
        || (type == DHTEvent.QUERY_FAILED_ERROR_RESPONSE) || (type == DHTEvent.BOOTSTRAP_FAILED_DUE_TO_SEND_ERROR)
        || (type == DHTEvent.BOOTSTRAP_TIMEOUT) || (type == DHTEvent.JOIN_COMPLETE_LOCAL_PEER_IS_BP)
        || (type == DHTEvent.ATTACH_TO_AP_FAILED_DUE_TO_ERROR_RESPONSE) || (type == DHTEvent.ATTACH_TO_AP_FAILED_TIMEOUT)
        || (type == DHTEvent.ATTACH_TO_AP_FAILED_EXCEPTION) || (type == DHTEvent.JOIN_FAILED_ATTACH_SEND_ERROR) 
        || (type == DHTEvent.JOIN_FAILED_ICE_ERROR)
        || (type == DHTEvent.JOIN_FAILED_SERV_DISC_ERROR)
        || (type == DHTEvent.LOCAL_PEER_IS_TURN_SERVER)) {
      return true;
    }

    return false;
  }

  /**
   * A subset of the join-related types; JOIN_PENDING counts as success here alongside both
   * completion types.
   */
  public boolean isSuccessfulJoinRelatedEvent() {

    if ((type == DHTEvent.JOIN_COMPLETE) 
        || (type == DHTEvent.JOIN_PENDING)
        || (type == DHTEvent.JOIN_COMPLETE_LOCAL_PEER_IS_BP)) {
      return true;
    }

    return false;
  }

  /**
   * TERMINATED is grouped with the three leave types.
   */
  public boolean isLeaveRelated() {
    if ((type == DHTEvent.LEAVE_COMPLETE) || (type == DHTEvent.LEAVE_SEND_ERROR)
        || (type == DHTEvent.LEAVE_PENDING) || (type == DHTEvent.TERMINATED)) {
      return true;
    }

    return false;
  }
  
  /**
   * Example: new DHTEvent(LOOKUP_FAILED_NOT_FOUND, 404) prints as Lookup failed due to 404 Not
   * Found response, response code: 404, while an event built with only a type keeps code -1 and
   * prints just its sentence.
   */
  public String toString() {
    String result = DHTEvent.eventToString( this.type );
    if (this.respCode >= 0) {
      result += ", response code: " + this.respCode;
    }
    
    return result;
  }
}
