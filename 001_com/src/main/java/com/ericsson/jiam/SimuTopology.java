package com.ericsson.jiam;

import com.ericsson.p2psip.crawler.IntStats;
import com.ericsson.p2psip.log.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

/**
* This class is used to manage the topology of the simulated environment.
*/
public class SimuTopology {

  /**
   * Fixed seeds make every run pick the same nodes and delays, so simulations can be repeated
   * exactly.
   */
  private static final long SEED = 12345789;
  private static final long PAIR_SEED = 1197531;
  /**
   * Upper bound for delays. readDelayFile keeps only values below it, and getDelay exits on any
   * value above it.
   */
  private static final int MAX_DELAY = 3000;

  /**
   * Lazily created singleton. getInstance has no synchronization, so the first call should happen
   * on a single thread.
   */
  private static SimuTopology instance = null;
  private static final String DELAYS_FILE = "simu_delays.txt";

  private Log log = Log.create("SimuTopo");

  // Table of source entries, containing table of destinations for those sources
  private Hashtable sourceTable;
  // Table of location strings,indexed with host address
  private Hashtable locationTable;

  /*
   * These counters are used to track how often is the pairwise
   * delay table used a instead of a random lookup in overlay.
   */
  private int delayCount;
  private int pendingCount;
  private int lookupCount;
  private int queryCount;

  private IntStats delayStats;

  // Pseudorandom numbers for delay lookups
  private Random delayRandom = new Random(12345789);
  private Random nodeRandom;
  private Random lookupRandom = new Random(12345789);

  
  public static SimuTopology getInstance() {
    if(instance == null)
      instance = new SimuTopology();
      
    return instance;
  }
  
  /**
   * The delay file must be read before fillMissingDelays runs, because the fill step only works
   * over sources that the file created.
   */
  public SimuTopology( ) {
    nodeRandom = new Random(SEED);
    sourceTable = new Hashtable();
    locationTable = new Hashtable();
    readDelayFile();
    fillMissingDelays();
    delayCount = 0;
    pendingCount = 0;
    lookupCount = 0;
    queryCount = 0;
    delayStats = new IntStats();
  } // end constructor SimuTopology


  public void log(String msg) {
    System.err.println(msg);
    log.error(msg);
  } // end log
  
  
  
  /**
  * Output a debug string to log.
  */
  public void logDebug(String msg) {
    log.logWithContext(msg, 3, "SimuTopo");

    log.debug(msg);
  } // end logDebug( )
  
  
  
  /**
  * Return a delay from the table based on a source and a destination pair.
  * If the destination is not in the table, a random delay value is picked.
  * @param srcAddr  The source node
  * @param dstAddr  The destinations node (note that the keys in the delay table 
  * are actual node addresses)
  */
  public int getDelay(String srcAddr, String dstAddr) {
    int delay = -1;
    String location = null;
    
    // First check the source address and find its location
    location = (String)locationTable.get(srcAddr);
    
    // An unknown source is a programming error, so it throws. An unknown destination falls back to
    // a random delay instead.
    if (location == null) {
      String msg = "SimuTopology.getDelay( ): Couldn't find the src location: " + srcAddr;
      log.error(msg);
      throw new RuntimeException(msg);
    }
      
    // Now, try to find the destination address, or its location
    String dstLocation = (String)locationTable.get(dstAddr);
    
    // A destination with no registered location gets a delay drawn from a random source and
    // record. That draw is not counted in delayCount.
    if (dstLocation == null) {
      // No Location exists, just return a value
      delay = getRandomDelay();
    } else {
      // We have both addresses, we just have to find our delay
      HostDelayTable srcTable = (HostDelayTable)sourceTable.get(location);
      
      if (srcTable == null) {
        log("SimuTopology.getDelay( ): Couldn't find the source's entry from the pairWiseDelays table!");
        // After fillMissingDelays, every source loaded from the file has a record for every other
        // source, so reaching this point means the location names a host absent from the file.
        System.exit(0);
      }
      
      HostDelays hd = srcTable.getRecord(dstLocation);
      
      if (hd == null) {
        log("SimuTopology.getDelay( ): Couldn't find a delay from " + location + " to " +
            dstLocation + " " + "from the pairWiseDelays table!" );
        System.exit(0);
      } else {
        delay = hd.pickDelay(delayRandom);
        delayCount++;
      }
    }
    
    // A delay equal to MAX_DELAY passes this check, even though the file reader never stores that
    // value.
    if (delay > MAX_DELAY || delay < 0) {
      System.err.println("SimuTopology.getDelay( ): Invalid delay: " + delay);
      System.exit(0);
    }
    
    queryCount++;
    
    return delay;
  } // end getDelay 



  /**
  * Return a random delay value. This is used to return a value when the actual
  * delay is not available. The delay value is taken from one of the records
  * of the source, and the source is also picked randomly.
 */
  public int getRandomDelay() {
    int offset = 0;
    int delay = -1;
    
    // Get a random list of delays, and pick one
    Object[] key = sourceTable.values().toArray();
    // We pick a random delay
    offset = lookupRandom.nextInt(key.length);

    HostDelayTable source = (HostDelayTable)key[offset];
    HostDelays hostDelays = source.pickRecord(lookupRandom);
    if( hostDelays == null ) {
    	// That source was empty, try again
    	return getRandomDelay();
    }
    
    delay = hostDelays.pickDelay(lookupRandom);

    // This should never happen, but if it does we log it and terminate the sim.
    if (delay < 0) {
      String msg = "SimuTopology.getRandomDelay( ); Invalid delay: " + delay;
      log( msg );
      System.exit(0);
      // Never reached after System.exit. It only lets the compiler accept that the method does not
      // fall through.
      throw new RuntimeException(msg);
    }
    
    return delay;
  } // end getRandomDelay



  /**
  * Add a location entry to the table.
  * @param addr  IP address of the node
  * @param location  The selected location of that node.
  */
  public void addLocation(String addr, String location) {
    locationTable.put(addr, location);
  } // end addLocation


  /**
  * Remove location information of the node.
  * @param addr  The IP address of the node
  */
  public void removeLocation(String addr) {
    locationTable.remove(addr);
  } // end removeLocation


  /**
  * Returns a random entry from the list of possible sources.
* @param rd  Pseudorandom number generator used for the pick.
*/
  public String pickRandomSource(Random rd) {
    // The key order comes from the Hashtable, so a given seed yields the same pick only while the
    // same set of keys is present.
    Object[] key = sourceTable.keySet().toArray();
    // We pick a random one
    return (String) key[rd.nextInt(key.length)];
  } // end pickRandomSource

  

  /**
  * Returns a random entry from the list of possible sources. 
  * */
  public String pickSource() {
    Object[] key = sourceTable.keySet().toArray();
    // We pick a random one
    return (String) key[nodeRandom.nextInt(key.length)];
  } // end pickSource



  /**
  * For each source (host) that one might choose from the delay table, fill out the possible
  * missing delay values to all other sources.
  * The delays that are missing, are looked up from the corresponding entry at the other
  * host. If that is not available, then a random entry is picked for the source, as well
  * as a particular record.
  */
  private void fillMissingDelays( ) {
    // Grab all the source delay tables
    Object[] SrcAddresses = sourceTable.values().toArray();
    int numberOfHosts = SrcAddresses.length;
    
    HostDelays hd, pwd;
    HostDelayTable srcTable, destTable;
    // Two independent generators with the same seed: one chooses the donor source and the other
    // chooses the record within it. Both are reseeded on every fill, so the filled values are
    // reproducible.
    Random pick1 = new Random(PAIR_SEED);
    Random pick2 = new Random(PAIR_SEED);
      
    for (int srcIndex = 0; srcIndex < numberOfHosts; srcIndex++) {
      
      srcTable = (HostDelayTable)SrcAddresses[srcIndex];
      
      for (int destIndex = 0; destIndex < numberOfHosts; destIndex++) {
        destTable = (HostDelayTable)SrcAddresses[destIndex];
        
        // Check if the delay information is available
        hd = srcTable.getRecord(destTable.getHost());
        
        // If the table doesn't have it,
        if (hd == null || hd.getDelays() == null || hd.getDelays().length == 0) {
         
          // get information from the other host
          pwd = destTable.getRecord(srcTable.getHost());
          
          // This prefers the reverse direction, B to A, as an estimate for a missing A to B delay.
          // Only when that is also absent does it borrow another pair's delays.
          if (pwd == null || pwd.getDelays() == null || pwd.getDelays().length == 0) {
          	// We pick a random one as source, then a random record as destination
           pwd = ((HostDelayTable)sourceTable.get(pickRandomSource(pick1))).pickRecord(pick2);
          }
          
          srcTable.addDelays(destTable.getHost(), pwd.getDelays());
          
        }
      }  // end for destIndex
    } // end for srcIndex
  } // end fillMissingDelays



  /**
  * Reads the input file with the delay values.
  */
  private void readDelayFile( ) {
    BufferedReader in = null;
    
    try {
      in = new BufferedReader(new FileReader(DELAYS_FILE));
    } catch ( Exception e ) {
      log.error("readInputFile( ): ERROR: Could not open input file '" + DELAYS_FILE + "': " +
      e.toString() );
      e.printStackTrace();
      System.exit( 1 );
    }
    
    int numberOfLines = 0;
    String line = "";
    log.debug("SimuTopology.readInputFile( ): Starting to read pairwise delays from " + DELAYS_FILE);

    while (line != null) {
      try {
        line = in.readLine(); // returns null when at the end of stream
      } catch (Exception e) {
        log.error("SimuTopology.readInputFile( ): An exception was  caught: " + e.toString());
        System.exit(1);
      }
      
      // An empty line ends the whole read, not just that line. Any rows after a blank line are
      // ignored.
      if (line == null || line.trim().length() == 0) {
        break;
      }
      
      line = line.trim();
      // Lines are "source;destination;d1,d2,...". Lines starting with '#' are comments. A line
      // with fewer than three fields throws NoSuchElementException.
      if (line.charAt(0) == '#') {
        continue;
      }
      
      // First we get the source host
      StringTokenizer st = new StringTokenizer(line, ";");
      String source = st.nextToken();
      
      // Then the destination
      String destination = st.nextToken();
      
      // Finally go through the listed delay values
      // First we create a list of those delays
      String delays = st.nextToken();
      st = new StringTokenizer(delays, ",");
      int count = st.countTokens();
      int k = 0;
      // The array is sized for every token, but only the first k entries are valid. The trailing
      // slots stay 0 when values are rejected.
      int[] h_delays = new int[count];
      
      while (st.hasMoreTokens()) {
        int delay = Integer.parseInt(st.nextToken());
        
        // Values at or above MAX_DELAY are dropped silently. Only negative values are reported.
        if (delay < MAX_DELAY && delay >= 0) {
          h_delays[k] = delay;
          k++;
        } else if (delay < 0) {
          System.err.println("Invalid delay: " + delay);
        }
      }
      
      if (k > 0 ) {  // If no valid delays were found, we don't create a source
        // Now we can add this stuff to our local list of delays
        
        // First, we need to find the source host, if one exists
        HostDelayTable sourceObject = (HostDelayTable)sourceTable.get(source);
        
        if (sourceObject == null) {
          // The Host object doesn't exist, let's create one
        
          sourceObject = new HostDelayTable(source);
          // It is now available to be added to our HashTable as a source object
          sourceTable.put(source, sourceObject);
        }
        // Now we have a source object for the host.
      
        sourceObject.addDelays(destination, Arrays.copyOf(h_delays, k));
      }
      // Counts every non-comment row, including rows whose delays were all rejected.
      numberOfLines++;
    } // end while
    
    logDebug("SimuTopology.readInputFile( ): Finished reading pairwise delays. " +
             numberOfLines + " rows were read.");
    
    // Let's close the file:
    try {
      in.close();
    } catch (Exception e) {
      log.error("SimuTopology.readInputFile( ): An exception was caught: " + e.toString());
      System.exit(1);
    }
  } // end readDelayFile



  public String toString( ) {
    String ret = "";
    
    for (Enumeration list = sourceTable.elements(); list.hasMoreElements(); ) {

      HostDelayTable table = (HostDelayTable)list.nextElement();
      ret += table.toString() + "\n";
    }
    
    return ret;
  } // end toString

} // end class SimuTopology
