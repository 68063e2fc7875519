package com.ericsson.jiam;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.Average;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Singleton.<br>
 * Provides simulated delays between peer locations. The pairwise delays are
 * read from a file. If the location of a destination is not known, a delay
 * is chosen randomly among all the entries in the table.
 */
public class SimuTopology {

  private static final long SEED = 12345789;
  private static final long SEED2 = 1197531; 
  //The seed for the local random number generators in fixDelays()
  
  private static final int MAX_DELAY = 3000;
      //milliseconds
  
  private static SimuTopology instance = null;
  
  private static final String IN_FILE = "simu_delays.txt";
      //This is the name of a file which contains the delays.
  
  private P2pSipLogger logger = P2pSipLogger.getInstance("SimuTopo");
  
  private Hashtable<String, PlHost> pairWiseDelays;
  private Hashtable<String, String> ip2LocMappingTable;
      //Key: The ip address. Value: The node name 
      //in pairWiseDelays,
      //i.e. the location in word.
  private int delayFound;
  private int delayFoundButWrongDir;
  private int delayNotFound;
  private int count;
  private Average avgDelay;
  //This object is used for getting a pseudo random delay from the table
  //of the object pairWiseDelays
  private Random random1 = new Random(SEED);
  private Random randomHost; //The seed for this is given in the constructor
  private Random random3 = new Random(SEED);
    
  /**
   * Returns the single instance, creating it on first use.
   */
  public static SimuTopology getInstance() {
    // This lazy creation is not synchronized, so two threads calling it for the first time at once
    // could each build an instance and each read the file.
    if (instance == null) {
      instance = new SimuTopology();
    }
    return instance;
  }
    
  /**
   * randomHost gets the same SEED as random1 and random3, so each of the three streams repeats the
   * same sequence on every run, and the pick order of hosts and delays is reproducible.
   */
  public SimuTopology() {
    randomHost = new Random(SEED); 
    
    pairWiseDelays = new Hashtable<String, PlHost>();
    ip2LocMappingTable = new Hashtable<String, String>();
    // The file has to be read before fixDelays(), which fills in the gaps between the sites read
    // from it. The counters are reset afterwards, so building the table does not count toward
    // them.
    readInputFile();
    fixDelays();
    delayFound = 0;
    delayFoundButWrongDir = 0;
    delayNotFound = 0;
    count =  0;
    avgDelay = new Average();    
  }
  
  /**
   * This method logs to the error file 's' and also prints it in the
   * console
   * @param s
   */
  public void logError(String s) {
    System.err.println(s);
    logger.error(s);
  }

  /**
   * This method logs to the debug file and also prints the
   * message to the console with level 3.
   * @param message
   */
  public void debugToCAndL(String message) {
    logger.logToConsole(message, 3, "SimuTopo");
    logger.debug(message);
  }
  
  /**
   * Returns a delay from the location of srcIp to the location of destIp.<br>
   * If the source location is unknown, a RuntimeException is thrown. If the
   * destination location is unknown, a random delay is returned.
   */
  public int getDelay(String srcIp, String destIp) {
    String srcLoc = ip2LocMappingTable.get(srcIp);
    if (srcLoc == null) {
      String msg = "SimuTopology.getDelay( ): Couldn't find the src location: " + srcIp;
      logger.error(msg);
      throw new RuntimeException(msg);
    }
    
    String destLoc = ip2LocMappingTable.get(destIp);
    // The value -1 survives only if the lookup fails, and then the range check below ends the
    // process.
    int delay = -1;
    if (destLoc == null) {
      //The location of the destination host is not known.
      //Just return a random delay.
      delay = getRandomDelay();
    }
    else {
    
      PlHost delaysFromSrc =  pairWiseDelays.get(srcLoc);
      if (delaysFromSrc == null) {
        logError("SimuTopology.getDelay( ): Couldn't find the source's entry from the pairWiseDelays table!");
        // System.exit does not throw, but the JVM stops here, so the null dereference on the next
        // line is never reached.
        System.exit(0);
      }
      PlDelayRecord delaysFromSrcToDest = delaysFromSrc.getDelayRecord(destLoc);
      if (delaysFromSrcToDest == null) {
        logError("SimuTopology.getDelay( ): Couldn't find a delay from " + srcLoc
                    + " to "+ destLoc + " " 
                    + "from the pairWiseDelays table!");        
        System.exit(0);
      }
      else {    
        // random1 is used only for known source-destination pairs. Random fallbacks draw from
        // random3 instead, so unknown destinations do not shift the sequence used for known pairs.
        delay = delaysFromSrcToDest.getRandomDelay(random1);
        delayFound++;
      }
    }
    
    // Delays from the file are already capped below MAX_DELAY when read. This check still ends the
    // process on a value that is out of range.
    if (delay > MAX_DELAY || delay < 0) {
      System.err.println("SimuTopology.getDelay( ): Invalid delay: " + delay);
      System.exit(0);
    }
    
    count++;
    return delay;
  }
  
  /**
   * This method returns a random delay which is chosen from all the
   * nodes in the table, ignoring the src and dest completely.
   */
  public int getRandomDelay() {
    Collection<PlHost> temp = pairWiseDelays.values();
    Object [] allSites = temp.toArray();     
    // nextInt throws IllegalArgumentException when the table is empty, that is, when no line of
    // the file had an accepted delay.
    int pos = random3.nextInt(allSites.length);
    PlHost selected = (PlHost)allSites[pos];
    PlDelayRecord randomDest = selected.getRandomRecord(random3);
    // The call recurses until a host gives a record. This only ends if at least one host has a
    // non-null record.
    if (randomDest == null) {
      //We'll pick a new random record
      return getRandomDelay();
    }
    int randomDelay = randomDest.getRandomDelay(random3);
    if (randomDelay < 0) {
      String text = "SimuTopology.getRandomDelay( ); Invalid delay: " + randomDelay;
      logError(text);
      System.exit(0);
      // It is not reached after System.exit. It only satisfies the compiler's need for this branch
      // to end.
      throw new RuntimeException(text);
    }
    return randomDelay;
  }
  
  /**
   * This method just adds a new entry to the ip2LocMapping table
   */
  public void addIp2LocMapping(String ip, String loc) {
    ip2LocMappingTable.put(ip, loc);
  }
  
  /**
   * This method just removes an old entry from the ip2LocMapping table
   */
  public void removeIp2LocMapping(String ip) {
    ip2LocMappingTable.remove(ip);
  }
  
  public String getRandomHost(Random rand) {    
    //Get a random peer which has delays available
    Set<String> temp = pairWiseDelays.keySet();
    Object [] hosts = temp.toArray();     
    // rand is supplied by the caller, so fixDelays can draw hosts from its own seeded stream
    // without moving randomHost.
    int pos = rand.nextInt(hosts.length);
    return (String)hosts[pos];
  }
  
  public String getRandomHost() {    
    //Get a random peer which has delays available
    Set<String> temp = pairWiseDelays.keySet();
    Object [] hosts = temp.toArray();     
    int pos = randomHost.nextInt(hosts.length);
    return (String)hosts[pos];
  }
  
  /**
   * This method fills in the missing delays between the sites read from the
   * file. If the delays from a source to a destination are missing, the
   * delays in the opposite direction are used. If those are missing as well,
   * a random delay record of a random host is used.
   */
  private void fixDelays() {
    
    Collection<PlHost> temp = pairWiseDelays.values();
    // The array is taken once. addDelays below changes records inside the hosts but never adds
    // keys to pairWiseDelays, so numberOfSites stays valid.
    Object [] allSites = temp.toArray();
    
    int numberOfSites = allSites.length;
    // Two generators with the same SEED2 are kept apart: rand picks the host and rand2 picks the
    // record within it. The fill-in result depends only on the table and on the order of the
    // iteration.
    Random rand = new Random(SEED2);
    Random rand2 = new Random(SEED2);
    
    for (int i = 0; i < numberOfSites; i++) {
      PlHost source = (PlHost)allSites[i];
      //Loop through all the sites and check if the delays of source
      //include them
      for (int k = 0; k < numberOfSites; k++) {
        PlHost dest = (PlHost)allSites[k];
        PlDelayRecord pdr = source.getDelayRecord(dest.getHostName());
        // A record with no delays counts the same as a missing one. With k == i, this also fills
        // in a self-delay for each host if the file gave none.
        if (pdr == null || pdr.getDelays() == null || pdr.getDelays().length == 0)  {
          //The dest host wasn't found from the table of source.
          //Let's see if the source's delays can be found from the table
          //of dest
          pdr = dest.getDelayRecord(source.getHostName());
          // The reverse direction is copied first, so a pair that is measured one way ends up
          // symmetric.
          if (pdr != null && pdr.getDelays() != null 
                                 && pdr.getDelays().length > 0) {
            //Yes, we could find the delay record for source. Just use it here as well!
            source.addDelays(dest.getHostName(), pdr.getDelays());
          }
          else {
            //Assign a random record from the table for this peer!!
            //Get a random Peer from the table!
            PlHost rndHost = pairWiseDelays.get(getRandomHost(rand));
            //Now get a random plDelayRecord from this host
            pdr = rndHost.getRandomRecord(rand2);
            source.addDelays(dest.getHostName(), pdr.getDelays());
          }
            
        }
      }
    }    
    
  }
  
  /**
   * Reads simu_delays.txt
   */
  private void readInputFile() {
    
    //Start reading the input source file.
    BufferedReader input = null;
    try {
      input = new BufferedReader(new FileReader(IN_FILE));
    }
    catch (Exception e) {
      logger.error("readInputFile( ): ERROR: Could not open input file '"
                 + IN_FILE + "': " + e.toString());
      e.printStackTrace();
      System.exit(1);
    }
    
    String line = "";
    logger.debug("SimuTopology.readInputFile( ): Starting to read pairwise delays from " 
                 + IN_FILE);
    int count = 0;
    while (line != null) {
      try {
        line = input.readLine();
      }
      catch (Exception e) {
        logger.error("SimuTopology.readInputFile( ): An exception was  caught: " 
            + e.toString());
        System.exit(1);
      }      
      // An empty line ends the read, not just the end of the file, so any data after a blank line
      // is ignored.
      if (line == null || line.trim().length() == 0) break; //end of input file
      line = line.trim();
      // The line is trimmed before the '#' test, so an indented comment is still skipped.
      if (line.charAt(0) == '#') continue;
      
      StringTokenizer st = new StringTokenizer(line, ";");
      //A valid line has three sections: Source host name, 
      //destination host name, and a list of delays in milliseconds.
      String sourceHost = st.nextToken();
      // A line with fewer than three ';' fields throws NoSuchElementException, and a non-integer
      // delay throws NumberFormatException. Neither is caught.
      String destHost = st.nextToken();
      
      String delaysStr = st.nextToken();
      StringTokenizer st2 = new StringTokenizer(delaysStr, ",");
      int [] delays = new int[st2.countTokens()];
      int i = 0;          
      while (st2.hasMoreTokens()) {
        String temp = st2.nextToken();
        int delay = Integer.parseInt(temp);
        // The bound is >= here, while getDelay rejects only > MAX_DELAY. So a stored delay is at
        // most 2999 and always passes that later check.
        if (delay >= MAX_DELAY || delay < 0) {
          //We won't store too large delays
          //this is for forcing the consistency!
          if (delay < 0) {
            System.err.println("Invalid delay: " + delay);
          }
          continue;
        }
        // Rejected tokens are skipped without advancing i. For "10,5000,20", the array is
        // [10,20,0] with i = 2, and only the first i entries are kept.
        delays[i] = delay;
        i++;
      }      

      //The source host may not be found from the data yet
      if (i > 0) {
        PlHost sourceHostRecord = pairWiseDelays.get(sourceHost);
        if (sourceHostRecord == null) {
          //This host is new and its delay table must be created!
          sourceHostRecord = new PlHost(sourceHost);
          pairWiseDelays.put(sourceHost, sourceHostRecord);
        }
        //Only the accepted delays are stored
        sourceHostRecord.addDelays(destHost, Arrays.copyOf(delays, i));
      }
      // count includes comment lines, but lines are counted at the break point and that line is
      // not.
      count++;      
    } //While the line != null
    
    debugToCAndL("SimuTopology.readInputFile( ): Finished reading pairwise delays. " 
        + count + " rows were read.");
    try {
      input.close();
    }
    catch (Exception e) {
      logger.error("SimuTopology.readInputFile( ): An exception was caught: " 
          + e.toString());
      System.exit(1); 
    }
    
  }
  
  /**
   * @return the delay table as a human readable String format
   */
  @Override
  public String toString() {
    String result = "";
    for (Enumeration<PlHost> e = pairWiseDelays.elements(); e.hasMoreElements();) {
      PlHost p = e.nextElement();
      result += p.toString() + "\n";
    }
    return result;
  }
  
}
