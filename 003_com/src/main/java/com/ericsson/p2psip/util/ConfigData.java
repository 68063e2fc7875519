/*
 * Keeps a node's configuration as string values keyed by property name, plus a few runtime
 * objects: the local endpoint, the bootstrap peer, the local Hit and a name generator. Typed
 * getters read the stored string and parse it. They throw a RuntimeException when the key is
 * missing or the text cannot be parsed. The int and boolean setters turn their values into strings
 * first, so every value in the table is a String. validate() runs a fixed sequence of presence and
 * consistency checks and returns false at the first failure. The transport helpers all read the
 * transportProtocol entry.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.hip.Hit;
import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConfigData {
	
	/**
	 * Property table keyed by the names below. Hashtable rejects null keys and values, so a put
	 * with either one throws NullPointerException.
	 */
	private Hashtable local;
	private IPEndpoint localIP;
	private Peer bootstrapPeer;
	/**
	 * Set only through setLocalHIT; the copy constructor leaves it null rather than sharing the
	 * source's value.
	 */
	private Hit localHIT;
	private P2pSipLogger logger;
	private UserNameGenerator nameGenerator;
	
	/**
	 * Key strings for the property table. The stored key does not always match the constant's
	 * name, for example DONT_QUERY_NON_EXISTING_USERS maps to "dontQueryNonExistUsers", so look up
	 * the literal when editing configuration input.
	 */
	public final static String BOOTSTRAP_PEER_IP = "bootstrapPeerIP";
	public final static String BOOTSTRAP_PEER_PORT = "bootstrapPeerPort";
	public final static String CENTRAL_USERNAME_ASSIGNMENT = "centralNameAssignment";
	public final static String BOOTSTRAP_MODE = "bootstrapMode";
	public final static String USING_SIP = "usingSip";
	public final static String JOIN_DELAY_INTERVAL = "joinDelayInterval";
	public final static String MIN_UPTIME = "minUptime";
	public final static String DONT_QUERY_NON_EXISTING_USERS = "dontQueryNonExistUsers";
	public final static String AUTO_LOOKUP_NAME_RANGE = "autoLookupNameRange";
	public final static String USE_IPV6 = "useIPv6";
	public final static String USE_HIP = "useHIP";
	public final static String USE_PRINT_SERVER = "usePrintServer";
	public final static String PRINT_SERVER_IP = "printServerIP";
	public final static String PRINT_SERVER_PORT = "printServerPort";
	public final static String PRINT_SERVER_2_IP = "printServer2IP";
	public final static String PRINT_SERVER_2_PORT = "printServer2Port";
	public final static String P2PP_TIMER_T0 = "p2ppTimerT0";
	public final static String P2PP_TIMER_T2 = "p2ppTimerT2";
	public final static String P2PP_TIMER_T3 = "p2ppTimerT3";
	public final static String USE_PING_SERVER = "usePingServer";
	public final static String PING_SERVER_IP = "pingServerIP";
	public final static String PING_SERVER_PORT = "pingServerPort";
	public final static String MAX_ACCEPTABLE_PING_RTT = "maxPingRtt";
	public final static String USE_TIMER_T3_B = "useTimerT3_B";
	public final static String P2PP_TIMER_T3_B = "p2ppTimerT3_B";
	public final static String AUTO_LOOKUP_SAFETY_MARGIN = "autoLookupSafetyMargin";
	public final static String DISABLE_SIP = "disableSIP";
	public final static String MAX_ALLOWED_TIMEOUTS = "maxAllowedTimeouts";
	public final static String INTERFACE = "interface";
	public final static String REPLICATION_FACTOR = "replicationFactor";
	public final static String USE_FAST_START_UP = "useFastStartUp";
	public final static String JOIN_INTERVAL_FAST_START = "joinIntervalFastStart";
	public final static String NETWORK_SIZE = "networkSize";
	public final static String STABILIZE_INTERVAL = "stabilizeInterval";
	public final static String FIX_FINGERS_INTERVAL = "fixFingersInterval";
	public final static String CHECK_PRED_INTERVAL = "checkPredInterval";
	/**
	 * The FS-prefixed keys are distinct entries from stabilizeInterval, fixFingersInterval and
	 * checkPredInterval; each pair is stored and read separately.
	 */
	public final static String FS_STABILIZE_INTERVAL = "FSStabilizeInterval";
	public final static String FS_FIX_FINGERS_INTERVAL = "FSFixFingersInterval";
	public final static String FS_CHECK_PRED_INTERVAL = "FSCheckPredInterval";
	public final static String MEASUREMENT_DURATION = "measurementDuration";
	public final static String BUDDY_LIST_SIZE = "buddyListSize";
	public final static String CALL_INTERARRIVAL_TIME = "callInterarrivalTime";
	public final static String MAX_CRAWLER_TIMEOUTS = "maxCrawlerTimeouts";
	public final static String SILENT_MODE = "silentMode";
	public final static String TRANSPORT_PROTOCOL = "transportProtocol";
	public final static String SELF_LOOKUP_INTERVAL = "selfLookupInterval";
	public final static String USE_BOGUS_RECORD_LOOKUPS = "useBogusRecordLookups";
	public final static String USE_LOOPBACK_ADDR_ON_LOCAL_SIDE = "useLoopbackOnLocalSide";
	public final static String P2PSIP_OVERLAY_NAME = "p2pOverlay";
	public final static String USE_LOCAL_LOOPBACK_ADDRESS = "useLocalLoopbackAddr";
	public final static String LOCAL_IP_STRING = "localIPStr";
	public final static String HIP_RELAYS_IP = "hipRelayIP";
	public final static String HIP_RELAYS_PORT = "hipRelayPort";
	public final static String LOCAL_PORT = "localPort";
	public final static String BOOTSTRAP_PEER_HIT = "bootstrapPeerHIT";
	public final static String USE_BROADCAST_BP_DISCOVERY  = "broadcastBPDiscovery";
	public final static String BROADCAST_PORT = "broadcastPort";
	public final static String BROADCAST_IP_ADDRESS = "broadcastIPAddress";
	public final static String USE_RESOURCE_ID_STRING_IN_LOOKUP_OBJECTS = "useResNameInLookups";
	public final static String USE_DNS_FOR_BP_DISCOVERY = "dnsBasedBPDiscovery";
	public final static String POLL_DNS_TIMER = "pollDnsTimer";
	public final static String USE_UNHASHED_ID_IN_PEER_INFOS = "useUnhashedIdInPeerIds";
	public final static String SIP_INACTIVITY_TIMER = "sipInactivityTimer";
	public final static String CONSOLE_OUTPUT_LEVEL = "consoleOutputLevel";
	public final static String USE_ICE = "useICE";
	public final static String USE_TURN_SERVER_DISCOVERY = "useTURNServerDiscovery";
	public final static String BUBBLE_STORM_SPLIT_FACTOR = "bubbleStormSplitFactor";
	public final static String BUBBLE_STORM_WEIGHT = "bubbleStormWeight";
	public final static String WORST_CASE_TURN_SERVER_DENSITY = "worstCaseTURNDensity";
	public final static String BUBBLE_STORM_LOOKUPS_REQUIRED = "bubbleStormMaxLookups";
	public final static String BUBBLE_STORM_PARALLEL_SERVICE_LOOKUPS = "bubbleStormParallel";
	public final static String DEFAULT_NUMBER_OF_SERVICE_RECORDS = "defaultNumOfServRcrds";
	public final static String RED5_AS_SIP_CLIENT = "red5AsSipClient";
	public final static String ESTIMATE_OVERLAY_SIZE = "estimateOverlaySize";
	public final static String KEEPALIVE_INTERVAL = "keepaliveInterval";
	public final static String ENABLE_CLIENTS = "enableClients";
	public final static String LOG_FILE = "logFile";
	/**
	 * The stored key is "plainSipProxyMode", and validate() requires it to be present.
	 */
	public final static String SIP_PROXY_MODE = "plainSipProxyMode";
	public final static String USE_PIDGIN_HACKS = "usePidginHacks";
	public final static String DISABLE_TURN = "disableTURN";
	public final static String SKIP_TURN_SERVER_DISCOVERY = "skipTURNSrvrDiscovery";
	
	/**
	 * Starts with an empty table and null objects. validate() on a fresh instance returns false at
	 * its first check, because minLookupInterval is absent.
	 */
	public ConfigData(){
		local = new Hashtable();
		localIP = null;
		bootstrapPeer = null;
		logger = P2pSipLogger.getInstance("ConfigData");
		nameGenerator = null;
	}
	
	/**
	 * The new table holds the same String values, but later puts on either object do not affect
	 * the other. The Hit and the name generator are not carried over and must be set again.
	 */
	public ConfigData(ConfigData another){
		
		localIP = new IPEndpoint(another.localIP);
		bootstrapPeer = new Peer(another.bootstrapPeer);
		logger = P2pSipLogger.getInstance("ConfigData");
		nameGenerator = null;
		
		// Entries are copied one by one into a new Hashtable, so the copy gets its own table
		// instead of a reference to the source's.
		Enumeration e = another.local.keys();
		local = new Hashtable();
		while (e.hasMoreElements()){
			String key = (String)e.nextElement();
			String value = (String)another.local.get(key);
			local.put(key, value);
		}

		localHIT = null;
		
	}
	
	/**
	 * Returns null when the key is absent; the typed getters below build on this null to detect
	 * missing entries.
	 */
	public String getProperty(String propertyID){
		String s = null;
		s = (String) (local.get(propertyID));
		return s;
	}
	
	/**
	 * Integer.parseInt does not trim, so "1500" gives 1500 while " 1500" or "1.5" raise the
	 * RuntimeException below, whose message carries both key and value.
	 */
	public int getIntProperty(String propertyID){
		
		String value = getProperty(propertyID);
		if ( value == null ){
			throw new RuntimeException("Configuration does not contain property " + propertyID);
		}
		
		try {
			return Integer.parseInt(value);
		} catch (Exception e){
			throw new RuntimeException("ConfigData.getIntProperty( ): Error while reading property " + propertyID + ", value: " + value);
		}
	}
	
	/**
	 * Double.parseDouble does trim surrounding whitespace, so " 0.5" gives 0.5. Text such as "abc"
	 * raises the RuntimeException below.
	 */
	public double getDoubleProperty(String propertyID){
		
		String value = getProperty(propertyID);
		if ( value == null ){
			throw new RuntimeException("Configuration does not contain property " + propertyID);
		}
		
		try {
			return Double.parseDouble(value);
		} catch (Exception e){
			throw new RuntimeException("ConfigData.getDoubleProperty( ): Error while reading property " + propertyID + ", value: " + value);
		}
	}
	
	/**
	 * A missing key throws rather than defaulting to false. Deciding whether the text counts as
	 * true is left to ConfigUtils.stringContainsValueYes.
	 */
	public boolean getBooleanProperty(String propertyID){
		
		String value = getProperty(propertyID);
		if ( value == null ){
			throw new RuntimeException("Configuration does not contain property " + propertyID);
		}
		
		return ConfigUtils.stringContainsValueYes(value);
	}
	
	/**
	 * Overwrites any existing value for the key. A null value makes Hashtable.put throw
	 * NullPointerException.
	 */
	public void setProperty(String propertyID, String value){
		local.put(propertyID, value);
	}
	
	/**
	 * Stores "yes" or "no", so booleans are held in the same string form as values read from
	 * configuration text.
	 */
	public void setProperty(String propertyID, boolean booleanValue){
		String strValue;
		if ( booleanValue ){
			strValue = "yes";
		} else {
			strValue = "no";
		}
		local.put(propertyID, strValue);
	}
	
	/**
	 * Stores the decimal text, for example 30 becomes "30", which getIntProperty parses back.
	 */
	public void setProperty(String propertyID, int value){
		local.put(propertyID, String.valueOf(value));
	}
	
	
	/**
	 * The old entry is removed before the put. With a null value, the put throws after the
	 * removal, so the key is left absent.
	 */
	public void updateProperty(String propertyID, String value){
		local.remove(propertyID);
		setProperty(propertyID, value);
	}
	
	public IPEndpoint getLocalIP(){
		return localIP;
	}
	
	public void setLocalIP(IPEndpoint localIP){
		this.localIP = localIP;
	}
	
	public void setBootstrapPeer(Peer bsp){
		bootstrapPeer = bsp;
	}
	
	public Peer getBootstrapPeer(){
		return bootstrapPeer;
	}
	
	/**
	 * Maps a mode name, ignoring case, to the number stored under "logMode". For example "debug"
	 * stores "5", and an unrecognised name such as "INFO" prints a warning and stores "7". A null
	 * argument throws NullPointerException from equalsIgnoreCase.
	 */
	public void setLogMode(String logMode){
		int logModeInt;
		
		if ( logMode.equalsIgnoreCase("DEV") ){
			logModeInt = 6;
		} else if ( logMode.equalsIgnoreCase("DEBUG") ){
			logModeInt = 5;
		} else if ( logMode.equalsIgnoreCase("SIMU") ){
			logModeInt = 3;
		} else if ( logMode.equalsIgnoreCase("WARNING") ){
			logModeInt = 2;
		} else if ( logMode.equalsIgnoreCase("ERROR") ){
			logModeInt = 1;
		} else if ( logMode.equalsIgnoreCase("ALL") ){
			logModeInt = 7;
		} else {
			// Unknown log mode
			System.out.println("ConfigData.setLogMode( ): WARNING: Unknown log mode: '" + logMode + "'.");
			logModeInt = 7;	// Default: use "ALL"
		}
		
		// Update the property also in the ConfigData -object
		setProperty("logMode", String.valueOf(logModeInt));
	}
	
	/**
	 * Checks run in a fixed order and the first failure returns false. Some reads go through
	 * getIntProperty or getBooleanProperty on values not checked earlier, such as useHIP or
	 * broadcastBPDiscovery. For those, a missing or unparsable value throws a RuntimeException
	 * instead of returning false. Reports go to System.out, System.err or the logger, depending on
	 * the check.
	 */
	public boolean validate(){
		if ( getProperty("minLookupInterval") == null ){
			System.out.println("ConfigData.validate(): ERROR: minLookupInterval");
			return false;
		}
		
		if ( getProperty("maxLookupInterval") == null ){
			System.out.println("ConfigData.validate(): ERROR: maxLookupInterval");
			return false;
		}
		
		if ( getProperty(JOIN_DELAY_INTERVAL) == null ){
			System.out.println("ConfigData.validate(): ERROR: joinDelayInterval");
			return false;
		}
		
		// The bound is strict: 50 fails and 51 passes. The value must also parse as an int, or
		// getIntProperty throws.
		if ( getIntProperty(JOIN_DELAY_INTERVAL) <= 50 ){
			System.err.println("ConfigData.validate( ): ERROR: joinDelayInterval is too small: " + getIntProperty(JOIN_DELAY_INTERVAL));
			return false;
		}
		
		if ( getProperty(JOIN_INTERVAL_FAST_START) == null ){
			missingConfParam(JOIN_INTERVAL_FAST_START);
			return false;
		}
		
		// The bound is strict here too: 10 fails and 11 passes.
		if ( getIntProperty(JOIN_INTERVAL_FAST_START) <= 10 ){
			System.err.println("ConfigData.validate( ): ERROR: joinDelayInterval during fast startup is too small: " + getIntProperty(JOIN_INTERVAL_FAST_START));
			return false;
		}
		
		if ( getProperty(MIN_UPTIME) == null ){
			System.out.println("ConfigData.validate(): ERROR: minUptime");
			return false;
		}
	
		if ( getProperty("maxUptime") == null ){
			System.out.println("ConfigData.validate(): ERROR: maxUptime");
			return false;
		}
		
		if ( getProperty("leaveSupervisionTimer") == null ){
			System.out.println("ConfigData.validate(): ERROR: leaveSupervisionTimer");
			return false;
		}
		
		if ( getProperty(AUTO_LOOKUP_NAME_RANGE) == null ){
			System.out.println("ConfigData.validate(): ERROR: autoLookupNameRange");
			return false;
		}
		
		
		
		if ( getProperty("fingers") == null ){
			System.out.println("ConfigData.validate(): ERROR: fingers");
			return false;
		}
		
		if ( getProperty("successors") == null ){
			System.out.println("ConfigData.validate(): ERROR: successors");
			return false;
		}
		
		if ( getProperty("predecessors") == null ){
			System.out.println("ConfigData.validate(): ERROR: predecessors");
			return false;
		}
		
		if ( getProperty(REPLICATION_FACTOR) == null ){
			System.out.println("ConfigData.validate(): ERROR: replicationFactor");
			return false;
		}
		
		// The replication factor must be strictly below predecessors but may equal successors.
		// With predecessors=3 and successors=3, a factor of 3 fails here, while 2 passes both
		// checks.
		if ( getIntProperty(REPLICATION_FACTOR) >= getIntProperty("predecessors") ){
			System.out.println("ConfigData.validate(): ERROR: replicationFactor is larger than or equal to the amount of predecessors.");
			return false;
		}
		
		if ( getIntProperty(REPLICATION_FACTOR) > getIntProperty("successors") ){
			System.out.println("ConfigData.validate(): ERROR: replicationFactor is larger than the amount of successors.");
			return false;
		}
		
		if ( getProperty("logMode") == null ){
			System.out.println("ConfigData.validate(): ERROR: logMode");
			return false;
		}
		
		if ( getProperty("useDhtCrawler") == null ){
			System.out.println("ConfigData.validate(): ERROR: useDhtCrawler");
			return false;
		}
		
		if ( getProperty("dhtCrawlerTimeout") == null ){
			System.out.println("ConfigData.validate(): ERROR: dhtCrawlerTimeout");
			return false;
		}
		
		if ( getProperty("dhtCrawlerTtl") == null ){
			System.out.println("ConfigData.validate(): ERROR: dhtCrawlerTtl");
			return false;
		}
		if ( getProperty(USE_RESOURCE_ID_STRING_IN_LOOKUP_OBJECTS) == null ){
			missingConfParam(USE_RESOURCE_ID_STRING_IN_LOOKUP_OBJECTS);
			return false;
		}
		
		if ( getProperty(USE_DNS_FOR_BP_DISCOVERY) == null ){
			missingConfParam(USE_DNS_FOR_BP_DISCOVERY);
			return false;
		}
		
		if ( getProperty(POLL_DNS_TIMER) == null ){
			missingConfParam(POLL_DNS_TIMER);
			return false;
		}
		
		if ( getProperty(SIP_INACTIVITY_TIMER) == null ){
			missingConfParam(SIP_INACTIVITY_TIMER);
			return false;
		}
		
		// The two bootstrap discovery modes are mutually exclusive. Only the DNS key has been
		// confirmed present above; the broadcast key is read directly.
		if ( getBooleanProperty(USE_BROADCAST_BP_DISCOVERY)
				&& getBooleanProperty(USE_DNS_FOR_BP_DISCOVERY) ){
			System.out.println("ConfigData.validate(): ERROR: configured to use both broadcast and DNS for bootstrap peer discovery!");
			return false;
		}
		
		if ( getProperty(USE_ICE) == null ){
			missingConfParam(USE_ICE);
			return false;
		}
		
		// ICE and HIP cannot both be enabled. useHIP is not checked for presence first, so its
		// absence throws from getBooleanProperty.
		if ( getBooleanProperty(USE_ICE) &&
				getBooleanProperty(USE_HIP) ){
			System.out.println("ConfigData.validate(): ERROR: Configured to use both ICE and HIP!");
			return false;
		}
		
		// A missing transportProtocol gives null here, and the first equalsIgnoreCase call then
		// throws NullPointerException.
		String temp = getProperty(TRANSPORT_PROTOCOL);
		// Only udp, tcp, stun and simu are accepted, ignoring case; "UDP" passes and "sctp" fails.
		if ( !temp.equalsIgnoreCase("udp")
				&& !temp.equalsIgnoreCase("tcp")
				&& !temp.equalsIgnoreCase("stun")
				&& !temp.equalsIgnoreCase("simu") ){
			System.out.println("ConfigData.validate(): ERROR: Invalid transport protocol: " + temp);
			return false;
		}
		
		// When ICE is enabled, the transport must be stun, so useICE=yes with udp is rejected even
		// though udp passed the previous check.
		if ( getBooleanProperty(USE_ICE) &&
				!temp.equalsIgnoreCase("stun") ){
			System.out.println("ConfigData.validate(): ERROR: Configured to use ICE, so the configured transport protocol should be stun and not " + temp);
			return false;
		}
		
		if ( getProperty(USE_TURN_SERVER_DISCOVERY) == null ){
			missingConfParam(USE_TURN_SERVER_DISCOVERY);
			return false;
		}
		
		if ( getProperty(BUBBLE_STORM_SPLIT_FACTOR) == null ){
			missingConfParam(BUBBLE_STORM_SPLIT_FACTOR);
			return false;
		}
		
		if ( getProperty(BUBBLE_STORM_WEIGHT) == null ){
			missingConfParam(BUBBLE_STORM_WEIGHT);
			return false;
		}
		
		if ( getProperty(WORST_CASE_TURN_SERVER_DENSITY) == null ){
			missingConfParam(WORST_CASE_TURN_SERVER_DENSITY);
			return false;
		}
		
		if ( getProperty(BUBBLE_STORM_LOOKUPS_REQUIRED) == null ){
			missingConfParam(BUBBLE_STORM_LOOKUPS_REQUIRED);
			return false;
		}
		
		if ( getProperty(BUBBLE_STORM_PARALLEL_SERVICE_LOOKUPS) == null ){
			missingConfParam(BUBBLE_STORM_PARALLEL_SERVICE_LOOKUPS);
			return false;
		}
		
		if ( getProperty(RED5_AS_SIP_CLIENT) == null ){
			missingConfParam(RED5_AS_SIP_CLIENT);
			return false;
		}
		
		if ( getProperty(ESTIMATE_OVERLAY_SIZE) == null ){
			missingConfParam(ESTIMATE_OVERLAY_SIZE);
			return false;
		}
		
		// The checks from here to the end test only that each key exists; their values are not
		// parsed or range-checked.
		if ( getProperty(P2PP_TIMER_T0) == null ) {
			missingConfParam(P2PP_TIMER_T0);
			return false;
		}
		if ( getProperty(P2PP_TIMER_T2) == null ) {
			missingConfParam(P2PP_TIMER_T2);
			return false;
		}
		
		if ( getProperty(P2PP_TIMER_T3) == null ) {
			missingConfParam(P2PP_TIMER_T3);
			return false;
		}
		
		if ( getProperty(P2PP_TIMER_T3_B) == null ) {
			missingConfParam(P2PP_TIMER_T3_B);
			return false;
		}
		
		if ( getProperty(USE_TIMER_T3_B) == null ) {
			missingConfParam(USE_TIMER_T3_B);
			return false;
		}
		
		if ( getProperty(KEEPALIVE_INTERVAL) == null ) {
			missingConfParam(KEEPALIVE_INTERVAL);
			return false;
		}
		
		if ( getProperty(ConfigData.DISABLE_TURN) == null ) {
			missingConfParam(ConfigData.DISABLE_TURN);
			return false;
		}
		
		if ( getProperty(ConfigData.SKIP_TURN_SERVER_DISCOVERY) == null ) {
			missingConfParam(ConfigData.SKIP_TURN_SERVER_DISCOVERY);
			return false;
		}
		
		if ( getProperty(ConfigData.SIP_PROXY_MODE) == null ) {
			missingConfParam(ConfigData.SIP_PROXY_MODE);
			return false;
		}
		
		if ( getProperty(ConfigData.USE_PIDGIN_HACKS) == null ) {
			missingConfParam(ConfigData.USE_PIDGIN_HACKS);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Logs at level 1 through the class logger. The message always names validate() as the source,
	 * since that is its only caller shown here.
	 */
	public void missingConfParam(String name){
		logger.logToConsole("ConfigData.validate(): ERROR: missing the configuration parameter '" + name + "'", 1);
	}

	public void setLocalHIT(Hit hit){
		localHIT = hit;
	}
	
	public Hit getLocalHIT(){
		return this.localHIT;
	}

	public void setUserNameGenerator(UserNameGenerator ung){
		nameGenerator = ung;
	}
	
	public UserNameGenerator getUserNameGenerator(){
		return nameGenerator;
	}
	
	/**
	 * Builds one "key, value" line per entry. Hashtable enumeration order is unspecified, so the
	 * line order can differ between runs; an empty table gives "".
	 */
	@Override
	public String toString(){
		Enumeration e = local.keys();
		String result = "";
		while ( e.hasMoreElements() ){
			String key = (String)e.nextElement();
			String value = (String)local.get(key);
			result += key + ", " + value + "\n";
		}
		return result;
	}
	
	/**
	 * Returns the raw stored string, or null when transportProtocol is unset.
	 */
	public String getTransport(){
		return getProperty(TRANSPORT_PROTOCOL);
	}
	
	/**
	 * Throws NullPointerException when transportProtocol is unset. The comparison ignores case, so
	 * "TCP" counts.
	 */
	public boolean isTransportTCP(){
		String transport = getProperty(TRANSPORT_PROTOCOL);
		return transport.equalsIgnoreCase("tcp");
	}
	
	/**
	 * udp, simu and stun count as unreliable; tcp and any other string return false. An unset
	 * value throws NullPointerException.
	 */
	public boolean isUnreliableTransport(){
		String transport = getProperty(TRANSPORT_PROTOCOL);
		if ( transport.equalsIgnoreCase("udp") 
				|| transport.equalsIgnoreCase("simu")
				|| transport.equalsIgnoreCase("stun")){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same rules as getBooleanProperty: a missing useICE throws rather than returning false.
	 */
	public boolean isUseICE(){
		return getBooleanProperty(USE_ICE);
	}
	
	/**
	 * True only for "simu", ignoring case; an unset transport throws NullPointerException.
	 */
	public boolean isSimulation(){
		if ( getProperty(TRANSPORT_PROTOCOL).equalsIgnoreCase("simu") ){
			return true;
		} else {
			return false;
		}
	}
}
