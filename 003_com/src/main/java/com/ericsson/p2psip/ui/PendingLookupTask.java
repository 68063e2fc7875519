/*
 * Fixed record of one deferred action toward a buddy: the target, an optional text that is null
 * when put is called without data, and a type code IM, SUBSCRIPTION or CALL.
 */
package com.ericsson.p2psip.ui;

public class PendingLookupTask {
  public static final int IM = 0;
  public static final int SUBSCRIPTION = 1;
  public static final int CALL = 2;
  private Buddy target;
  private String message;
  private int type;
    
  public PendingLookupTask(Buddy target, String message, int type) {
    this.target = target;
    this.message = message;
    this.type = type;
  }
  
  public int getType() {
    return type;
  }
    
  public String getMessage() {
    return message;
  }
  
  public Buddy getTarget() {
    return target;
  }
}
