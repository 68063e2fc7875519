package com.ericsson.jiam;

import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.redir.RedirStats;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Helper methods for preparing the SimuPeers of a performance test.
 */
public abstract class SimuUtils {
  
  private static final long SEED3 = 192837465;
  
  /**
   * Creates the sensors of every SimuPeer
   */
  public static void createSensors(PeerTreeMap peersSorted) {
    synchronized (peersSorted) {
      // Holding the lock on peersSorted keeps the map from being changed by other code that also
      // locks on it while it is walked.
      Collection<Vector<SimuPeer>> values = peersSorted.values();
      Iterator<Vector<SimuPeer>> iter = values.iterator();
      int count = 0;
      while (iter.hasNext()) {
        Vector<SimuPeer> v = iter.next();
        for (int i = 0; i < v.size(); i++) {
          SimuPeer sp = v.elementAt(i);
          sp.createSensors();
          count++;
          // Progress is printed every 100 peers, counted across all vectors, not within each
          // vector.
          if (count % 100 == 0) {
            System.out.println("Sensors have been created for " 
                               + count + " SimuPeers.");
          } 
        }
      }
    }
  }
  
  /**
   * Starts the sensors of every SimuPeer
   */
  public static void startSensors(PeerTreeMap peersSorted) {
    synchronized (peersSorted) {
      Collection<Vector<SimuPeer>> values = peersSorted.values();
      Iterator<Vector<SimuPeer>> iter = values.iterator();
      int count = 0;
      while (iter.hasNext()) {
        Vector<SimuPeer> v = iter.next();
        for (int i = 0; i < v.size(); i++) {
          SimuPeer sp = v.elementAt(i);
          sp.startSensors();
          count++;
          if (count % 100 == 0) {
            System.out.println("Sensors have been started for " 
                               + count + " SimuPeers.");
          } 
        }
      }
    }
  }
    
  /**
   * This method resets the service discovery stats and the measurement
   * data stored at every SimuPeer
   */
  public static void resetMeasurementDatas(PeerTreeMap peersSorted) {
    synchronized (peersSorted) {
      // The service discovery stats are global and are reset once, before the per-peer data is
      // reset.
      SrvDscStats.getInstance().reset();
    
      Collection<Vector<SimuPeer>> values = peersSorted.values();
      Iterator<Vector<SimuPeer>> iter = values.iterator();
      while (iter.hasNext()) {
        Vector<SimuPeer> v = iter.next();
        for (int i = 0; i < v.size(); i++) {
          SimuPeer sp = v.elementAt(i);
          sp.resetMeasurementData();
        }
      }
      
    }
  }
  
  /**
   * This method overwrites fast-start timers for all simupeers
   */
  public static void resetMaintenanceTimers(PeerTreeMap peersSorted) {
    synchronized (peersSorted) {
      // This also resets the global service discovery stats, not only the timers.
      SrvDscStats.getInstance().reset();
    
      Collection<Vector<SimuPeer>> values = peersSorted.values();
      Iterator<Vector<SimuPeer>> iter = values.iterator();
      while (iter.hasNext()) {
        Vector<SimuPeer> v = iter.next();
        for (int i = 0; i < v.size(); i++) {
          SimuPeer sp = v.elementAt(i);
          sp.overwriteFastStartMaintenanceTimers();
        }
      }
      
    }
  }
  
  
  /**
   * This method clears a predefined subset of ReDiR counters and starts a new
   * round of gathering stats for ReDiR
   */
  public static void clearRedirCountersBeforeStablePeriod(int periodLen, 
                                                          P2pSipLogger logger,
                                                          PeerTreeMap peersSorted) {
    String str = "Simulator.clearRedirCountersBeforeStablePeriod( ): "
               + "Starting a ReDiR 'stable period'.";
    logger.logToConsole(str, 3);
      
    synchronized (peersSorted) {
      Collection<Vector<SimuPeer>> values = peersSorted.values();
      Iterator<Vector<SimuPeer>> iter = values.iterator();
      
      //This is used for spreading the timer starts over the 
      //stable state period
      Random rnd = new Random(SEED3);
        
      while (iter.hasNext()) {
        Vector<SimuPeer> v = iter.next();
        for (int i = 0; i < v.size(); i++) {
          SimuPeer sp = v.elementAt(i);
          RedirStats stats = sp.getChordData().getRedir().getStats();
          stats.clearAverage(8);
          stats.clearAverage(7);
          stats.clearAverage(11);
          stats.clearAverage(10);
          stats.clearCounter(7);
          stats.clearCounter(6);
          
          stats.clearCounter(3);
          stats.clearCounter(4);
          
          //Just use rnd to spread the timer start over the stable
          //state period
          int delay = rnd.nextInt(periodLen);
          // An int overflows once periodLen is above about 2147483 seconds.
          delay *= 1000;
          sp.startRedirTimer(delay);          
        }
      }
    }      
    
  }

}
