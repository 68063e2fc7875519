package com.ericsson.jiam;

import com.ericsson.p2psip.util.ExpRand;

public class RandomDelayGenerator
{
  /**
   * The singleton instance
   */
  public static RandomDelayGenerator instance = null;

  /**
   * The ExpRand object
   */
  private ExpRand expRand = new ExpRand(456789l);

  /**
   * The seed used for random number generation
   */
  private static final long SEED = 456789l;

  /**
   * Method for retrieving the singleton instance of this class
   */
  public static RandomDelayGenerator getInstance()
  {
    // Creates the shared instance on first use, so every caller draws from one generator state.
    if (instance == null) {
      instance = new RandomDelayGenerator();
    }
    return instance;
  }

  /**
   * Synchronized method for generating a random number with exponential
   * distribution
   * 
   * @param mean
   *          a double indicating mean value for the distribution
   * 
   * @return a double being the random number chosen
   */
  public synchronized double nextExponential(double mean)
  {
    // Synchronized so that concurrent callers do not interleave updates to the shared expRand
    // state.
    return expRand.nextExponential(mean);
  }
}
