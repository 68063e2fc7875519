package com.ericsson.p2psip.util;

import com.ericsson.p2psip.logger.P2pSipLogger;

import java.util.Random;

/**
 * Builds user names from a fixed list; an index past the list's end gets a numeric suffix, and
 * names take the sip:user@overlay form when usingSip is set.
 */
public class UserNameGenerator {

    private static final String names[] = { 
        "alice", "bob", "charlie", "david", "erin",
        "frank", "gary", "harry", "ian", "james", "kate", "laura", "mike",
        "norah", "olga", "pete", "quasimodo", "richard", "susan", "terry",
        "ursula", "victor", "xavier", "zara" };
    
    private static int nameArraySize = names.length;
    /**
     * Starts at 1, so getNextName never returns names[0], the name getFirstName returns.
     */
    private int count = 1;
    private static boolean useCentralizedUserNameAssignment = false;
    private int randomLookupNameRange;
    private static final int DEFAULT_SAFETY_MARGIN = 4;
    
    private P2pSipLogger logger = P2pSipLogger.getInstance();
    
    private ConfigData cfgData;
    
    private Random random;

    public UserNameGenerator(ConfigData config) {
    
        cfgData = config;
        randomLookupNameRange = cfgData.getIntProperty("autoLookupNameRange");
        
        // A fixed seed makes the random name sequence repeat from run to run in simulations.
        if (config.isSimulation())
        {
            // used to get deterministic results in simulations
            random = new Random(67890L);
        }
        else
        {
            random = new Random();
        }
    }

    public String getNextName() {
        String name = getNameAt(count);
        count++;
        return name;
    }

    public String getFirstName() {
        String name = names[0];
        
        if(cfgData.getBooleanProperty("usingSip"))
        {
            name = "sip:" + name + "@" + cfgData.getProperty("p2pOverlay");
        }
        return name;
    }
    
    public String getNameAt(int index) {
        // With 24 names, index 30 gives pos 6 and suffix 1, so "gary1"; indices below 24 have no
        // suffix.
        int pos = index % nameArraySize;
        String name = names[pos];

        if (index >= nameArraySize) {
            name = name + (index / nameArraySize);
        }
        
        // if SIP is being used, create a SIP address here if needed
        if(cfgData.getBooleanProperty("usingSip"))
        {
            name = "sip:" + name + "@" + cfgData.getProperty("p2pOverlay");
        }
        
        return name;
    }

    /**
     * Used to return user names from a range [0...N-1], where N is the configured
     * auto lookup name range.
     * 
     * @return user name
     */
    public String getRandomUserName() {
        // nextInt throws IllegalArgumentException if autoLookupNameRange is zero or negative.
        int index = random.nextInt(randomLookupNameRange);
        return getNameAt(index);
    }
    
    /**
     * Used to return user names from a range [0...max-1].
     * 
     *@param max Max used as the range (exclusive)
     *@return user name
     */
    public String getRandomUserName2(int max) {
        int index = random.nextInt(max);
        return getNameAt(index);
    }
    
    /** 
     * This is only used in the immediate fast start 
     * 
     * @param networkUptime Network uptime
     * @return user name
     */
    public String getRandomUserNameFastStart(int networkUptime) {
    
        int interArrivalTime = cfgData.getIntProperty("joinDelayInterval");
        // minUptime is multiplied by 1000 as in getRandomUserName, so both methods use the same
        // window.
        int userUptime = 1000 * cfgData.getIntProperty("minUptime");
        int fastStartIAT = cfgData.getIntProperty("joinIntervalFastStart");
        int avgNetworkSize = cfgData.getIntProperty("networkSize");
        int fastStartTime = fastStartIAT * avgNetworkSize;
        int safetyMargin = cfgData.getIntProperty("autoLookupSafetyMargin");
        int maxNumberOfUsers = cfgData.getIntProperty("autoLookupNameRange");
        int upperLimit;
        int lowerLimit;
        
        if(networkUptime < fastStartTime)
        {
            // still in fast start
            logger.log("UserNameGenerator.getRandomUserNameFastStart( ): Fast start " +
                    "phase is still ongoing.", 5);
            lowerLimit = 0;
            // Names are assumed to join one per fastStartIAT, so the ones joined so far lie in [0,
            // networkUptime/fastStartIAT); no one has left yet.
            upperLimit = networkUptime/fastStartIAT;
        }

        else
        {
            int networkUptimeSinceFSEnd = networkUptime - fastStartTime;
            logger.log("UserNameGenerator.getRandomUserNameFastStart( ): Fast start " +
                    "phase has been finished " + networkUptimeSinceFSEnd + " seconds ago.", 
                    5);
            
            // All avgNetworkSize fast start names, plus one name per interArrivalTime since the
            // fast start ended.
            upperLimit = networkUptimeSinceFSEnd/interArrivalTime + avgNetworkSize;
            
            if(networkUptimeSinceFSEnd <= userUptime)
            {
                // only fast start peers have left the system yet
                logger.log("UserNameGenerator.getRandomUserNameFastStart( ): Only fast start " +
                        "peers have left the system.", 5);
                lowerLimit = networkUptimeSinceFSEnd/interArrivalTime;
            }
            else
            {
                // there can be both fast start peers and some normal peers 
                // that have left the system
                logger.log("UserNameGenerator.getRandomUserNameFastStart( ): There are " +
                        "both fast start peers and normal peers that have left the system.", 
                        5);
                // Names that joined more than userUptime ago after the fast start are assumed
                // gone, along with all fast start names.
                lowerLimit = (networkUptimeSinceFSEnd - userUptime)/interArrivalTime;
                lowerLimit += avgNetworkSize;
            }
            
            // The margin is taken from both ends, so twice the margin must fit inside the
            // userUptime/interArrivalTime names still present; if not, the default is used. During
            // the fast start this check is not made.
            if((2*safetyMargin) > userUptime/interArrivalTime) {
                System.out.println("WARNING: Auto lookup safety margin is too high: " +
                        safetyMargin + ", so using the default safety margin: " + 
                        DEFAULT_SAFETY_MARGIN);
                safetyMargin = DEFAULT_SAFETY_MARGIN;
            }
        }

        // Shrinks the range from both ends, so a name near either boundary, which may have just
        // left or not yet joined, is less likely to be picked.
        upperLimit -= safetyMargin;
        
        if(upperLimit > maxNumberOfUsers)
        {
            upperLimit = maxNumberOfUsers;
        }
        
        lowerLimit += safetyMargin;
        
        logger.log("UserNameGenerator.getRandomUserNameFastStart( ): " +
                "upperLimit: " + upperLimit + ", " +
                "lowerLimit: " + lowerLimit + ", " +
                "safety margin: " + safetyMargin, 
                5);
        
        int range = upperLimit - lowerLimit;
        // When the margins leave nothing to pick from, falls back to the first name instead of
        // letting nextInt throw on a non-positive bound.
        if (range <= 0) return getFirstName();
        int index = random.nextInt(range);
        index += lowerLimit;
        String name = getNameAt(index);
        
        return name;
    }
    
    /** 
     * Returns only available user name responses under the condition that the overlay 
     * has the information about those user names that join delay is required for. 
     * Therefore applicable only if the mode is not immediate fast start.
     * 
     * @param networkUptime Network uptime
     * @return user name
     */
    public String getRandomUserName(int networkUptime) {

        // Join delay interval
        int interArrivalTime = cfgData.getIntProperty("joinDelayInterval");

        // Minimum uptime of the peers in the system
        int userUptime = 1000 * cfgData.getIntProperty("minUptime");
        
        // Upper limit for generated user's unique name
        int upperLimit = networkUptime / interArrivalTime;
        
        // Lower limit for generated user's unique name
        int lowerLimit;
        // Until one full userUptime has passed, assumes no user has left, so the range starts at
        // 0.
        if (networkUptime <= userUptime)
        {
            lowerLimit = 0;
        }
        else
        {
            lowerLimit = (networkUptime - userUptime) / interArrivalTime;
        }
        
        int maxNumberOfUsers = cfgData.getIntProperty("autoLookupNameRange");
        int safetyMargin = cfgData.getIntProperty("autoLookupSafetyMargin");
        
        // Checked before the margin is used so that a configured margin larger than half the live
        // range is replaced by DEFAULT_SAFETY_MARGIN.
        if((2 * safetyMargin) > userUptime / interArrivalTime) {
            System.out.println("WARNING: Auto lookup safety margin is too high: " +
                    safetyMargin + ", so using the default safety margin: " + 
                    DEFAULT_SAFETY_MARGIN);
            safetyMargin = DEFAULT_SAFETY_MARGIN;
        }
        
        // Add some safety margin because the lower bound can still be too low
        // i.e. the peer can have left already but it is still assumed to be 
        // present in the network
        upperLimit -= safetyMargin;
        
        if(upperLimit > maxNumberOfUsers)
        {
            upperLimit = maxNumberOfUsers;
        }
        
        lowerLimit += safetyMargin;
        
        logger.log("UserNameGenerator.getRandomUserName( ): " +
                "upperLimit: " + upperLimit + ", " +
                "lowerLimit: " + lowerLimit + ", " +
                "safety margin: " + safetyMargin, 
                5);

        // Calculate the range with the help of upper and lower limits
        int range = upperLimit - lowerLimit;
        // Example: uptime 100, interval 1, userUptime 50, margin 4 gives the range [54, 96), 42
        // names; a non-positive range falls back to the first name.
        if (range <= 0) return getFirstName();
        
        // Take a random number within that range
        int index = random.nextInt(range);
        
        // Add the lower limit (= offset) to the name array index
        index += lowerLimit;
        
        // Get the actual name
        String name = getNameAt(index);
        
        return name;
    }

    public int getCount() {
        return count;
    }
    
    /**
     * Sets the mode to either utilize or not utilize centralized user name assignment.
     * 
     * @param value the state of centralized user name assignment
     */
    public static void setCentralizedUserNameAssignment(boolean value) {
        // Static, so the setting is shared by every UserNameGenerator instance.
        useCentralizedUserNameAssignment = value;
    }

    public static boolean isCentralizedUserNameAssignment() {
        return useCentralizedUserNameAssignment;
    }
}
