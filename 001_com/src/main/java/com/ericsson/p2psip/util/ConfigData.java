/*
 * Holds a peer's configuration as a table of string values keyed by name, along with the local
 * endpoint, the peer data and two attached helper objects. Callers fill the table through the set
 * methods and then call validate. validate checks the required keys and the rules between fields,
 * and stops at the first failure. The typed getters and transport helpers rely on that check
 * having passed, because they throw on missing or unparsable values instead of returning a
 * default. The copy constructor duplicates the table and builds new endpoint and peer objects, but
 * leaves the parser and listener unset.
 */
package com.ericsson.p2psip.util;

import java.util.Enumeration;
import java.util.Hashtable;

import com.ericsson.p2psip.hip.HostIdentityTag;
import com.ericsson.p2psip.log.Log;

public class ConfigData {
    /**
     * Maps property names to values. Every writer in this class stores a String, which is what the
     * getters cast to. Being a Hashtable, it rejects null keys and null values with
     * NullPointerException.
     */
    private Hashtable properties;
    /**
     * Local endpoint, kept apart from the property table; it is null until setEndpoint is called
     * on an instance made by the no-argument constructor.
     */
    private IPEndpoint endpoint;
    private Peer peerData;
    /**
     * Assigned only through setParser; neither constructor fills it, so it is null until set.
     */
    private HostIdentityTag parser;
    /**
     * Used by reportMissingParameter; each instance, copies included, creates its own.
     */
    private Log logger;
    private UserNameGenerator listener;

    /** Names of the configuration properties. */
    public static final String bootstrapPeerIP = "bootstrapPeerIP";
    public static final String bootstrapPeerPort = "bootstrapPeerPort";
    public static final String centralNameAssignment = "centralNameAssignment";
    public static final String bootstrapMode = "bootstrapMode";
    public static final String usingSip = "usingSip";
    public static final String joinDelayInterval = "joinDelayInterval";
    public static final String minUptime = "minUptime";
    public static final String dontQueryNonExistUsers = "dontQueryNonExistUsers";
    public static final String autoLookupNameRange = "autoLookupNameRange";
    public static final String useIPv6 = "useIPv6";
    public static final String useHIP = "useHIP";
    public static final String usePrintServer = "usePrintServer";
    public static final String printServerIP = "printServerIP";
    public static final String printServerPort = "printServerPort";
    public static final String printServer2IP = "printServer2IP";
    public static final String printServer2Port = "printServer2Port";
    public static final String p2ppTimerT0 = "p2ppTimerT0";
    public static final String p2ppTimerT2 = "p2ppTimerT2";
    public static final String p2ppTimerT3 = "p2ppTimerT3";
    public static final String usePingServer = "usePingServer";
    public static final String pingServerIP = "pingServerIP";
    public static final String pingServerPort = "pingServerPort";
    public static final String maxPingRtt = "maxPingRtt";
    public static final String useTimerT3_B = "useTimerT3_B";
    public static final String p2ppTimerT3_B = "p2ppTimerT3_B";
    public static final String autoLookupSafetyMargin = "autoLookupSafetyMargin";
    public static final String disableSIP = "disableSIP";
    public static final String maxAllowedTimeouts = "maxAllowedTimeouts";
    /**
     * The key string is "interface", not the constant's name, so lookups and configuration sources
     * must use that spelling.
     */
    public static final String networkInterface = "interface";
    public static final String replicationFactor = "replicationFactor";
    public static final String useFastStartUp = "useFastStartUp";
    public static final String joinIntervalFastStart = "joinIntervalFastStart";
    public static final String networkSize = "networkSize";
    public static final String stabilizeInterval = "stabilizeInterval";
    public static final String fixFingersInterval = "fixFingersInterval";
    public static final String checkPredInterval = "checkPredInterval";
    public static final String FSStabilizeInterval = "FSStabilizeInterval";
    public static final String FSFixFingersInterval = "FSFixFingersInterval";
    public static final String FSCheckPredInterval = "FSCheckPredInterval";
    public static final String measurementDuration = "measurementDuration";
    public static final String buddyListSize = "buddyListSize";
    public static final String callInterarrivalTime = "callInterarrivalTime";
    public static final String maxCrawlerTimeouts = "maxCrawlerTimeouts";
    public static final String silentMode = "silentMode";
    public static final String transportProtocol = "transportProtocol";
    public static final String selfLookupInterval = "selfLookupInterval";
    public static final String useBogusRecordLookups = "useBogusRecordLookups";
    public static final String useLoopbackOnLocalSide = "useLoopbackOnLocalSide";
    public static final String p2pOverlay = "p2pOverlay";
    public static final String useLocalLoopbackAddr = "useLocalLoopbackAddr";
    public static final String localIPStr = "localIPStr";
    public static final String hipRelayIP = "hipRelayIP";
    public static final String hipRelayPort = "hipRelayPort";
    public static final String localPort = "localPort";
    public static final String bootstrapPeerHIT = "bootstrapPeerHIT";
    public static final String broadcastBPDiscovery = "broadcastBPDiscovery";
    public static final String broadcastPort = "broadcastPort";
    public static final String broadcastIPAddress = "broadcastIPAddress";
    public static final String useResNameInLookups = "useResNameInLookups";
    public static final String dnsBasedBPDiscovery = "dnsBasedBPDiscovery";
    public static final String pollDnsTimer = "pollDnsTimer";
    public static final String useUnhashedIdInPeerIds = "useUnhashedIdInPeerIds";
    public static final String sipInactivityTimer = "sipInactivityTimer";
    public static final String consoleOutputLevel = "consoleOutputLevel";
    public static final String useICE = "useICE";
    public static final String useTURNServerDiscovery = "useTURNServerDiscovery";
    public static final String bubbleStormSplitFactor = "bubbleStormSplitFactor";
    public static final String bubbleStormWeight = "bubbleStormWeight";
    public static final String worstCaseTURNDensity = "worstCaseTURNDensity";
    public static final String bubbleStormMaxLookups = "bubbleStormMaxLookups";
    public static final String bubbleStormParallel = "bubbleStormParallel";
    public static final String defaultNumOfServRcrds = "defaultNumOfServRcrds";
    public static final String red5AsSipClient = "red5AsSipClient";
    public static final String estimateOverlaySize = "estimateOverlaySize";
    public static final String keepaliveInterval = "keepaliveInterval";
    public static final String enableClients = "enableClients";
    public static final String logFile = "logFile";
    public static final String plainSipProxyMode = "plainSipProxyMode";
    public static final String usePidginHacks = "usePidginHacks";
    public static final String disableTURN = "disableTURN";
    public static final String skipTURNSrvrDiscovery = "skipTURNSrvrDiscovery";

    /**
     * Starts with an empty table and no endpoint or peer data, so validate returns false on such
     * an instance until the required keys are set.
     */
    public ConfigData() {
        properties = new Hashtable();
        endpoint = null;
        peerData = null;
        logger = Log.create("ConfigData");
        listener = null;
    }

    /** Create new configuration data from old configuration data. Takes a deep copy
        of the old configuration data. */
    public ConfigData(ConfigData config) {
        // Passes the source's endpoint and peer data to the IPEndpoint and Peer constructors, so
        // this instance holds objects distinct from the source's; what those constructors carry
        // over is up to them.
        endpoint = new IPEndpoint(config.endpoint);
        peerData = new Peer(config.peerData);
        logger = Log.create("ConfigData");
        listener = null;

        // Copies the entries one by one into a fresh table. Sharing the String values is enough
        // because strings are immutable, so later setProperty calls on either instance leave the
        // other unchanged.
        Enumeration keys = config.properties.keys();
        properties = new Hashtable();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) config.properties.get(key);
            properties.put(key, value);
        }

        // The parser and listener are not carried over; the copy starts with both null and callers
        // must set them again if they need them.
        parser = null;
    }

    /** This function returns null if the property is undefined. */
    public String getProperty(String name) {
        // Returns the stored text as is, with no trimming or conversion. A null name makes
        // Hashtable.get throw NullPointerException.
        String contents = null;
        contents = (String) properties.get(name);
        return contents;
    }

    /** Throws a RuntimeException if the property is missing or does not
        contain an integer. */
    public int getIntProperty(String name) {
        // A missing key and a bad number both become RuntimeException, told apart only by the
        // message. validate checks presence first for the keys it reads this way.
        String valueStr = getProperty(name);

        if (valueStr == null)
            throw new RuntimeException("Configuration does not contain property "
                + name);

        try {
            return Integer.parseInt(valueStr);
        } catch (Exception e) {
            throw new RuntimeException("ConfigData.getIntProperty( ): Error while reading property " +
                name + ", value: " + valueStr);
        }
    }

    /**
     * Same contract as getIntProperty, but parsed with Double.parseDouble, so "2", "2.5" and "1e3"
     * are all accepted.
     */
    public double getDoubleProperty(String name) {
        String valueStr = getProperty(name);

        if (valueStr == null)
            throw new RuntimeException("Configuration does not contain property "
                + name);

        try {
            return Double.parseDouble(valueStr);
        } catch (Exception e) {
            throw new RuntimeException("ConfigData.getDoubleProperty( ): Error while reading property " +
                name + ", value: " + valueStr);
        }
    }

    /**
     * Only absence raises an exception here; how the text maps to true or false is decided
     * entirely by CommandLineParser.parseBoolean.
     */
    public boolean getBooleanProperty(String name) {
        String valueStr = getProperty(name);

        if (valueStr == null)
            throw new RuntimeException("Configuration does not contain property "
                + name);

        return CommandLineParser.parseBoolean(valueStr);
    }

    public void setProperty(String property, String value) {
        properties.put(property, value);
    }

    public void setBooleanProperty(String property, boolean value) {
        // Stores "yes" or "no" rather than "true" or "false"; getBooleanProperty reads them back
        // through CommandLineParser.parseBoolean.
        properties.put(property, value ? "yes" : "no");
    }

    public void setIntProperty(String property, int value) {
        // Stores the decimal text, so -5 becomes "-5", which getIntProperty parses back to the
        // same value.
        properties.put(property, String.valueOf(value));
    }

    /** This method can be used to overwrite a property with a new value. */
    public void overwriteProperty(String property, String newValue) {
        // Afterwards the key maps to newValue whether or not it existed before. A null newValue
        // makes put throw after the old entry has already been removed, leaving the key absent.
        properties.remove(property);
        setProperty(property, newValue);
    }

    public IPEndpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(IPEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setPeerData(Peer peer) {
        this.peerData = peer;
    }

    public Peer getPeerData() {
        return peerData;
    }

    /**
     * Stores the numeric level as text under "logMode", a key that validate requires. Matching
     * ignores case, so "debug" stores "5". No name maps to 4, and an unrecognised name prints a
     * warning and stores "7", the same as ALL. A null argument throws NullPointerException from
     * equalsIgnoreCase.
     */
    public void setLogMode(String logMode) {
        int mode;

        if (logMode.equalsIgnoreCase("DEV")) {
            mode = 6;
        } else if (logMode.equalsIgnoreCase("DEBUG")) {
            mode = 5;
        } else if (logMode.equalsIgnoreCase("SIMU")) {
            mode = 3;
        } else if (logMode.equalsIgnoreCase("WARNING")) {
            mode = 2;
        } else if (logMode.equalsIgnoreCase("ERROR")) {
            mode = 1;
        } else if (logMode.equalsIgnoreCase("ALL")) {
            mode = 7;
        } else {
            System.out.println(
                "ConfigData.setLogMode( ): WARNING: Unknown log mode: '" +
                logMode + "'.");
            mode = 7;
        }

        setProperty("logMode", String.valueOf(mode));
    }

    /** Validation to be done on the configuration data. */
    public boolean validate() {
        // Checks run in a fixed order and the method returns false at the first failure, so each
        // call reports one problem. Keys like this one are literals with no matching constant, so
        // their spelling here must match the configuration source exactly.
        if (getProperty("minLookupInterval") == null) {
            System.out.println("ConfigData.validate(): ERROR: minLookupInterval");

            return false;
        }

        if (getProperty("maxLookupInterval") == null) {
            System.out.println("ConfigData.validate(): ERROR: maxLookupInterval");

            return false;
        }

        // Presence is checked before getIntProperty so that a missing key yields false; a present
        // but non-numeric value still throws RuntimeException out of validate.
        if (getProperty(joinDelayInterval) == null) {
            System.out.println("ConfigData.validate(): ERROR: " + joinDelayInterval);

            return false;
        }

        // The local variable shadows the constant of the same name, which is why the key is
        // qualified with ConfigData.
        final int joinDelayInterval = getIntProperty(ConfigData.joinDelayInterval);

        // The value must be strictly above 50: 50 fails and 51 passes.
        if (joinDelayInterval <= 50) {
            System.err.println("ConfigData.validate( ): ERROR: joinDelayInterval is too small: " +
                joinDelayInterval);

            return false;
        }

        // This check and many later ones report through reportMissingParameter, which goes to the
        // logger, while the earlier ones print to standard output.
        if (getProperty(joinIntervalFastStart) == null) {
            reportMissingParameter(joinIntervalFastStart);
            return false;
        }

        final int joinIntervalFastStart = getIntProperty(ConfigData.joinIntervalFastStart);

        // The value must be strictly above 10: 10 fails and 11 passes.
        if (joinIntervalFastStart <= 10) {
            System.err.println("ConfigData.validate( ): ERROR: joinDelayInterval during " +
                "fast startup is too small: " + joinIntervalFastStart);

            return false;
        }

        if (getProperty(minUptime) == null) {
            System.out.println("ConfigData.validate(): ERROR: minUptime");

            return false;
        }

        if (getProperty("maxUptime") == null) {
            System.out.println("ConfigData.validate(): ERROR: maxUptime");

            return false;
        }

        if (getProperty("leaveSupervisionTimer") == null) {
            System.out.println(
                "ConfigData.validate(): ERROR: leaveSupervisionTimer");

            return false;
        }

        if (getProperty(autoLookupNameRange) == null) {
            System.out.println("ConfigData.validate(): ERROR: autoLookupNameRange");

            return false;
        }

        if (getProperty("fingers") == null) {
            System.out.println("ConfigData.validate(): ERROR: fingers");

            return false;
        }

        if (getProperty("successors") == null) {
            System.out.println("ConfigData.validate(): ERROR: successors");

            return false;
        }

        if (getProperty("predecessors") == null) {
            System.out.println("ConfigData.validate(): ERROR: predecessors");

            return false;
        }

        if (getProperty(replicationFactor) == null) {
            System.out.println("ConfigData.validate(): ERROR: replicationFactor");

            return false;
        }

        // predecessors and successors were presence-checked above, so these reads fail only on
        // non-numeric text. replicationFactor must be below predecessors and at most successors;
        // with 3 predecessors and 3 successors, 2 passes and 3 fails here.
        if (getIntProperty(replicationFactor) >=
                getIntProperty("predecessors")) {
            System.out.println("ConfigData.validate(): ERROR: replicationFactor " +
                "is larger than or equal" +
                " to the amount of predecessors.");

            return false;
        }

        // Unlike the predecessor rule, this one allows equality: replicationFactor 3 with 4
        // predecessors and 3 successors passes.
        if (getIntProperty(replicationFactor) >
                getIntProperty("successors")) {
            System.out.println("ConfigData.validate(): ERROR: replicationFactor " +
                "is larger than the amount " +
                "of successors.");

            return false;
        }

        if (getProperty("logMode") == null) {
            System.out.println("ConfigData.validate(): ERROR: logMode");

            return false;
        }

        if (getProperty("useDhtCrawler") == null) {
            System.out.println("ConfigData.validate(): ERROR: useDhtCrawler");

            return false;
        }

        if (getProperty("dhtCrawlerTimeout") == null) {
            System.out.println("ConfigData.validate(): ERROR: dhtCrawlerTimeout");

            return false;
        }

        if (getProperty("dhtCrawlerTtl") == null) {
            System.out.println("ConfigData.validate(): ERROR: dhtCrawlerTtl");

            return false;
        }

        if (getProperty(useResNameInLookups) == null) {
            reportMissingParameter(useResNameInLookups);
            return false;
        }

        if (getProperty(dnsBasedBPDiscovery) == null) {
            reportMissingParameter(dnsBasedBPDiscovery);
            return false;
        }

        if (getProperty(pollDnsTimer) == null) {
            reportMissingParameter(pollDnsTimer);
            return false;
        }

        if (getProperty(sipInactivityTimer) == null) {
            reportMissingParameter(sipInactivityTimer);
            return false;
        }

        // Check that only one bootstrap peer configuration protocol is
        // used...

        if (getBooleanProperty(broadcastBPDiscovery) &&
                getBooleanProperty(dnsBasedBPDiscovery)) {
            // Reached when both discovery options parse as true. broadcastBPDiscovery has no
            // presence check beforehand, so if it is absent getBooleanProperty throws
            // RuntimeException instead of validate returning false.
            System.out.println("ConfigData.validate(): ERROR: configured to use both " +

                "broadcast and DNS for bootstrap peer discovery!");

            return false;
        }

        // ICE and HIP must not be used together...

        if (getProperty(useICE) == null) {
            reportMissingParameter(useICE);
            return false;
        }

        // useICE was checked just above but useHIP was not. A missing useHIP therefore throws
        // RuntimeException here, though only when useICE is true, because && short-circuits.
        if (getBooleanProperty(useICE) && getBooleanProperty(useHIP)) {
            System.out.println("ConfigData.validate(): ERROR: Configured to use both ICE and HIP!");

            return false;
        }

        // Check that the transport protocol configuration value is valid...

        final String transportProtocol = getProperty(ConfigData.transportProtocol);

        // transportProtocol has no presence check, so a missing value throws NullPointerException
        // here. The nested tests accept udp, tcp, stun and simu in any letter case; "TCP" passes
        // and "sctp" returns false.
        if (!transportProtocol.equalsIgnoreCase("udp")) {
            if (!transportProtocol.equalsIgnoreCase("tcp")) {
                if (!transportProtocol.equalsIgnoreCase("stun")) {
                    if (!transportProtocol.equalsIgnoreCase("simu")) {
                        System.out.println("ConfigData.validate(): ERROR: Invalid transport protocol: "
                            + transportProtocol);

                        return false;
                    }
                }
            }
        }

        // ICE requires the stun transport protocol...

        if (getBooleanProperty(ConfigData.useICE) &&
                (!transportProtocol.equalsIgnoreCase("stun"))) {
            // Reached when useICE is true and the protocol is anything but stun, such as ICE with
            // udp or tcp.
            System.out.println("ConfigData.validate(): ERROR: Configured to use ICE, so the " +
                "configured transport protocol should be stun" + " and not " +
                transportProtocol);

            return false;
        }

        if (getProperty(useTURNServerDiscovery) == null) {
            reportMissingParameter(useTURNServerDiscovery);
            return false;
        }

        if (getProperty(bubbleStormSplitFactor) == null) {
            reportMissingParameter(bubbleStormSplitFactor);
            return false;
        }

        if (getProperty(bubbleStormWeight) == null) {
            reportMissingParameter(bubbleStormWeight);
            return false;
        }

        if (getProperty(worstCaseTURNDensity) == null) {
            reportMissingParameter(worstCaseTURNDensity);
            return false;
        }

        if (getProperty(bubbleStormMaxLookups) == null) {
            reportMissingParameter(bubbleStormMaxLookups);
            return false;
        }

        if (getProperty(ConfigData.bubbleStormParallel) == null) {
            reportMissingParameter(bubbleStormParallel);
            return false;
        }

        if (getProperty(red5AsSipClient) == null) {
            reportMissingParameter(red5AsSipClient);
            return false;
        }

        if (getProperty(estimateOverlaySize) == null) {
            reportMissingParameter(estimateOverlaySize);
            return false;
        }

        if (getProperty(p2ppTimerT0) == null) {
            reportMissingParameter(p2ppTimerT0);
            return false;
        }

        if (getProperty(p2ppTimerT2) == null) {
            reportMissingParameter(p2ppTimerT2);
            return false;
        }

        if (getProperty(p2ppTimerT3) == null) {
            reportMissingParameter(p2ppTimerT3);
            return false;
        }

        if (getProperty(p2ppTimerT3_B) == null) {
            reportMissingParameter(p2ppTimerT3_B);
            return false;
        }

        if (getProperty(useTimerT3_B) == null) {
            reportMissingParameter(useTimerT3_B);
            return false;
        }

        // Written as a literal, although the keepaliveInterval constant holds the same string; the
        // skipTURNSrvrDiscovery check below does the same, so each literal and its constant must
        // stay in step.
        if (getProperty("keepaliveInterval") == null) {
            reportMissingParameter("keepaliveInterval");
            return false;
        }

        if (getProperty(ConfigData.disableTURN) == null) {
            reportMissingParameter(disableTURN);
            return false;
        }

        if (getProperty("skipTURNSrvrDiscovery") == null) {
            reportMissingParameter("skipTURNSrvrDiscovery");
            return false;
        }

        if (getProperty(ConfigData.plainSipProxyMode) == null) {
            reportMissingParameter(plainSipProxyMode);
            return false;
        }

        if (getProperty(ConfigData.usePidginHacks) == null) {
            reportMissingParameter(usePidginHacks);
            return false;
        }

        // Reaching here means every checked key is present and the rules between fields hold; keys
        // not named above, such as bootstrapPeerIP, are not examined.
        return true;
    }

    /**
     * Logs at level 1 through the logger rather than System.out, with text that names validate()
     * whichever method calls it.
     */
    public void reportMissingParameter(String parameter) {
        logger.log("ConfigData.validate(): ERROR: missing the configuration " +
            "parameter '" + parameter + "'", 1);
    }

    public void setParser(HostIdentityTag parser) {
        this.parser = parser;
    }

    public HostIdentityTag getParser() {
        return parser;
    }

    public void setListener(UserNameGenerator listener) {
        this.listener = listener;
    }

    public UserNameGenerator getListener() {
        return listener;
    }

    @Override
    public String toString() {
        // Builds one newline-terminated "key, value" line per entry in the unsorted order of the
        // Hashtable enumeration; an empty table gives "".
        Enumeration keys = properties.keys();
        String result = "";

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) properties.get(key);

            result += key + ", " + value + "\n";
        }

        return result;
    }

    public String getTransportProtocol() {
        return getProperty("transportProtocol");
    }

    /**
     * Assumes transportProtocol is set, as validate ensures; otherwise it throws
     * NullPointerException. The comparison ignores case, so "TCP" counts.
     */
    public boolean usesTcp() {
        return getProperty("transportProtocol").equalsIgnoreCase("tcp");
    }

    /**
     * Returns true for udp, simu and stun in any case; tcp and any other value give false. Like
     * usesTcp, it throws NullPointerException if the key is missing.
     */
    public boolean usesDatagramTransport() {
        final String transportProtocol = getProperty("transportProtocol");

        if (transportProtocol.equalsIgnoreCase("udp") ||
                transportProtocol.equalsIgnoreCase("simu") ||
                transportProtocol.equalsIgnoreCase("stun"))
            return true;

        return false;
    }

    public boolean isIceEnabled() {
        // Throws RuntimeException when useICE is absent instead of defaulting to false.
        return getBooleanProperty(useICE);
    }

    public boolean isSimuTransport() {
        return getProperty("transportProtocol").equalsIgnoreCase("simu");
    }
}
