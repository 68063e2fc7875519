package com.ericsson.jiam;

import com.ericsson.p2psip.util.ExpRand;

/**
 * Convenience class that makes a shared ExponentialRandom instance available.
 * 
 */
public class SharedRandom {

	public static SharedRandom instance = null;

	private ExpRand r = new ExpRand(SEED);

	/**
	 * A fixed seed gives the same sequence on every run.
	 */
	private static final long SEED = 456789;

	/**
	 * Returns the only instance of SharedRandom
	 */
	public static SharedRandom getInstance() {
		if (instance == null) {
			instance = new SharedRandom();
		}

		return instance;
	}

	/**
	 * Synchronized so concurrent callers draw from one generator in turn.
	 */
	public synchronized double sample(double mean) {

		double result = 0;

		result = r.nextExponential(mean);

		return result;
	}
}
