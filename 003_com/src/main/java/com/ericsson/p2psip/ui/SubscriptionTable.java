/*
 * Hashtable whose values are scanned as Subscription objects for expiry checks; both scans skip
 * entries at INVALID_EXPIRY_TIME.
 */
package com.ericsson.p2psip.ui;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SubscriptionTable extends Hashtable {
  
  /**
   * Example: expiry times 5000, -1 and 3000 give 3000; an empty table or one where every entry is
   * -1 gives -1.
   */
  public long getEarliestExpiryTime() {
    Enumeration e = elements();
    long earliest = Long.MAX_VALUE;
    while (e.hasMoreElements()) {
      Subscription subs = (Subscription)e.nextElement();
      long current = subs.getExpiryTime();
      if ((current != Subscription.INVALID_EXPIRY_TIME) && (current < earliest)) {
        earliest = current;
      }
    }
    if (earliest == Long.MAX_VALUE) {
      earliest = Subscription.INVALID_EXPIRY_TIME; 
    }
    return earliest;
  }
  
  /**
   * Appends to the caller's Vector each subscription due at or before now; the Vector is not
   * cleared and no entry is removed from the table.
   */
  public void getExpiredSubscriptions(Vector result) {
    long currentTime = (new Date()).getTime();
    Enumeration e = elements();
    while (e.hasMoreElements()) {
      Subscription subs = (Subscription)e.nextElement();
      long expTime = subs.getExpiryTime();
      if ((expTime != Subscription.INVALID_EXPIRY_TIME) && (expTime <= currentTime)) {
        result.addElement(subs);
      }
    }
  }
}
