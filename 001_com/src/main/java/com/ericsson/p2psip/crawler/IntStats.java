package com.ericsson.p2psip.crawler;

import java.util.Vector;

/**
 * Accumulates int samples. A sample that would overflow the sum is left out of the sum and the
 * count, but still updates min, max and the smoothed value. Before any sample, min is
 * Integer.MAX_VALUE and max is 0.
 */
public class IntStats {
  private long sum;
  private boolean overflowed;
  private int count;
  private int max;
  private int min;
  private double smoothed;

  private Vector samples;
  private boolean recordSamples;

  /**
   * Create an accumulator to keep track of values.
   */
  public IntStats() {
    sum = 0;
    overflowed = false;
    count = 0;

    max = 0;
    min = Integer.MAX_VALUE;

    smoothed = 0;

    recordSamples = false;
  }

  /**
   * Optionally keep all accumulated values in a vector.
   *
   * @param sampleLog   true if all values are recorded, false otherwise.
   */
  public void enableSampleLog(boolean sampleLog) {
    recordSamples = sampleLog;
    if (recordSamples) {
      samples = new Vector();
    }
  }

  /**
   * Account for a new value.
   *
   * @param value   another sample that is added to the accumulated values
   */
  public void add(int value) {
    if (value < 0 || Long.MAX_VALUE - value > sum) {
      sum = sum + value;
      count++;
    } else {
      overflowed = true;
    }

    if (value < min) {
      min = value;
    }

    if (value > max) {
      max = value;
    }

    // Zero marks "not yet set". An average that reaches exactly 0 restarts from the next value.
    if (smoothed == 0) {
      smoothed = value;
    } else {
      // Exponential average with weight 1/8. For example, 8 followed by 16 gives 9.
      smoothed = 0.875 * smoothed + 0.125 * value;
    }

    if (recordSamples) {
      samples.addElement(new Integer(value));
    }

  }

  /**
   * Get the largest value seen so far.
   */
  public int getMax() {
    return max;
  }

  /**
   * Get the smallest value seen so far.
   */
  public int getMin() {
    return min;
  }

  /**
   * Get the exponential mean of values.
   */
  public double getSmoothed() {
    return smoothed;
  }

  /**
   * Compute traditional mean of values.
   */
  public double getMean() {
    // The mean counts only the samples that were summed.
    if (count == 0 || sum == 0) {
      return 0;
    } else {
      return (((double) sum / (double) count));
    }
  }

  /**
   * Number of values accumulated.
   */
  public int getCount() {
    return count;
  }

  /**
   * Test if sum variable has overflowed.
   */
  public boolean isNoOverflow() {
    return !overflowed;
  }

  /**
   * Serialize all recorded values.
   */
  public String samplesString() {
    String s = "";

    if (!recordSamples) {
      return s;
    }

    if (samples.isEmpty()) {
      return s;
    }

    // print all but the last one with ";" as a separator appended
    for (int i = 0; i < samples.size() - 1; i++) {
      s += (((Integer) samples.elementAt(i)).intValue() + ";");
    }

    // print the last element
    s += (((Integer) samples.elementAt(samples.size() - 1)).intValue());

    return s;
  }

  /**
   * Return all recorded values.
   */
  public Vector getSamples() {
    return samples;
  }

}
