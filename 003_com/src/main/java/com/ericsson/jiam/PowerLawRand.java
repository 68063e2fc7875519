package com.ericsson.jiam;

import java.util.Random;

public class PowerLawRand extends Random {

	public PowerLawRand() {
		super();
	}
	
	public PowerLawRand(long seed) {
		super(seed);
	}
	
	  /**
	   * Returns a pseudorandom number according to a power law distribution
	   * 
	   * y = ((x1^(n + 1) - x0^(n + 1))*r + x0^(n + 1))^(1/(n+1))
	   * 
	   * Probability density function: f(x) = c * x^n over [x0 ... x1]
	   * CDF of power law distribution:
	   * 
	   * F(x) = (x^(n + 1) - x0^(n + 1)) / (x1^(n + 1) - x0^(n + 1)) 
	   * 
	   * To derive an expression for finding the value of x for which F(x) = r (where r is uniformly distributed in [0, 1])
	   * we solve F(X) for x as follows
	   * 
	   * r = (x^(n + 1) - x0^(n + 1)) / (x1^(n + 1) - x0^(n + 1)) =>
	   * r*(x1^(n + 1) - x0^(n + 1)) = (x^(n + 1) - x0^(n + 1) =>
	   * r*(x1^(n + 1) - x0^(n + 1)) + x0^(n + 1) = x^(n + 1) =>
	   * ((x1^(n + 1) - x0^(n + 1))*r + x0^(n + 1))^(1/(n + 1)) = x
	   * 
	   * @param x0 the minimum value
	   * @param x1 the maximum value
	   * @param n constant associated with the non-uniform probability density distribution function
	   * 
	   * @return the generated value previously mentioned
	   */
	  public double nextPowerLaw(double x0, double x1, double n) {
	    // r is drawn from [0, 1), so the result lies in [x0, x1) when x0 < x1.
	    double y = nextDouble();
	    // Worked example with x0 = 1, x1 = 63, n = -0.6: n + 1 = 0.4, 63^0.4 ≈ 5.24, 1^0.4 = 1, so
	    // temp ≈ 4.24.
	    double temp = Math.pow(x1, n + 1) - Math.pow(x0, n + 1);
	    // With r = 0.5 this gives temp2 ≈ 4.24 * 0.5 + 1 ≈ 3.12.
	    double temp2 = (temp * y) + Math.pow(x0, n + 1);
	    // n must not be -1, or the exponent becomes infinite. With n = -0.6 it is 2.5, so the
	    // result is 3.12^2.5 ≈ 17.2.
	    double exp = 1 / (n + 1); 
	    return Math.pow(temp2, exp);
	  }
}
