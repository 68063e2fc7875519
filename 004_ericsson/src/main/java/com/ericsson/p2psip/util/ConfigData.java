/*
 * Stores a peer's configuration as string key/value pairs in a Hashtable, alongside a few typed
 * objects: the local endpoint, the bootstrap peer, the local HIT and a user name generator. Typed
 * getters parse the stored string on every call and throw RuntimeException when the key is absent
 * or the text cannot be parsed. The setters turn booleans into "yes"/"no" and ints into decimal
 * strings before storing them. validate() checks required keys and a few cross-key rules in a
 * fixed order and stops at the first failure. The transport helpers all read the single
 * transportProtocol entry.
 */
package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logging.Logger;
import com.ericsson.p2psip.hip.Hit;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used to store the configuration parameters of the peer.
 */
public class ConfigData
{
   /**
    * All configuration values live here as Strings keyed by the constant names below; Hashtable
    * rejects null keys and values, so setProperty with a null argument throws
    * NullPointerException.
    */
   private Hashtable local = new Hashtable();

   /**
    * Typed settings held outside the string table; each is changed only through its setter and
    * read back through its getter.
    */
   private IPEndpoint localIP = null;
   private Peer bootstrapPeer = null;
   /**
    * Left unset by both constructors (the copy constructor sets it to null explicitly) until
    * setLocalHIT is called.
    */
   private Hit localHIT;
   /**
    * Used in this class only by missingConfParam, so only some of validate()'s failures go through
    * it.
    */
   private Logger logger = Logger.getLogger("ConfigData");
   /**
    * Not touched by the copy constructor, so a copied instance starts with no generator.
    */
   private UserNameGenerator nameGenerator = null;

   /**
    * Key names for the string table; the constant's Java name and its stored key text differ in
    * several cases, so files and code must use the string value shown here.
    */
   public static final String BOOTSTRAP_PEER_IP                     = "bootstrapPeerIP";
   public static final String BOOTSTRAP_PEER_PORT                   = "bootstrapPeerPort";
   public static final String CENTRAL_USERNAME_ASSIGNMENT           = "centralNameAssignment";
   public static final String BOOTSTRAP_MODE                        = "bootstrapMode";
   public static final String USING_SIP                             = "usingSip";
   public static final String JOIN_DELAY_INTERVAL                   = "joinDelayInterval";
   public static final String MIN_UPTIME                            = "minUptime";
   public static final String DONT_QUERY_NON_EXISTING_USERS         = "dontQueryNonExistUsers";
   public static final String AUTO_LOOKUP_NAME_RANGE                = "autoLookupNameRange";
   public static final String USE_IPV6                              = "useIPv6";
   public static final String USE_HIP                               = "useHIP";
   public static final String USE_PRINT_SERVER                      = "usePrintServer";
   public static final String PRINT_SERVER_IP                       = "printServerIP";
   public static final String PRINT_SERVER_PORT                     = "printServerPort";
   public static final String PRINT_SERVER_2_IP                     = "printServer2IP";
   public static final String PRINT_SERVER_2_PORT                   = "printServer2Port";
   public static final String P2PP_TIMER_T0                         = "p2ppTimerT0";
   public static final String P2PP_TIMER_T2                         = "p2ppTimerT2";
   public static final String P2PP_TIMER_T3                         = "p2ppTimerT3";
   public static final String USE_PING_SERVER                       = "usePingServer";
   public static final String PING_SERVER_IP                        = "pingServerIP";
   public static final String PING_SERVER_PORT                      = "pingServerPort";
   public static final String MAX_ACCEPTABLE_PING_RTT               = "maxPingRtt";
   public static final String USE_TIMER_T3_B                        = "useTimerT3_B";
   public static final String P2PP_TIMER_T3_B                       = "p2ppTimerT3_B";
   public static final String AUTO_LOOKUP_SAFETY_MARGIN             = "autoLookupSafetyMargin";
   public static final String DISABLE_SIP                           = "disableSIP";
   public static final String MAX_ALLOWED_TIMEOUTS                  = "maxAllowedTimeouts";
   public static final String INTERFACE                             = "interface";
   public static final String REPLICATION_FACTOR                    = "replicationFactor";
   public static final String USE_FAST_START_UP                     = "useFastStartUp";
   public static final String JOIN_INTERVAL_FAST_START              = "joinIntervalFastStart";
   public static final String NETWORK_SIZE                          = "networkSize";
   public static final String STABILIZE_INTERVAL                    = "stabilizeInterval";
   public static final String FIX_FINGERS_INTERVAL                  = "fixFingersInterval";
   public static final String CHECK_PRED_INTERVAL                   = "checkPredInterval";
   public static final String FS_STABILIZE_INTERVAL                 = "FSStabilizeInterval";
   public static final String FS_FIX_FINGERS_INTERVAL               = "FSFixFingersInterval";
   public static final String FS_CHECK_PRED_INTERVAL                = "FSCheckPredInterval";
   public static final String MEASUREMENT_DURATION                  = "measurementDuration";
   public static final String BUDDY_LIST_SIZE                       = "buddyListSize";
   public static final String CALL_INTERARRIVAL_TIME                = "callInterarrivalTime";
   public static final String MAX_CRAWLER_TIMEOUTS                  = "maxCrawlerTimeouts";
   public static final String SILENT_MODE                           = "silentMode";
   public static final String TRANSPORT_PROTOCOL                    = "transportProtocol";
   public static final String SELF_LOOKUP_INTERVAL                  = "selfLookupInterval";
   public static final String USE_BOGUS_RECORD_LOOKUPS              = "useBogusRecordLookups";
   public static final String USE_LOOPBACK_ADDR_ON_LOCAL_SIDE       = "useLoopbackOnLocalSide";
   public static final String P2PSIP_OVERLAY_NAME                   = "p2pOverlay";
   public static final String USE_LOCAL_LOOPBACK_ADDRESS            = "useLocalLoopbackAddr";
   public static final String LOCAL_IP_STRING                       = "localIPStr";
   public static final String HIP_RELAYS_IP                         = "hipRelayIP";
   public static final String HIP_RELAYS_PORT                       = "hipRelayPort";
   public static final String LOCAL_PORT                            = "localPort";
   public static final String BOOTSTRAP_PEER_HIT                    = "bootstrapPeerHIT";
   public static final String USE_BROADCAST_BP_DISCOVERY            = "broadcastBPDiscovery";
   public static final String BROADCAST_PORT                        = "broadcastPort";
   public static final String BROADCAST_IP_ADDRESS                  = "broadcastIPAddress";
   public static final String USE_RESOURCE_ID_STRING_IN_LOOKUP_OBJECTS = "useResNameInLookups";
   public static final String USE_DNS_FOR_BP_DISCOVERY              = "dnsBasedBPDiscovery";
   public static final String POLL_DNS_TIMER                        = "pollDnsTimer";
   public static final String USE_UNHASHED_ID_IN_PEER_INFOS         = "useUnhashedIdInPeerIds";
   public static final String SIP_INACTIVITY_TIMER                  = "sipInactivityTimer";
   public static final String CONSOLE_OUTPUT_LEVEL                  = "consoleOutputLevel";
   public static final String USE_ICE                               = "useICE";
   public static final String USE_TURN_SERVER_DISCOVERY             = "useTURNServerDiscovery";
   public static final String BUBBLE_STORM_SPLIT_FACTOR             = "bubbleStormSplitFactor";
   public static final String BUBBLE_STORM_WEIGHT                   = "bubbleStormWeight";
   public static final String WORST_CASE_TURN_SERVER_DENSITY        = "worstCaseTURNDensity";
   public static final String BUBBLE_STORM_LOOKUPS_REQUIRED         = "bubbleStormMaxLookups";
   public static final String BUBBLE_STORM_PARALLEL_SERVICE_LOOKUPS = "bubbleStormParallel";
   public static final String DEFAULT_NUMBER_OF_SERVICE_RECORDS     = "defaultNumOfServRcrds";
   public static final String RED5_AS_SIP_CLIENT                    = "red5AsSipClient";
   public static final String ESTIMATE_OVERLAY_SIZE                 = "estimateOverlaySize";
   public static final String KEEPALIVE_INTERVAL                    = "keepaliveInterval";
   public static final String ENABLE_CLIENTS                        = "enableClients";
   public static final String LOG_FILE                              = "logFile";
   public static final String SIP_PROXY_MODE                        = "plainSipProxyMode";
   public static final String USE_PIDGIN_HACKS                      = "usePidginHacks";
   public static final String DISABLE_TURN                          = "disableTURN";
   public static final String SKIP_TURN_SERVER_DISCOVERY            = "skipTURNSrvrDiscovery";


   /**
    * Creates an empty configuration; every getter that needs a key throws until that key has been
    * set.
    */
   public ConfigData()
   {
   }


   /**
    * Copy Constructor
    */
   public ConfigData(ConfigData rhs)
   {
      // Builds new IPEndpoint and Peer objects from the source's objects rather than sharing
      // references; rhs and its localIP and bootstrapPeer are used directly, so rhs must be
      // non-null.
      this.localIP = new IPEndpoint(rhs.localIP);
      this.bootstrapPeer = new Peer(rhs.bootstrapPeer);
      // Copies the table entry by entry; keys and values are Strings, which cannot be changed, so
      // later edits to either table do not show in the other.
      this.local = new Hashtable();
      Enumeration en = rhs.local.keys();
      while(en.hasMoreElements())
      {
         String key = (String)en.nextElement();
         String value = (String)rhs.local.get(key);
         this.local.put(key, value);
      }
      // The HIT and the user name generator are not carried over; callers that need them must set
      // them again on the copy.
      this.localHIT = null;
   }


   public String getProperty(String key)
   {
      String data = null;
      // Returns null for an absent key; this null is what validate() tests for and what makes the
      // typed getters throw.
      data = (String)local.get(key);
      return data;
   }


   public int getIntProperty(String key)
   {
      String data = getProperty(key);
      // An absent key is treated as a configuration error rather than a default of zero, so
      // callers must be sure the key exists or catch RuntimeException.
      if (data == null)
      {
         throw new RuntimeException("Configuration does not contain property " + key);
      }

      int ret = 0;
      try
      {
         // Only plain decimal integers parse; "12" gives 12, while "12.0" or " 12" fails and is
         // reported with both key and raw value.
         ret = Integer.parseInt(data);
      } catch (Exception e)
      {
         // The parse failure is rethrown as an unchecked RuntimeException, so callers need no
         // throws clause but an unexpected value can stop the caller's thread.
         throw new RuntimeException("ConfigData.getIntProperty( ): Error while reading property " + key +
                 ", value: " + data);
      }
      return ret;
   }


   public double getDoubleProperty(String key)
   {
      String data = getProperty(key);
      if (data == null)
      {
         throw new RuntimeException("Configuration does not contain property " + key);
      }

      double ret = 0.0;
      try
      {
         // Accepts anything Double.parseDouble accepts, such as "0.5" or "1e3"; any other text is
         // rethrown as RuntimeException naming the key and value.
         ret = Double.parseDouble(data);
      } catch (Exception e)
      {
         throw new RuntimeException("ConfigData.getDoubleProperty( ): Error while reading property " + key +
                 ", value: " + data);
      }
      return ret;
   }


   public boolean getBooleanProperty(String key)
   {
      // Like the numeric getters, a missing flag throws instead of counting as false.
      String data = getProperty(key);
      if (data == null)
      {
         throw new RuntimeException("Configuration does not contain property " + key);
      }

      // Whether the text counts as true is decided entirely by ConfigUtils.stringContainsValueYes;
      // no other parsing happens here.
      boolean ret = ConfigUtils.stringContainsValueYes(data);
      return ret;
   }


   public void setProperty(String key, String value)
   {
      // Replaces any earlier value for the same key, since Hashtable.put overwrites.
      local.put(key, value);
   }


   public void setProperty(String key, boolean value)
   {
      String stringValue;
      if (value)
      {
         // Booleans are stored as the words "yes" and "no", the same form flag values take in the
         // table.
         stringValue = "yes";
      } else
      {
         stringValue = "no";
      }
      local.put(key, stringValue);
   }


   public void setProperty(String key, int value)
   {
      // Stored as decimal text, so setProperty(k, 42) followed by getIntProperty(k) returns 42.
      local.put(key, String.valueOf(value));
   }


   public void updateProperty(String key, String value)
   {
      // put already replaces an existing entry, so removing first gives the same final table as
      // calling setProperty alone.
      local.remove(key);
      setProperty(key, value);
   }


   public IPEndpoint getLocalIP()
   {
      return localIP;
   }


   public void setLocalIP(IPEndpoint ipe)
   {
      this.localIP = ipe;
   }


   public void setBootstrapPeer(Peer bootstrapPeer)
   {
      this.bootstrapPeer = bootstrapPeer;
   }


   public Peer getBootstrapPeer()
   {
      return this.bootstrapPeer;
   }


   public void setLogMode(String logModeStr)
   {
      int mode;
      // Matching ignores case, so "debug", "Debug" and "DEBUG" all store "5" under the "logMode"
      // key; a null argument throws NullPointerException here.
      if (logModeStr.equalsIgnoreCase("DEV"))
      {
         mode = 6;
      } else if (logModeStr.equalsIgnoreCase("DEBUG"))
      {
         mode = 5;
      } else if (logModeStr.equalsIgnoreCase("SIMU"))
      {
         mode = 3;
      } else if (logModeStr.equalsIgnoreCase("WARNING"))
      {
         mode = 2;
      } else if (logModeStr.equalsIgnoreCase("ERROR"))
      {
         mode = 1;
      } else if (logModeStr.equalsIgnoreCase("ALL"))
      {
         mode = 7;
      } else
      {
         // An unrecognised name is reported on stdout but not rejected; it falls back to the same
         // value as "ALL".
         System.out.println("ConfigData.setLogMode( ): WARNING: Unknown log mode: '" + logModeStr + "'.");
         mode = 7;
      }
      // Stored as a string like the other settings, which is what lets validate() later find the
      // "logMode" key.
      setProperty("logMode", String.valueOf(mode));
   }


   /**
    * Returns false at the first missing or inconsistent setting after printing or logging its
    * name, so only one problem is reported per call. Some checks parse values with the throwing
    * getters and so depend on earlier presence checks; keys that are used without such a check
    * must be present or the call throws instead of returning false.
    */
   public boolean validate()
   {
      String s;
      int i;

      if (getProperty("minLookupInterval") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "minLookupInterval");
         return false;
      }

      if (getProperty("maxLookupInterval") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "maxLookupInterval");
         return false;
      }

      if (getProperty(JOIN_DELAY_INTERVAL) == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + JOIN_DELAY_INTERVAL);
         return false;
      }

      // Parsed only after the presence check above, so getIntProperty cannot throw for a missing
      // key here, though non-numeric text still throws; the value must exceed 50, so 50 fails and
      // 51 passes.
      i = getIntProperty(JOIN_DELAY_INTERVAL);
      if (i <= 50)
      {
         System.err.println("ConfigData.validate( ): ERROR: " + JOIN_DELAY_INTERVAL + " is too small: " + i);
         return false;
      }

      if (getProperty(JOIN_INTERVAL_FAST_START) == null)
      {
         missingConfParam(JOIN_INTERVAL_FAST_START);
         return false;
      }

      // Same pattern for the fast-start join interval, with a lower bound: 10 fails, 11 passes.
      i = getIntProperty(JOIN_INTERVAL_FAST_START);
      if (i <= 10)
      {
         System.err.println("ConfigData.validate( ): ERROR: " + JOIN_DELAY_INTERVAL + " during fast startup is too small: " + i);
         return false;
      }

      if (getProperty(MIN_UPTIME) == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + MIN_UPTIME);
         return false;
      }

      if (getProperty("maxUptime") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "maxUptime");
         return false;
      }

      if (getProperty("leaveSupervisionTimer") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "leaveSupervisionTimer");
         return false;
      }

      if (getProperty(AUTO_LOOKUP_NAME_RANGE) == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + AUTO_LOOKUP_NAME_RANGE);
         return false;
      }

      if (getProperty("fingers") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "fingers");
         return false;
      }

      if (getProperty("successors") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "successors");
         return false;
      }

      if (getProperty("predecessors") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "predecessors");
         return false;
      }

      if (getProperty(REPLICATION_FACTOR) == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + REPLICATION_FACTOR);
         return false;
      }

      // Both keys were checked for presence above. The replication factor must be strictly below
      // the predecessor count and at most the successor count: with 4 predecessors and 4
      // successors, 4 fails this test and 3 passes both.
      if (getIntProperty(REPLICATION_FACTOR) >= getIntProperty("predecessors"))
      {
         System.out.println("ConfigData.validate(): ERROR: " + REPLICATION_FACTOR + " is larger than or equal to the amount of predecessors.");
         return false;
      }

      // Unlike the predecessor test, equality is allowed here, so replication 4 with 4 successors
      // passes this check.
      if (getIntProperty(REPLICATION_FACTOR) > getIntProperty("successors"))
      {
         System.out.println("ConfigData.validate(): ERROR: " + REPLICATION_FACTOR + " is larger than the amount of successors.");
         return false;
      }

      if (getProperty("logMode") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "logMode");
         return false;
      }

      if (getProperty("useDhtCrawler") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "useDhtCrawler");
         return false;
      }

      if (getProperty("dhtCrawlerTimeout") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "dhtCrawlerTimeout");
         return false;
      }

      if (getProperty("dhtCrawlerTtl") == null)
      {
         System.out.println("ConfigData.validate(): ERROR: " + "dhtCrawlerTtl");
         return false;
      }

      if (getProperty(USE_RESOURCE_ID_STRING_IN_LOOKUP_OBJECTS) == null)
      {
         missingConfParam(USE_RESOURCE_ID_STRING_IN_LOOKUP_OBJECTS);
         return false;
      }

      if (getProperty(USE_DNS_FOR_BP_DISCOVERY) == null)
      {
         missingConfParam(USE_DNS_FOR_BP_DISCOVERY);
         return false;
      }

      if (getProperty(POLL_DNS_TIMER) == null)
      {
         missingConfParam(POLL_DNS_TIMER);
         return false;
      }

      if (getProperty(SIP_INACTIVITY_TIMER) == null)
      {
         missingConfParam(SIP_INACTIVITY_TIMER);
         return false;
      }

      // The DNS key was checked just above, but the broadcast key was not, so it must be present
      // or this line throws RuntimeException. The two discovery methods are mutually exclusive.
      if (getBooleanProperty(USE_BROADCAST_BP_DISCOVERY) && getBooleanProperty(USE_DNS_FOR_BP_DISCOVERY))
      {
         System.out.println("ConfigData.validate(): ERROR: configured to use both broadcast and DNS for bootstrap peer discovery!");
         return false;
      }

      if (getProperty(USE_ICE) == null)
      {
         missingConfParam(USE_ICE);
         return false;
      }

      // The ICE key is known present here, but USE_HIP must also exist or getBooleanProperty
      // throws; ICE and HIP cannot both be on.
      if ((getBooleanProperty(USE_ICE)) && (getBooleanProperty(USE_HIP)))
      {
         System.out.println("ConfigData.validate(): ERROR: Configured to use both ICE and HIP!");
         return false;
      }

      // No presence check precedes this, so a missing transport key makes the comparisons below
      // throw NullPointerException. Only udp, tcp, stun and simu are accepted, in any case.
      s = getProperty(TRANSPORT_PROTOCOL);
      if (s.equalsIgnoreCase("udp") || s.equalsIgnoreCase("tcp")
              || s.equalsIgnoreCase("stun") || s.equalsIgnoreCase("simu"))
      {
         // OK, do nothing
      }
      else
      {
         System.out.println("ConfigData.validate(): ERROR: Invalid transport protocol: " + s);
         return false;
      }

      // When ICE is on, stun is the only transport that passes, so "udp" with ICE enabled fails
      // here even though it passed the list above.
      if (getBooleanProperty(USE_ICE))
      {
         if (false == s.equalsIgnoreCase("stun"))
         {
            System.out.println("ConfigData.validate(): ERROR: Configured to use ICE, so the configured transport protocol should be stun and not " + s);
            return false;
         }
      }

      if (getProperty(USE_TURN_SERVER_DISCOVERY) == null)
      {
         missingConfParam(USE_TURN_SERVER_DISCOVERY);
         return false;
      }

      if (getProperty(BUBBLE_STORM_SPLIT_FACTOR) == null)
      {
         missingConfParam(BUBBLE_STORM_SPLIT_FACTOR);
         return false;
      }

      if (getProperty(BUBBLE_STORM_WEIGHT) == null)
      {
         missingConfParam(BUBBLE_STORM_WEIGHT);
         return false;
      }

      if (getProperty(WORST_CASE_TURN_SERVER_DENSITY) == null)
      {
         missingConfParam(WORST_CASE_TURN_SERVER_DENSITY);
         return false;
      }

      if (getProperty(BUBBLE_STORM_LOOKUPS_REQUIRED) == null)
      {
         missingConfParam(BUBBLE_STORM_LOOKUPS_REQUIRED);
         return false;
      }

      if (getProperty(BUBBLE_STORM_PARALLEL_SERVICE_LOOKUPS) == null)
      {
         missingConfParam(BUBBLE_STORM_PARALLEL_SERVICE_LOOKUPS);
         return false;
      }

      if (getProperty(RED5_AS_SIP_CLIENT) == null)
      {
         missingConfParam(RED5_AS_SIP_CLIENT);
         return false;
      }

      if (getProperty(ESTIMATE_OVERLAY_SIZE) == null)
      {
         missingConfParam(ESTIMATE_OVERLAY_SIZE);
         return false;
      }

      if (getProperty(P2PP_TIMER_T0) == null)
      {
          missingConfParam(P2PP_TIMER_T0);
          return false;
      }

      if (getProperty(P2PP_TIMER_T2) == null)
      {
          missingConfParam(P2PP_TIMER_T2);
          return false;
      }

      if (getProperty(P2PP_TIMER_T3) == null)
      {
          missingConfParam(P2PP_TIMER_T3);
          return false;
      }

      if (getProperty(P2PP_TIMER_T3_B) == null)
      {
          missingConfParam(P2PP_TIMER_T3_B);
          return false;
      }

      if (getProperty(USE_TIMER_T3_B) == null)
      {
          missingConfParam(USE_TIMER_T3_B);
          return false;
      }

      if (getProperty(KEEPALIVE_INTERVAL) == null)
      {
          missingConfParam(KEEPALIVE_INTERVAL);
          return false;
      }

      if (getProperty(DISABLE_TURN) == null)
      {
          missingConfParam(DISABLE_TURN);
          return false;
      }

      if (getProperty(SKIP_TURN_SERVER_DISCOVERY) == null)
      {
          missingConfParam(SKIP_TURN_SERVER_DISCOVERY);
          return false;
      }

      if (getProperty(SIP_PROXY_MODE) == null)
      {
          missingConfParam(SIP_PROXY_MODE);
          return false;
      }

      if (getProperty(USE_PIDGIN_HACKS) == null)
      {
          missingConfParam(USE_PIDGIN_HACKS);
          return false;
      }

      // Reaching here means every required key exists and the checked relations hold; values only
      // presence-checked may still fail to parse when read later.
      return true;
   }


   /**
    * Method for using in validate( ) in conjunction with missing configuration
    * parameters.
    *
    * @param parameter parameter name that is missing
    */
   public void missingConfParam(String parameter)
   {
      // The value 1 is passed as the logger's level argument; unlike the other checks in
      // validate(), these messages go through the logger instead of straight to stdout or stderr.
      logger.log("ConfigData.validate(): ERROR: missing the configuration parameter '" + parameter + "'", 1);
   }


   public void setLocalHIT(Hit hit)
   {
      this.localHIT = hit;
   }


   public Hit getLocalHIT()
   {
      return this.localHIT;
   }


   public void setUserNameGenerator(UserNameGenerator generator)
   {
      this.nameGenerator = generator;
   }


   public UserNameGenerator getUserNameGenerator()
   {
      return this.nameGenerator;
   }


   /**
    * Returns a textual summary of this object.
    *
    * @return textual summary of this object.
    */
   @Override
   public String toString()
   {
      // Builds one "key, value" line per entry, ending each with a newline. Hashtable enumeration
      // order is not defined, so the line order can differ between runs, and an empty table gives
      // "".
      Enumeration en = local.keys();
      String text = "";

      while(en.hasMoreElements())
      {
         String key = (String)en.nextElement();
         String value = (String)local.get(key);
         // Concatenates a new String on each pass, so the work grows with the square of the table
         // size; this is fine for a configuration of this size.
         text = text + key + ", " + value + "\n";
      }
      return text;
   }


   public String getTransport()
   {
      return getProperty(TRANSPORT_PROTOCOL);
   }


   /**
    *
    * @return true if the configured transport protocol is TCP; otherwise,
    *        the return value is false.
    */
   public boolean isTransportTCP()
   {
      // A missing transport key throws NullPointerException; the comparison ignores case, so "TCP"
      // also returns true.
      return getProperty(TRANSPORT_PROTOCOL).equalsIgnoreCase("tcp");
   }


   /**
    * Tests if the transport protocol in use is an unreliable one; i.e.,
    * UDP, STUN or simulated.
    *
    * @return true if the transport protocol is unreliable, false otherwise.
    */
   public boolean isUnreliableTransport()
   {
      // Every value other than udp, simu and stun returns false, including tcp and any unvalidated
      // string; like the other transport helpers, it throws if the key is missing.
      String transport = getProperty(TRANSPORT_PROTOCOL);
      if (transport.equalsIgnoreCase("udp") ||
            transport.equalsIgnoreCase("simu") ||
            transport.equalsIgnoreCase("stun"))
      {
         return true;
      }
      return false;
   }


   /**
    * Determine if the peer is configured to use ICE.
    *
    * @return true if the peer is configured to use ICE; otherwise,
    *       the return value is false.
    */
   public boolean isUseICE()
   {
      // Throws RuntimeException if useICE was never set, since it goes through getBooleanProperty.
      return getBooleanProperty(ConfigData.USE_ICE);
   }


   /**
    * Determine if the peer must operate in the simulation mode.
    *
    * @return true if the peer is configured to operate in simulation mode;
    * otherwise, the return value is false.
    */
   public boolean isSimulation()
   {
      // Simulation mode is inferred only from the transport value "simu", in any case; no separate
      // flag is consulted.
      if (getProperty(TRANSPORT_PROTOCOL).equalsIgnoreCase("simu"))
      {
         return true;
      }
      return false;
   }
}
