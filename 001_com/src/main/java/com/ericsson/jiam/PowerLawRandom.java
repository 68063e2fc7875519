/*
 * Extends Random with a sampler that draws values between low and hi whose density follows x to
 * the power exp, using one uniform draw and the inverse of the cumulative distribution.
 */
package com.ericsson.jiam;

import java.util.Random;

public class PowerLawRandom extends Random {

	public PowerLawRandom() {
		super();
	}

	/**
	 * @param seed
	 */
	public PowerLawRandom(long seed) {
		super(seed);
	}

	public double samplePowerLaw(double low, double hi, double exp) {
		double sample = 0;

		double y = nextDouble();

		sample = Math.pow(y * (Math.pow(hi, exp + 1.0) - Math.pow(low, exp + 1.0)) + Math.pow(low, exp + 1.0),
				1.0 / (exp + 1.0));

		return sample;
	}
}
