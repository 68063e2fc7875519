package com.ericsson.jiam;

import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.redir.RedirStats;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Simply wraps all the sensor control commands.
 * All methods are static.
 */
public abstract class SensorControl {
    
    /**
     * A fixed seed gives every stable period the same timer start offsets.
     */
    private static final long SEED = 192837465;
    
    /**
     * Creates the sensors of all SimuPeers.
     *
     * @param sortedPeers   The collection off peers that are in the network.
     */
    public static void createSensors(TimeIndexedStore sortedPeers) {
        
        // All four sensor passes lock sortedPeers, so peers cannot join or leave mid-pass. Each
        // map value is a Vector of peers that share a timestamp.
        synchronized (sortedPeers) {
            // Go through the peers and create their sensors, one-by-one
            Iterator it = sortedPeers.values().iterator();
            Vector peers;
            int count = 0;
            
            while (it.hasNext()) {
                peers = (Vector)it.next();
                
                for (int i = 0; i < peers.size(); i++) {
                    ((SimuPeer)peers.elementAt(i)).createSensors();
                    count++;
                    if ((count % 100) == 0 )
                        System.out.println("Sensors have been created for " + count + " SimuPeers.");
                }
            }
        }
    } // end createSensors



    /**
     * This method is for starting the sensors of SimuPeers.
     * The sensors are started one by one.
     *
     * @param sortedPeers   The collection off peers that are in the network.
     */
    public static void startSensors(TimeIndexedStore sortedPeers) {
        
        synchronized (sortedPeers) {
            // Go through the peers and start their sensors, one-by-one
            Iterator it = sortedPeers.values().iterator();
            Vector peers;
            int count = 0;
            
            while (it.hasNext()) {
                peers = (Vector)it.next();
                
                for (int i = 0; i < peers.size(); i++) {
                    ((SimuPeer)peers.elementAt(i)).startSensors();
                    count++;
                    if ((count % 100) == 0 )
                        System.out.println("Sensors have been started for " + (count) + " SimuPeers.");
                }
            }
        }
    } // end startSensors



    /**
     * This method stops the sensors of SimuPeers.
     *
     * @param sortedPeers   The collection off peers that are in the network.
     */
        public static void stopSensors(TimeIndexedStore sortedPeers) {
        
        synchronized (sortedPeers) {
            // Go through the peers and stop their sensors
            Iterator it = sortedPeers.values().iterator();
            Vector peers;
            
            // The reporter is closed before the peers are switched back to overlay activity.
            SrvDscStats.getInstance().reset();
            
            while (it.hasNext()) {
                peers = (Vector)it.next();
                
                for (int i = 0; i < peers.size(); i++) {
                    ((SimuPeer)peers.elementAt(i)).resetMeasurementData();
                }
            }
        }
    } // end stopSensors



    /**
     * This method finishes the sensors of all peers.
     *
     * @param sortedPeers   The collection of peers that are in the network.
     */
    public static void finishSensors(TimeIndexedStore sortedPeers) {
        
        synchronized (sortedPeers) {
            // Go through the peers and finish their sensors
            Iterator it = sortedPeers.values().iterator();
            Vector peers;
            
            SrvDscStats.getInstance().reset();
            
            while (it.hasNext()) {
                peers = (Vector)it.next();
                
                for (int i = 0; i < peers.size(); i++) {
                    ((SimuPeer)peers.elementAt(i)).overwriteFastStartMaintenanceTimers();
                }
            }
        }
    } // end finishSensors



    /**
     * This method will clear the Redir counters right before a stable period.
     *
     * @param sleepTime     The maximum sleep time before starting the timer.
     *                      The randomness is achieved by selecting a sleep time from 0 to the seconds
     *                      specified here. Since the input is in milliseconds, the value obtained will be multiplied by
     *                      1000.
     * @param log           The one performing logging.
     * @param sortedPeers   The collection of peers that are in the network.
     */
    public static void startStablePeriod(int sleepTime, Log log, TimeIndexedStore sortedPeers) {
        log.log("Simulator.clearRedirCountersBeforeStablePeriod( ): Starting a ReDiR 'stable period'.", 3);

        synchronized (sortedPeers) {
            Iterator it = sortedPeers.values().iterator();
            Vector peers;
            SimuPeer peer;
            RedirStats redirCounters;
            Random rd = new Random(SEED);
            
            while (it.hasNext()) {
                peers = (Vector)it.next();
                
                for (int i = 0; i < peers.size(); i++) {
                    peer = (SimuPeer)peers.elementAt(i);
                    // Reset the ReDiR counters before the stable period
                    redirCounters = peer.getChordData().getRedir().getStats();
                    // These are fixed counter indices reset at the start of each stable period.
                    // Other counters keep their values.
                    redirCounters.clearAverage(8);
                    redirCounters.clearAverage(7);
                    redirCounters.clearAverage(11);
                    redirCounters.clearAverage(10);
                    redirCounters.clearCounter(7);
                    redirCounters.clearCounter(6);
                    redirCounters.clearCounter(3);
                    redirCounters.clearCounter(4);
                    
                    // Start the timer for generating lookups
                    peer.startRedirTimer(rd.nextInt(sleepTime) * 1000);
                }
            }
        }
    } // end startStablePeriod
} // end class SensorControl
