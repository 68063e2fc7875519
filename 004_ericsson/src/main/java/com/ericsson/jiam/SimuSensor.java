package com.ericsson.jiam;

import com.ericsson.p2psip.crawler.MeasurementData;
import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.bignum.ByteArray;
import com.ericsson.p2psip.bignum.MathUtils;
import com.ericsson.p2psip.sim.MessageScheduler;
import com.ericsson.p2psip.stats.HeaderSize;
import com.ericsson.p2psip.stats.TimingStats;
import com.ericsson.p2psip.timer.Clock;
import com.ericsson.p2psip.timer.ScheduledTask;
import com.ericsson.p2psip.util.LookupResult;
import com.ericsson.p2psip.util.MyPair;
import com.ericsson.p2psip.util.PeerID;
import com.ericsson.p2psip.util.SecureHashAlgorithm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import com.ericsson.coap.CoapMessage;

/**
 * The {@link SimuSensor} class represents an M2M node in a network.
 *
 */
public class SimuSensor
{
	
	/** Debug and logging switches. */
	public final static boolean
		DEBUG_ENABLED = true, LOGGING_ENABLED = true;
	
	/** The maximum number of retries. */
	public static final int
		MAX_RETRIES = 	10;
	
	/** The notification interval. */
    private static final int NOTIFICATION_INTERVAL = 10 * 60 * 1000;
	
	/** The P2P node that hosts this sensor. */
	private P2pNode node;
	
	/** The unique resource identifier for CoAP. */
	String resourceUri;
	
	/** The domain name. */
	private String domainName;
	
	/** The local CoAP port. */
	private static final int  LOCAL_PORT = 	12345;
	
	/** The resource-provider's sensor type. */
	private static final String SENSOR_TYPE = "temperature";
	
	/** The hash of the resource URI. */
	private byte[] resourceHash;
	
	/** The ICE timer instance. */
	private ScheduledTask iceTimer;
	
	/** The notification timer instance. */
	private ScheduledTask notificationTimer;
	
	/** The scheduled task required for keepalives. */
	private ScheduledTask keepaliveTimer;
	
	/** The Logger instance for this class. */
	Logger logger;
	
	/** The sensor ID. */
	private int sensorId;
	
	/** The peer ID of this sensor. */
	private PeerID peerId;
	
	/** The sensor whose resource this sensor is observing, if any. */
	private SimuSensor observedSensor;
	
	/** The set of sensors registering for this sensor's resource. */
	Hashtable observers;
	
	/** The sensor index. */
	private int sensorIndex;
	
	/** The keepalive interval. */
	private int keepaliveInterval;
	
	/** Timing statistics for the publish, lookup and attach delays. */
	private TimingStats timer;
	
	/** The resource ID for this sensor. */
	private PeerID resourceId;
	
	/** Table of ICE delays to pick from. */
	private static final int [] DELAY_TABLE =
	{   3091,			2733,			2654,			3157,			3243,			2773,			3332,			3170, 
		4072,			2715,			3225,			3467,			3250,			3361,			3156,			3347, 
		3149,			3471,			3698,			3316,			2757,			2785,			3165,			2647, 
		3282,			3161,			3292,			2731,			2785,			3745,			3163,			3169, 
		3649,			3145,			3226,			3163,			3211,			3196,			3154,			3231, 
		4172,			2695,			3283,			3220,			3362,			4146,			3739,			2722,
		3323,			3546,			2933,			4193,			3216,			2936,			3230,			3148,
		3215,			3150,			3143,			3142,			3271,			3213,			3161,			2630,
		2752,			3255,			3150,			3155,			2844,			3178,			3547,			3690,
		3173,			3547,			3379,			3147,			3659,			3332,			4168,			3764,
		3300,			2610,			3805,			2563,			3318,			3240,			3718,			3237,
		2936,			3178,			3399,			3760,			2640,			3470,			3660,			3463,
		3163,			3476,			3147,			3873,			4404,			3469,			3323,			3078,
		3303,			3442,			3693,			3237,			3215,			2609,			2837,			2621,
		2669,			3149,			2692,			2751,			3208,			3233,			3372,			2677,
		2684,			2693,			3655,			3185,			3450,			3308,			3171,			3233,
		2771,			3172,			3321,			3170,			2690,			3770,			3233,			4278,
		2895,			2805,			3227,			2679,			3268,			2760,			3186,			3229,
		2781,			3300,			3281,			3212,			3242,			3208,			3162,			3169,
		2757,			2678,			2783,			2857,			2838,			2724,			2883,			3372,
		3163,			2642,
	};
	
	/** Random generator used to pick delays from the table. */
	private static final Random RANDOM = new Random(24520601);
	
	/** 
	 * Creates a new {@link SimuSensor} instance hosted by a node.
	 * 
	 * @param node The node hosting this sensor.
	 * @param sensorId The sensor ID.
	 * @param sensorIndex The sensor index.
	 */
	public SimuSensor(P2pNode node, int sensorId, int sensorIndex)
	{
		this.sensorId = sensorId;
		this.sensorIndex = sensorIndex;
		this.logger = Logger.getLogger("SimuSensor");
		// The keepalive interval comes from the host node's configuration, so node must be
		// non-null here.
		keepaliveInterval = node.getConfig().getIntProperty("keepaliveInterval");
		observers = new Hashtable();
		timer = new TimingStats();
		
		this.node = node;
		domainName = "sensor" + this.sensorId + ".domain" + sensorIndex + ".com";
		resourceUri="coap://"+domainName;		
		// This 20-byte buffer is filled by the digest call at the end of the constructor.
		resourceHash = new byte [20];
		
		logger.info("SimuSensor.<init>( ): Calculating Resource-ID from the string " + resourceUri);
		// The URI is built only from fixed text and integers, so it is ASCII and the
		// default-charset bytes are the same on every platform.
		byte [] buffer = resourceUri.getBytes();
		PeerID nodeId = node.getPeerId();
		// The resource ID is the node ID minus sensorId as a 20-byte number. For example, sensorId
		// 3 gives an ID three below the node's, so sensors on one node get distinct IDs.
		ByteArray nValue = new ByteArray(sensorId, 20);
		ByteArray result = MathUtils.subtract(nodeId.getId(), nValue);
		resourceId = new PeerID(result);
		
		SecureHashAlgorithm.computeMessageDigest(buffer, buffer.length, resourceHash);		
	}
	
	/**
	 * Publishes this sensor with the P2P network.
	 */
	public void register()
	{
		// The published record is 40 bytes: the resource ID in bytes 0-19, then the host node ID
		// in bytes 20-39. lookupResultReceived splits it at the same offset, so both sides must
		// change together.
		int len = 2 * 20;
		// Both byte arrays must hold at least 20 bytes, or the copy loops throw.
		byte [] value = resourceId.getBytes();
		byte [] key = node.getPeerId().getBytes();
		byte [] combined = new byte [len];
		int i;
		for (i= 0; i < 20; i++)
		{
			combined[i] = value[i];
		}
		for (i= 0; i < 20; i++)
		{
			combined[i + 20] = key[i];
		}
		// Publish timing starts here. publishDone stops it as interval 0.
		timer.markStart();
		try {
			// The resource hash is the first argument and the 40-byte record the second. Lifetime
			// is -1 and tries is 3.
			node.publishData(resourceHash, combined, -1, 3, resourceUri);
			// Code 47 is reported only if publishData returns without throwing.
			ErrorReporter.getInstance().report(47);
		} catch (Exception e)
		{
			logger.error("SimuSensor.register( ): An Exception was caught: " +
			    e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the sensor with the P2P network.
	 * 
	 * @param mp
	 */
	public void start(MyPair mp)
	{
		logger.info("SimuSensor.start( ): Starting sensor " + resourceUri);
		try
		{
			// A failure while observing is logged and swallowed, so the notification timer below
			// still starts.
			observeCoapResource(mp);
		}
		catch (Exception e)
		{
			logger.error("SimuSensor.start( ): An Exception was caught: " +
			    e.toString());
			e.printStackTrace();
		}
		
		/* Start the notification timer. */
		startNotificationTimer();
	}
	
	public byte[] getResourceHash()
	{
		return resourceHash;
	}

	public static int randomDelay(int size, int messageType)
	{
		return DelayModel.forType(
		    messageType).delay(size);
	}

	private void observeCoapResource(MyPair mp)
	{
		// A sensor observes at most one resource. A second call throws, and start catches and logs
		// it.
		if(observedSensor != null)
		{
			throw new RuntimeException("SimuSensor.observeCoapResource( ): Sensor " + this.resourceUri +
					" is already observing a resource!");
		}
		
		// mp must be non-null, and its second element must be a SimuSensor, or the cast below
		// throws.
		if(mp.getSecond() == null)
			throw new IllegalArgumentException("SimuSensor.observeCoapResource( ): Argument mp.getSecond() is NULL!");
		
		observedSensor = (SimuSensor)mp.getSecond();
		
		byte [] key = observedSensor.getResourceHash();
		
		logger.info("SimuSensor.observeCoapResource( ): Sensor " + resourceUri + " is starting to observe sensor " +
				observedSensor.resourceUri);
		
		timer.markStart();
		timer.markEnd();
		// The key is the observed sensor's resource hash, not this sensor's.
		node.publishValue(key, 3, resourceUri);
	}

	/**
	 * Called when a lookup result is returned. If the lookup is
	 * successful, the next step is the attach.
	 * 
	 * @param lR
	 */
	public void lookupResultReceived(LookupResult lR)
	{
		/* Stop the lookup timer. */
		timer.stopInterval(1);
		// Interval 1 is the lookup delay.
		logger.info("SimuSensor.lookupResultReceived( ): Sensor " + resourceUri + " received a lookup result. Next step: Attach. Lookup delay: " + timer.getInterval(1));
		
		if(!lR.isSuccessful())
		{
			logger.warn( "SimuSensor.lookupResultReceived( ): Sensor " + resourceUri + ": lookup failed! Result: " + lR.toString());
			/* Forget the sensor to observe. */
			observedSensor = null;
			ErrorReporter.getInstance()
				.report(49);
			
			int status = lR.getStatus();
			// Statuses 8 and 21 get an extra report on top of 49. Any other failure status gets
			// only 49.
			if (status == 8)
			{
				ErrorReporter.getInstance()
					.report(53);
			}
			if (status == 21)
			{
				ErrorReporter.getInstance()
					.report(54);
			}
			return ;
		}
		
		ErrorReporter.getInstance()
			.report(50);
		
		// buf must hold at least 40 bytes in the layout written by register.
		byte [] buf = lR.getData();
		int i, j;
		// This local array shadows the resourceHash field, so the field is left unchanged.
		byte [] resourceHash = new byte [20];
		byte [] nodeId = new byte [20];
		for (i= 0, j = 0; i < 20; i++,j++)
		{
			resourceHash[j] = buf [i];
		}
		for (i = 20, j = 0; i < 2 * 20; i++,j++)
		{
			nodeId[j] = buf[i];
		}
		
		// Attach timing starts here. attachDone stops it as interval 2.
		timer.markStart();
		try
		{
			// Only the node-ID half of the record is published.
			node.publishKey(nodeId, resourceUri);
			ErrorReporter.getInstance().report(51);
		} catch (Exception e)
		{
			logger.error("SimuSensor.lookupResultReceived( ): An Exception was caught: " +
			    e.toString());
			e.printStackTrace();
		}
	}
	
	private void sendMessage(byte [] key, byte [] data, boolean useLocal, short type)
	{
		throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tThe method createCoapMessage() from the type SimuSensor refers to the missing type CoapMessage\n\tThe method createCoapResponse(short) from the type SimuSensor refers to the missing type CoapMessage\n");
	}
	
	public void sendData(int size, byte [] key, int type)
	{
		throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n");
	}
	
	public byte [] encodeMessage(CoapMessage mess, SimuSensor sensor)
	{
		throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n");
	}
	
	/**
	 * Called when an attach completes.
	 */
	public void attachDone()
	{
		// Interval 2 is the attach delay. The timer restarts below for the ICE phase.
		timer.stopInterval(2);
		logger.info("SimuSensor.attachDone( ): Sensor " + resourceUri + " received an Attach response. Starting ICE.");
		timer.markStart();
		
		/* Report success. */
		ErrorReporter.getInstance()
			.report(52);
		startIceTimer();
	}
	
	/**
	 * Returns the domain name of the resource provider.
	 * 
	 * @return The domain name.
	 */
	public String getDomainName()
	{
		return domainName;
	}
	
	public void sendRequest()
	{
		throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tThe method createCoapMessage() from the type SimuSensor refers to the missing type CoapMessage\n");
	}
	
	private CoapMessage createCoapMessage()
	{
		throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tMessageType cannot be resolved to a variable\n\tMethodCode cannot be resolved to a variable\n\tUriHost cannot be resolved to a type\n\tUriHost cannot be resolved to a type\n\tUriPort cannot be resolved to a type\n\tUriPort cannot be resolved to a type\n\tUriPath cannot be resolved to a type\n\tUriPath cannot be resolved to a type\n");
	}
	
	void processMessage(CoapMessage code, SimuSensor sender)
	{
		throw new Error("Unresolved compilation problem: \n\tCoapMessage cannot be resolved to a type\n");
	}
	
	/**
	 * Returns the attached resource.
	 * 
	 * @return String representation of attached resource.
	 */
	public String getResourceUri()
	{
		return resourceUri;
	}
	
	/**
	 * Returns a random delay from the delay table.
	 * 
	 * @return offset
	 */
	private int nextDelay()
	{
		int i;
		// RANDOM is static and shared by every sensor, so access is synchronized. Its fixed seed
		// makes the sequence of delays repeat from run to run when calls come in the same order.
		synchronized (RANDOM)
		{
			i = RANDOM.nextInt(
			    DELAY_TABLE.length);
		}		
		// Returned values always come from the table, which ranges from 2563 to 4404.
		return DELAY_TABLE[i];
	}
	
	/**
	 * Sends a notification to otherSensor.
	 * 
	 * @param otherSensor
	 */
	private void sendNotification(SimuSensor otherSensor)
	{
		HeaderSize size = new HeaderSize();
		// Message type 3 selects the delay model for notifications.
		int delay = randomDelay(size.getSize(), 3);
		MessageScheduler.getInstance().deliver(otherSensor, this, size,
	    delay);
		
		MeasurementData tr = node.getTransport();
		// Sent bytes are counted on the host node's transport statistics.
		tr.countSent(size.getSize());
	}
	
	/**
	 * Notifies all observing sensors.
	 */
	final void notifyObservers()
	{
		/* Notify the observed resource. */
		if(observedSensor != null)
		{
			// The observed sensor is notified as well as every registered observer.
			sendNotification(observedSensor);
		}
		
		/* Notify all registered sensors. */
		Enumeration e = observers.elements();
		while(e.hasMoreElements())
		{
			// Every value in observers must be an ObserverEntry, or this cast throws
			// ClassCastException.
			ObserverEntry sm = (ObserverEntry)e.nextElement();
			sendNotification(sm.getSensor());
		}
	}
	
	/**
	 * Starts the keepalive timer.
	 */
	public void startKeepalives()
	{
		keepaliveTimer = new KeepaliveTask(this);
		Clock clock = new Clock();
		// Each timer is scheduled on a new Clock instance.
		clock.schedule(keepaliveTimer, keepaliveInterval);
		logger.info("SimuSensor.startKeepalives( ): Sensor " + resourceUri + " started the keepalive timer.");

	}
	
	/**
	 * Starts the ICE timer.
	 */
	public void startIceTimer()
	{
		/* Start the ICE timer. */
		iceTimer = new IceTimerTask(this);
		
		int delay = nextDelay();
		Clock clock = new Clock();
		clock.schedule(iceTimer, delay);
		logger.info("SimuSensor.startIceTimer( ): Sensor " + resourceUri + " started the ICE timer. ICE delay: " + delay);

	}
	
	/**
	 * Receives a SimuStun message.
	 * 
	 * @param size
	 * @param sender
	 */
	public void receiveSimuStunMessage(HeaderSize size, SimuSensor sender)
	{
		logger.info("SimuSensor.receiveSimuStunMessage( ): Sensor " + resourceUri + " received a SimuStunMessage.");
		// Received bytes are counted on the DHT object, which must also be a MeasurementData or
		// this cast throws.
		MeasurementData tr = (MeasurementData) node.getDht();
		tr.countReceived(size.getSize());

	}
	
	/**
	 * Returns the node.
	 * @return node.
	 */
	public P2pNode getNode()
	{
		return node;
	}
	
	/**
	 * Starts the notification timer.
	 */
	final void startNotificationTimer()
	{
		notificationTimer = new NotificationTask(this);
		Clock clock = new Clock();
		// The interval is 10 * 60 * 1000 = 600000 ms, that is, ten minutes.
		clock.schedule(notificationTimer, (long)NOTIFICATION_INTERVAL);
		logger.info("SimuSensor.startNotificationTimer( ): Started the notification timer");
	}
	
	public void processNotify(CoapMessage mess, SimuSensor sensor)
	{
		throw new Error("Unresolved compilation problem: \n\tCoapMessage cannot be resolved to a type\n");
	}
	
	private CoapMessage createCoapResponse(short code)
	{
		throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tCoapMessage cannot be resolved to a type\n\tMessageType cannot be resolved to a variable\n\tResponseCode cannot be resolved to a variable\n");
	}
	
	private void sendResponse(SimuSensor sensor, short request_id)
	{
		throw new Error("Unresolved compilation problems: \n\tCoapMessage cannot be resolved to a type\n\tThe method createCoapResponse(short) from the type SimuSensor refers to the missing type CoapMessage\n");
	}
	
	/**
	 * Called when a publish result is posted.
	 * 
	 * @param id
	 * @param status
	 * @param response
	 */
	public void publishDone(String id, int status, int response)
	{
		/* Stop the publish timer. */
		timer.stopInterval(0);
		logger.info("SimuSensor.publishDone( ): The sensor " + resourceUri + " registered successfully with the overlay. ID: " +
			id + ", Publish delay: " + timer.getInterval(0));

		ErrorReporter reporter = ErrorReporter.getInstance();
		// Code 48 is reported for every publish result. A status of 0 counts as success.
		reporter.report(48);
		if(status == 0)
		{
			reporter.report(55);
		}
		else
		{
			/* Report based on response code. */
			reporter.report(56);
			// Only responses 410, 418 and 496 get a specific code. Any other response gets only
			// code 56.
			switch(response)
			{
			case 410:
				reporter.report(59);
				break;
			case 418:
				reporter.report(57);
				break;
			case 496:
				reporter.report(58);
				break;
			default:
				break;
			}
		}

		
	}
	
	/**
	 * Returns the sensor being observed, if any.
	 * 
	 * @return The sensor being observed.
	 */
	public SimuSensor getObservedSensor()
	{
		return observedSensor;
	}
	
	/**
	 * Returns the timer.
	 * @return The TimingStats instance.
	 */
	public TimingStats getTimer()
	{
		return timer;
	}
	
	/**
	 * Returns the resource ID.
	 * 
	 * @return The resource ID.
	 */
	public PeerID getResourceId()
	{
		return resourceId;
	}
	
	/**
	 * Returns the hashtable of sensor ids to observers.
	 * 
	 * @return The table of observers.
	 */
	public Hashtable getObservers()
	{
		// This returns the live table, so a caller's changes affect which sensors are notified.
		return observers;
	}
}
