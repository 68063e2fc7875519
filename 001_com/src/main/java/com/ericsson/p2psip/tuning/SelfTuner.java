/*
 * Estimates the overlay's size, leave rate and join rate for one peer and blends each with the
 * same figures reported by other peers. mergeEstimates stores incoming figures in the shared peers
 * vector, keyed by peer ID. computeEstimate reads that vector together with the routing table and
 * the failure history, combines the values at the 75th percentile, returns the local PeerEstimate
 * and then empties the vector. Estimates therefore have to be merged between two computeEstimate
 * calls to count. sendEstimates forwards whatever is held at that moment, and recordPeer feeds
 * failures into the history tagged with the current size estimate.
 */
package com.ericsson.p2psip.tuning;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.chord.ChordStateContext;
import com.ericsson.p2psip.p2ppparser.SelfTuningData;
import com.ericsson.p2psip.p2ppparser.P2ppMessage;

import com.ericsson.jiam.Simulator;
import com.ericsson.p2psip.chord.ChordRoutingTable;
import com.ericsson.p2psip.chord.ChordStateId;
import com.ericsson.p2psip.chord.PredecessorList;
import com.ericsson.p2psip.chord.SuccessorList;
import com.ericsson.p2psip.timer.TimerFacade;
import com.ericsson.p2psip.util.BoundedQueue;
import com.ericsson.p2psip.util.SumOfPeerIDs;
import com.ericsson.p2psip.util.Peer;
import com.ericsson.p2psip.util.PeerID;

import java.util.Vector;

public class SelfTuner
{
  private static final boolean logEnabled    = true;
  private static final boolean debugEnabled  = false;

  /**
   * When true, chooseLeaveRate applies its extra checks to peers whose uptime is below
   * UPTIME_LIMIT.
   */
  protected static final boolean checkUptimes       = true;

  protected static final boolean useWindow          = true;
  protected static final boolean smoothEstimates    = true;

  public static final boolean forceRecompute        = false;
  public static final boolean useLeaveRateEstimate  = true;

  public static final boolean useSizeCorrection     = false;

  public static final boolean logEstimates          = true;
  public static final boolean trackPeers            = true;

  public static final boolean dumpState             = false;
  public static final boolean skipValidation        = false;
  public static final boolean keepHistory           = true;
  public static final boolean allowHuge             = false;
  public static final boolean enableStabilization  = true;

  private static final boolean verifyOrder          = false;
  
  /** 
   * Percentile used when combining the own estimate with the estimates
   * received from other peers.
   */
  private static final int SIZE_PERCENTILE = 75;

  private static final int STATE_JOINED = 0;
  private static final int STATE_ACTIVE = 1;
  
  /**
   * Capacity of each of the three bounded queues.
   */
  private static final int WINDOW_SIZE = 5;

  /**
   * Uptime, compared with ChordData.getUptime, below which chooseLeaveRate treats the local peer
   * as newly joined.
   */
  private static final int UPTIME_LIMIT = 130000;

  /**
   * Failure records added by recordPeer; estimateLeaveRate derives the local leave rate from them.
   */
  private FailureHistory history;
  private P2pSipLogger     logger;
  /**
   * Size last returned by the routing table's estimateNetworkSize, before it is combined with
   * other peers.
   */
  private int     rawEstimate;
  /**
   * Combined size estimate; it is -1 until computeEstimate first gets that far, and recordPeer
   * tags each failure with it.
   */
  private int     nsEstimate;
  /**
   * Despite the name, this holds the raw join rate written by estimateJoinRate, and getLeaveRate
   * returns it.
   */
  private double  leaveRate;
  /**
   * Own leave rate kept between rounds; the next round falls back to it when the history gives no
   * usable timespan.
   */
  private double  myLeaveRate;
  private int     uniqueIds;
  /**
   * PeerEstimate entries from other peers, at most one per peer ID. mergeEstimates fills it, and
   * computeEstimate clears it on every path past the size estimate.
   */
  private Vector  peers;

  private BoundedQueue sizeWindow;
  private BoundedQueue rateWindow;
  private BoundedQueue uptimeWindow;

  public SelfTuner(int historyLen)
  {
    this.history         = new FailureHistory(historyLen);
    this.logger          = P2pSipLogger.getInstance("SelfTuner");
    this.rawEstimate     = 0;
    this.nsEstimate      = -1;
    this.leaveRate       = 0;
    this.myLeaveRate     = 0;
    this.peers           = new Vector();
    this.uniqueIds       = 0;

    this.sizeWindow      = new BoundedQueue(WINDOW_SIZE);
    this.rateWindow      = new BoundedQueue(WINDOW_SIZE);
    this.uptimeWindow    = new BoundedQueue(WINDOW_SIZE);
  }
  
  /**
   * Median of the peers' leave rates. The vector must be non-empty, because percentileValue reads
   * the first element of the array; chooseLeaveRate checks this before calling.
   */
  private double peerEstimate()
  {
    double[] estimates = new double[this.peers.size()];

    for(int i = 0; i < this.peers.size(); ++i)
    {
      PeerEstimate elem = (PeerEstimate)this.peers.elementAt(i);
      estimates[i] = elem.getLeaveRate();
    }

    estimates = sortDoubles( estimates );
    return percentileValue( estimates, 50 );
  }


  /**
   * Raw rate = (filled history slots - 1) / (uniqueIds * elapsed seconds) * last record index. For
   * example, 6 slots, 10 IDs and 50 s give 5/500 = 0.01, and a last index of 200 gives 2.0. An
   * empty history yields 0.
   */
  private double estimateLeaveRate( ChordRoutingTable routingTable,
                                    int            networkSize,
                                    int            uniqueIds,
                                    int            contactCount,
                                    long           failuresTimespan,
                                    long           historyRecords,
                                    ChordStateContext msgContext)
  {
    double myRawRate = 0;
    int networkSizeEstimate = networkSize;
    double oldRateEstimate = this.myLeaveRate;

    if ( !this.history.isEmpty() )
    {
      // Elapsed time in whole seconds; below one second this is 0, and then (as with no unique IDs)
      // the previous estimate is kept instead of dividing by zero.
      int timespan = (int)(this.history.getElapsedSinceLastFailure() / 1000);

      if( timespan > 0 && uniqueIds > 0 )
      {
        double indexDiff    = this.history.getFilledSlots() - 1;

        double leaveRate = indexDiff/(uniqueIds*timespan);
        myRawRate = this.history.getLastRecordIndex()*leaveRate;
      }
      else
        myRawRate = oldRateEstimate;
    }

    // Stored before chooseLeaveRate runs, since that method both reads this field and may
    // overwrite it.
    this.myLeaveRate = myRawRate;

    return chooseLeaveRate( msgContext, myRawRate, oldRateEstimate );
  }

  /**
   * Combines the own leave rate estimate with the estimates received
   * from other peers.
   */
  private double chooseLeaveRate( ChordStateContext msgContext,
                                 double myRawRate,
                                 double oldRateEstimate )
  {
    // One slot per peer plus one for the own rate, which is appended last unless it is excluded.
    double[] estimates = new double[1 + this.peers.size()];
    int joinCount = 0;

    for(int p = 0; p < this.peers.size(); ++p)
    {
      PeerEstimate elem = (PeerEstimate)this.peers.elementAt(p);
      estimates[joinCount] = elem.getLeaveRate();
      ++joinCount;
    }

    // A new peer whose own rate is at least three times the peers' median drops it. For example, a
    // median of 0.2 and an own rate of 0.9 (0.9 ≥ 0.6) leave only the peers' 75th percentile,
    // which also replaces myLeaveRate.
    if( checkUptimes  &&
        msgContext.getChordData().getUptime() < UPTIME_LIMIT &&
        !this.peers.isEmpty( ) )
    {
      // An own estimate far above the others is left out.
      if( !(myRawRate < 3*peerEstimate( )) )
      {
        double[] temp = new double[joinCount];

        System.arraycopy( estimates, 0, temp, 0, joinCount );

        temp     = sortDoubles( temp );
        myRawRate   = SelfTuner.percentileValue( temp, SIZE_PERCENTILE );

        this.myLeaveRate = myRawRate;
        return myRawRate;
      }

      estimates[joinCount] = myRawRate;
      ++joinCount;
    }
    else
    {
      // A newly joined peer without estimates from others keeps its previous
      // estimate if the new one is more than three times larger.
      if( checkUptimes  &&
          msgContext.getChordData().getUptime() < UPTIME_LIMIT &&
          this.peers.isEmpty( ) &&
          oldRateEstimate != 0 )
      {
        if( this.myLeaveRate > 3*oldRateEstimate )
          this.myLeaveRate = oldRateEstimate;

        return this.myLeaveRate;
      }

      // With no peer estimates the array holds only the own rate, so the percentile below returns
      // it unchanged.
      estimates[joinCount] = myRawRate;
      ++joinCount;
    }

    double[] tempArr = sortDoubles( estimates );

    return SelfTuner.percentileValue( tempArr, SIZE_PERCENTILE );
  }

  /**
   * Raw rate = networkSize / 4 divided by the 25th-percentile uptime in seconds. For example, a
   * size of 100 with a quartile uptime of 50000 gives 25 / 50 = 0.5. uptimes must be sorted and
   * non-empty.
   */
  private double estimateJoinRate( int      networkSize,
                                   int[]    uptimes,
                                   int      uniqueIds,
                                   int      contactCount )
  {
    double myRawRate;

    double uptimeQuartile = percentile( uptimes, 25 ) / 1000.0;
    myRawRate       = networkSize/4.0 / uptimeQuartile;

    // This writes the raw join rate into the leaveRate field.
    this.leaveRate  = myRawRate;
    // The own raw rate goes first, the peers' join rates after it, and the 75th percentile of all
    // of them is returned.
    double[] tempArr = new double[1 + this.peers.size()];
    tempArr[0] = myRawRate;

    for(int p = 0; p < this.peers.size( ); ++p)
    {
      PeerEstimate elem = (PeerEstimate)this.peers.elementAt( p );
      tempArr[1 + p] = elem.getJoinRate();
    }

    tempArr = sortDoubles( tempArr );
    myRawRate = SelfTuner.percentileValue( tempArr, SIZE_PERCENTILE );

    return myRawRate;
  }

  /**
   * Index 0 is the own unique-ID count plus every peer's sizeEstimate, and index 1 is the contact
   * count plus every peer's peerCount. The sums are long so that adding many ints does not
   * overflow.
   */
  private long[] sumCounts( int uniqueIds,
                            int contactCount )
  {
    long[] uniqueIdSums = new long[2];
    PeerEstimate elem;

    uniqueIdSums[0] = uniqueIds;
    uniqueIdSums[1] = contactCount;

    for(int p = 0; p < this.peers.size( ); ++p)
    {
      elem = (PeerEstimate)this.peers.elementAt( p );
      uniqueIdSums[0] += elem.getSizeEstimate( );
      uniqueIdSums[1] += elem.getPeerCount( );
    }

    return uniqueIdSums;
  }

  /**
   * Updates the raw network size estimate from the routing table.
   *
   * @return The raw network size estimate, or -1 if none is available.
   */
  public int calculateStabilizationInterval(ChordStateContext msgContext)
  {
    ChordRoutingTable routingTable = msgContext.getChordData().getRoutingTable();
    com.ericsson.p2psip.selftuning.SizeEstimate netSizeEstimate = routingTable.estimateNetworkSize( msgContext );

    // 001's routing table also updated its peer monitor here; the built routing table has none.

    if( netSizeEstimate == null )
    {
      logger.warning( "SelfTuner.calculateStabilizationInterval( ): Can't estimate network size since NULL was returned." );
      // Clears the peer estimates, so a round without a size estimate discards everything merged
      // so far.
      this.peers.removeAllElements( );
      return -1;
    }
    else
    {
      this.rawEstimate = netSizeEstimate.getSize();

      return this.rawEstimate;
    }
  }

  /**
   * Combines the own raw size with each peer's getUniqueIds value. For example, [80, 100, 120,
   * 140] gives exact 3.25 and 120 + 0.25*20 = 125, truncated to an int.
   */
  private int percentileInterval( int networkSize )
  {
    int    intervalIndex;
    int[]  tempArr = new int[1 + this.peers.size()];
    tempArr[0] = networkSize;

    for(int p = 0; p < this.peers.size(); ++p)
    {
      PeerEstimate elem = (PeerEstimate)this.peers.elementAt( p );
      tempArr[p + 1] = elem.getUniqueIds( );
    }

    tempArr = sortInts( tempArr );

    intervalIndex = (int)SelfTuner.percentile( tempArr, SIZE_PERCENTILE );

    return intervalIndex;
  }

  /**
   * Computes the self tuning estimates of this peer, combined with the
   * estimates received from other peers.
   *
   * @return PeerEstimate object or null.
   */
  public synchronized PeerEstimate computeEstimate( ChordStateContext msgContext )
  {
    // Estimates are produced only while the Chord state equals 7 and once the uptime has reached
    // the configured stabilizeInterval; otherwise null is returned and the peers are kept.
    if( msgContext.getChordData().getState() != 7 )
    {
      return null;
    }
    else if( msgContext.getChordData().getUptime( ) <
             msgContext.getConfigData().getIntProperty( "stabilizeInterval" ))
    {
      return null;
    }

    ChordRoutingTable   routingTable = msgContext.getChordData().getRoutingTable();

    if( this.calculateStabilizationInterval( msgContext ) < 0 )
      return null;

    Vector distinctPeers  = routingTable.getPeersWithUniqueIDs( );
    this.uniqueIds = distinctPeers.size();
    long[] uniqueIdSums   = null;

    // The non-empty history records serve as the contact count that is added to the peers' counts.
    int contactCount = this.history.countNonEmpty();
    uniqueIdSums = this.sumCounts( this.uniqueIds, contactCount );
    // nsEstimate is set here, before the leave rate is computed, and recordPeer reads it from here
    // on.
    this.nsEstimate    = this.percentileInterval( this.rawEstimate );

    long sumOfContacts = -1;
    long sumOfUniqueIds = -1;

    // sumCounts always returns an array, so both sums come from it.
    if( uniqueIdSums != null )
    {
      sumOfContacts  = uniqueIdSums[1];
      sumOfUniqueIds = uniqueIdSums[0];
    }

    double myRawRate = this.estimateLeaveRate( routingTable,
                                              this.nsEstimate,
                                              this.uniqueIds,
                                              contactCount,
                                              sumOfContacts,
                                              sumOfUniqueIds,
                                              msgContext );

    // This only logs diagnostics when the rate exceeds 10; the rate itself is not changed.
    this.validateLeaveRateEstimate( myRawRate, this.nsEstimate, msgContext, this.uniqueIds );

    int[] uptimes = this.getSortedUptimes( distinctPeers );

    String outputStr = "";

    if( this.nsEstimate <= 20 )
    {
      PeerID myId = msgContext.getChordData().getLocalPeerData().getPeerID();

      outputStr += "\nMy ID:\n" +
                   "(X): Peer-ID: " + myId.toString() +
                   "\n" + routingTable.toString();
    }

    // Without any valid uptime the join-rate quartile cannot be taken, so the round is abandoned
    // and the peer estimates are cleared.
    if( uptimes.length == 0 )
    {
      this.peers.removeAllElements( );
      System.out.println( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< 1, unique IDs: " + this.uniqueIds );
      return null;
    }

    double rateEstimate   = this.estimateJoinRate( this.nsEstimate, uptimes,
                                                   this.uniqueIds, (int)sumOfUniqueIds );
    double NS_times_Tjoin = this.nsEstimate/(2*myRawRate);
    // Base-2 logarithm of the size estimate; for example, 1024 gives 10, so each squared term
    // divides by 100.
    double log2Ns      = Math.log( this.nsEstimate )/Math.log( 2 );
    double log2Ests       = NS_times_Tjoin / (log2Ns*log2Ns);
    double medianUptime   =
      percentile( uptimes, 50 ) / 1000.0 / (log2Ns*log2Ns);

    double jr     = 1.0/rateEstimate;
    double leaveRate  = 1.0/myRawRate;
    int    contacts       = this.history.getFilledSlots();

    // Stamped with the current time, carrying the raw join and combined leave rates, filled slots
    // minus one and the number of valid uptimes; no peer ID, so it is never forwarded.
    PeerEstimate myEstimate = new PeerEstimate(TimerFacade.currentTime(),
                                  this.nsEstimate,
                                  rateEstimate,
                                  myRawRate,
                                  this.uniqueIds,
                                  contacts - 1,
                                  uptimes.length);
    // Every computed round starts from an empty set, so each estimate uses only figures merged
    // since the previous round.
    this.peers.removeAllElements( );

    return myEstimate;
  }

  private void validateLeaveRateEstimate( double myRawRate,
                                          int    networkSize,
                                          ChordStateContext msgContext,
                                          int          uniqueIds )
  {
    // Builds a multi-line report of the inputs and the simulator's real size for values above 10,
    // and logs it with the history only when logEnabled is set.
    if( myRawRate > 10 )
    {
      String est = "";

      for(int p = 0; p < this.peers.size(); ++p)
      {
        PeerEstimate elem = (PeerEstimate)this.peers.elementAt( p );
        est += elem.getLeaveRate() + " ";
      }

      int   numNodes = Simulator.getNetworkSize();
      StringBuilder msg = new StringBuilder();
      msg.append("SelfTuner.validateLeaveRateEstimate( ): Too large leave rate estimate!");
      msg.append("\n\n");
      msg.append("LR estimate: ");
      msg.append(myRawRate);
      msg.append("\n");
      msg.append("My LR est: ");
      msg.append(this.myLeaveRate);
      msg.append("\n");
      msg.append("NS estimate: ");
      msg.append(networkSize);
      msg.append("\n");
      msg.append("Real size: ");
      msg.append(numNodes);
      msg.append("\n");
      msg.append("FH size: ");
      msg.append(this.history.getRecords().size());
      msg.append("\n");
      msg.append("Receiver LR estimates: ");
      msg.append(est);
      msg.append("\n");
      msg.append("Uptime: ");
      msg.append(msgContext.getChordData().getUptime());
      msg.append("\n");
      msg.append("Ests from others: ");
      msg.append(this.peers.size());
      msg.append("\n");
      msg.append("NS of newest failure: ");
      msg.append(this.history.getLastRecordIndex());
      msg.append("\n");
      msg.append("FH timespan: ");
      msg.append(this.history.getElapsedSinceLastFailure());
      msg.append("\n");
      msg.append("Current time: ");
      msg.append(TimerFacade.currentTime());
      msg.append("\n");
      msg.append("Unique IDs: ");
      msg.append(uniqueIds);
      msg.append("\n");
      msg.append("State: ");
      msg.append(ChordStateId.stateName(msgContext.getChordData().getState()));

      if( logEnabled )
      {
        logger.logToConsole(msg.toString(), 2, "SelfTuner");
        logger.log(this.history.toString(), 3);
      }
    } // End if leave rate estimate is too large.
  }

  private void reportHugeEstimate( int          networkSize,
                                   ChordStateContext msgContext,
                                   long         uniqueIdSums[] )
  {
    // Reports only when the estimate is at least twice the simulator's network size, printing list
    // contents, duplicates and the own position to standard output.
    int numNodes = Simulator.getNetworkSize();
    if( networkSize < 2*numNodes )
      return;

    String outputStr = "";

    PeerID myId = msgContext.getChordData().getLocalPeerData().getPeerID();
    ChordRoutingTable     routingTable = msgContext.getChordData().getRoutingTable();
    for(int p = 0; p < this.peers.size(); ++p)
    {
      PeerEstimate elem = (PeerEstimate)this.peers.elementAt( p );
      outputStr += elem.getUniqueIds() + " ";
    }

    PredecessorList predList    = routingTable.getPredecessorList();
    SuccessorList   succList    = routingTable.getSuccessorList();
    long uniqueIdSum   = -1;

    if(uniqueIdSums != null)
      uniqueIdSum  = uniqueIdSums[0];

    System.out.println("\nSelfTuner: HUGE network size\u00a0estimate: " + networkSize +
                       "\nReal size: " + numNodes +
                       "\nUnique-IDs: " + this.uniqueIds +
                       "\nUptime: " + msgContext.getChordData().getUptime() +
                       "\nEsts from others: " + this.peers.size( ) +
                       "\nSum of Unique-IDs: " + uniqueIdSum +
                       "\nEstimates of others: " + outputStr +
                       "\nMy estimate: " + this.rawEstimate +
                       "\nDuplicates in PL: " + predList.containsDuplicates() +
                       "\nDuplicates in SL: " + succList.containsDuplicates() +
                       "\nMy pos in PL: " + predList.indexOf( myId ) +
                       "\nMy pos in SL: " + succList.indexOf( myId ) +
                       "\nPL:\n" + predList.toString() +
                       "\nMy ID: " + myId.toString(2) +
                       " (" + myId.toShortHexString() + ")" +
                       "\nSL:\n" + succList.toString() +
                       "\n");
  }

  /**
   * A negative join time marks a peer whose join time has not been set; only the others are
   * counted, and the count sizes the array in getSortedUptimes.
   */
  private int countValidUptimes( Vector distinctPeers )
  {
    int validCount = 0;

    for(int i = 0; i < distinctPeers.size( ); ++i)
    {
      Peer currPeer = (Peer)distinctPeers.elementAt( i );

      if( currPeer.getJoinTime( ) < 0 )
        continue;
      else
        ++validCount;
    }

    return validCount;
  }

  private int[] getSortedUptimes( Vector distinctPeers )
  {
    int[]  uptimes;
    int    j          = 0;
    long   now        = TimerFacade.currentTime( );
    int    validCount = countValidUptimes( distinctPeers );

    uptimes       = new int[validCount];

    String str = "SelfTuner.getSortedUptimes( ): Number of valid uptimes: " + validCount;
    logger.debug( str );

    for(int i = 0; i < distinctPeers.size( ); ++i)
    {
      Peer currPeer = (Peer)distinctPeers.elementAt( i );

      if( currPeer.getJoinTime( ) < 0 )
      {
        logger.warning( "SelfTuner.getSortedUptimes( ): The uptime of a peer has not been set!" );
      }
      else
      {
        // Uptime is now minus the join time; j advances only for valid peers, so the array counted
        // beforehand is filled exactly.
        uptimes[j] = (int)(now - currPeer.getJoinTime( ));
        ++j;
      }
    }

    uptimes = sortInts( uptimes );

    return uptimes;
  }

  /**
   * Expects a sorted, non-empty array. Even lengths average the two middle values, for example
   * [1,3,5,7] → 4; odd lengths take the middle, for example [2,4,9] → 4.
   */
  public static double median( int[] a )
  {
    int  sz = a.length;
    int  middle;
    double value = -1;

    if( sz == 1 )
      return (double)a[0];

    middle = sz/2;

    if(sz % 2 == 0 )
    {
      value = (double)(a[middle - 1] + a[middle])/2;
    }
    else
    {
      value = (double)a[middle];
    }

    return value;
  }

  /**
   * Computes a percentile value for the given int array
   * (must be sorted and non-empty).
   *
   * @param a Array from which the value is being looked for.
   * @param k Percentile value, e.g., 75
   * @return Percentile value
   */
  public static double percentile( int[] a, int k )
  {
    double percentileScale = k/100.0;
    double exact           = percentileScale*(a.length-1) + 1;
    int    index           = (int)exact;
    double decimal         = exact-index;

    if( exact <= 1 )
      return a[0];
    else if( exact >= a.length )
      return a[a.length-1];
    else
      return a[index-1] + decimal*(a[index] - a[index-1]);
  }

  /**
   * Computes a percentile value for the given double array
   * (must be sorted and non-empty).
   */
  public static double percentileValue( double[] a, int k )
  {
    double percentileScale = k/100.0;
    double exact           = percentileScale*(a.length - 1) + 1;
    int    index           = (int)exact;
    double decimal         = exact - index;

    if( exact <= 1 )
      return a[0];
    else if( exact >= a.length )
      return a[a.length - 1];
    else
      return a[index - 1] + decimal*(a[index] - a[index-1]);
  }

  private static void swap( int[] arr, int pos1, int pos2 )
  {
    int temp = arr[pos1];
    arr[pos1] = arr[pos2];
    arr[pos2] = temp;
  }

  private static void swapDoubles( double[] arr, int pos1, int pos2 )
  {
    double temp = arr[pos1];
    arr[pos1] = arr[pos2];
    arr[pos2] = temp;
  }

  /**
   * Sorts the array in place in ascending order (bubble sort).
   */
  public static int[] sortInts( int[] arr )
  {
    int j = arr.length - 1;

      while( j > 0 )
      {
        for(int i = 0; i < j; ++i)
        {
          if( arr[i] > arr[i + 1] )
            swap( arr, i, i + 1 );
        }

        --j;
      }

    return arr;
  }

  /**
   * Sorts the array in place in ascending order (bubble sort).
   */
  public static double[] sortDoubles( double[] arr )
  {
    int j = arr.length - 1;

      while( j > 0 )
      {
        for(int i = 0; i < j; ++i)
        {
          if( arr[i] > arr[i + 1] )
            swapDoubles( arr, i, i + 1 );
        }

        --j;
      }

    return arr;
  }

  public FailureHistory getHistory()
  {
    return history;
  }

  public int getRawEstimate()
  {
    return rawEstimate;
  }

  public int getNsEstimate()
  {
    return nsEstimate;
  }

  /**
   * Returns the raw join rate stored by estimateJoinRate.
   */
  public double getLeaveRate()
  {
    return leaveRate;
  }

  public double getMyLeaveRate()
  {
    return myLeaveRate;
  }

  public int getUniqueIds()
  {
    return uniqueIds;
  }

  /**
   * Each attached descriptor either refreshes the entry with the same peer ID or appends a new
   * one. A second descriptor with the same ID in one message therefore updates the entry the first
   * one created.
   */
  public synchronized void mergeEstimates( P2ppMessage msg )
  {
    SelfTuningData descr;
    Vector options = msg.getSelfTuningDatas( );

    if( options == null ||
        options.isEmpty( ) )
    {
      return;
    }

    for(int i = 0; i < options.size(); ++i)
    {
      descr = (SelfTuningData)options.elementAt( i );

      PeerID otherPeerId = descr.getPeerID();
      PeerEstimate estimate = this.findEstimate( otherPeerId );

      if( estimate != null )
      {
        estimate.setUniqueIds( descr.getNetworkSize() );
        estimate.setJoinRate( descr.getJoinRate() );
        estimate.setLeaveRate( descr.getLeaveRate() );
        estimate.setSizeEstimate( descr.getRoutingTableSize() );
        estimate.setPeerCount( descr.getFailureHistorySize() );
      }
      else
      {
        estimate = new PeerEstimate( descr.getNetworkSize(),
                                     descr.getJoinRate(),
                                     descr.getLeaveRate(),
                                     descr.getRoutingTableSize(),
                                     descr.getFailureHistorySize(), otherPeerId );
        this.peers.addElement(estimate);
      }
    } // for each attached estimate.
  }

  /**
   * Attaches the self tuning estimates of other peers to the given message.
   *
   * An estimate is only added to the message if it has a peer ID and
   * that peer is not the destination of the message.
   *
   * @param msg P2ppMessage to contain all estimates.
   * @param dest Peer that is the destination of the message.
   */
  public void sendEstimates( P2ppMessage msg,
                             Peer        dest )
  {
    for(int i = 0; i < this.peers.size( ); ++i)
    {
      PeerEstimate estimate = (PeerEstimate)this.peers.elementAt( i );

      if( estimate.getPeerId() == null ||
          estimate.getPeerId().compareTo( dest.getPeerID() ) == 0 )
      {
        continue;
      }

      msg.addSelfTuningData( estimate.toDescriptor( ) );
    }
  }

  /**
   * Linear search that returns the first entry with an equal peer ID; entries with a null ID never
   * match, and null is returned when nothing matches.
   */
  private PeerEstimate findEstimate( PeerID id )
  {
    for(int i = 0; i < this.peers.size(); ++i)
    {
      PeerEstimate estimate = (PeerEstimate)this.peers.elementAt( i );
      PeerID otherId = estimate.getPeerId();

      int comparison = id.compareTo( otherId );

      if( otherId != null &&
          comparison == 0 )
      {
        return estimate;
      }
    }

    return null;
  }

  /**
   * Estimates the network size from the average distance between peers.
   *
   * @param bits Number of bits for defining ID length.
   * @param exceeded Number of times that the max value was exceeded.
   * @param count Number of distances counted.
   * @param endpoint Sum of the distances, passed on to the average distance computation.
   * @param context ChordStateContext object.
   * @param pockets Not used.
   *
   * @return SizeEstimate estimate object
   */
  public static SizeEstimate computeSizeEstimate(int            bits,
                                                 int             exceeded,
                                                 int             count,
                                                 SumOfPeerIDs    endpoint,
                                                 ChordStateContext  context,
                                                 Vector   pockets)
  {
    PeerID average  =
      MidpointCalculator.generateKey( bits, exceeded, count, endpoint );
    // The size is the maximum ID (0xFF at the given width) divided by the average distance.
    PeerID maxValue = new PeerID( (byte)0xFF, bits ).divide( average );

    int realSize    = maxValue.getValueAsInt();
    String outStr = "ChordUtils.getSizeEstimate( ): Average distance between peers in the predecessor and successor lists:\n" +
                    average.toString( );
    context.getLogger().debug( outStr );
    outStr    = "ChordUtils.getSizeEstimate( ): Number of times that the max value was exceeded: " +
                exceeded + ", count: " + count;
    context.getLogger().debug( outStr );

    return new SizeEstimate( realSize, count, exceeded, average );
  }

  /**
   * Adds a failure record for the given peer to the failure history.
   *
   * @param peerId PeerID of the failed peer.
   */
  public void recordPeer( PeerID peerId )
  {
    this.history.addFailure( peerId, this.nsEstimate );
  }
}
