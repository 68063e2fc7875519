package com.ericsson.jiam;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Hashtable;

/**
 * A simple class for storing registration records, each mapped to a String key.
 */
public class RegistrationDatabase {
  /**
   * The table maps a key string to a RegistrationRecord. Hashtable rejects null keys and values,
   * so add and get throw NullPointerException on a null key.
   */
  private Hashtable registrationTable;

  /*
   * C O N S T R U C T O R / S
   */

  public RegistrationDatabase()
  {
    registrationTable = new Hashtable();
  }

  /*
   * M E T H O D S
   */

  /**
   * Adds given record to the table using the specified key.
   */
  public synchronized void add(RegistrationRecord record, String key)
  {
    P2pSipLogger.getInstance().log("RegistrationDatabase.add( ): adding key " + key,
        5);
    // An existing record under the same key is silently replaced.
    registrationTable.put(key, record);
  }

  /**
   * Retrieves the record mapped to given key.
   */
  public synchronized RegistrationRecord get(String key)
  {
    return (RegistrationRecord)registrationTable.get(key);
  }

  /**
   * Removes the record mapped to given key.
   * @return true if a mapping was found and removed
   */
  public synchronized boolean remove(final String key)
  {
    P2pSipLogger
        .getInstance()
        .log(
            "Entering RegistrationDatabase.remove( ): size of the table is "
                + registrationTable.size(), 6);
    // Hashtable stores no null values, so a null result can only mean no mapping existed for the
    // key.
    RegistrationRecord transaction = (RegistrationRecord)registrationTable.remove(key);
    P2pSipLogger.getInstance().log(
        "Exiting RegistrationDatabase.remove( ):size of the table is " + registrationTable.size(),
        6);
    if (transaction == null) {
      return false;
    } else {
      return true;
    }
  }

  /*
   * G E T T E R S / S E T T E R S
   */

  /**
   * Returns the current number of records managed by this table
   */
  public int size()
  {
    // Not synchronized, unlike add, get and remove. The count may already be stale by the time it
    // is read.
    return registrationTable.size();
  }
}
