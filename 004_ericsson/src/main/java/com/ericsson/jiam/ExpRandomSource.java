/*
 * Hands out exponentially distributed random numbers from one fixed-seed generator, so every run
 * yields the same sequence; callers share it through getInstance.
 */
package com.ericsson.jiam;

import com.ericsson.p2psip.util.ExpRand;

public class ExpRandomSource
{
  public static ExpRandomSource instance = null;

  private ExpRand random;

  private static final long SEED = 456789L;

  public static ExpRandomSource getInstance()
  {
    if (instance == null) {
      instance = new ExpRandomSource();
    }
    return instance;
  }

	public ExpRandomSource()
	{
		random = new ExpRand(SEED);
	}
  /**
   * Synchronized so concurrent callers draw one at a time from the single shared generator.
   */
  public synchronized double nextExponential(double mean)
  {
    return random.nextExponential(mean);
  }
}
