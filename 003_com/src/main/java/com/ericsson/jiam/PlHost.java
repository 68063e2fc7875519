package com.ericsson.jiam;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public class PlHost
{

  /**
   * The logger
   */
  private P2pSipLogger logger = P2pSipLogger.getInstance("PlHost");

  /**
   * The hostname of the host (or IP address)
   */
  private String hostname;

  /**
   * A Hashtable containing for each key being the host name of a remote host
   * an instance of an PlDelayRecord describing the delays between this object
   * and the remote host
   */
  private Hashtable<String, PlDelayRecord> delaysToOtherHosts;

  /**
   * A constructor accepting as a parameter the hostname of the host 
   */
  public PlHost(String name)
  {
    // The delay table starts empty, so getRandomRecord fails until addDelays has been called at
    // least once.
    hostname = name;
    delaysToOtherHosts = new Hashtable<String, PlDelayRecord>();
  }
  
  /**
   * Picks one delay record uniformly at random from all remote hosts. With an empty table,
   * records.length is 0 and rnd.nextInt(0) throws IllegalArgumentException.
   */
  public PlDelayRecord getRandomRecord(Random rnd)
  {
    Collection<PlDelayRecord> temp = delaysToOtherHosts.values();
    // Copies the values to an array so a single index can be drawn from it.
    Object[] records = temp.toArray();
    return (PlDelayRecord) records[rnd.nextInt(records.length)];
  }

  /**
   * Method for retrieving the Hashtable containing the delay records for 
   * the various remote hosts
   */
  public Hashtable<String, PlDelayRecord> getDelaysToOtherHosts()
  {
    return delaysToOtherHosts;
  }

  /**
   * Method for retrieving an PlDelayRecord object describing the delays 
   * between this object and another
   */
  public PlDelayRecord getDelayRecord(String destHost)
  {
    return delaysToOtherHosts.get(destHost);
  }

  /**
   * Adds delay information of this object to another
   */
  public void addDelays(final String destHost, final int[] delays)
  {
    // A second call for the same host replaces the earlier record. The warning is only logged; the
    // old delays are discarded.
    PlDelayRecord delaysToDestHost = delaysToOtherHosts.get(destHost);
    if (delaysToDestHost != null) {
      logger.warning("PlHost.addDelays( ): A record already exists for host " + destHost);
    }
    delaysToOtherHosts.put(destHost, new PlDelayRecord(destHost, delays));
  }

  /**
   * Method for retrieving the hostname (or IP address) of this object
   */
  public String getHostName()
  {
    return hostname;
  }


  /**
   * For debugging
   */
  public String toString()
  {
    // Records appear in the table's iteration order, one per line.
    String result = "";
    Enumeration e = delaysToOtherHosts.elements();
    while (e.hasMoreElements()) {
      PlDelayRecord p = (PlDelayRecord) e.nextElement();
      result += p.toString() + "\n";
    }
    return result;
  }

}
