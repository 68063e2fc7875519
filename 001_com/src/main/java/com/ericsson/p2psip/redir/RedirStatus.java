package com.ericsson.p2psip.redir;

/** 
 * Defines the outcome of a method call.
 */
public class RedirStatus {
  
  /*
   * Defined return codes.
   */
  public static final int STATUS_SUCCESS = 0;
  /**
   * The codes run 0..7; describeStatus maps each one to a label.
   */
  public static final int STATUS_TIMEOUT = 1;
  public static final int STATUS_SEND_ERROR = 2;
  public static final int STATUS_LOCAL_ERROR = 3;
  public static final int STATUS_ERROR_RESPONSE = 4;
  public static final int STATUS_INTERNAL_ERROR = 5;
  public static final int STATUS_NOT_FOUND = 6;
  public static final int STATUS_EXCEPTION = 7;
  
  /*
   * The status of a call.
   */
  private int status;
  
  /**
   * Constructor. Defines the status of a method call.
   * 
   * @param status The status value.
   */
  public RedirStatus(int status) {
    // Any int is accepted; codes outside 0..7 describe as "unknown".
    this.status = status;
  }

  /** 
   * Returns the status of a call.
   * 
   * @return The status that has been returned.
   */
  public int getStatus() {
    return status;
  }
  
  /**
   * Sets the status value.
   * 
   * @param status The status that has to be set.
   */
  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * Converts a status code into a human readable string.
   * 
   * @param status The status code.
   * 
   * @return The status code in a String format.
   */
  public static String describeStatus(int status) {
    String statusString;
    
    // Unknown codes give "unknown" rather than an exception.
    switch (status) {
    case STATUS_SUCCESS:
      statusString = "success";
      break;
    case STATUS_TIMEOUT:
      statusString = "timeout";
      break;
    case STATUS_SEND_ERROR:
      statusString = "send error";
      break;
    case STATUS_LOCAL_ERROR:
      statusString = "local error";
      break;
    case STATUS_ERROR_RESPONSE:
      statusString = "error response";
      break;
    case STATUS_INTERNAL_ERROR:
      statusString = "internal error";
      break;
    case STATUS_NOT_FOUND:
      statusString = "not found";
      break;
    case STATUS_EXCEPTION:
      statusString = "exception";
      break;
    default:
      statusString = "unknown";  
    }
    
    return statusString;
  }
  
  /**
   * Returns TRUE if succeeded.
   */
  public boolean isSuccess() {
    boolean success;
    
    // Only STATUS_SUCCESS is true. The listed error codes fall through to default, so any new code
    // counts as failure unless it is added to the success case.
    switch (status) {
    case STATUS_SUCCESS:
      success = true;
      break;
    case STATUS_TIMEOUT:
    case STATUS_SEND_ERROR:
    case STATUS_LOCAL_ERROR:
    case STATUS_ERROR_RESPONSE:
    case STATUS_INTERNAL_ERROR:
    case STATUS_NOT_FOUND:
    case STATUS_EXCEPTION:
    default:
      success = false;  
    }
    
    return success;
  }
  
  /**
   * Returns the status in a String format.
   */
  public String toString() {
    String statusString = describeStatus(this.status);

    return statusString;
  }
}
