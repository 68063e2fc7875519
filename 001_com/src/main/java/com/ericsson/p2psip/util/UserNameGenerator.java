package com.ericsson.p2psip.util;

import com.ericsson.p2psip.log.Log;
import java.util.Random;

/**
 * This class is used to generate different kinds of user name strings.
 * Several methods give the opportunity to either generate user names
 * sequentially, such as "alice", "bob", "charlie", etc. or to obtain a name at
 * random.
 */
public class UserNameGenerator {

	/**
	 * The sequentially generated names are created starting from this array.
	 */
	static final private String[] userNames = { "alice", "bob", "charlie", "david", "erin", "frank",
			"gary", "harry", "ian", "james", "kate", "laura", "mike", "norah", "olga", "pete",
			"quasimodo", "richard", "susan", "terry", "ursula", "victor", "xavier", "zara" };

	/**
	 * The number of base user names, used to continue the sequence of names,
	 * such as "alice" ... "zara", "alice1", "bob1", etc.
	 */
	static private int userNameCount = userNames.length;

	/**
	 * This variable is for keeping track of the next user name index to hand
	 * out when nextUserName( ) is called.
	 */
	private int nextIndex;

	/** Whether the same seed for the random number sequence should be used. */
	static private boolean deterministic = false;

	/**
	 * The range for random name generation.
	 */
	private int nameRange;

	/**
	 * The safety margin that is used when the configured one is too high.
	 */
	private static final int defaultSafetyMargin = 4;

	private Log logger = Log.createDefault();

	/**
	 * ConfigData object
	 */
	private ConfigData config;

	/**
	 * Java Random number generator that is used for generating random user
	 * names (e.g. for lookups).
	 */
	private Random random;

	/**
	 * Constructor for the UserNameGenerator. Initializes the counter for names
	 * that are handed out sequentially and creates a random number generator,
	 * which uses a fixed seed in the case of simulated transport.
	 */
	public UserNameGenerator(ConfigData configData) {
		// The sequence starts at index 1, so the first nextUserName() call returns "bob"; index 0
		// ("alice") is also what getDefaultUserName() returns.
		nextIndex = 1;
		config = configData;
		nameRange = config.getIntProperty( "autoLookupNameRange" );

		if (configData.isSimuTransport()) {
			// A fixed seed makes random lookups repeat in the same order on every simulated run.
			random = new Random( 67890 );
		} else {
			random = new Random( );
		}
	}

	/** Returns the next user name in the sequence, e.g. "alice", "bob", etc. */
	public String nextUserName() {
		String userName = getUserName( nextIndex );
		nextIndex++;

		return userName;
	}

	/** Returns the default user name (e.g. in the case of a wrong usage). */
	public String getDefaultUserName() {
		String userName = userNames[0];

		if (config.getBooleanProperty( "usingSip" )) {
			userName = "sip:" + userName + "@" + config.getProperty( "p2pOverlay" );
		}

		return userName;
	}

	/**
	 * This method generates user names sequentially, so the sequence looks like
	 * "alice", "bob", "charlie", ..., "zara", "alice1", ... etc.
	 */
	public String getUserName(int nameIndex) {
		// Indices wrap every 24 names, so with 24 base names index 25 gives "bob" plus the suffix
		// 1, i.e. "bob1". A negative index would give a negative array index and throw.
		int namesIndex = nameIndex % userNameCount;
		String userName = userNames[namesIndex];

		// The suffix starts only from the second round, so indices 0 to 23 give the bare base
		// names and 24 gives "alice1".
		if (nameIndex >= userNameCount) {
			userName += nameIndex / userNameCount;
		}

		// When SIP is used every name, sequential or random, becomes a SIP URI of the form
		// "sip:name@overlay" with the configured overlay name.
		if (config.getBooleanProperty( "usingSip" )) {
			userName = "sip:" + userName + "@" + config.getProperty( "p2pOverlay" );
		}

		return userName;
	}

	/** Returns a random user name within the whole name range. */
	public String getRandomUserName() {
		// nextInt() throws unless nameRange is positive, so autoLookupNameRange must be configured
		// above zero.
		int nr = random.nextInt( nameRange );
		return getUserName( nr );
	}

	/**
	 * Returns a random user name whose index is below the given bound.
	 * 
	 * @param lastMeasurement the exclusive upper bound of the name index
	 * @return random user name
	 */
	public String getRandomUserNameUpTo(int lastMeasurement) {
		// The bound must be positive, otherwise nextInt() throws.
		int index = random.nextInt( lastMeasurement );
		return getUserName( index );
	}

	/**
	 * This method considers a possible warm up phase and then determines
	 * whether a safe range, so that every peer that is used for getting a
	 * random user name is not going to leave and join the network again
	 * immediately. Then a peer is returned, whose name is randomly chosen using
	 * the uniform distribution between the lower and the upper limit.
	 * 
	 * @param currentTime the current time
	 * @return a randomly chosen user
	 */
	public String getRandomUserNameFastStart(int currentTime) {
		int upperLimit, lowerLimit, safetyMargin;

		// Read some configuration variables
		int joinDelayInterval = config.getIntProperty( "joinDelayInterval" );
		// minUptime is scaled by 1000 here as in getRandomUserNameFromUptime(), so the same
		// setting yields the same window in the two methods.
		int minUptime = 1000 * config.getIntProperty( "minUptime" );
		int fastStartJoinInterval = config.getIntProperty( "joinIntervalFastStart" );
		int networkSize = config.getIntProperty( "networkSize" );
		int fastStartUp = fastStartJoinInterval * networkSize;

		// This should be a safety margin whose minimum value should be the
		// maximum number of peers that can disappear from (and appear in) the
		// network in any given time slot. Then the slot can be reduced by this
		// amount, so that peers that have joined recently are surely not chosen
		// from. Either the configured value or the default one (4) is used.
		safetyMargin = config.getIntProperty( "autoLookupSafetyMargin" );
		int fullNameRange = config.getIntProperty( "autoLookupNameRange" );

		// Determine whether we are still in the fast start phase or not
		if (currentTime < fastStartUp)
		{
			logger.logMessage( "UserNameGenerator.getRandomUserNameFastStart( ): Fast start phase is still ongoing.",
			                   5 );

			// During fast start one peer joins per fastStartJoinInterval, so e.g. time 50 with
			// interval 10 allows indices below 5. The interval must not be zero.
			upperLimit = currentTime / fastStartJoinInterval;
			lowerLimit = 0;
			// The safety margin can be ignored, as all peers that are not
			// currently in the system are not available for look up operations.
		} else // We are in the transition phase or after it.
		{
			int endOfFastStart = networkSize;
			int afterFastStartStart = currentTime - fastStartUp;
			logger.logMessage( "UserNameGenerator.getRandomUserNameFastStart( ): Fast start phase has been finished "
			                           + afterFastStartStart + " seconds ago.",
			                   5 );

			// After fast start all networkSize fast-start peers exist, and one more joins every
			// joinDelayInterval; e.g. 300 seconds after, with interval 100 and size 10, the upper
			// limit is 13.
			upperLimit = afterFastStartStart / joinDelayInterval + endOfFastStart;

			// normal peers can only leave after they have joined the network,
			// so we should remove the fast start peers' time slots first then.
			if (afterFastStartStart <= minUptime) {
				logger.logMessage( "UserNameGenerator.getRandomUserNameFastStart( ): Only fast start peers have left the system.",
				                   5 );

				// Within minUptime of the end of fast start only fast-start peers can have left,
				// one per join interval, starting from index 0.
				lowerLimit = afterFastStartStart / joinDelayInterval;
			} else {
				logger.logMessage( "UserNameGenerator.getRandomUserNameFastStart( ): There are both fast start"
				                           + " peers and normal peers that have left the system.",
				                   5 );

				// Past minUptime the fast-start peers are all gone and normal peers leave in join
				// order, so the lower limit moves past networkSize.
				lowerLimit = (afterFastStartStart - minUptime) / joinDelayInterval
				             + endOfFastStart;
				// Because of the upperLimit initialization lowerLimit should
				// always be lower than the upper one at this point.
			}

			// If the network size or the fast start window is such small that
			// the factor 2 will make them overlap, the configured safety margin
			// is too big, so reduce it now.
			if (2 * safetyMargin > minUptime / joinDelayInterval) {
				System.out.println( "WARNING: Auto lookup safety margin is too high: " + safetyMargin
				                    + ", so using the default " + "safety margin: "
				                    + defaultSafetyMargin );
				safetyMargin = defaultSafetyMargin;
			}
		}

		// The upper limit can't be greater than the configured name range.
		upperLimit -= safetyMargin;
		if (upperLimit > fullNameRange) {
			upperLimit = fullNameRange;
		}

		// The lower limit has to be shifted up using the safety margin, so that
		// peers that have recently left the system will not be selected as
		// random destinations for outgoing requests.
		lowerLimit += safetyMargin;

		logger.logMessage( "UserNameGenerator.getRandomUserNameFastStart( ): upperLimit: "
		                           + upperLimit + ", lowerLimit: " + lowerLimit
		                           + ", safety margin: " + safetyMargin,
		                   5 );

		int range = upperLimit - lowerLimit;

		// An empty or inverted range falls back to the default name rather than letting nextInt()
		// throw.
		if (range <= 0) {
			return getDefaultUserName();
		}

		// A pseudo random number
		int nr = random.nextInt( range ) + lowerLimit;

		// We have to get the correct value into between the lower and the upper
		// limit.
		return getUserName( nr );
	}

	/**
	 * This method determines the range of names of peers that have joined the
	 * network and are not expected to have left it yet, narrowed by a safety
	 * margin, and returns a name chosen at random from that range.
	 * 
	 * @param currentTime the current time
	 * @return a random user name, or the default user name if the range is
	 *         empty
	 */
	public String getRandomUserNameFromUptime(int currentTime) {
		int upperLimit, lowerLimit;

		int joinDelayInterval = config.getIntProperty( "joinDelayInterval" );
		int minUptime = 1000 * config.getIntProperty( "minUptime" );

		// The upper limit is the number of peers only the ones that has
		// already joined the p2p network
		upperLimit = currentTime / joinDelayInterval;

		// If the current time is lower than the minimum uptime
		if (currentTime <= minUptime) {
			lowerLimit = 0;
		} else {
			// lowerLimit is basically the number of peers that are expected
			// to have joined and left the network already.
			lowerLimit = (currentTime - minUptime) / joinDelayInterval;
		}

		// This should be a safety margin whose minimum value should be the
		// maximum number of peers that can disappear from (and appear in) the
		// network in any given time slot. Then the slot can be reduced by this
		// amount, so that peers that have joined recently are surely not chosen
		// from. Either the configured value or the default one (4) is used.
		int fullRange = config.getIntProperty( "autoLookupNameRange" );
		int safetyMargin = config.getIntProperty( "autoLookupSafetyMargin" );

		// Check whether the network size or the fast start window is such small
		// that the factor 2 will make them overlap, the configured safety
		// margin is too big, so reduce it now.
		if (2 * safetyMargin > minUptime / joinDelayInterval) {
			System.out.println( "WARNING: Auto lookup safety margin is too high: " + safetyMargin
			                    + ", so using the default safety "
			                    + "margin: " + defaultSafetyMargin );
			safetyMargin = defaultSafetyMargin;
		}

		upperLimit -= safetyMargin;

		if (upperLimit > fullRange) {
			upperLimit = fullRange;
		}

		lowerLimit += safetyMargin;

		logger.logMessage( "UserNameGenerator.getRandomUserName( ): upperLimit: "
		                           + upperLimit + ", lowerLimit: " + lowerLimit
		                           + ", safety margin: " + safetyMargin,
		                   5 );

		int range = upperLimit - lowerLimit;

		// Returns the default name when the margins consume the whole window, which also keeps
		// nextInt() from getting a non-positive bound.
		if (range <= 0) {
			return getDefaultUserName();
		}

		// A pseudo random number
		int nr = random.nextInt( range ) + lowerLimit;

		// We have to get the correct value into between the lower and the
		// upper limit.
		return getUserName( nr );
	}

	/** Returns the index of the next user name in the sequence */
	public int getNextIndex() {
		return nextIndex;
	}

	/**
	 * Defines whether the same seed is used for generating the random number
	 * sequences
	 */
	static public void setDeterministic(boolean isDeterministic) {
		deterministic = isDeterministic;
	}

	/**
	 * Returns whether the same seed is used for generating the random number
	 * sequences
	 */
	static public boolean isDeterministic() {
		return deterministic;
	}

}
