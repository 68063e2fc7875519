/*
 * Models one peer in the peer-to-peer overlay and serves as the single receiver for its
 * asynchronous outcomes, since it implements the listener interfaces for lookups, pings,
 * publishes, tunnels and generic callbacks. Each instance holds its configuration, overlay engine,
 * measurement data, logger, host name and ports, timing marks, scheduled tasks, listeners, a cache
 * and message counters. The node count, node list, lock, state values and random generators are
 * static, so every instance shares them. SimuSensor builds on it: it reads the configuration and
 * peer ID, calls publishData, publishValue and publishKey, and counts traffic on the objects
 * returned by getTransport and getDht.
 */
package com.ericsson.jiam;

import com.ericsson.jiam.sip.p2p.P2PEngine;
import com.ericsson.p2psip.IPingResultReceiver;
import com.ericsson.p2psip.ITunnelResultReceiver;
import com.ericsson.p2psip.LookupResultListener;
import com.ericsson.p2psip.PublishResultListener;
import com.ericsson.p2psip.chord.ChordData;
import com.ericsson.p2psip.logger.P2pSipLogger;
import com.ericsson.p2psip.measurement.MeasurementData;
import com.ericsson.p2psip.measurement.SimuMeasurementData;
import com.ericsson.p2psip.stats.TimingStats;
import com.ericsson.p2psip.timer.ScheduledTask;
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
 * This class represents a P2P node.
 *
 */
public class P2pNode implements
	MIDlet,
	LookupResultListener,
	IPingResultReceiver,
	PublishResultListener,
	ITunnelResultReceiver,
	ICallbackReceiver
{
    /**
     * Public constants open to other classes; MIN_WEIGHT is negative, so the range from -0.6 to
     * 1.0 crosses zero and code comparing against these bounds must not assume a weight is
     * non-negative.
     */
    public static final double MIN_WEIGHT = -0.6;
    public static final double MAX_WEIGHT = 1.0;
    public static final double MAX_VALUE = 63.0;
	/** The number of existing nodes. */
	private static int nodeCount;
	
	/**
	 * Static, so one list is shared by every node rather than one per instance; java.util.Vector
	 * locks each method call on its own, so a check followed by an update still needs outside
	 * locking.
	 */
	private static Vector nodes;
	
	/** The configuration data for this node. */
	private ConfigData config;
	
	/** The overlay. */
	private P2PEngine overlay;
	
	private MeasurementData dht;
	
	private P2pSipLogger logger;
	
	/** Whether this node is running or not. */
	private boolean running;
	
	/** The port of this node. */
	private int port;
	
	private int retryCount;
	
	private long startTime;
	
	private long lastTime;
	
	private ScheduledTask primaryKey;
	
	/**
	 * Static, so it is one monitor for all instances; synchronizing on it orders work across every
	 * node, not just within one.
	 */
	private static Object lock;
	
	/**
	 * Static and not final, so a value set through any one node is seen by all nodes.
	 */
	private static int
	    STATE_A, STATE_B, STATE_C, STATE_D, STATE_E;
	
	/** The hostname of this node. */
	private String hostName;
	
	private int hostPort;
	
	private ScheduledTask sendKey;
	
	private ScheduledTask receiveKey;
	
	private static Random random;
	
	private static Random secureRandom;
	
	/**
	 * A Vector keeps duplicates and insertion order, so the same listener added twice appears
	 * twice.
	 */
	private Vector listeners;
	
	/**
	 * java.util.Hashtable throws NullPointerException on a null key or value, so every cache entry
	 * must be non-null on both sides.
	 */
	private Hashtable cache;
	
	/**
	 * Plain int counters wrap to negative values after 2,147,483,647 increments.
	 */
	private int sentCount, receivedCount;
	
	public P2pNode(boolean enableLogging, int port, int retryCount)
	{
		throw new Error("Unresolved compilation problems: \n\tThe import com.ericsson.coap.CoapMessage cannot be resolved\n\tThe import com.ericsson.coap.CoapOption cannot be resolved\n\tThe import com.ericsson.coap.OptionName cannot be resolved\n\tThe import com.ericsson.coap.UriHost cannot be resolved\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n");
	}
	
	/**
	 * Returns the overlay for this node.
	 * 
	 * @return The overlay.
	 */
	public P2PEngine getOverlay()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Returns the DHT for this node.
	 * 
	 * @return The DHT.
	 */
	public MeasurementData getDht()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * SimuSensor.sendNotification adds the header size of each notification it schedules to the
	 * object this returns, so sent traffic is tallied per hosting node.
	 */
	public SimuMeasurementData getTransport()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void init(ConfigData data)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String getLocalHost()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void connect(String host, P2pNode node)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Starts this node.
	 */
	public void startNode()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Stops this node.
	 */
	public void stopNode()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void initialize(ConfigData config, boolean enableLogging, int delay, int runTime)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void bootstrap(String host, boolean p, P2pNode node)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Joins the overlay.
	 */
	public void joinOverlay()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void reportError(SrvDscStats reporter)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void reportTiming(SrvDscStats reporter, int started, int retryCount, TimingStats what)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Leaves the overlay.
	 */
	public void leaveOverlay()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Pauses the client node.
	 */
	public void pauseNode()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Resumes the client node.
	 */
	public void resumeNode()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void setRunning(boolean p)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void refresh()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void scheduleTasks()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void cancelTasks()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	@Override
	public void receiveEvent(DHTEvent event)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	@Override
	public String getAppProperty(String peerId)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * SimuSensor's constructor reads the keepaliveInterval property from the configuration this
	 * returns, so that property must be available before any sensor is built on this node.
	 */
	public ConfigData getConfig()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getPort()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void reset()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Returns the PeerID of this node.
	 * 
	 * @return The PeerID.
	 */
	public PeerID getPeerId()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public ChordData getStatistics()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public IPEndpoint getAddress()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long getStartTime()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long getLastTime()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void setStartTime(long startTime)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void setLastTime(long lastTime)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public static int getSentCount()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public static int getReceivedCount()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * The JVM calls finalize at most once per object, at a time of its own choosing or never, so
	 * nothing that must happen promptly should depend on it.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Returns the total number of nodes.
	 * 
	 * @return The total number of nodes.
	 */
	public static int getNodeCount()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public static int getRetryCount()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Enables logging for this node.
	 */
	public void enableLogging()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Disables logging for this node.
	 */
	public void disableLogging()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setPort(int port)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void setHostName(String hostname)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * SimuSensor.observeCoapResource calls this with the observed sensor's 20-byte resource hash,
	 * the value 3 and the observer's own URI as label, after checking that it is not already
	 * observing.
	 */
	public void publishValue(byte[] hash, int value, String label)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * SimuSensor.lookupResultReceived passes the 20-byte node ID copied from bytes 20 to 39 of a
	 * successful lookup result, labelled with the sensor's URI.
	 */
	public void publishKey(byte[] key, String label)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * SimuSensor.register passes its resource hash as value and a 40-byte key made of its resource
	 * ID followed by this node's peer ID, with lifetime -1, 3 tries and its URI as label.
	 */
	public void publishData(byte[] value, byte[] key, int lifetime, int tries, String label)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void receiveCallback(LookupResult result)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	@Override
	public void receiveCallback(String status)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Adds a node to the node list.
	 * 
	 * @param node The node.
	 */
	public void addNode(P2pNode node)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Removes a node from the node list.
	 * 
	 * @param node The node.
	 */
	public void removeNode(P2pNode node)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void startTimers()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void stopTimers()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getState()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Matches the label, status and response shape of SimuSensor.publishDone, which treats status
	 * 0 as success and, on failure, singles out only responses 410, 418 and 496 while other codes
	 * fall through to the default.
	 */
	@Override
	public void receivePublishResult(String label, int status, int response)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * SimuSensor.lookupResultReceived expects a successful result to carry at least 40 data bytes,
	 * a resource hash in bytes 0 to 19 and a node ID in 20 to 39; on failure it clears its
	 * observed sensor and flags statuses 8 and 21 apart from the rest.
	 */
	@Override
	public void receiveLookupResult(LookupResult result)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	@Override
	public void receivePingResult(String status, int code)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Pairs passed to SimuSensor.start must hold a non-null SimuSensor as second element; a null
	 * one raises IllegalArgumentException inside observeCoapResource, which start catches and logs
	 * before still starting the notification timer.
	 */
	public static MyPair getDefaultPair()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void clearListeners()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void flush()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void close()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void reconnect()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void storeValues(Vector coapData, byte[] resourceHash, String domainName)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void receiveTunnelResult(String localSocketHost, int localPort,
		byte[] socketAddress, int hostPort)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Returns the sensor with the given id.
	 * 
	 * @param resourceId The resource ID.
	 * @return The sensor.
	 */
	public SimuSensor findSensor(PeerID resourceId)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Returns the sensor identified by resourceHash.
	 * 
	 * @param resourceHash The resource hash.
	 * @return The sensor.
	 */
	public SimuSensor findSensorById(byte[] resourceHash)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	@Override
	public byte[] receiveTunneledData(byte[] concat, byte[] left, byte[] right)
	{
		throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n");
	}
	
	public void rejoin()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void shutdown()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
}
