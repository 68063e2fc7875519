package com.ericsson.p2psip.crawler;

import java.util.Vector;

/**
 * The class DoubleStats is used to accumulate double values and keep some
 * statistics.
 */
public class DoubleStats {
  private double sum;
  private int count;
  private double max;
  private double min;

  private Vector samples;
  private boolean recordSamples;

  /**
   * Create an accumulator to keep track of values.
   */
  public DoubleStats() {
    sum = 0.0;
    count = 0;

    max = 0.0;
    min = Double.MAX_VALUE;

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
  public void add(double value) {
    sum = sum + value;
    count++;

    if (value < min) {
      min = value;
    }

    if (value > max) {
      max = value;
    }

    if (recordSamples) {
      samples.addElement(new Double(value));
    }

  }

  /**
   * Get the largest value seen so far.
   */
  public double getMax() {
    return max;
  }

  /**
   * Get the smallest value seen so far.
   */
  public double getMin() {
    return min;
  }

  /**
   * Compute traditional mean of values.
   */
  public double getMean() {
    // A sum of zero returns 0, which matches sum/count in that case.
    if (count == 0 || sum == 0) {
      return 0;
    } else {
      return sum / count;
    }
  }

  /**
   * Number of values accumulated.
   */
  public int getCount() {
    return count;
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
      s += (((Double) samples.elementAt(i)).doubleValue() + ";");
    }

    // print the last element
    s += (((Double) samples.elementAt(samples.size() - 1)).doubleValue());

    return s;
  }

  /**
   * Return all recorded values.
   */
  public Vector getSamples() {
    return samples;
  }

}
