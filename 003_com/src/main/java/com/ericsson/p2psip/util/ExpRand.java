package com.ericsson.p2psip.util;

import java.util.Random;

/**
 * Draws exponentially distributed random numbers (e.g. inter-arrival times and session lengths),
 * by inversion of a uniform number: -mean * ln(U), U in (0, 1].
 */
public class ExpRand
{
	private Random random;

	public ExpRand()
	{
		random = new Random();
	}

	/**
	 * A generator with a fixed seed gives the same sequence on every run.
	 */
	public ExpRand( long seed )
	{
		random = new Random( seed );
	}

	/**
	 * Returns the next exponentially distributed number with the given mean.
	 */
	public double nextExponential( double mean )
	{
		// 1 - nextDouble() lies in (0, 1], so the logarithm is finite.
		return -mean * Math.log( 1.0 - random.nextDouble() );
	}
}
