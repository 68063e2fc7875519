/*
 * Keeps deferred tasks in a Vector, keyed by the target buddy's URI string, where several tasks
 * may share one URI and stay in insertion order. put appends, get and remove act on the oldest
 * match, getAll copies every match, and popAll and removeAll drain them. Each public method that
 * looks entries up by key is synchronized on the table instance, and all of them find entries
 * through the private indexOf scan.
 */
package com.ericsson.p2psip.ui;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Vector;

public class PendingLookupTable {
  private Vector table;
  private P2pSipLogger logger;
  
  public PendingLookupTable() {
    table = new Vector();
    logger = P2pSipLogger.getInstance("PendingLookupTable");
  }
  
  /**
   * The task is appended even when the URI is already present; a false result only reports that
   * earlier tasks for that URI exist, letting a caller tell the first request from later ones. The
   * inner get call works because Java monitors are reentrant.
   */
  public synchronized boolean put(Buddy target, String data, int reason) {
    String key = target.getUri();
    boolean result = true;
    if (get(key) != null) {
      logger.debug("PendingLookupTable.put(): The key '" + key + "' already exists in the table!");
      result = false;
    } else {
      logger.debug("PendingLookupTable.put(): Inserting key '" + key + "'");
    }
    table.addElement(new PendingLookupTask(target, data, reason));
    
    return result;
  }

  public boolean put(Buddy target, int reason) {
    return put(target, null, reason);
  }

  /**
   * indexOf restarts from zero after each removal, so elements shifting left are never skipped;
   * tasks come back oldest first, and an empty Vector is returned when nothing matches.
   */
  public synchronized Vector popAll(String key) {
    Vector results = new Vector();
    int index;
    while ((index = indexOf(key)) >= 0) {
      results.addElement(table.elementAt(index));
      table.removeElementAt(index);
    }
    logger.debug("PendingLookupTable.popAll( ): Returning " + results.size() + " elements.");
    return results;
  }
  
  /**
   * Same matching as popAll, but the table is left unchanged.
   */
  public synchronized Vector getAll(String key) {
    Vector results = new Vector();
    for (int index = 0; index < table.size(); index++) {
      PendingLookupTask plt = (PendingLookupTask)table.elementAt(index);
      if (plt.getTarget().getUri().equals(key)) {
        results.addElement(plt);
      }
    }
    logger.debug("PendingLookupTable.getAll( ): Returning " + results.size() + " elements.");
    return results;
  }
  
  /**
   * Returns the oldest task for key, or null when none exists.
   */
  public synchronized PendingLookupTask get(String key) {
    int index = indexOf(key);
    if (index >= 0) {
      return (PendingLookupTask)table.elementAt(index);
    } else {
      return null;
    }
  }
  
  /**
   * Linear scan comparing each target URI with equals; it takes no lock itself and relies on being
   * called from the synchronized methods.
   */
  private int indexOf(String key) {
    int index;
    for (index = 0; index < table.size(); index++) {
      PendingLookupTask plt = (PendingLookupTask)table.elementAt(index);
      Buddy target = plt.getTarget();
      if (target.getUri().equals(key)) {
        return index;
      }
    }
    return -1;    
  }
  
  /**
   * Synchronized like the other mutators, so it cannot interleave with concurrent put or popAll
   * calls.
   */
  public synchronized void removeAll(String key) {
    int removed = 0;
    int index;
    while ((index = indexOf(key)) >= 0) {
      table.removeElementAt(index);
      removed++;
    }
    logger.debug("PendingLookupTable.removeAll( ): " + removed + " elements were removed.");
  }
  
  /**
   * Only the oldest matching task is removed; a missing key logs a warning and yields null.
   */
  public synchronized PendingLookupTask remove(String key) {
    int index = indexOf(key);
    if (index < 0) {
      logger.warning("PendingLookupTable.remove( ): The key '" + key + "' was not found from the table.");
      return null;
    }
    
    PendingLookupTask plt = (PendingLookupTask)table.elementAt(index);
    table.removeElementAt(index);
    return plt;
  }
  
  public int size() {
    return table.size();
  }

  /**
   * Prints one line per task, so a URI with three pending tasks appears three times.
   */
  public String toString() {
    int index;
    String result = "";
    for (index = 0; index < size(); index++) {
      PendingLookupTask plt = (PendingLookupTask)table.elementAt(index);
      Buddy target = plt.getTarget();
      result += "Keys[" + index + "]: " + target.getUri() + "\n";
    }
    
    return result;
  }  
}
