package com.ericsson.jiam;

import com.ericsson.p2psip.crawler.IntStats;

/**
 * Stores statistics on the inter-arrival times (IATs) of requests.
 */
public class IatStats {

	/**
	 * ID for a Join request.
	 */
	public static final int JOIN = 0;
	
	/**
	 * ID for an Attach request.
	 */
	public static final int ATTACH = 1;
	
	IntStats[] stats;
	
	public IatStats() {
		// One slot per request type: JOIN (0) and ATTACH (1).
		stats = new IntStats[ ATTACH + 1 ];
		for( int i = 0; i < stats.length; i++ )
			stats[i] = new IntStats();
	}
	
	/**
	 * Add an IAT to the observations.
	 * @param type This IAT is related to this type of a request. The user 
	 * should always refer to the request type using one of the public static
	 * fields that are defined in this class. E.g. the notation for the
	 * IAT of a join request is IatStats.JOIN.
	 * @param iat The actual value for the IAT.
	 */
	public void addSample( int type, int iat ) {
		// type indexes stats directly with no range check.
		stats[type].add( iat );
	}
	
	/**
	 * Returns the statistics associated to the instance variable
	 * <i>type</i>, which in turn is identified with a constant
	 * defined in this class.
	 * @param type The type of the Request that refers to the desired IAT.
	 */
	public IntStats get( int type ) {
		return stats[ type ];
	}
	
	/**
	 * Returns the mean join IAT.
	 */
	@Override
	public String toString() {
		String ret = "";
		// Reports only the mean of the join slot.
		ret += "Join IAT\t" + stats[0].getMean() + "\n";
		return ret;
	}
}
