package com.ericsson.jiam;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.ILookupResultReceiver;
import com.ericsson.p2psip.IPingResultReceiver;
import com.ericsson.p2psip.IPublishResultReceiver;
import com.ericsson.p2psip.ITunnelResultReceiver;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.measurement.SimuMeasurementData;
import com.ericsson.p2psip.simu.SimuSensorDelays;
import com.ericsson.p2psip.timer.MyTimerTask;
import com.ericsson.p2psip.util.ConfigData;
import com.ericsson.p2psip.util.DHTEvent;
import com.ericsson.p2psip.util.ICallbackReceiver;
import com.ericsson.p2psip.util.IPEndpoint;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.MyPair;
import com.ericsson.p2psip.util.PeerID;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * The SIP-based Peer class is responsible for all operations of a SIP-based P2P application in a
 * simulated environment.
 */

public class SimuPeer implements ICallbackReceiver, MIDlet, IPublishResultReceiver,
    ILookupResultReceiver, IPingResultReceiver, ITunnelResultReceiver
{

    /**
     * The exponent, minimum and maximum fit the nextPowerLaw parameters n, x0 and x1; the bounds
     * are doubles for that reason.
     */
    public static final double POWER_LAW_N = -0.6;
    public static final double MIN_BUDDIES = 1.0;
    public static final double MAX_BUDDIES = 63.0;

    /**
     * Static, so the count is shared by every SimuPeer in the simulation, not kept per peer.
     */
    private static int domainCount;

    /**
     * A single sensor collection shared across all peers.
     */
    private static Vector allSensors;

    private ConfigData configData;

    /**
     * P2P Engine which will be used to get P2P services.
     */
    private P2PEngine p2pEngine;

    /**
     * Simulation specific measurement data.
     */
    private MeasurementData measurementData;

    /**
     * The logger.
     */
    private P2pSipLogger logger;

    /**
     * Determine whether this peer is the boot peer.
     */
    private boolean isBP;

    /**
     * P2P port number.
     */
    private int p2pPort;

    /**
     * SIP port number.
     */
    private int sipPort;

    /**
     * The time when this node joins the DHT.
     */
    private long joinTime;

    /**
     * The time when this node leaves the DHT.
     */
    private long leaveTime;

    /**
     * A timer used to supervise that the Peer leaves the P2P network.
     */
    private MyTimerTask leaveSupervisionTimer;

    /**
     * Lock for synchronized code blocks in this class.
     */
    private static Object lock;

    /*
     * Statistic data.
     */

    private static int nonGarbageCollectedSimuPeers;
    /**
     * These join and leave counters are static, so they total over all peers in the run.
     */
    private static int failedJoins;
    private static int successfulJoins;
    private static int leaveCount;
    private static int leavesThatWereCrashes;

    private String planetLabSite;

    private int lookupID;

    private MyTimerTask callTimer;

    private MyTimerTask redirTimer;

    /**
     * Random generators for buddy choice and sensor URI choice.
     */
    private static Random buddyRand;
    /**
     * Static generators are shared by all peers, so one peer's draws shift the sequence seen by
     * the others.
     */
    private static Random sensorUriRand;


    /**
     * Turn Server specific stuff. Clients of this Turn Server
     */
    private Vector turnClients;


    /**
     * Sensors for this P2P node hosted by the peer rather than external appliances.
     */
    private Hashtable sensors;

    /**
     * For IDing sensors when they are created.
     */
    private int sensorCount;

    /**
     * ID of the domain this peer or its sensors belong to.
     */
    private int myDomainID;

    /**
     * The constructor
     * 
     * @param isBP
     *          boolean indicating whether this Peer is a boot peer
     * @param p2pPort
     *          the p2p port for this object
     * @param sipPort
     *          the SIP port for this object
     */
    public SimuPeer(final boolean isBP, final int p2pPort, final int sipPort)
    {
        throw new Error("Unresolved compilation problems: \n\tThe import com.ericsson.coap.CoapMessage cannot be resolved\n\tThe import com.ericsson.coap.CoapOption cannot be resolved\n\tThe import com.ericsson.coap.OptionName cannot be resolved\n\tThe import com.ericsson.coap.UriHost cannot be resolved\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n");
    }

    /*
     * M E T H O D S
     */

    /**
     * Method for retrieving the P2P engine
     * 
     * @return the P2P engine for this SimuPeer
     */
    public P2PEngine getP2PEngine()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Accessor method for the measurement data.
     * 
     * @return the measurementData
     */
    public MeasurementData getMeasurementData()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Accessor method for the measurement data, simulation specific.
     * 
     * @return the measurementData
     */
    public SimuMeasurementData getSimuMeasurementData()
    {
        throw new Error("Unresolved compilation problem: \n");
    }


    /**
     * Sets user name field in the config data object.
     */
    private void setUserName(final ConfigData p2pConfigData)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Generates an IP address for this SimuPeer.
     */
    private String generateIP()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void init(final String cfgFile, final SimuPeer bootstrapPeer)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void start()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Start this SimuPeer without the join operation.
     */
    public void startWithoutJoin()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Fills the configuration data for this SimuPeer with given data.
     */
    private void setConfiguration(final ConfigData p2pConfigData, final boolean isBP,
            final int p2pPort, final int sipPort)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Initializes the configuration data with proper values.
     */
    private void initializeConfigData(final String configFile, final boolean isBP,
            final SimuPeer bootstrapPeer)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Update the SrvDscStats of SimuSensors according to delay updates.
     */
    public void updateSrvDscStats()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    private void updateSimuSensorDelays(SrvDscStats srvDscStats)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    private void updateSimuSensorDelay(SrvDscStats srvDscStats, int avg, int delayID,
            SimuSensorDelays delays)
    {
        throw new Error("Unresolved compilation problem: \n");
    }



    public void actionsOnTerminate()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * The Peer fails.
     */
    public void crash()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * The Peer leaves the P2P network.
     */
    public void leave()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Method containing actions on terminate common to both leave and crash
     */
    private void terminate(final boolean incrementLeaveCount)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Checks whether this Peer has left the DHT, and if not terminates the Peer
     */
    public void leaveSupervision()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Removes this peer from the list of the serving Turn Server.
     */
    private void removeThisPeerFromTurnClientList()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Targeted to Turn Clients, informs the Turn Server this peer is connected to.
     */
    private void informTurnServer()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void receiveEvent(final DHTEvent event)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public String getAppProperty(final String propertyID)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public ConfigData getConfigData()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public int getMessageQueueSize()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public void printMessageQueueContents()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public PeerID getPeerID()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    public ChordData getChordData()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Method for retrieving the IP endpoint of this SimuPeer
     * 
     * @return the IP endpoint
     */
    public IPEndpoint getIP()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Method for retrieving the leave time of this Peer, that is the time when this node leaves the
     * DHT
     */
    public long getLeaveTime()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Method for retrieving the join time of this Peer, that is the time when this node joins the
     * DHT
     */
    public long getJoinTime()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Method for setting the leave time of this Peer, that is the time when this node leaves the
     * DHT
     */
    public void setLeaveTime(final long value)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Method for setting the join time of this Peer, that is the time when this node joins the DHT
     */
    public void setJoinTime(final long value)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Method for retrieving the number of successful joins to the DHT
     */
    public static int getSuccessfulJoins()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Method for retrieving the number of leaves
     */
    public static int getLeaveCount()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    protected void finalize() throws Throwable
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Method for retrieving the number of failed joins
     */
    public static int getFailedJoins()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * For debugging
     */
    public static int getCrashCount()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Sends the initial lookups for the buddies of this peer. */
    public void sendInitialLookupsForBuddies()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Starts the call timer. */
    public void startCallTimer()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Re-starts the redirection timer. */
    public void startRedirTimer(final int delay)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Triggers a lookup routine for the given buddy. */
    public void doLookup(final String buddy)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Sends a lookup message. */
    public void lookup(final byte[] key, final int kindID, final String lookupID)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Sends a ping message. */
    public void ping(final byte[] key, final String id)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Sends a store message. */
    public void store(final byte[] key, final byte[] value, final int lifeTime,
            final int kindID, final String id)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Callback method for Lookup operation */
    public void receiveCallback(LookupResult result)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Callback method for Store operation */
    public void receiveCallback(String info)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Adds a SimuPeer object that wants to go through this Turn Server.
     */
    public void addTurnClient(SimuPeer sp)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Removes a SimuPeer object from the clients list.
     */
    public void removeTurnClient(SimuPeer sp)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * The Turn Server is removed, inform the clients.
     */
    public void turnServerLeft()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * The simulator is shut down, inform the clients.
     */
    public void informTurnClientsOnExit()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Returns the number of turn clients this peer is serving.
     */
    public int getNumberOfTurnClients()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Asynchronous callback method for certain P2P Engine results.
     */
    public void receivePublishResult(String id, int result, int responseCode)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Asynchronous Callback method for Lookup operation. */
    public void receiveLookupResult(LookupResult result)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Asynchronous Callback method for Ping operation
     */
    public void receivePingResult(String id, int result)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Returns a random sensor ID from the domain.
     */
    public static MyPair getRandomSensorID()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Creates a new simulation sensor, and stores it in Hashtable.
     */
    private void createSensor()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Creates the sensors for this simulation peer.
     */
    public void createSensors()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Starts the sensors that have been created.
     */
    public void startSensors()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /** Resets the measurement data for SimuSensor objects owned by this SimuPeer object */
    public void resetMeasurementData()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Initiates a data tunneling operation.
     * 
     * @param destList
     *            list of destination nodes.
     * @param data
     * @param tunnelID
     */
    public void sendTunneledData(Vector destList, byte[] data, String tunnelID)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * A callback which receives the result of a data tunneling operation.
     * 
     * @param tunnelID
     * @param result
     * @param data
     * @param respCode
     */
    public void receiveTunnelResult(String tunnelID, int result, byte[] data, int respCode)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Returns a sensor simulator, if found in this peer's sensor list, that monitors the given
     * object.
     */
    public SimuSensor findSensorObserving(PeerID pid)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Returns a sensor simulator for given ID.
     */
    public SimuSensor getSensor(byte[] nodeID)
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Tunneled data method for SimuSensor common user data interface operations.
     */
    public byte[] receiveTunneledData(byte[] data, byte[] senderID, byte[] targetID)
    {
        throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n");
    }

    /**
     * Uses the fast start for the peer maintenance timers.
     */
    public void setFastStartMaintenanceTimers()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * A testbed tuning method, used to overwrite the maintenance timers set by the user.
     */
    public void overwriteFastStartMaintenanceTimers()
    {
        throw new Error("Unresolved compilation problem: \n");
    }

}
