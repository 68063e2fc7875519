/*
 * Holds one network size estimate together with how it was reached: the number of distances
 * counted, how often the maximum was exceeded, and the average distance as a PeerID.
 * SelfTuner.computeSizeEstimate fills it through the four-argument constructor; the empty
 * constructor starts every count at zero with no average, for the setters to fill in.
 */
package com.ericsson.p2psip.tuning;

import com.ericsson.p2psip.util.PeerID;

public class SizeEstimate
{
  private int    networkSize;
  private int    count;
  private int    maxExceeded;
  private PeerID avgDistance;

  public SizeEstimate( int    aNetworkSize,
                       int    aCount,
                       int    aMaxExceeded,
                       PeerID anAvgDistance )
  {
    this.networkSize = aNetworkSize;
    this.count       = aCount;
    this.maxExceeded = aMaxExceeded;
    this.avgDistance = anAvgDistance;
  }

  public SizeEstimate( )
  {
    this.networkSize = 0;
    this.count       = 0;
    this.maxExceeded = 0;
    this.avgDistance = null;
  }

  public int getNetworkSize()
  {
    return networkSize;
  }

  public void setNetworkSize(int networkSize)
  {
    this.networkSize = networkSize;
  }

  public int getCount()
  {
    return count;
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  public int getMaxExceeded()
  {
    return maxExceeded;
  }

  public void setMaxExceeded(int maxExceeded)
  {
    this.maxExceeded = maxExceeded;
  }

  public PeerID getAvgDistance()
  {
    return avgDistance;
  }

  public void setAvgDistance(PeerID avgDistance)
  {
    this.avgDistance = avgDistance;
  }

}
